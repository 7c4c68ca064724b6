import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Creates a client which can be connected to a socket server and send data
 *
 *
 */
public final class SocketClient implements Runnable {

   /**
    * Any existing connection is closed first, which notifies the listener with an empty reason.
    * Returns false if the connection cannot be opened; stream errors are thrown.
    */
   public final boolean connect(String host, int port) throws IOException {
        if(connected) {
            this.disconnect("");
        }

        String url = "socket://" + host + ":" + (new Integer(port)).toString();

        try {
            this.socket = (SocketConnection)Connector.open(url);
        } catch (Exception e) {
            return false;
        }
		
	// The receive buffer is set to 30000 bytes before the streams are opened.
	this.socket.setSocketOption(SocketConnection.RCVBUF, 30000);
        this.in = this.socket.openInputStream();
        this.out = this.socket.openOutputStream();
        this.connected = true;
        return true;
    }
	
	/**
	 * Disconnects the client 
	 * @param reason message to notify others *
	 */
	public final void disconnect(String reason) {

        // The early return makes repeated calls harmless. The flag is cleared before closing, so a
        // second call does nothing.
        if(!connected) {
            return;
        }

        this.connected = false;

        try {
		  if(socket != null) {
			// Each stream is closed on its own so a failure on one still lets the socket close.
			try {
                           this.out.close();
          }
                          catch(Exception e){}

                          try {
                            this.in.close();
                          }
                          catch (Exception e){}
                            this.socket.close();
                            this.socket = null;
			}
		}catch (Exception e) {
				;
		}
		// The listener is told the reason even if closing failed.
		listener.onDisconnected(reason);

    }// disconnect
	
	/**
	 *  Listens for messages on an InputStream and dispatches them
	 *
	 * param listener The DialogListener object to get the messages
	 */
	public final void startListening(DialogListener listener) {
        this.listener = listener;

        new Thread(this).start();
		
    }// startListening
	
	/**
	 * Listens for messages on an InputStream and dispatches them to listeners
	 */
	public final void run() {
        // Messages are framed as a 4-byte length followed by the body. readState 0 means the
        // header is being read, and 1 means a full body is ready.
        byte[]  header;
        byte[]  readData;
        int     bytesRead;
		header = new byte[4];
		readState = 0;
		// initialize reading
		remaining = 4;
		int counter = 0;
		readData = header;
		// This connection's stream. A handler that reconnects (a redirect) opens a new one, read by
		// the new listening thread; this one then stops.
		InputStream in = this.in;

		for(;;) {
			try
			{
				if(remaining > 0) {
					bytesRead = in.read(readData, counter, remaining);
					// report loading progress while a long message of domain 2, action 26 arrives
					try {
						WextMessage msg;
						// Progress is reported only past the first 48 bytes and only when the
						// partial body parses as domain 2, action 26. For example, 300 of 1200
						// bytes gives 25 percent.
						if(counter > 47 && (msg = new WextMessage(new ByteWrapper(readData))).action == 26 && msg.domain == 2) {
							int percent = (int)(((double)counter / (double)(remaining+counter))*100);
							listener.onProgress(percent,"loading");
						}
					} catch(Exception e) {}
					// End of stream closes the client and reports "Connection closed".
					if(bytesRead == -1)
					{
						this.disconnect("Connection closed");
						return;
					}
					counter += bytesRead;
					remaining -= bytesRead;
				} else if(readState == 0) {
				// now receiving header

					remaining = ByteWrapper.bytesToInt(readData);
					counter = 0;
					// A length of zero or less, or over 1000000, ends the loop through the
					// exception handler.
					if(remaining > 1000000 || remaining <= 0) {
						String err = " Size: "+new Integer(remaining).toString()+" "+new Byte(readData[0]).toString()+","+new Byte(readData[1]).toString()+","+new Byte(readData[2]).toString()+","+new Byte(readData[3]).toString();
						throw new Exception("Incorrect message size " + err);
					} else {
					readData = new byte[remaining];
					readState = 1;
					}
				} else if(readState == 1) {
				// we just received a body
				WextMessage msg =  new WextMessage(new ByteWrapper(readData), (byte) 0);
					
				listener.onMessage(msg);
				if(in != this.in)
					return;
				// After dispatch, the loop goes back to reading the next 4-byte header into the
				// reused header array.
				readState = 0;
				remaining = 4;
				counter = 0;
				readData = header;
				}
			}// try
			catch(IOException ioe)
			{
				// A read or parse error closes the client and tells the listener, unless a reconnect
				// has already replaced this connection's stream.
				if(in == this.in)
					this.disconnect("Connection lost " + ioe.toString());
				return;
			}
			catch(Exception ke)
			{
				if(in == this.in)
					this.disconnect("Error while receiving data (" + ke.toString() + ")");
				return;
			}
		}
    }// run
	
	/**
	 * Sends a Message object to the server.
	 * @param message Message to be sent to the server
	 */
	public final void sendMessage(WextMessage message) {

        try {
            byte[] data;
            data = message.serialize();
            // Sends are serialized on the output stream so the header and body of different
            // messages never interleave. Write errors are dropped.
            synchronized(this.out) {
				this.out.write(ByteWrapper.intToBytes(data.length));
				// send the body
				this.out.write(data, 0, data.length);
				this.out.flush();
			}//synchronized
        } catch(Exception e) {
            ;
        }

    }// sendMessage

    private SocketConnection socket = null;
    private InputStream in;
    private OutputStream out;
    private int     remaining;
    private int     readState;
    private DialogListener listener = null;
    private boolean connected = false;
}// socketClient
