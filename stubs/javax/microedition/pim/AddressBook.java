// Stand-in for the phone's address book behind PIM's contact list: the contacts are read from the
// UTF-8 text file named by the system property wext.addressbook, one per line:
// "First;Last;Number" (further ";Number" fields add numbers; blank lines are skipped).
// Without the property the address book is empty.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

class AddressBook implements ContactList {

    static final String FILE_PROPERTY = "wext.addressbook";

    private boolean closed;

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("List closed");
        }
        Vector<Contact> contacts = new Vector<Contact>();
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            return contacts.elements();
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0) {
                    contacts.addElement(new Entry(line.split(";", -1)));
                }
            }
        } catch (IOException e) {
            throw new PIMException("Cannot read address book " + file + ": " + e);
        }
        return contacts.elements();
    }

    public void close() {
        closed = true;
    }

    /** One contact: fields[0] first name, fields[1] last name, fields[2..] numbers. */
    static class Entry implements Contact {

        private final String[] fields;

        Entry(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            if (field == NAME) {
                return 1;
            }
            if (field == TEL) {
                return Math.max(0, fields.length - 2);
            }
            return 0;
        }

        public String getString(int field, int index) {
            if (field != TEL || index < 0 || index >= countValues(TEL)) {
                throw new IndexOutOfBoundsException("No value " + index + " of field " + field);
            }
            return fields[2 + index].trim();
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index != 0) {
                throw new IndexOutOfBoundsException("No value " + index + " of field " + field);
            }
            String[] name = new String[5];
            name[NAME_GIVEN] = part(0);
            name[NAME_FAMILY] = part(1);
            return name;
        }

        private String part(int i) {
            return i < fields.length && fields[i].trim().length() > 0 ? fields[i].trim() : null;
        }
    }
}
