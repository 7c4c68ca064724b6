// Stand-in for the phone's JSR-75 ContactList (javax.microedition.pim).
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
