package lenz.htw.thnebsmuf;

import lenz.htw.thnebsmuf.net.GameServer;
import unnamed.GameState;

/**
 * The match does the following:
 * <p/>
 * Start the network server.
 * Process player moves each frame and let the GameState-object get updated.
 */
public final class Match implements Runnable {
    private final GameServer server;
    private final int durationSeconds;
    /**
     * 50 ms per frame at slowDown 1.0 (20 frames per second), 100 ms at 2.0. The cast truncates,
     * so a slowDown below 0.02 gives 0 and the loop never sleeps.
     */
    private final int frameMillis;
    /**
     * Stays 0 until run() starts; getRemainingMillis relies on that.
     */
    private long deadlineMillis;
    private GameState board;

    /**
     * >0 == index of winning player (+1). 0 = undecided. -1 = draw.
     */
    public volatile int winnerIndex;

    /**
     * @param playSeconds seconds this complete match should last. counting starts
     *                    when the match is run.
     * @param slowDown    1.0f for normal speed. 2.0f for slow motion.
     * @param seed        A long number handed to the network server.
     */
    public Match(final int playSeconds, final float slowDown, final long seed, final GameState gameState) {
        durationSeconds = playSeconds;
        frameMillis = (int) (50.0f * slowDown);
        board = gameState;
        server = new GameServer();
        server.start(seed);
    }

    @Override
    public final void run() {
        server.scheduleSenders(board);


        long lastTime; // time point of last frame
        long dt;    // elapsed time between two frames;
        int remainingPlayers;

        // Counting starts here, not at construction.
        deadlineMillis = System.currentTimeMillis() + (durationSeconds * 1000);
        lastTime = System.currentTimeMillis();

        do {
            // Reset each frame and reduced once per disconnected player. The match ends early once
            // all three are gone.
            remainingPlayers = 3;
            // remove too old updates:
            board.trimUpdates();

            for (int i = 0; i < 3; i++) {
                // count down this player's timers that are still above 1:
                for (int m = 0; m < 3; m++) {
                    // Timers stop at 1; this loop never takes them to 0.
                    if (board.blockedTimers[i][m] > 1) {
                        board.blockedTimers[i][m]--;
                    }
                }

                if (server.connections[i].active) {
                    // A connected player with none of moves 0, 1 and 2 open is dropped. The check
                    // below then already counts that player as gone in this same frame.
                    if (!board.canMove(i, 0) && !board.canMove(i, 1) && !board.canMove(i, 2)) {
                        // player that still has a connection but has no move, is outta the game:
                        server.disconnect(i);
                    }
                }
                if (server.connections[i].active) { // maybe was disconnected due to no move earlier
                    board.advance(i, server);
                } else { // player does not have a connection to the server anymore
                    remainingPlayers--;
                }
            }

            // keep a fixed frame rate:
            if ((dt = System.currentTimeMillis() - lastTime) < frameMillis) {
                try {
                    Thread.sleep(frameMillis - dt);
                } catch (InterruptedException e) {
                }
            }
            lastTime += frameMillis;
        } while (remainingPlayers > 0 && System.currentTimeMillis() < deadlineMillis);

        System.out.println("\nFinal result:");
        // Starts at MIN_VALUE so that player 0 always takes the lead. A later equal count turns
        // the result into a draw, and a later higher count overrides it. Counts 5,5,3 give -1;
        // counts 5,5,7 give 3.
        int winner = Integer.MIN_VALUE;
        for (int i = 0; i < 3; i++) {
            if (board.areaCounts[i] > winner) {
                winnerIndex = i + 1;
                winner = board.areaCounts[i];
            } else if (board.areaCounts[i] == winner) {
                winnerIndex = -1; // draw yet.
            }
        }
        for (int i = 0; i < 3; i++) {
            // Every player tied at the top count is marked, including in a draw.
            System.out.println(getPlayerName(i) + ": " + board.areaCounts[i] + (board.areaCounts[i] == winner ? "  WINNER!" : ""));
            // end player's session:
            server.disconnect(i);
        }
    }

    public final String getPlayerName(final int playerIndex) {
        return server.connections[playerIndex].name;
    }

    public final String getPlayerTagline(final int playerIndex) {
        return server.connections[playerIndex].teamName;
    }

    public final int getRemainingMillis() {
        // Before run() the full duration is reported; after the deadline the value clamps to 0.
        if (deadlineMillis == 0) {
            return durationSeconds * 1000;
        }
        final int remainingMillis = (int) (deadlineMillis - System.currentTimeMillis());
        return remainingMillis > 0 ? remainingMillis : 0;
    }
}
