// Stand-in for the phone's JSR-120 MessageConnection (javax.wireless.messaging): only the members
// Wext uses. The connection itself is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
