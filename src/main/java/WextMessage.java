/*
 * Converts a message record to and from binary, and answers questions from its header values.
 * serializeMode and deserializeMode use the full layout. Mode 0 is the wire form, which adds the
 * trailer, recipient id, status list, hash, context data and a final byte. Any other mode is a
 * stored form that begins with recordId and adds flags. serializeCompact and deserialize use a
 * shorter layout of bookkeeping fields and payload lengths, where only text payloads keep their
 * bytes. sign fills statusData and hash, which serializeMode(0) then writes, so it must run before
 * serialize for a hash to travel.
 */
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* WextMessage is the tool for binary reading and writing a Wext Message, and for hashing it
* together with a given key before sending.
*/

public final class WextMessage
{
    public byte version;
    /**
     * Written after version in mode 0, and after recordId and messageId in the other modes; it is
     * also the first value fed to the hash in sign.
     */
    public long clientId;
    public byte domain;
    public byte action;
    /**
     * Keys and values are Strings, cast back on every read. Every layout writes the count as one
     * byte and the readers loop while the index is below that signed byte, so at most 127 entries
     * survive a round trip.
     */
    public Hashtable headers;
    public MessageAddress sender;
    public MessageAddress recipient;
    /**
     * Null or a non-empty array after any read, because both readers store null when the count
     * byte is zero or less. Writers treat null as a count of 0.
     */
    public ResponseData[] payloads;
    /**
     * Carried only by mode 0. sign replaces it with a single entry, and deserializeMode gives an
     * empty array, not null, when the count is zero.
     */
    public StatusInfo[] statusData;
    public byte[] messageId;
    public String requestId;

    /**
     * Starts as 0x01 in the default constructor. It is written by serializeCompact and by the
     * non-zero modes, never by mode 0.
     */
    private byte flags;
    /**
     * Set only by sign (20 bytes) or by deserializeMode mode 0. It is written in mode 0 behind an
     * int length, with 0 meaning none.
     */
    private byte[] hash;
    /**
     * Read and written only in mode 0, with no accessor. It passes through a read-then-write
     * unchanged.
     */
    private byte[] trailer;

    /**
     * Together with boxRecordId, forms getKey. It leads the non-zero-mode layout and is part of
     * the compact layout.
     */
    public int recordId;
    public int boxRecordId;
    public int sequence;
    /**
     * Compared against the STATUS_ constants below. Only the compact layout stores it.
     */
    public byte status;
    public boolean read;

    /**
     * Written in mode 0 with one extra "CV" entry appended, so after deserializeMode it also holds
     * "CV" as an ordinary entry.
     */
    private Hashtable contextData;

    /**
     * Travels as the value of the "CV" context entry that serializeMode(0) appends.
     */
    public static String VERSION = "2.22";
    public static byte STATUS_RECEIVED = 0;
    public static byte STATUS_QUEUED = 1;
    public static byte STATUS_SENDING = 2;
    public static byte STATUS_LOCAL = 3;
    public static byte STATUS_SENT = 4;

    /**
     * Makes headers, contextData, sender and recipient non-null, which serializeMode, sign and
     * toString dereference without checks.
     */
    public WextMessage()
    {
        this.headers = new Hashtable();
        this.contextData = new Hashtable();
        this.sender = new MessageAddress();
        this.recipient = new MessageAddress();
        this.flags = 0x01;
        this.clientId = 0;
    }

    // constructor, used to deserialize the incoming stream;
    // always reads the mode 0 layout, the byte parameter is not used
    public WextMessage(ByteWrapper r, byte dummy)
    {
        // A failure surfaces as an unchecked exception with the message "Deserialization
        // error...".
        this.deserializeMode(r, 0);
    }

    // constructor that reads only the leading fields; read errors are ignored
    public WextMessage(ByteWrapper rd)
    {
        // Reads only the fields that open the mode 0 layout. On a failed read the remaining fields
        // keep their defaults, and headers and the addresses stay null.
        try
        {
            this.version = rd.readByte();
            this.messageId = rd.readOptionalBytes();
            this.clientId = rd.readLong();
            this.domain = rd.readByte();
            this.action = rd.readByte();
        }
        catch (Exception ex)
        {
        }
    }

    public final String getKey()
    {
        // For example, recordId 12 and boxRecordId 3 give "12-3".
        return new StringBuffer().append(new Integer(this.recordId).toString()).append("-").append(new Integer(this.boxRecordId).toString()).toString();
    }

