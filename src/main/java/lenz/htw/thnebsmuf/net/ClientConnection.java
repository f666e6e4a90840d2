package lenz.htw.thnebsmuf.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connected client.
 * Note that this feature is mostly meant for internal use.
 * You are not advised to use this class.
 */
public final class ClientConnection {
	public final DataInputStream input;
	public final DataOutputStream output;
	public final Socket socket;
	/**
	 * This is the position in the server's updateQueue up to which this client has been sent data.
	 */
	public int moveIndex;
	/**
	 * It is volatile because GameServer.disconnect clears it, and the client's PositionSender
	 * timer thread reads it.
	 */
	public volatile boolean active;
	public String name;
	public String teamName;

	public ClientConnection(Socket socket) {
		this.active = true;
		this.moveIndex = 0;
		this.socket = socket;
		try {
			this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
			this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
		} catch (final IOException ex) {
			// rethrown unchecked, so the constructor needs no throws clause
			throw sneakyThrow(ex);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the original checked exception propagates
	 * unchanged. The return type lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
