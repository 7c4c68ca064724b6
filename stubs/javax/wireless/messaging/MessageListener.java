// Stand-in for the phone's JSR-120 MessageListener (javax.wireless.messaging).
package javax.wireless.messaging;

public interface MessageListener {

    void notifyIncomingMessage(MessageConnection conn);
}