    // serialize to send to the server for transmission
    public final byte[] serialize()
    {
        return serializeMode(0);
    }

    public final byte[] serializeMode(int mode)
    {
        // Starting size for the writer: 100 plus every payload length. Two payloads of 40 and 60
        // bytes give 200.
        int capacity = 100;
        if (this.payloads != null)
        {
            for (int l_i = 0; l_i < this.payloads.length; l_i++)
            {
                if (this.payloads[l_i].payload != null)
                {
                    capacity += this.payloads[l_i].payload.length;
                }
            }
        }
        ByteWrapper r = new ByteWrapper(capacity);

        // These three are replaced by "" on the object itself, so serializing changes a message
        // whose fields were null.
        if (this.requestId == null)
        {
            this.requestId = "";
        }
        if (this.sender.alias == null)
        {
            this.sender.alias = "";
        }
        if (this.recipient.alias == null)
        {
            this.recipient.alias = "";
        }

        // Mode 0 opens with version, messageId, clientId; other modes open with recordId,
        // messageId, clientId, version, flags. deserializeMode reads the same orders.
        if (mode == 0)
        {
            r.writeByte(this.version);
            r.writeNullableBytes(this.messageId);
            r.writeLong(this.clientId);
        }
        else
        {
            r.writeInt(this.recordId);
            r.writeNullableBytes(this.messageId);
            r.writeLong(this.clientId);
            r.writeByte(this.version);
            r.writeByte(this.flags);
        }

        r.writeByte(this.domain);
        r.writeByte(this.action);

        r.writeString(this.sender.alias);
        r.writeNullableBytes(this.sender.id);
        r.writeString(this.requestId);

        r.writeByte((byte) this.headers.size());
        String keydata = null, valdata = null;
        // Hashtable enumeration order is not fixed, which is harmless because readers rebuild a
        // Hashtable.
        Enumeration htenum = this.headers.keys();
        while (htenum.hasMoreElements())
        {
            keydata = (String) htenum.nextElement();
            valdata = (String) this.headers.get(keydata);
            r.writeString(keydata);
            r.writeString(valdata);
        }

        // In mode 0 the trailer and the recipient id come before the recipient alias;
        // deserializeMode depends on this order.
        if (mode == 0)
        {
            r.writeNullableBytes(this.trailer);
            r.writeNullableBytes(this.recipient.id);
        }
        r.writeString(this.recipient.alias);

        if (mode == 0)
        {
            // Each status entry is its code followed by its timestamp. A null array is written as
            // count 0 and read back as an empty array.
            if (this.statusData == null)
            {
                r.writeByte((byte) 0);
            }
            else
            {
                r.writeByte((byte) this.statusData.length);
                for (int l_i = 0; l_i < this.statusData.length; l_i++)
                {
                    r.writeByte(this.statusData[l_i].code);
                    r.writeLong(this.statusData[l_i].timestamp);
                }
            }
        }

        if (this.payloads == null)
        {
            r.writeByte((byte) 0);
        }
        else
        {
            r.writeByte((byte) this.payloads.length);
            for (int l_i = 0; l_i < this.payloads.length; l_i++)
            {
                // Each payload is a text flag, a metadata count with key/value pairs, an int
                // length, then the bytes. Null metadata is written as count 0, and deserializeMode
                // reads it back as an empty Hashtable.
                r.writeBoolean(this.payloads[l_i].isText);
                if (this.payloads[l_i].values == null)
                {
                    r.writeByte((byte) 0);
                }
                else
                {
                    r.writeByte((byte) this.payloads[l_i].values.size());
                    keydata = null;
                    valdata = null;
                    htenum = this.payloads[l_i].values.keys();
                    while (htenum.hasMoreElements())
                    {
                        keydata = (String) htenum.nextElement();
                        valdata = (String) this.payloads[l_i].values.get(keydata);
                        r.writeString(keydata);
                        r.writeString(valdata);
                    }
                }
                if (this.payloads[l_i].payload != null)
                {
                    r.writeInt(this.payloads[l_i].payload.length);
                    r.writeBytes(this.payloads[l_i].payload);
                }
                else
                {
                    r.writeInt(0);
                }
            }
        }

        if (mode == 0)
        {
            // A missing hash is written as length 0, which deserializeMode turns back into null.
            if (this.hash != null)
            {
                r.writeInt(this.hash.length);
                r.writeBytes(this.hash);
            }
            else
            {
                r.writeInt(0);
            }

            // The extra 1 counts the "CV" pair written after the loop. Two context entries give a
            // count of 3, then two pairs, then CV. A "CV" key already in contextData, as after
            // deserializeMode, is written twice, and the reading Hashtable keeps the last value.
            r.writeByte((byte) (this.contextData.size() + 1));
            keydata = null;
            valdata = null;
            htenum = this.contextData.keys();
            while (htenum.hasMoreElements())
            {
                keydata = (String) htenum.nextElement();
                valdata = (String) this.contextData.get(keydata);
                r.writeString(keydata);
                r.writeString(valdata);
            }

            // extra client version entry, counted in the size written above
            r.writeString("CV");
            r.writeString(WextMessage.VERSION);

            // trailing flags byte
            r.writeByte((byte) 0);
        }

        byte[] bytes = r.toByteArray();
        return bytes;
    }

