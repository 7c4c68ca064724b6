package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Length-prefixed framing: each message is a 4-byte size followed by that many bytes.
 */
public final class MessageSocket implements Runnable {

	private SocketConnection socket;
	private OutputStream sockOS;
	private InputStream sockIS;
	private MessageListener listener = null;
	private boolean connected = false;

	public final void disconnect(String reason) {
		// The connected flag makes disconnect run once, so the listener gets a single
		// onDisconnected.
		synchronized (this) {
			if (!connected) return;
			connected = false;
		}

		try {
			if (socket != null) {
				try {
					sockOS.close();
				} catch (Exception e) {
				}
				try {
					sockIS.close();
				} catch (Exception e) {
				}
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
		}

		listener.onDisconnected(reason);
	}

	public final void connect(MessageListener listener, String url, int port) throws IOException {
		// Drops any earlier connection before opening a new one.
		disconnect("");

		socket = (SocketConnection) Connector.open("socket://" + url + ":" + (new Integer(port)).toString());
		try {
			socket.setSocketOption(SocketConnection.RCVBUF, 30000);

			sockIS = socket.openInputStream();
			sockOS = socket.openOutputStream();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		connected = true;
		this.listener = listener;

		Thread reader = new Thread(this);
		reader.start();
	}

	public final void send(Message msg) {
		try {
			byte[] data = msg.toWireBytes();
			// Locking the stream keeps each size prefix and its body together when several threads
			// send.
			synchronized (sockOS) {
				sockOS.write(ByteCodec.encodeInt(data.length));
				sockOS.write(data, 0, data.length);
				sockOS.flush();
			}
		} catch (Exception e) {
			 disconnect(e.toString());
		}
	}

	/**
	 * The reader thread alternates between stage 0, reading the 4-byte size, and stage 1, reading
	 * the body.
	 */
	public final void run() {
		int remainingRead = 0;
		int currentStage = 0;

		// Create buffer for size
		byte[] buffer = new byte[4];
		// This connection's stream: once connect has replaced it, this reader's errors are stale.
		InputStream in = sockIS;

		try {
			// Bring the fields to be used the message read
			byte[] currentBuffer = buffer;
			int currentOffset = 0;
			remainingRead = 4;

			while (true) {

				// Loop until we complte the read
				while (remainingRead > 0) {
					int dr = in.read(currentBuffer, currentOffset, remainingRead);

					// Connection is closing
					if (dr == -1) {
						disconnect("Connection closed");
						return;
					}
					currentOffset += dr;
					remainingRead -= dr;
				}

				// Determine flow according current reading stage
				if (currentStage == 0) {
					// Parse size
					remainingRead = ByteCodec.decodeInt(currentBuffer);

					// Some mesage sizes both positive and negative
					// are incorrect - Check for negative values
					// Check the range for the allow sizes in the buffer
					if ((remainingRead > 1000000) || (remainingRead <= 0)) {
						String dbg = " Size: " + (new Integer(remainingRead)).toString() + " " + (new Byte(currentBuffer[0])).toString() + "," + (new Byte(currentBuffer[1])).toString() + "," + (new Byte(currentBuffer[2])).toString() + "," + (new Byte(currentBuffer[3])).toString();

						throw new Exception("Incorrect message size " + dbg);
					}
					// Change stage
					// Create the buffer large enough to hold the message
					currentBuffer = new byte[remainingRead];
					currentOffset = 0;
					currentStage = 1;
				} else if (currentStage == 1) {
					// We have loaded the full message we can deliver to the localReceiver
					ByteCodec bc = new ByteCodec(currentBuffer);
					Message msg = new Message(bc);
					// Deliver message to the receiver
					listener.onMessage(msg);
					// Go back to zero
					// Reset buffer to the header read mode (one 4 byte)
					currentStage = 0;
					// Reuses the 4-byte size buffer for the next frame header.
					currentBuffer = buffer;
					currentOffset = 0;
					remainingRead = 4;
				}
			}
		} catch (IOException e) {
			if (in == sockIS)
				disconnect("Connection lost" + e.toString());
		} catch (Exception e) {
			if (in == sockIS)
				disconnect("Error while receiving data (" + e.toString() + ")");
		}
	}
}
