public final class AttachmentData
{
	public String fileName;
	public byte[] data;
}
