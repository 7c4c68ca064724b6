import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Contact record whose getters return "" in place of null.
 */
public final class ContactInfo {
    private String id;
    private String email;
    private String status;

    public ContactInfo() {
    }


    public ContactInfo(String id, String email, String status) {
        this.id = id;
        this.email = email;
        this.status = status;
    }

    /**
     * email stays null here, so getEmail returns "".
     */
    public ContactInfo(String number, String status) {
        id = number;
        this.status = status;
    }

    public final String getId() {
        return (id != null) ? id : "";
    }

    public final String getEmail() {
        return (email != null) ? email : "";
    }

    public final String getStatus() {
        return (status != null) ? status : "";
    }

    public final void load(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            // Expects two DataOutput-style UTF strings, id then status. email is not read and
            // keeps its earlier value.
            id = dis.readUTF();
            status = dis.readUTF();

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
