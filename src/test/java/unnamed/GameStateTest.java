/*
 * Drives GameState directly, without networking: the GameServer passed to advance only takes the
 * recorded moves. openField turns a seed-1 level into one open area with a single moving bot, so
 * each test can place that bot and a few chosen cells and trace it step by step through advance,
 * canMove and trimUpdates. The cases cover seeded generation, stepping and trails, signed turns,
 * border wrap, jumping and capturing another area.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import lenz.htw.thnebsmuf.net.GameServer;

class GameStateTest {

    /** Only records the moves; nothing is started. */
    private final GameServer server = new GameServer();

    /**
     * A level of seed 1 whose whole grid is the area the bot started in, with the bot moved to x, y
     * and its player's other bots stopped.
     */
    private static GameState openField(int player, int bot, int x, int y) {
        GameState state = new GameState(1);
        // start is the area value of the bot's original cell, read before the bot is moved.
        short start = state.areaIds[state.botPositions[player][bot][0]][state.botPositions[player][bot][1]];
        for (int column = 0; column < 256; column++) {
            Arrays.fill(state.areaIds[column], start);
            // Both grids get that value, so the field holds no obstacle (0), no trail and no other
            // area.
            Arrays.fill(state.displayGrid[column], start);
        }
        for (int other = 0; other < 3; other++) {
            if (other != bot) {
                // A timer of 1 stops the player's other bots, so each advance moves only this one.
                state.blockedTimers[player][other] = 1;
            }
        }
        state.botPositions[player][bot][0] = x;
        state.botPositions[player][bot][1] = y;
        return state;
    }

    /** Advances player 0 once per x, y pair and checks that bot 0 stands there. */
    private void assertSteps(GameState state, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            state.advance(0, server);
            // The message gives the step number, i / 2, of the first wrong position.
            assertArrayEquals(new int[] {xy[i], xy[i + 1]}, state.botPositions[0][0], "step " + i / 2);
        }
    }

    @Test
    void sameSeedGivesSameLevelWithThirtyFreeCellsRightOfEachStart() {
        GameState level = new GameState(42);
        GameState again = new GameState(42);
        assertTrue(Arrays.deepEquals(level.areaIds, again.areaIds));
        assertTrue(Arrays.deepEquals(level.botPositions, again.botPositions));
        for (int[][] bots : level.botPositions) {
            for (int[] start : bots) {
                for (int k = 0; k < 30; k++) {
                    // Each start needs 30 non-zero cells to its right inside the grid, so no start
                    // x exceeds 226.
                    assertTrue(start[0] + k < 256 && level.areaIds[start[0] + k][start[1]] != 0);
                }
            }
        }
    }

    @Test
    void botStepsOneCellAFrameAndLeavesItsTrail() {
        GameState state = openField(1, 0, 100, 50);
        state.advance(1, server);
        state.advance(1, server);
        // Bot 0 starts heading right: two advances take it from x 100 to 102.
        assertArrayEquals(new int[] {102, 50}, state.botPositions[1][0]);
        // The cell left behind holds 2, player 1's trail, the display shows that value on the
        // bot's current cell, and each step counts one cell.
        assertEquals(2, state.areaIds[101][50]);
        assertEquals(2, state.displayGrid[102][50]);
        assertEquals(2, state.areaCounts[1]);
    }

    @Test
    void signedCoordinateTurnsTheBotWhenItGetsThere() {
        GameState state = openField(0, 0, 101, 100);
        state.pendingTurns[0][0] = -103;
        // With -103 the bot moves from x 101 to 102 and, on the step that would reach 103, goes up
        // instead; a negative value picks up while it travels along x.
        assertSteps(state, 102, 100, 102, 99); // right, then up
        state.pendingTurns[0][0] = -97;
        // Travelling up, -97 turns it left on the step that would reach y 97.
        assertSteps(state, 102, 98, 101, 98); // up, then left
        state.pendingTurns[0][0] = 99;
        assertSteps(state, 100, 98, 100, 99); // left, then down
        state.pendingTurns[0][0] = 102;
        assertSteps(state, 100, 100, 100, 101, 101, 101); // down, then right
        // Positive values picked down from horizontal travel and right from vertical; once done,
        // the turn resets pendingTurns to 0.
        assertEquals(0, state.pendingTurns[0][0]);
    }

    @Test
    void onlyBotOneWrapsAtTheBorderAndBlockedBotsStop() {
        GameState state = openField(2, 1, 255, 10);
        state.advance(2, server);
        // Bot 1 leaves the right border at x 255 and comes back at x 0 on the same row.
        assertArrayEquals(new int[] {0, 10}, state.botPositions[2][1]);
        assertTrue(state.canMove(2, 1));

        for (int bot : new int[] {0, 2}) {
            state = openField(2, bot, 255, 10);
            state.advance(2, server);
            state.advance(2, server);
            // Bots 0 and 2 stay at x 255, can no longer move and add nothing to the player's
            // count.
            assertArrayEquals(new int[] {255, 10}, state.botPositions[2][bot]);
            assertFalse(state.canMove(2, bot));
            assertEquals(0, state.areaCounts[2]);
        }
    }

    @Test
    void onlyBotTwoJumpsAndOnlyItsOwnPlayersTrail() {
        GameState state = openField(0, 2, 10, 10);
        // 1 is the value player 0's trail leaves, so bot 2 jumps over x 11 to 12.
        state.areaIds[11][10] = 1;
        state.advance(0, server);
        assertArrayEquals(new int[] {12, 10}, state.botPositions[0][2]);

        state = openField(0, 2, 10, 10);
        // Player 1's trail, 2, cannot be jumped, and the failed move leaves the bot blocked.
        state.areaIds[11][10] = 2;
        state.advance(0, server);
        assertArrayEquals(new int[] {10, 10}, state.botPositions[0][2]);
        assertFalse(state.canMove(0, 2));

        state = openField(0, 0, 10, 10);
        state.areaIds[11][10] = 1;
        // Bot 0 cannot jump, so even its own player's trail stops it.
        state.advance(0, server);
        assertFalse(state.canMove(0, 0));

        // an obstacle beyond the trail stops the jump
        state = openField(0, 2, 10, 10);
        state.areaIds[11][10] = 1;
        state.areaIds[12][10] = 0;
        state.advance(0, server);
        assertArrayEquals(new int[] {10, 10}, state.botPositions[0][2]);
        assertEquals(0, state.areaIds[12][10]);
        assertFalse(state.canMove(0, 2));
    }

    @Test
    void enteringAnotherAreaCapturesItAndTheDisplayFollowsInParts() {
        GameState state = openField(0, 0, 10, 10);
        // a 20 x 20 area owned by player 1 right of the bot
        final int area = ((state.areaIds[10][10] >> 2) + 1) << 2;
        for (int x = 11; x <= 30; x++) {
            for (int y = 0; y < 20; y++) {
                // Columns 11 to 30 and rows 0 to 19 make 400 cells, matching player 1's count set
                // below.
                state.areaIds[x][y] = state.displayGrid[x][y] = (short) (area | 2);
            }
        }
        state.areaCounts[1] = 400;

        state.advance(0, server);
        assertEquals(0, state.areaCounts[1]);
        assertEquals(401, state.areaCounts[0]); // 400 captured and one step
        // The entered cell becomes player 0's trail, 1, while the rest of the area takes player
        // 0's mark, area | 1.
        assertEquals(1, state.areaIds[11][10]);
        assertEquals(area | 1, state.areaIds[30][19]);

        // a quarter of the 400 queued changes; the trail cell among them keeps its trail
        state.trimUpdates();
        // Of the 100 changes the first call shows, one is cell 11,10, which shows trail 1 rather
        // than area | 1, leaving 99.
        assertEquals(99, countShown(state, area | 1));
        for (int i = 0; i < 20; i++) {
            state.trimUpdates();
        }
        // After 21 calls all 400 changes are shown: 399 area cells plus the trail cell.
        assertEquals(399, countShown(state, area | 1));
        assertEquals(1, state.displayGrid[11][10]);
    }

    /**
     * Counts the displayGrid cells equal to value.
     */
    private static int countShown(GameState state, int value) {
        int count = 0;
        for (short[] column : state.displayGrid) {
            for (short cell : column) {
                count += cell == value ? 1 : 0;
            }
        }
        return count;
    }
}
