// Stand-in for the phone's JSR-75 PIM (javax.microedition.pim): only the members Wext uses.
// Its one list is the address book read from a text file (see AddressBook).
package javax.microedition.pim;

public class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private PIM() {
    }

    public static PIM getInstance() {
        return new PIM();
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("Only the contact list is available");
        }
        return new AddressBook();
    }
}
