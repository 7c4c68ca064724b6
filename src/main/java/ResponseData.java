/*
 * Plain holder for a response: a text flag, a Hashtable of values and a raw payload.
 */
import java.util.Hashtable;

public final class ResponseData {
	public boolean isText;
	public Hashtable values;
	public byte[] payload;
}
