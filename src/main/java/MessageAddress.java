/**
 * Pairs a string alias with a byte-array id; both start null.
 */
public final class MessageAddress
{
	public String alias;
	public byte[] id;
}
