/**
 * Holds an attachment's raw bytes together with its alias string.
 */
public final class MessageAttachment {
    public byte[] data;
    public String alias;
}
