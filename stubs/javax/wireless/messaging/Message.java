// Stand-in for the phone's JSR-120 Message (javax.wireless.messaging): only the members Wext uses.
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