    /**
     * Writes the compact layout read by deserialize. For binary payloads only the length is
     * written, and deserialize skips their bytes, so binary payloads come back with a null
     * payload.
     */
    public final byte[] serializeCompact()
    {
        byte[] payloaddata;
        int l_i = 0;
        try
        {
            ByteWrapper r = new ByteWrapper(200);
            r.writeInt(this.sequence);
            r.writeInt(this.recordId);
            r.writeInt(this.boxRecordId);
            r.writeByte(this.flags);
            r.writeByte(this.domain);
            r.writeByte(this.action);
            r.writeByte(this.status);
            r.writeBoolean(this.read);
            // Unlike serializeMode, requestId is not first replaced by "".
            r.writeString(this.requestId);

            r.writeLong(this.clientId);

            r.writeByte((byte) this.headers.size());
            String keydata = null, valdata = null;
            Enumeration htenum = this.headers.keys();
            while (htenum.hasMoreElements())
            {
                keydata = (String) htenum.nextElement();
                valdata = (String) this.headers.get(keydata);
                r.writeString(keydata);
                r.writeString(valdata);
            }

            if (this.payloads == null)
            {
                r.writeByte((byte) 0);
            }
            else
            {
                r.writeByte((byte) this.payloads.length);
                for (l_i = 0; l_i < this.payloads.length; l_i++)
                {
                    r.writeBoolean(this.payloads[l_i].isText);
                    if (this.payloads[l_i].payload != null)
                    {
                        if (this.payloads[l_i].isText)
                        {
                            // round-trip the text through the wire encoding
                            String str = new String(this.payloads[l_i].payload, ByteWrapper.CHARSET);
                            // The payload array is replaced by the re-encoded bytes, so the length
                            // written and the stored payload both reflect the encoding round trip.
                            this.payloads[l_i].payload = str.getBytes(ByteWrapper.CHARSET);
                            r.writeInt(this.payloads[l_i].payload.length);
                            r.writeBytes(this.payloads[l_i].payload);
                        }
                        else
                        {
                            // Length only, with no bytes; deserialize reads the int and leaves the
                            // payload null.
                            r.writeInt(this.payloads[l_i].payload.length);
                        }
                    }
                    else
                    {
                        r.writeInt(0);
                    }
                }
            }

            payloaddata = r.toByteArray();
        }
        catch (Throwable ex)
        {
            // Any failure, checked or not, leaves this method without being wrapped.
            throw rethrow(ex);
        }

        return payloaddata;
    }

