/*
 * Runs matches over loopback and checks them from both ends: a Match or GameServer takes the
 * players, while Players.join connects three NetworkClients from threads of their own, retrying
 * until the server listens. Clients' views are compared with the server's GameState (names, area
 * grid, starts, relayed moves), a client's order must land in pendingTurns, and Match.run must end
 * as expected and set winnerIndex.
 */
package lenz.htw.thnebsmuf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lenz.htw.thnebsmuf.net.GameServer;
import lenz.htw.thnebsmuf.net.NetworkClient;
import lenz.htw.thnebsmuf.net.Update;
import unnamed.GameState;

/** Matches on loopback, with players joined through NetworkClient. */
@Timeout(30)
class MatchTest {

    @Test
    void threePlayersJoinWithCleanNamesAndTheServersWorldAfterAnOutdatedOneIsRefused() throws Exception {
        GameState world = new GameState(11);
        // The Match is built on a pool thread so this thread can still connect the players;
        // match.get() waits until construction has returned.
        CompletableFuture<Match> match = CompletableFuture.supplyAsync(() -> new Match(1, 1f, 11, world));
        // This socket connects before the real players and sends a byte 1, a name and a message;
        // the three later clients must still get player numbers 0, 1 and 2 between them.
        try (Socket outdated = Players.whenListening(() -> new Socket("localhost", GameServer.PORT))) {
            DataOutputStream out = new DataOutputStream(outdated.getOutputStream());
            out.write(1);
            out.writeUTF("outdated");
            out.writeUTF("message");
            out.flush();

            List<Future<NetworkClient>> clients = Players.join("ann", "Tab\tBy", "a name longer than fifteen");
            // Names come back upper-cased, without control characters and cut to 15 characters:
            // the tab in "Tab By" is dropped to give TABBY, and the long name keeps its first 15
            // characters.
            String[] names = {"ANN", "TABBY", "A NAME LONGER T"};
            // Players.join sends each name plus a bell character and " wins"; the bell is dropped
            // and the text upper-cased, but unlike the name it is not cut.
            String[] taglines = {"ANN WINS", "TABBY WINS", "A NAME LONGER THAN FIFTEEN WINS"};
            boolean[] numbers = new boolean[3];
            for (int i = 0; i < 3; i++) {
                NetworkClient client = clients.get(i).get();
                int me = client.getMyPlayerNumber();
                numbers[me] = true;
                assertEquals(names[i], match.get().getPlayerName(me));
                assertEquals(taglines[i], match.get().getPlayerTagline(me));
                for (int x = 0; x < 256; x++) {
                    for (int y = 0; y < 256; y++) {
                        // Clients get each server area value with its two low bits shifted away.
                        assertEquals(world.areaIds[x][y] >> 2, client.getAreaId(x, y));
                    }
                }
                for (int player = 0; player < 3; player++) {
                    for (int bot = 0; bot < 3; bot++) {
                        assertEquals(world.botPositions[player][bot][0], client.getStartX(player, bot));
                        assertEquals(world.botPositions[player][bot][1], client.getStartY(player, bot));
                    }
                }
            }
            assertArrayEquals(new boolean[] {true, true, true}, numbers);
        }
    }

    @Test
    void recordedMovesReachEveryClientAndOrdersReachTheServer() throws Exception {
        GameState world = new GameState(12);
        GameServer server = new GameServer();
        List<Future<NetworkClient>> clients = Players.join("ann", "bob", "cy");
        server.start(12);
        server.scheduleSenders(world);
        // The four arguments reach each client in the order player, bot, x, y.
        server.recordUpdate(2, 1, 200, 255);

        for (Future<NetworkClient> client : clients) {
            Update update;
            // Updates arrive on their own schedule, so null only means none has come yet; the
            // class timeout bounds the wait.
            while ((update = client.get().pullNextUpdate()) == null) {
                Thread.sleep(5);
            }
            assertArrayEquals(new int[] {2, 1, 200, 255}, new int[] {update.player, update.bot, update.x, update.y});
        }

        NetworkClient ann = clients.get(0).get();
        ann.changeDirection(1, -50);
        // The order reaches the server asynchronously; the loop ends once -50 is stored as bot 1's
        // pending turn for this client's player number.
        while (world.pendingTurns[ann.getMyPlayerNumber()][1] != -50) {
            Thread.sleep(5);
        }
    }

    @Test
    void matchDropsPlayersThatCannotMoveAndEndsWithTheLeader() throws Exception {
        GameState world = new GameState(13);
        Players.join("ann", "bob", "cy");
        Match match = new Match(20, 1f, 13, world);
        // A timer of 1 stops every bot of every player, so no one can move.
        for (int[] timers : world.blockedTimers) {
            Arrays.fill(timers, 1);
        }
        // Counts 5, 9 and 2 make player 1 the leader, which winnerIndex gives one-based as 2.
        world.areaCounts[0] = 5;
        world.areaCounts[1] = 9;
        world.areaCounts[2] = 2;

        long start = System.currentTimeMillis();
        match.run();
        // Although the match is given 20, it must end on its own within five seconds because
        // nobody can move.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(2, match.winnerIndex);
    }

    @Test
    void matchEndsAtTheDeadlineAndTopCountsThatTieDraw() throws Exception {
        GameState world = new GameState(14);
        Players.join("ann", "bob", "cy");
        Match match = new Match(1, 1f, 14, world);
        // only player 0's bot 1 moves, and nothing stops it within a second
        short area = world.areaIds[world.botPositions[0][1][0]][world.botPositions[0][1][1]];
        for (short[] column : world.areaIds) {
            Arrays.fill(column, area);
        }
        for (int player = 0; player < 3; player++) {
            Arrays.fill(world.blockedTimers[player], 1);
        }
        world.blockedTimers[0][1] = 0;
        // Players 1 and 2 tie at 1000, which is why a draw, -1, is expected.
        world.areaCounts[1] = 1000;
        world.areaCounts[2] = 1000;

        long start = System.currentTimeMillis();
        match.run();
        // With a first argument of 1 and a bot still moving, the match runs for at least 950 ms.
        assertTrue(System.currentTimeMillis() - start >= 950);
        assertTrue(world.areaCounts[0] > 10);
        assertEquals(-1, match.winnerIndex);
    }

    @Test
    void headlessRunReturnsTheWinnerOfTheFinalCounts() throws Exception {
        Players.join("ann", "bob", "cy");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The headless run prints its result, so standard output is captured and restored in
        // finally even if the run throws.
        System.setOut(new PrintStream(printed, true));
        int winner;
        try {
            winner = Server.runOnceAndReturnTheWinner(1, 15);
        } finally {
            System.setOut(console);
        }

        // Each of the three lines after "Final result:" is read as a label, ": ", then the count
        // before the next space; a line starting "ANN: 37 " gives 37.
        String[] lines = printed.toString().split("Final result:\n")[1].split("\n");
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            counts[i] = Integer.parseInt(lines[i].split(": ")[1].split(" ")[0]);
        }
        int top = Arrays.stream(counts).max().getAsInt();
        long leaders = Arrays.stream(counts).filter(count -> count == top).count();
        int leader = Arrays.stream(new int[] {0, 1, 2}).filter(i -> counts[i] == top).findFirst().getAsInt();
        // The returned winner is one-based, or -1 on a tie: counts 3, 7, 2 expect 2, while 3, 7, 7
        // expect -1.
        assertEquals(leaders > 1 ? -1 : leader + 1, winner);
    }
}
