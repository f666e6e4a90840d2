package lenz.htw.thnebsmuf.net;

import java.io.IOException;
import java.util.TimerTask;

import unnamed.GameState;

/**
 * A timer that will send data to the client.
 * This class is also used to fetch movement updates received from the client.<br>
 * <strong>Note that this feature is mostly meant for internal use.
 * You are not advised to use this class.</strong>
 */
final class PositionSender extends TimerTask {
	private final int playerIndex;
	private final GameState world;
	private GameServer server;

	PositionSender(final GameServer server, final int playerIndex, final GameState world) {
		this.server = server;
		this.playerIndex = playerIndex;
		this.world = world;
	}

	@Override
	public final void run() {
		int move;
		// cancel() only stops future runs, and this run still continues.
		if (!this.server.connections[this.playerIndex].active) {
			this.cancel();
		}

		try {
			// Sends every entry from this client's moveIndex up to the current head, then the -1
			// end marker.
			for (move = this.server.connections[this.playerIndex].moveIndex; move != this.server.queueHead; 
					move = (move + 1) % this.server.updateQueue.length) {
				this.server.connections[this.playerIndex].output.writeInt(this.server.updateQueue[move]);
			}
			this.server.connections[this.playerIndex].output.writeInt(-1); // Sends end marker to client, so client knows
																	// when to stop listening
			this.server.connections[this.playerIndex].output.flush();
			// moveIndex is stored only after a successful flush.
			this.server.connections[this.playerIndex].moveIndex = move;
		} catch (final IOException ex) {
			this.server.disconnect(this.playerIndex);
			System.err.println(this.server.connections[this.playerIndex].name + " failed to receive position data");
		}

		// This blocks until the client replies with three shorts, one per bot, so each cycle waits
		// for the client's round trip.
		try {
			short target;
			for (int i = 0; i < 3; ++i) {
				target = this.server.connections[this.playerIndex].input.readShort();
				// 0 means no order, so an earlier pending turn is kept.
				if (target != 0) {
					world.pendingTurns[this.playerIndex][i] = target;
				}
			}
		} catch (final IOException ex) {
			this.server.disconnect(this.playerIndex);
			System.err.println(this.server.connections[this.playerIndex].name + " failed to send movement data");
		}
	}
}
