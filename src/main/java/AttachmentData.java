public final class AttachmentData
{
	public String alias;
	public byte[] id;
}
