// Stand-in for the phone's JSR-75 Contact (javax.microedition.pim): only the constants Wext uses.
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int NAME = 106;

    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;
}
