package unnamed;

import java.awt.Point;
import java.util.LinkedList;
import java.util.Random;

import lenz.htw.thnebsmuf.net.GameServer;
import lenz.htw.thnebsmuf.net.Update;

public final class GameState {

	/**
	 * For direction d, (DIRECTIONS[d], DIRECTIONS[d + 1]) is the step: 0 right (1,0), 1 up (0,-1),
	 * 2 left (-1,0), 3 down (0,1). The fifth entry keeps d + 1 in range.
	 */
	private static final int[] DIRECTIONS = new int[] { 1, 0, -1, 0, 1 };
	public short[][] areaIds = new short[256][256]; //upper bits: area index + 1, lower 2 bits: owning player + 1 (0 = unowned); values below 4: 0 obstacle, 1 - 3 player trail
	
	public short[][] displayGrid = new short[256][256];
	
	private LinkedList<Update> updates = new LinkedList<Update>();
	public int seedCount;
	private final Random random;
	public final int[][][] botPositions = new int[3][3][2];
	private int[][] turnDirections = new int[3][3];
	public final int[][] pendingTurns = new int[3][3];
	private final int[][] lastTiles = new int[3][3];

	public final int[][] blockedTimers = new int[3][3]; //used for deciding whether or not a bot is captured or not
	public final int[] areaCounts = new int[3];

	public GameState(long seed) {
		random = new Random(seed);

		// seedCount is 100 - 199. A coarse FIELDS x FIELDS grid allows one seed per cell, which
		// spreads the seeds. For example, 150 gives 14 and 14² = 196 ≥ 150, so the loop always
		// finds enough cells.
		seedCount = random.nextInt(100) + 100;
		final int FIELDS = (int) (Math.sqrt(this.seedCount) + 2);

		final boolean[][] occupiedCells = new boolean[FIELDS][FIELDS];

		final Point[] seeds = new Point[seedCount];

		int placed = 0;
		while (placed < seedCount) {
			final int s1 = random.nextInt(256);
			final int s2 = random.nextInt(256);

			// s * FIELDS / 256 maps 0 - 255 onto cells 0..FIELDS-1.
			if (!occupiedCells[s1 * FIELDS / 256][s2 * FIELDS / 256]) {
				occupiedCells[s1 * FIELDS / 256][s2 * FIELDS / 256] = true;

				seeds[placed] = new Point(s1, s2);
				placed++;
			}
		}

		// Each grid cell joins its nearest seed by squared distance, with ties going to the lower
		// index.
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {

				int nearestDistance = Integer.MAX_VALUE;
				int nearestSeed = 0;

				for (int k = 0; k < seedCount; k++) {

					final int xD = seeds[k].x;
					final int yD = seeds[k].y;

					final int dist = (j - xD) * (j - xD) + (i - yD) * (i - yD);
					if (dist < nearestDistance) {
						nearestDistance = dist;
						nearestSeed = k;
					}
				}

				// Stored as (index << 2) + 4: values are at least 4 and the owner bits start at 0.
				// For example, seed 5 gives 24.
				areaIds[j][i] = (short) ((nearestSeed << 2) + 4);
				displayGrid[j][i] = areaIds[j][i];
			}
		}
		
		// Each line covers 39 - 78 cells, because the pre-decrement skips one. It stops early at
		// the border.
		for (int i = this.random.nextInt(9) + 11; i > 0; i--) { //create 11 - 19 "lineobstacles"
			int pixelCount = this.random.nextInt(40) + 40; //each line has less than 80 pixels
			final Point free = randomFreeSpot(); //get a random starting point
			int x = free.x;
			int y = free.y;

			//select directions
			int dir1 = this.random.nextInt(4);
			int dir2 = (dir1 + (this.random.nextInt(2) << 1) - 1 + 4) % 4; // neighbouring direction of dir1
			
			while (--pixelCount > 0 && x >= 0 && y >= 0 && x < 256 && y < 256) {
				this.areaIds[x][y] = this.displayGrid[x][y] = 0; //make pixel an obstacle pixel
				
				//randomly step in one of the two directions
				int dir = this.random.nextBoolean() ? dir1: dir2; 
				x += DIRECTIONS[dir];
				y += DIRECTIONS[dir + 1];
			}
		}

