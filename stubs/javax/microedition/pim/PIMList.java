// Stand-in for the phone's JSR-75 PIMList (javax.microedition.pim): only the members Wext uses.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
