package lenz.htw.thnebsmuf.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import unnamed.GameState;

/**
 * A low-level communication tool, used to communicate with a {@link GameServer}.<br>
 * {@link NetworkClient} does not provide high-level logic, but <em>only</em>
 * handles low-level communication.<br><br>
 * Please note that usage of this class requires additional parsing of received data.
 */
public class NetworkClient {

	//network data
	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;
	private volatile boolean running = true;
	private final int playerNumber;
	private final GameState world;

	//low level communication queues
	private final int[] directions = new int[3];
	/**
	 * Ring buffer of packed updates, filled only by the update thread and read by pullNextUpdate;
	 * the queue is empty when updateIndex equals updateCount. updateCount is volatile so the
	 * reading thread sees new entries.
	 */
	private volatile int updateCount;
	private int updateIndex;
	private final int[] updateQueue = new int[16535];
	private final Update currentUpdate = new Update();

	/**
	 * Constructs a new {@link NetworkClient}.
	 * This constructor will connect to a server, perform all logic on protocol level that is required to join the game, and
	 * launch a separate thread for communication with the server.
	 * @param hostname the destination server. Can be a hostname ("localhost") or an IP ("127.0.0.1", "::1").
	 * @param teamName the name that will be used to identify this client
	 * @param winMessage a message that will be shown when this client wins.
	 * @throws IOException if the connection to the server fails
	 */
	public NetworkClient(String hostname, String teamName, String winMessage) throws IOException {
		socket = new Socket(hostname, GameServer.PORT);

		try {
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

			//identification
			output.write(GameServer.SOFT_VERSION);
			// The order (version byte, team name, win message) must match the order GameServer.start
			// reads them in.
			output.writeUTF(teamName);
			output.writeUTF(winMessage);
			// The stream is buffered, so without this flush the server never receives the
			// identification and both sides block.
			output.flush();

			//configuration
			playerNumber = input.read();
			// The server sends the player number as one byte, then the seed. Every client builds its
			// own GameState from the same seed, so all see the same world.
			world = new GameState(input.readLong());
		} catch (IOException ioex) {
			// a refused or failed join releases the connection
			socket.close();
			throw ioex;
		}

		// Daemon thread, so a running update loop does not keep the JVM alive.
		Thread updateThread = new Thread(this::updateLoop);
		updateThread.setDaemon(true);
		updateThread.start();
	}

	private void updateLoop() {
		while (running) {
			try {
				int info;
				// The server ends each cycle's updates with -1. A packed update can never equal -1
				// because its top bits hold a non-negative slot number.
				while ((info = input.readInt()) != -1) {
					updateQueue[updateCount] = info;
					updateCount = (updateCount + 1) % updateQueue.length;
				}

				// After the end marker the server expects exactly three shorts, one per bot. Each
				// is reset to 0 ("no change") so that an order is sent only once.
				synchronized (directions) {
					for (int i = 0; i < 3; i++) {
						output.writeShort(directions[i]);
						directions[i] = 0;
					}
				}
				output.flush();
			} catch (IOException ioex) {
				// Any I/O failure ends the loop for good, and isAlive returns false from then on.
				System.err.println("Server communication failed");
				running = false;
				try {
					socket.close();
				} catch (IOException closeFailed) {
					// the connection is given up either way
				}
				return;
			}
		}
	}

	/**
	 * Changes the direction of a bot.
	 * The change is sent to the server with the next communication cycle.
	 * @param botNr the bot to control, either 0, 1 or 2
	 * @param coordinate the coordinate at which the bot should turn; its sign selects the new direction.
	 *                   0 means no change.
	 */
	public void changeDirection(int botNr, int coordinate) {
		// This shares a lock with the update loop, so an order cannot be lost between sending and
		// resetting.
		synchronized (directions) {
			directions[botNr] = coordinate;
		}
	}

	/**
	 * Returns the assigned ID number of this client. Will always be between 0 and 2, as there are at most 3 clients per game.
	 * @return this client's ID
	 */
	public int getMyPlayerNumber() {
		return playerNumber;
	}

	/**
	 * Returns whether this client is still in working mode. Communication halts when the connection to the server fails,
	 * which will set this method to return <tt>false</tt>.
	 * @return whether this client is still sending & receiving data.
	 */
	public boolean isAlive() {
		return running;
	}

	/*
	 * The following methods provide world data.
	 */

	/**
	 * Returns the ID of a specific area. <br>
	 * An ID is a unique number that identifies an area independently of who owns it.
	 * Two different areas will not have the same ID and an area will not have two IDs.
	 * @param x grid coordinate, 0 <= x <= 255
	 * @param y grid coordinate, 0 <= y <= 255
	 * @return ID of area at given location
	 */
	public int getAreaId(int x, int y) {
		// The low two bits hold the owner and are dropped here. Obstacle and trail cells yield 0.
		return world.areaIds[x][y] >> 2;
	}

	/**
	 * Returns the starting x position of a bot.
	 * @param player the player to read data from
	 * @param bot the bot to read data from (0 - 2)
	 * @return x position of given bot
	 */
	public int getStartX(int player, int bot) {
		return world.botPositions[player][bot][0];
	}

	/**
	 * Returns the starting y position of a bot.
	 * @param player the player to read data from
	 * @param bot the bot to read data from (0 - 2)
	 * @return y position of given bot
	 */
	public int getStartY(int player, int bot) {
		return world.botPositions[player][bot][1];
	}

	/**
	 * Fetches the next update, i.e. a message that informs about a traveled bot.<br>
	 * For details on this method, see {@link Update}.
	 * @return the next update, or <tt>null</tt> if none is available.
	 */
	public Update pullNextUpdate() {
		// Decodes (player * 3 + bot) << 16 | x << 8 | y. For example, 0x070A14 gives slot 7, which
		// is player 2, bot 1, at x 10, y 20.
		if (updateIndex != updateCount) {
			final int value = updateQueue[updateIndex];
			currentUpdate.x = value >> 8 & 0xFF;
			currentUpdate.y = value & 0xFF;
			currentUpdate.player = (value >> 16) / 3;
			currentUpdate.bot = (value >> 16) % 3;
			updateIndex = (updateIndex + 1) % updateQueue.length;
			// The same Update instance is returned on every call, and the next call overwrites it.
			return currentUpdate;
		}
		return null;
	}
}
