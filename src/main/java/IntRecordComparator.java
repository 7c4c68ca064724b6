import javax.microedition.rms.RecordComparator;

/**
 * Orders records by the int at the head of each record (the sequence that
 * WextMessage.serializeCompact writes first), oldest first.
 */
public final class IntRecordComparator implements RecordComparator {

    public int compare(byte[] rec1, byte[] rec2) {
        int first = ByteWrapper.bytesToInt(rec1);
        int second = ByteWrapper.bytesToInt(rec2);
        if (first < second) {
            return RecordComparator.PRECEDES;
        }
        if (first > second) {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }
}
