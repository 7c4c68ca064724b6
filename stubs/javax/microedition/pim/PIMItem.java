// Stand-in for the phone's JSR-75 PIMItem (javax.microedition.pim): only the members Wext uses.
package javax.microedition.pim;

public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
