package lenz.htw.thnebsmuf.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;

import unnamed.GameState;

/**
 * The server side of the game's network communication.<br>
 * An instance of this class will:<br>
 * <ul>
 *   <li>Listen for clients on a {@link ServerSocket}</li>
 *   <li>Identify connected clients and fetch their names</li>
 *   <li>Randomly assign player IDs to the clients</li>
 *   <li>Send player IDs and seed to the clients</li>
 *   <li>Provide time critical communication with clients trough objects of the class {@link PositionSender}</li>
 * </ul>
 */
public final class GameServer {

	/** The port used for the socket communication. */
	public static final int PORT = 22135;
	
	/** The protocol version a client has to send when connecting. */
	static final int SOFT_VERSION = 2;

	/** The clients with a information about corresponding socket */
	public final ClientConnection[] connections = new ClientConnection[3];
	/**
	 * This is the next write slot in updateQueue. It is volatile so the sender timer threads see
	 * new entries, and each sender keeps its own read position in moveIndex.
	 */
	volatile int queueHead = 0;
	final int[] updateQueue = new int[1 << 10];
	
	/*
	 *               Name: start
	 *         Parameters: seed - a long value used to generate the world
	 *            Returns: -
	 *  Action/Objective: Starts the game's server connection and blocks until every client is connected.
	 *                    Will print the server's IP and the connection status to the console. <br>
	 *                    Will randomly assign team IDs to clients.
	 */
	/**
	 * Starts a new server. Will automatically print information about connection details and currently connected clients.<br>
	 * Will not continue until every client is connected.
	 * @param seed the seed value sent to the clients to generate the world
	 */
	public final void start(final long seed) {
		try {
			try (ServerSocket listener = new ServerSocket(GameServer.PORT)) {
				String hostname = null;
				InetAddress fallback = null;

				// The search takes the first non-loopback IPv4 address. The first other
				// non-loopback address is kept as a fallback. The result is only printed.
				final Enumeration<NetworkInterface> ei = NetworkInterface.getNetworkInterfaces();
				search:
				while (ei.hasMoreElements()) {
					final NetworkInterface iface = ei.nextElement();
					final Enumeration<InetAddress> ia = iface.getInetAddresses();
					while (ia.hasMoreElements()) {
						final InetAddress address = ia.nextElement();

						if (!address.isLoopbackAddress()) {
							if (address instanceof Inet4Address) {
								hostname = address.getHostAddress();
								break search;
							}
							if (fallback == null) {
								fallback = address;
							}
						}
					}
				}
				if (hostname == null) {
					// no IPv4 address found, use the first other non-loopback address, or the
					// loopback address when there is none
					hostname = (fallback != null ? fallback : InetAddress.getLoopbackAddress()).getHostAddress();
				}
				System.out.println("Server listening on " + hostname);

				// The loop runs until three clients with the matching version are connected. After
				// a rejected client, i-- reuses its slot.
				for(int i = 0; i < 3; i++){
					
				System.out.println("Server waiting for " + (3-i) + " connections...");
				this.connections[i] = new ClientConnection(listener.accept());
				System.out.println("Incoming connection from " + connections[i].socket.getInetAddress().getHostAddress());
				
				// The read order must match NetworkClient: version byte, name, then team name.
				byte version = (byte) this.connections[i].input.read();
				
				String name = this.connections[i].input.readUTF();
				// Names longer than 15 characters are cut to 15.
				if (name.length() > 15) {
					name = name.substring(0, 15).toUpperCase();
				}
				this.connections[i].name = normalizeName(name);
					
				// The second string is read only when the version matches.
				if(version == SOFT_VERSION){
					this.connections[i].teamName = normalizeName(this.connections[i].input.readUTF());
					System.out.println(this.connections[i].name + " successfully connected");
					continue;
				}
				else{
					System.err.println(this.connections[i].name + " uses outdated software version!");
					this.connections[i].socket.close();
					i--;
				}
					
				}

				// Each slot is swapped with a random one at or before it, so player IDs do not follow
				// connection order and every order is equally likely.
				final Random rand = new Random();
				for (int i = 0; i < 3; ++i) {
					final int r = rand.nextInt(i + 1);
					final ClientConnection t = this.connections[i];
					this.connections[i] = this.connections[r];
					this.connections[r] = t;

				}

				// Each client receives its slot index as a single byte, then the seed.
				for (int i = 0; i < 3; ++i) {
					this.connections[i].output.write(i);
					this.connections[i].output.writeLong(seed);
					this.connections[i].output.flush();
				}

			}
		} catch (final IOException ex) {
			throw new RuntimeException("A client failed to connect", ex);
		}
	}

	/*
	 *               Name: normalizeName
	 *         Parameters: String name - the unformatted name reveived from the client
	 *            Returns: The normalized name
	 *  Action/Objective: Remove unwanted characters and capitalize name
	 */
	private static String normalizeName(String name) {
		// \p{C} removes control, format, private-use, surrogate and unassigned characters.
		return name.replaceAll("\\p{C}", "").toUpperCase();
	}

	/*
	 *               Name: disconnect
	 *         Parameters: int player - the player that is to be disconnected
	 *            Returns: -
	 *  Action/Objective: Marks a given player as inactive, so its sender stops
	 */
	public final void disconnect(final int player) {
		// The client's PositionSender sees this flag on its next run and cancels itself.
		this.connections[player].active = false;
	}

	/*
	 *               Name: recordUpdate
	 *         Parameters: int player, int bot - the bot that moved
	 *                     int x, int y - the new position of the bot
	 *            Returns: -
	 *  Action/Objective: Used by other methods as a queue for local data, which will be passed automatically to all Clients
	 */
	public final void recordUpdate(final int player, final int bot, final int x, final int y) {

		// Packs (player * 3 + bot) << 16 | x << 8 | y. x and y must be 0 - 255 to stay in their
		// byte. For example, player 1, bot 2, x 3, y 4 gives 0x050304.
		final int head = this.queueHead;
		int v = (player * 3 + bot);
		v = v << 8 | x;
		v = v << 8 | y;
		this.updateQueue[head] = v;
		this.queueHead = (head + 1) % this.updateQueue.length;
	}

	/*
	 *               Name: scheduleSenders
	 *         Parameters: GameState world - the game state that receives the movement data
	 *            Returns: -
	 *  Action/Objective: Starts one sender every 20ms for each client
	 */
	public final void scheduleSenders(final GameState world) {
		// One daemon Timer per client fires every 20 ms, starting immediately.
		for (int i = 0; i < 3; ++i) {
			new Timer(true).scheduleAtFixedRate(new PositionSender(this, i, world), 0, 20);
		}
	}

}
