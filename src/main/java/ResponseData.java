import java.util.Hashtable;

public final class ResponseData {
	public boolean ok;
	public Hashtable values;
	public byte[] payload;
}