		for (int i = 0; i < 3; i++) {

			this.areaCounts[i] = 0;

			placement:
			for (int j = 0; j < 3; j++) {

				// A start spot needs the 30 cells to its right inside the grid and free of
				// obstacles. Otherwise the same j is retried with a new spot.
				final Point p = randomFreeSpot();
				for (int k = 0; k < 30; k++) {

					// retry when the 30 fields to the right are not free
					if (p.x + k >= 256 || this.areaIds[p.x + k][p.y] == 0) {
						j--;
						continue placement;
					}
				}

				this.botPositions[i][j][0] = p.x;
				this.botPositions[i][j][1] = p.y;
				// The area value under the bot, used in advance to detect entering a new area.
				this.lastTiles[i][j] = this.areaIds[p.x][p.y];
			}
		}
	}
	
	/*
	 *               Name: randomFreeSpot
	 *         Parameters: none
	 *            Returns: the Point that represents the randomly chosen free spot
	 *  Action/Objective: Choose a random point on the game grid (at least 1 field of space between point and borders) 
	 *  				that is not an obsticle field
	 */
	private Point randomFreeSpot(){
		int x;
		int y;
		loop: while(true){
		// Coordinates 1 - 254 keep the 3x3 neighbourhood inside the grid. The spot is accepted
		// only if no cell in it is an obstacle.
		x = random.nextInt(254) + 1;
		y= random.nextInt(254) + 1;
		
			for (int q = -1; q <= 1; q++) {
				
				for (int w = -1; w <= 1; w++) {

					if (this.areaIds[x + w][y + q] == 0) {
						continue loop;
					}
				}
			}
			break loop;
		}
		
		return new Point(x, y);
	}
	
	/*
	 *               Name: advance
	 *         Parameters: int player: The player whose bots should be updated, server: used to record the
	 *         			   movements for the players
	 *            Returns: none
	 *  Action/Objective: Update the bots of a player on the gamegrid.
	 */

	public final void advance(final int player, final GameServer server) {

		synchronized (turnDirections[player]) {

			for (int bot = 0; bot < 3; bot++) {

				if (!this.canMove(player, bot)) { // check if a bot is captured
					continue;
				}

				int xPos = this.botPositions[player][bot][0]; 
				int yPos = this.botPositions[player][bot][1];

				int direction = this.turnDirections[player][bot]; //the direction the bot is currently turned to (right, up, left, down)
				final int order = this.pendingTurns[player][bot]; //the turn that has been ordered by the player

				// The order is a signed coordinate: its magnitude is where to turn, its sign the
				// new direction. For example, moving right at x 49 with order -50, 49 + 1 ≥ 50, so
				// the bot turns up now.
				if (order != 0) { //0 indicates that the player has not ordered an action.
					if (direction == 0 || direction == 2 ) { //if bot is looking horizontally...
						if ((direction == 0 && (xPos + 1 >= Math.abs(order)) ) || (direction == 2 && xPos - 1 <= Math.abs(order))) {
							direction = order < 0 ? 1 : 3; //turn up for negative, down for positive coordinates
							this.turnDirections[player][bot] = direction;
							this.pendingTurns[player][bot] = 0;
						}
					} else 
						if ((direction == 1 && (yPos - 1) <= Math.abs(order)) || (direction == 3 && (yPos + 1) >= Math.abs(order))) { 
						direction = (order < 0 ? 2 : 0);
						this.turnDirections[player][bot] = direction;
						this.pendingTurns[player][bot] = 0;
					}
					
				}

				//possibly new destination coordinates
				int destX = xPos + DIRECTIONS[direction];
				int destY = yPos + DIRECTIONS[direction + 1];

				// Only bot 1 wraps around the edges. The other bots are blocked.
				if (destX < 0 || destX >= 256 || destY < 0 || destY >= 256) { //Check if destination is out of bounds
					if (bot == 1) {
						destX = ((destX + 256) % 256); // Horizontal wrap around
						destY = ((destY + 256) % 256); // Vertical wrap around
					} else {
						this.blockBot(player, bot); // Halt bot
						continue;
					}
				}

				int newTileType = this.areaIds[destX][destY]; //see whats at the new position

				// Below 4 is an obstacle (0) or a trail (1 - 3). Only bot 2 passes its own
				// player's trail, landing one cell further if that cell is neither.
				if (newTileType < 4) {
					if (bot != 2 || newTileType != (player + 1)) {
						this.blockBot(player, bot);
						continue;
					}
					destX += DIRECTIONS[direction]; //The last bot jumps over its own player's trail
					destY += DIRECTIONS[direction + 1];
					if (destX < 0 || destX >= 256 || destY < 0 || destY >= 256 || this.areaIds[destX][destY] < 4) {
						this.blockBot(player, bot);
						continue;
					}
				} else if ((this.lastTiles[player][bot] >> 2 != (newTileType >> 2)) && (newTileType & 0x3) != (player + 1)) {
					final int oldValue = newTileType;
					final int newValue = (newTileType & 0xFFFC) | (player + 1);
					final LinkedList<Point> queue = new LinkedList<Point>();
					queue.add(new Point(destX, destY));
					while (!queue.isEmpty()) {
						final Point p = queue.removeFirst();
						for (int d = 0; d < 4; d++) {
							final int cX = p.x + DIRECTIONS[d];
							final int cY = p.y + DIRECTIONS[d + 1];

							if (cX < 0 || cX >= 256 || cY < 0 || cY >= 256) {
								continue;
							}

							if (this.areaIds[cX][cY] == oldValue) {
								final int oldOwner = this.areaIds[cX][cY] & 0x3;
								if (oldOwner > 0) {
									this.areaCounts[oldOwner - 1]--;
								}

								this.areaCounts[player]++;
								this.areaIds[cX][cY] = (short) newValue;
								
								// The Update's bot field carries the new cell value here.
								// trimUpdates copies it into displayGrid later.
								this.updates.addLast(new Update(player, newValue, cX, cY));
								queue.addLast(new Point(cX, cY));
							}
						}
					}
				}

				// The trail value (player + 1) replaces the area value in both grids.
				this.areaIds[destX][destY] = (short) (player + 1); //no matter where we go, we now own the field.
				this.displayGrid[destX][destY] = (short) (player + 1);
				this.botPositions[player][bot][0] = destX;
				this.botPositions[player][bot][1] = destY;

				this.areaCounts[player]++;

				server.recordUpdate(player, bot, destX, destY);
				// Stored after the move, so the next step compares against the area just left.
				this.lastTiles[player][bot] = newTileType;
			}
		}
	}

	/*
	 *               Name: blockBot
	 *         Parameters: int player - The player that it concerns
	 *         			   int bot - The index of the bot on the player
	 *            Returns: -
	 *  Action/Objective: Used in "advance" to set the bot as blocked by setting its timer to 10
	 */
	private void blockBot(final int player, final int bot) {
		// 10 is the start of the countdown that PlayerRenderer animates.
		this.blockedTimers[player][bot] = 10;
	}

	/*
	 *               Name: canMove
	 *         Parameters: int player - The player that it should be checked for
	 *         			   int bot - The bot to be checked
	 *            Returns: boolean - whether the bot is not blocked
	 *  Action/Objective: Used to check if a bot is still in play
	 */
	public final boolean canMove(final int player, final int bot) {
		if (this.blockedTimers[player][bot] == 0) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 *               Name: trimUpdates
	 *         Parameters: -
	 *            Returns: -
	 *  Action/Objective: Applies queued area changes to the display grid, at least 30 or a quarter of the queue per call
	 */
	public final void trimUpdates() {
		// Handles at least 30 entries or a quarter of the queue, whichever is more, but never more
		// than are queued. For example, 400 gives 100, 50 gives 30, and 10 gives 10.
		final int max = Math.min(this.updates.size(), Math.max(30, this.updates.size() / 4));

		for (int i = 0; i < max; i++) {
			final Update u = this.updates.removeFirst();
			// Cells shown as obstacle or trail (below 4) keep their display value.
			if ((this.displayGrid[u.x][u.y] >> 2) > 0) {
				this.displayGrid[u.x][u.y] = (short) u.bot;
			}
		}
	}

}
