import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Contact record whose getters return "" in place of null.
 */
public final class ContactInfo {
    private String firstName;
    private String lastName;
    private String address;

    public ContactInfo() {
    }


    public ContactInfo(String firstName, String lastName, String address) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
    }

    /**
     * lastName stays null here, so getLastName returns "".
     */
    public ContactInfo(String name, String address) {
        firstName = name;
        this.address = address;
    }

    public final String getFirstName() {
        return (firstName != null) ? firstName : "";
    }

    public final String getLastName() {
        return (lastName != null) ? lastName : "";
    }

    public final String getAddress() {
        return (address != null) ? address : "";
    }

    public final void load(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            // Expects two DataOutput-style UTF strings, firstName then address. lastName is not read
            // and keeps its earlier value.
            firstName = dis.readUTF();
            address = dis.readUTF();

            dis.close();
        }
        catch (Throwable thrown) {
            // Any failure, including EOFException on short data, reaches the caller unchanged and
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    // Passes a checked exception on to the caller without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
