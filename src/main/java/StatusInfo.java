/**
 * Pairs a byte code with a long timestamp, both public and mutable.
 */
public final class StatusInfo {
	public byte code;
	public long timestamp;
}