    // deserializes the compact layout written by serializeCompact
    public final void deserialize(ByteWrapper r)
    {
        // Fields assigned before a failure keep their new values, so a failed read can leave the
        // object half updated.
        try
        {
            try
            {
                // Read order must match serializeCompact field for field.
                this.sequence = r.readInt();
                this.recordId = r.readInt();
                this.boxRecordId = r.readInt();
                this.flags = r.readByte();
                this.domain = r.readByte();
                this.action = r.readByte();
                this.status = r.readByte();
                this.read = r.readBoolean();
                this.requestId = r.readString();
                this.clientId = r.readLong();

                this.headers = new Hashtable();
                byte numberofheaderitems = r.readByte();
                String keydata = null, valdata = null;
                for (int l_i = 0; l_i < numberofheaderitems; l_i++)
                {
                    keydata = r.readString();
                    valdata = r.readString();
                    this.headers.put(keydata, valdata);
                }

                byte payloadcount;
                // A count of zero or less gives null payloads, and the loop below then does not
                // run.
                if ((payloadcount = r.readByte()) > 0)
                {
                    this.payloads = new ResponseData[payloadcount];
                }
                else
                {
                    this.payloads = null;
                }

                for (int l_i = 0; l_i < payloadcount; l_i++)
                {
                    this.payloads[l_i] = new ResponseData();
                    this.payloads[l_i].isText = r.readBoolean();
                    int payloadSize = r.readInt();
                    this.payloads[l_i].payload = null;
                    // Only text payloads with a positive size consume bytes, matching
                    // serializeCompact, which writes bytes only for text.
                    if ((payloadSize > 0) && (this.payloads[l_i].isText))
                    {
                        this.payloads[l_i].payload = readSized(r, payloadSize);
                    }
                }
            }
            catch (Exception ex)
            {
                // The original exception is dropped; callers see only this message.
                throw new Exception("Deserialization error...");
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    // deserializes the full layout; mode 0 also reads the trailer, recipient data,
    // status data, hash and context data
    public final void deserializeMode(ByteWrapper in, int mode)
    {
        try
        {
            try
            {
                byte numberofseconditems = 0;
                byte numberofheaderitems = 0;

                if (mode == 0)
                {
                    this.version = in.readByte();
                    this.messageId = in.readOptionalBytes();
                    this.clientId = in.readLong();
                }
                else
                {
                    this.recordId = in.readInt();
                    this.messageId = in.readOptionalBytes();
                    this.clientId = in.readLong();
                    this.version = in.readByte();
                    this.flags = in.readByte();
                }

                this.domain = in.readByte();
                this.action = in.readByte();

                // New address objects replace the old ones, so references held elsewhere keep
                // their old values.
                this.sender = new MessageAddress();
                this.sender.alias = in.readString();
                this.sender.id = in.readOptionalBytes();
                this.requestId = in.readString();

                this.headers = new Hashtable();
                numberofheaderitems = in.readByte();

                String keydata = null, valdata = null;
                for (int l_i = 0; l_i < numberofheaderitems; l_i++)
                {
                    keydata = in.readString();
                    valdata = in.readString();
                    this.headers.put(keydata, valdata);
                }

                if (mode == 0)
                {
                    this.trailer = in.readOptionalBytes();
                }

                this.recipient = new MessageAddress();
                if (mode == 0)
                {
                    this.recipient.id = in.readOptionalBytes();
                }
                this.recipient.alias = in.readString();

                if (mode == 0)
                {
                    numberofseconditems = in.readByte();
                    // A zero count gives an empty array here, unlike payloads, which become null.
                    this.statusData = new StatusInfo[numberofseconditems];
                    for (int l_i = 0; l_i < numberofseconditems; l_i++)
                    {
                        this.statusData[l_i] = new StatusInfo();
                        this.statusData[l_i].code = in.readByte();
                        this.statusData[l_i].timestamp = in.readLong();
                    }
                }

                byte payloadcount;
                if ((payloadcount = in.readByte()) > 0)
                {
                    this.payloads = new ResponseData[payloadcount];
                }
                else
                {
                    this.payloads = null;
                }

                for (int l_i = 0; l_i < payloadcount; l_i++)
                {
                    this.payloads[l_i] = new ResponseData();
                    this.payloads[l_i].isText = in.readBoolean();
                    byte metadatacount = in.readByte();
                    this.payloads[l_i].values = new Hashtable();
                    for (int l_m = 0; l_m < metadatacount; l_m++)
                    {
                        keydata = in.readString();
                        valdata = in.readString();
                        this.payloads[l_i].values.put(keydata, valdata);
                    }
                    int payloadSize = in.readInt();
                    this.payloads[l_i].payload = null;
                    // Size 0 leaves the payload null rather than an empty array.
                    if (payloadSize > 0)
                    {
                        this.payloads[l_i].payload = readSized(in, payloadSize);
                    }
                }

                if (mode == 0)
                {
                    int hashlen = in.readInt();
                    this.hash = null;
                    if (hashlen > 0)
                    {
                        // Any positive length is accepted, so the hash read back may be longer or
                        // shorter than the 20 bytes sign produces.
                        this.hash = readSized(in, hashlen);
                    }
                    this.contextData = new Hashtable();
                    byte numberofcontextitems = in.readByte();
                    for (int l_i = 0; l_i < numberofcontextitems; l_i++)
                    {
                        keydata = in.readString();
                        valdata = in.readString();
                        this.contextData.put(keydata, valdata);
                    }
                    in.readByte(); // trailing flags byte, ignored
                }
            }
            catch (Exception ex)
            {
                throw new Exception("Deserialization error...");
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    // stamps the status data and stores a 20-byte hash of the key fields and the given key bytes
    public final void sign(byte[] publickeybytes)
    {
        this.statusData = new StatusInfo[1];
        this.statusData[0] = new StatusInfo();
        this.statusData[0].code = 0;
        this.statusData[0].timestamp = System.currentTimeMillis();

        // no hash for domain 1, actions 4 and 5
        if ((this.domain == 1) && ((this.action == 4) || (this.action == 5)))
        {
            return;
        }

        Hasher hashgen = new Hasher();
        ByteWrapper rw = new ByteWrapper(100);
        // Hash input order: clientId, domain, action, raw sender id bytes, timestamp, key bytes.
        // No length prefixes are added, so a verifier must feed the same bytes in the same order.
        rw.writeLong(this.clientId);
        rw.writeByte(this.domain);
        rw.writeByte(this.action);
        rw.writeBytes(this.sender.id);
        rw.writeLong(this.statusData[0].timestamp);
        rw.writeBytes(publickeybytes);
        // Only the written length is hashed, not any unused tail of the buffer.
        hashgen.update(rw.getBuffer(), 0, rw.getLength());
        this.hash = new byte[20];
        hashgen.digest(this.hash, 0);
    }

    // reads the given number of bytes in chunks, so storage grows only with the data actually present
    private static byte[] readSized(ByteWrapper in, int size) throws Exception
    {
        int chunksize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunksize);
        byte[] chunk = new byte[chunksize];
        int left = size;
        while (left > 0)
        {
            int n = Math.min(left, chunk.length);
            // The last chunk is reallocated to exactly n bytes because readFully fills the whole
            // array it is given, and reading past n would consume bytes of the next field.
            if (n < chunk.length)
            {
                chunk = new byte[n];
            }
            in.readFully(chunk);
            out.write(chunk, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    /**
     * Cuts at the first " (" and keeps the part before it: "user (home)" becomes "user", and text
     * without " (" is returned unchanged.
     */
    private static String stripComment(String userdata)
    {
        int indexofcomment;
        if ((indexofcomment = userdata.indexOf(" (")) == -1)
        {
            return userdata;
        }
        return userdata.substring(0, indexofcomment);
    }

    // convenience accessors for header values
    public final String getFrom()
    {
        // Reads the From header and drops any trailing " (...)" part.
        String userdata = (String) this.headers.get("From");
        return stripComment(userdata);
    }

    public final int countRecipients()
    {
        // Counts commas plus one in the Recipients header: "a,b,c" gives 3, and a string without
        // commas, even an empty one, gives 1.
        int counter = 1;
        String thedata;
        int indexofnextcomma = -1;
        thedata = getRecipients();
        indexofnextcomma = thedata.indexOf(",", 0);
        while (indexofnextcomma != -1)
        {
            indexofnextcomma = thedata.indexOf(",", indexofnextcomma + 1);
            counter = counter + 1;
        }
        return counter;
    }

    /**
     * Returns count - 1 slots. "a,b (x),c" filtered by "b" gives ["a","c"], because the comparison
     * uses the stripped names and is exact. Copying stops once count - 1 entries are kept, so when
     * no name matches the last one is left out, and with several matches the trailing slots stay
     * null.
     */
    public final String[] getOtherRecipients(String strnamefilter)
    {
        String[] thesplit = null;
        String[] theresult = null;
        String thedata;
        thedata = getRecipients();
        thesplit = AttachmentSaver.split(thedata, ',', countRecipients());
        theresult = new String[thesplit.length - 1];
        int indresult = 0;
        for (int l_i = 0; l_i < thesplit.length; l_i++)
        {
            thesplit[l_i] = stripComment(thesplit[l_i]);
            if ((thesplit[l_i].compareTo(strnamefilter) != 0) && (indresult < thesplit.length - 1))
            {
                theresult[indresult] = thesplit[l_i];
                indresult = indresult + 1;
            }
        }
        return theresult;
    }

    public final String getRecipients()
    {
        return (String) this.headers.get("Recipients");
    }

    public final String getText()
    {
        String text = "";
        // Each qualifying payload overwrites text, so the result is the last non-null text
        // payload. It is "" when there is none or when decoding fails.
        for (int l_i = 0; (this.payloads != null) && (l_i < this.payloads.length); l_i++)
        {
            if ((this.payloads[l_i].payload != null) && (this.payloads[l_i].isText))
            {
                try
                {
                    text = new String(this.payloads[l_i].payload, ByteWrapper.CHARSET);
                }
                catch (Exception ex)
                {
                    return "";
                }
            }
        }
        return text;
    }

    public final String getBody()
    {
        StringBuffer text = new StringBuffer(6000);
        // Only the first payload is used. A null payload there makes the String constructor throw,
        // which the catch turns into the "Message Empty" text.
        if ((this.payloads != null) && (this.payloads[0].isText))
        {
            try
            {
                text.append(new String(this.payloads[0].payload, ByteWrapper.CHARSET));
            }
            catch (Exception ex)
            {
                text.append("\n*** Message Empty");
            }
        }
        return text.toString();
    }

    /**
     * For action 9 this builds an account summary from headers; otherwise it returns the first
     * payload's text, the same as getBody.
     */
    public final String getDetails()
    {
        StringBuffer body = new StringBuffer(1000);
        if (this.action == 9)
        {
            String receiptstr = "";
            String domainkey = "";
            String[] pschunks = null;

            String planstring = (String) this.headers.get("P");
            // P is split on commas, where index 1 is the plan, 2 the next payment and 3 the due
            // date in milliseconds; index 0 is not shown.
            pschunks = AttachmentSaver.split(planstring, ',', 4);

            body.append("Plan: ").append(pschunks[1]).append("\n");
            body.append("Balance: ").append(ProtocolConstants.SEPARATOR).append(this.headers.get("C")).append(" \n");

            String[] temparr;
            // list the S_ domain entries
            String keydata = null, valdata = null;
            Enumeration htenum = this.headers.keys();
            while (htenum.hasMoreElements())
            {
                keydata = ((String) htenum.nextElement());
                valdata = (String) this.headers.get(keydata);
                if (keydata.startsWith("S_"))
                {
                    domainkey = keydata.substring(2);
                    if (ProtocolConstants.isKnownKey(domainkey))
                    {
                        // A known S_ value holds three comma fields: count left, character limit,
                        // attachment limit. Other S_ values hold two, printed as "second (first)".
                        temparr = AttachmentSaver.split(valdata, ',', 3);
                        body.append("Wexts Left=").append(temparr[0]).append("\n");
                        body.append("Char Limit=").append(temparr[1]).append("\n");
                        // Integer division by 1000: 250000 shows as 250 K and 1500 as 1 K.
                        body.append("Attach Limit=").append(new Integer(Integer.parseInt(temparr[2]) / 1000)).append(" K \n");
                    }
                    else
                    {
                        temparr = AttachmentSaver.split(valdata, ',', 2);
                        body.append(new StringBuffer().append(temparr[1]).append(" (").append(temparr[0]).append(")\n").toString());
                    }
                }
            }

            body.append("Next Payment: ").append(ProtocolConstants.SEPARATOR).append(pschunks[2]).append("\n");
            receiptstr = pschunks[3];
            body.append("Due Date: ").append(AttachmentSaver.formatDate(Long.parseLong(receiptstr))).append("\n");

            // IsForwarded must be present, since compareTo is called on the value directly; only
            // the exact text "1" reports forwarding enabled.
            if (((String) this.headers.get("IsForwarded")).compareTo("1") == 0)
            {
                body.append("Forwarding Enabled To: ").append(this.headers.get("ForwardAlias")).append("\n");
            }
            else
            {
                body.append("Forwarding Disabled\n");
            }
        }
        else if ((this.payloads != null) && (this.payloads[0].isText))
        {
            try
            {
                body.append(new String(this.payloads[0].payload, ByteWrapper.CHARSET));
            }
            catch (Exception ex)
            {
                body.append("\n*** Message Empty");
            }
        }
        return body.toString();
    }

    public final String getErrorText()
    {
        StringBuffer errordata = new StringBuffer(500);
        // A missing ErrorText header appends the word "null", which StringBuffer uses for a null
        // Object.
        errordata.append(this.headers.get("ErrorText"));
        return errordata.toString();
    }

    /**
     * Returns the second field of the first S_ entry with a known key in enumeration order. If
     * several entries qualify, which one wins is not fixed.
     */
    public final int getCharLimit()
    {
        String pschunks[];
        try
        {
            String keydata = null, valdata = null;
            Enumeration htenum = this.headers.keys();
            while (htenum.hasMoreElements())
            {
                keydata = ((String) htenum.nextElement());
                valdata = (String) this.headers.get(keydata);
                if (keydata.startsWith("S_"))
                {
                    String domainkey = keydata.substring(2);
                    if (ProtocolConstants.isKnownKey(domainkey))
                    {
                        pschunks = AttachmentSaver.split(valdata, ',', 3);
                        // A non-numeric field throws NumberFormatException, which leaves the
                        // method unwrapped, as the "Length not found" Exception does.
                        int len = Integer.parseInt(pschunks[1]);
                        return len;
                    }
                }
            }
            throw new Exception("Length not found");
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Returns 1 when any S_ key's suffix equals KEY_5 exactly, else 0. It does not use isKnownKey.
     */
    public final int hasServiceKey()
    {
        String keydata = null, valdata = null;
        String domainkey = null;
        Enumeration htenum = this.headers.keys();
        while (htenum.hasMoreElements())
        {
            keydata = ((String) htenum.nextElement());
            valdata = (String) this.headers.get(keydata);
            if (keydata.startsWith("S_"))
            {
                domainkey = keydata.substring(2);
                if (domainkey.compareTo(ProtocolConstants.KEY_5) == 0)
                {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Same search as getCharLimit, but it returns the third field as the raw number that
     * getDetails divides by 1000 for display.
     */
    public final int getAttachLimit()
    {
        String pschunks[];
        try
        {
            String keydata = null, valdata = null;
            Enumeration htenum = this.headers.keys();
            while (htenum.hasMoreElements())
            {
                keydata = ((String) htenum.nextElement());
                valdata = (String) this.headers.get(keydata);
                if (keydata.startsWith("S_"))
                {
                    String domainkey = keydata.substring(2);
                    if (ProtocolConstants.isKnownKey(domainkey))
                    {
                        pschunks = AttachmentSaver.split(valdata, ',', 3);
                        int len = Integer.parseInt(pschunks[2]);
                        return len;
                    }
                }
            }
            throw new Exception("Length not found");
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Headers that are missing appear as "null" in the text.
     */
    public final String getUpdateMessage()
    {
        StringBuffer errordata = new StringBuffer(500);
        errordata.append("A new version of '");
        errordata.append(this.headers.get("Application")).append(" (").append(this.headers.get("Version"));
        errordata.append(")' is ready to be installed. \n\nChanges:\n");
        errordata.append(this.headers.get("Features"));
        errordata.append("\n\nChoose Install to complete the installation, or Cancel to install later.");
        errordata.append("\n\nAlternatively, you can browse to: ");
        errordata.append(this.headers.get("URL"));
        return errordata.toString();
    }

    /**
     * Builds the same text as getBody from the first payload, falling back to "Message Empty" when
     * decoding throws.
     */
    public final String getFullText()
    {
        StringBuffer body = new StringBuffer(5000);
        if ((this.payloads != null) && (this.payloads[0].isText))
        {
            try
            {
                body.append(new String(this.payloads[0].payload, ByteWrapper.CHARSET));
            }
            catch (Exception ex)
            {
                body.append("\n*** Message Empty");
            }
        }
        return body.toString();
    }

    public final String toString()
    {
        String msgstr = "";
        Byte temp;
        msgstr = new StringBuffer().append(msgstr).append("**WEXT MESSAGE** Version ").append(this.version).toString();
        // Domain and action are signed bytes, so values above 127 print as negatives.
        temp = new Byte(this.domain);
        msgstr = new StringBuffer().append(msgstr).append("\r\nDomain:").append(temp.toString()).toString();
        temp = new Byte(this.action);
        msgstr = new StringBuffer().append(msgstr).append(" Action: ").append(temp.toString()).toString();
        msgstr = new StringBuffer().append(msgstr).append("\r\nCor: ").append(this.requestId).toString();
        msgstr = new StringBuffer().append(msgstr).append("\r\nClient ID: ").append(this.clientId).toString();
        msgstr = new StringBuffer().append(msgstr).append("\r\nRecip: ").append(this.recipient.alias).toString();
        msgstr = new StringBuffer().append(msgstr).append("\r\nSender: ").append(this.sender.alias).toString();

        String keydata = null, valdata = null;
        Enumeration htenum = this.headers.keys();
        while (htenum.hasMoreElements())
        {
            keydata = ((String) htenum.nextElement());
            valdata = (String) this.headers.get(keydata);
            msgstr = new StringBuffer().append(msgstr).append("\r\n").append(keydata).append("=").append(valdata).toString();
        }
        msgstr = new StringBuffer().append(msgstr).append("\r\nCONTXTDATA ").append(this.contextData.size()).append(" items").toString();
        keydata = null;
        valdata = null;
        htenum = this.contextData.keys();
        while (htenum.hasMoreElements())
        {
            keydata = ((String) htenum.nextElement());
            valdata = (String) this.contextData.get(keydata);
            msgstr = new StringBuffer().append(msgstr).append("\r\n").append(keydata).append("=").append(valdata).toString();
        }

        if (this.payloads != null)
        {
            msgstr = new StringBuffer().append(msgstr).append("\r\nPAYLOAD DATA ").append(this.payloads.length).append(" items").toString();
            for (int l_i = 0; l_i < this.payloads.length; l_i++)
            {
                msgstr = new StringBuffer().append(msgstr).append("\r\nPayload ").append(l_i).append(" Info:").toString();
                if (this.payloads[l_i].values == null)
                {
                    msgstr = new StringBuffer().append(msgstr).append("\r\n\tMETADATA 0 items:").toString();
                }
                else
                {
                    msgstr = new StringBuffer().append(msgstr).append("\r\n\tMETADATA ").append(this.payloads[l_i].values.size()).append(" items:").toString();
                    keydata = null;
                    valdata = null;
                    htenum = this.payloads[l_i].values.keys();
                    while (htenum.hasMoreElements())
                    {
                        keydata = ((String) htenum.nextElement());
                        valdata = (String) this.payloads[l_i].values.get(keydata);
                        msgstr = new StringBuffer().append(msgstr).append("\r\n\t\t").append(keydata).append("=").append(valdata).toString();
                    }
                }
                if (this.payloads[l_i].payload != null)
                {
                    // This line adds no line break of its own, so it follows the previous text on
                    // the same line.
                    msgstr = new StringBuffer().append(msgstr).append("Payload Data Size ").append(this.payloads[l_i].payload.length).append(" Bytes").toString();
                    if (this.payloads[l_i].isText)
                    {
                        try
                        {
                            msgstr = new StringBuffer().append(msgstr).append("\r\n\tText Message: \r\n").append(new String(this.payloads[l_i].payload, ByteWrapper.CHARSET)).toString();
                        }
                        catch (Exception ex)
                        {
                            msgstr = new StringBuffer().append(msgstr).append("\n\tError reading string from the payload data bytes").toString();
                        }
                    }
                    else
                    {
                        msgstr = new StringBuffer().append(msgstr).append("\n\t*** binary message ***").toString();
                    }
                }
                else
                {
                    msgstr = new StringBuffer().append(msgstr).append("\r\nPAYLOAD SIZE 0 Bytes").toString();
                }
            }
        }

        if (this.statusData != null)
        {
            msgstr = new StringBuffer().append(msgstr).append("\r\nSTATUS DATA ").append(this.statusData.length).append(" items").toString();
            for (int l_i = 0; l_i < this.statusData.length; l_i++)
            {
                // Prints the timestamp back as milliseconds, since getTime returns the value the
                // Date was built from.
                msgstr = new StringBuffer().append(msgstr).append("\r\n\tCode ").append(this.statusData[l_i].code).append(" @ ").append(new Date(this.statusData[l_i].timestamp).getTime()).toString();
            }
        }
        return msgstr;
    }

    // utility function for handling message within a message
    public final WextMessage getNestedMessage(int n)
    {
        // Parses payload n as a full mode 0 message. A null payload or an index out of range
        // throws, and bad data ends in the unchecked "Deserialization error...".
        return new WextMessage(new ByteWrapper(this.payloads[n].payload), (byte) 0);
    }

    // true when there is at least one payload
    public final boolean hasPayloads()
    {
        // Readers never produce an empty array, so after a read this is the same as payloads !=
        // null.
        if ((this.payloads != null) && (this.payloads.length > 0))
        {
            return true;
        }
        return false;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
