// Stand-in for the phone's JSR-120 TextMessage (javax.wireless.messaging): only the members Wext uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
