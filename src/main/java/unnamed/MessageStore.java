package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static facade over the J2ME record stores; an instance exists only as the timer task that
 * flushes preferences and deferred message box deletes.
 */
public final class MessageStore extends TimerTask {

	private static MessageListener listener = null;
	private static int flushInterval = 2000;

	public static long getPreferencesSize() throws RecordStoreException {
		RecordStore r = openStore(preferencesStore);
		return r.getSizeAvailable();
	}
	
	public static long getStoredBytes() throws RecordStoreException {
		long res = 0;
		
		Enumeration en = stores.keys();
		while (en.hasMoreElements()){
			String name = (String)en.nextElement();
			Object v = stores.get(name);
			// Stores never opened since startup still hold the sentinel and are skipped, so the
			// total covers only stores opened through openStore.
			if (v != emptySentinel){
				RecordStore r = (RecordStore)v;
				res += r.getSize();
			}
		}
		
		return res;
	}
	
	/**
	 * Each store is closed and deleted on its own, so one failure does not stop the rest; the cached
	 * preferences and contacts are dropped with them, and open is then rerun with the current
	 * listener, and with the preferences store gone it recreates every store.
	 */
	public static void deleteAllStores() throws RecordStoreException {
		Enumeration en = stores.keys();
		while (en.hasMoreElements())
			try{
			String name = (String)en.nextElement();
			Object v = stores.get(name);
			if (v != emptySentinel){
				RecordStore r = (RecordStore)v;
				try{
					r.closeRecordStore();
				}catch (Exception xe){}
			}
			RecordStore.deleteRecordStore(name);
			}catch (Exception xe){}
		synchronized (lock) {
			preferences = null;
			dirty = false;
		}
		contacts = new Hashtable();
		MessageStore.open(listener);
	}
	
	/**
	 * The preferences store's absence marks a first run: every store is then created and opened at
	 * once. Otherwise existing stores are only listed and opened lazily by openStore.
	 */
	public static void open(MessageListener l) throws RecordStoreException {
		listener = l;

		// Get RMS if available
		boolean firstTime = false;

		try {
			RecordStore r = RecordStore.openRecordStore(preferencesStore, false);
			if (r != null)
				r.closeRecordStore();
		} catch (RecordStoreNotFoundException re) {
			firstTime = true;
		}

		// Replacing the table drops any RecordStore handles cached before this call without
		// closing them.
		stores = new Hashtable();

		if (firstTime == true) {
			stores.put(inboxStore, RecordStore.openRecordStore(inboxStore, true));
			stores.put(contactsStore, RecordStore.openRecordStore(contactsStore, true));
			stores.put(nonWextContactsStore, RecordStore.openRecordStore(nonWextContactsStore, true));
			stores.put(draftBoxStore, RecordStore.openRecordStore(draftBoxStore, true));
			stores.put(outboxStore, RecordStore.openRecordStore(outboxStore, true));
			stores.put(sentBoxStore, RecordStore.openRecordStore(sentBoxStore, true));
			stores.put(reportBoxStore, RecordStore.openRecordStore(reportBoxStore, true));
			stores.put(messageBoxStore, RecordStore.openRecordStore(messageBoxStore, true));
			stores.put(preferencesStore, RecordStore.openRecordStore(preferencesStore, true));
		} else {
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; i < names.length; ++i)
				stores.put(names[i], emptySentinel);
		}

		sentTags = new Hashtable();
		pendingDeletes = new Hashtable();
	}

	// return an array of strings withe the store names
	public static String[] getStoreNames() {
		// Sized for the seven stores other than preferences and message box; more stored names
		// than that would overflow the array, fewer leave null slots at the end.
		String[] result = new String[7];
		Enumeration en = stores.keys();
		int j = 0;
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			if (!(name.equals(preferencesStore)) && !(name.equals(messageBoxStore))) {
				result[j] = name;
				j++;
			}

		}

		return result;
	}

	/**
	 * Locks the target store, then the message box; other code that holds both should take them in
	 * the same order.
	 */
	public static void addMessage(String storeHandle, Message msg) throws RecordStoreException {
		RecordStore rs = openStore(storeHandle);
		RecordStore mbox = openStore(messageBoxStore);
		// For fast look up mesages are stored
		// also on the message box store
		// as header only
		synchronized (rs) {
			synchronized (mbox) {
				// First write the header to the message box store
				msg.id = mbox.getNextRecordID();
				// The header goes to the message box first so its record id can be kept in refId
				// before id is reassigned to the target store's next record id.
				byte[] hdr = msg.serialize(1);
				mbox.addRecord(hdr, 0, hdr.length);

				// Second write to the correct message store
				msg.refId = msg.id;
				msg.id = rs.getNextRecordID();
				// originId and correlationId both derive from the target store record id, e.g.
				// record 12 gives originId 12 and correlationId "12".
				msg.originId = msg.id;
				msg.correlationId = (new Integer(msg.id)).toString();

				// Write the message to the specific store
				byte[] ab = msg.serialize();
				rs.addRecord(ab, 0, ab.length);
			}
		}
	}

	public static void loadContacts() throws RecordStoreException, IOException {
		contacts = new Hashtable();
		RecordStore r = openStore(contactsStore);
		synchronized (r) {
			RecordEnumeration en = r.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				Contact c = new Contact();
				byte[] ab = r.getRecord(en.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(ab);
				DataInputStream dis = new DataInputStream(bais);
				c.setName(dis.readUTF());
				c.setAddress(dis.readUTF());
				dis.close();
				cacheContact(c);
			}
		}
	}

	/**
	 * Keyed by address, so a second contact with the same address replaces the cached one.
	 */
	private static void cacheContact(Contact c) {
		contacts.put(c.getAddress(), c);
	}

	/**
	 * Every call appends a new record, even when a contact with that address is already stored.
	 */
	public static void saveContact(Contact c) throws RecordStoreException, IOException {
		RecordStore r = openStore(contactsStore);
		synchronized (r) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(c.getName());
			dos.writeUTF(c.getAddress());
			dos.close();
			byte[] bytes = baos.toByteArray();
			r.addRecord(bytes, 0, bytes.length);
		}
		cacheContact(c);

	}

	/**
	 * Returns the new record id; messages that already have an originId keep it.
	 */
	public static int insertMessage(String store, Message msg) throws RecordStoreException {
		RecordStore r = openStore(store);
		synchronized (r) {
			msg.id = r.getNextRecordID();
			if (msg.originId == 0)
				msg.originId = msg.id;

			// Give outgoing messages a unique id
			if ((store.compareTo(outboxStore) == 0) && (msg.uniqueId == 0))
				msg.uniqueId = getLong("Wext.BaseClientID", 0) + msg.id;

			byte[] ab = msg.serialize();
			r.addRecord(ab, 0, ab.length);

			// Update cache table if we are on the sentBox
			if ((store.compareTo(sentBoxStore) == 0) && (msg.correlationId != null))
				sentTags.put(msg.correlationId, new Integer(msg.id));

			return msg.id;
		}
	}

	/**
	 * The new record gets a fresh id from getNextRecordID, so callers must use the returned id
	 * rather than the old one.
	 */
	public static int replaceMessage(String store, Message msg) throws RecordStoreException {
		deleteRecord(store, msg.id);
		return insertMessage(store, msg);
	}

	/**
	 * The id has the form storeRecordID-boxRecordID; the message box part is queued and removed
	 * later by the flush timer task.
	 */
	public static void deleteMessage(String storeHandle, String id) throws RecordStoreException {
		RecordStore rs = openStore(storeHandle);
		// For fast look up mesages are stored
		// also on the message box store
		RecordStore mbox = openStore(messageBoxStore);

		synchronized (rs) {
			// Malformed ids or missing records are ignored without notice.
			try {
				// Parse id to get valid keys to delete
				int idx = id.indexOf("-");
				int sid = Integer.parseInt(id.substring(0, idx));
				int mid = Integer.parseInt(id.substring(idx + 1));
				// Delete it on the store
				rs.deleteRecord(sid);
				// Delete it on the message box (but do it later)
				synchronized (pendingDeletes) {
					pendingDeletes.put(new Integer(mid), new Integer(mid));
				}
				scheduleFlush();
			} catch (Exception eX) {
				// Could not delete
			}
		}
	}

	public static void deleteMessages(String storeHandle, String[] id) throws RecordStoreException {
		RecordStore rs = openStore(storeHandle);
		// For fast look up mesages are stored
		// also on the message box store
		RecordStore mbox = openStore(messageBoxStore);

		// Cancelling the timer here lets scheduleFlush start a fresh one after the batch is
		// queued.
		if (flushTimer != null) {
			flushTimer.cancel();
			flushTimer = null;
		}

		synchronized (rs) {
			try {
				// Loop delete records

				for (int i = 0; i < id.length; i++) {
					try {
						// Parse id to get valid keys to delete
						int idx = id[i].indexOf("-");
						int sid = Integer.parseInt(id[i].substring(0, idx));
						int mid = Integer.parseInt(id[i].substring(idx + 1));
						// Delete it on the store
						rs.deleteRecord(sid);
						// Delete it on the message box (but do it later)
						synchronized (pendingDeletes) {
							pendingDeletes.put(new Integer(mid), new Integer(mid));
						}
					} catch (Exception eX) {
						// Could not delete
					}
				}
				if (storeHandle.compareTo(sentBoxStore) == 0) {
					// The whole sent-tag cache is cleared, not only the deleted entries.
					sentTags.clear();
				}
			} catch (Exception eX) {
				listener.log("Error on looping store clear" + eX.toString());
			}

		}
		// Schedule the flushing
		scheduleFlush();
	}

	public static void deleteRecord(String storeHandle, int id) throws RecordStoreException {
		RecordStore rs = openStore(storeHandle);
		synchronized (rs) {
			try {
				rs.deleteRecord(id);
			} catch (Exception eX) {
				listener.log("Error on marker message deletion" + eX.toString());
			}
		}
	}

	// Full qualified message identification:
	// storeRecordID-boxRecordID
	public static Message loadMessage(String storeHandle, String id) throws Exception {
		int storeRecordID, boxRecordID;
		Message mbMsg, smsg;
		try {
			int idx = id.indexOf("-");
			storeRecordID = Integer.parseInt(id.substring(0, idx));
			boxRecordID = Integer.parseInt(id.substring(idx + 1));
			mbMsg = loadMessageFromBox(boxRecordID);
			// Short circuit if we just need header info
			if (storeHandle != null) {
				// Add the sender
				smsg = loadMessageFromStore(storeHandle, storeRecordID);
				mbMsg.sender = smsg.sender;
				// Add properties
				Enumeration en = smsg.properties.keys();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String val = (String) smsg.properties.get(key);
					mbMsg.properties.put(key, val);
				}
			}
			return mbMsg;
		} catch (Exception e) {
			throw new Exception("Could not retrive message data '" + id + "' " + e.toString());
		}
	}

	public static Message loadMessageFromBox(int recordID) throws Exception {
		try {
			// Read from box
			RecordStore mbox;
			ByteCodec bc;
			mbox = openStore(messageBoxStore);
			// The header record is decoded in header-only mode 1, the same mode used when
			// addMessage writes it.
			byte[] data = mbox.getRecord(recordID);
			bc = new ByteCodec(data);
			Message msg = new Message();
			// 1 = header only
			msg.deserialize(bc, 1);
			return msg;
		} catch (Exception e) {
			throw new Exception("Could not retrive message data '" + new Integer(recordID) + "' " + e.toString());
		}
	}

	public static Message loadMessageFromStore(String storeHandle, int recordID) throws RecordStoreException {
		// Read from specific store
		RecordStore rs = openStore(storeHandle);
		ByteCodec bc = new ByteCodec(rs.getRecord(recordID));
		Message msg = new Message();
		msg.deserialize(bc);
		return msg;
	}

	// Load messages for a specific smsStore with the stated filter at construction
	// time
	public static void loadMessages(String storeHandle, MessageListener msgListener) throws RecordStoreException {
		RecordStore rs = openStore(storeHandle);
		// numRecords result is unused here.
		RecordEnumeration re = rs.enumerateRecords(null, new MessageFilter(), false);
		re.numRecords();
		// Clear tables to rebuild sent messages (uids)
		if (storeHandle.compareTo(sentBoxStore) == 0) {
			// Sent tags are rebuilt from scratch while loading the sent box.
			sentTags.clear();
		}
		while (re.hasNextElement()) {
			try {
				Message msg = new Message();
				byte[] abs = re.nextRecord();
				ByteCodec bc = new ByteCodec(abs);
				msg.deserialize(bc);
				Boolean b = new Boolean(false);
				// Update cache table
				if (storeHandle.compareTo(sentBoxStore) == 0) {
					if (msg.correlationId != null)
						sentTags.put(msg.correlationId, new Integer(msg.id));

				}
				msgListener.onMessageLoaded(msg);
				if (b == true)
					return;
			} catch (Exception ex) {
				listener.log("Error on GetMessages " + ex.toString());
			}
		}
	}

	public static byte[] getBytes(String name, byte[] def) throws RecordStoreException {
		// Preferences are read from the record store lazily on the first access.
		if (preferences == null)
			loadPreferences();
		Object val = preferences.get(name);
		// Compares by reference; a null stored by putValue is saved as "" and read back here as
		// null.
		if (val == "")
			return null;
		if (!(val instanceof byte[]))
			return def;
		return (byte[]) val;
	}

	/**
	 * Numeric preferences are stored as encoded byte arrays, so a value stored with putString here
	 * would fail the cast.
	 */
	public static long getLong(String name, long def) throws RecordStoreException {
		if (preferences == null)
			loadPreferences();
		Object val = preferences.get(name);
		if (val == null)
			return def;
		return ByteCodec.decodeLong((byte[]) val);
	}

	public static String getString(String name, String def) throws RecordStoreException {
		if (preferences == null)
			loadPreferences();
		Object val = preferences.get(name);
		if (val == null)
			return def;
		return (String) val;
	}

	public static int getInt(String name, int def) throws RecordStoreException {
		if (preferences == null)
			loadPreferences();
		Object val = preferences.get(name);
		if (val == null)
			return def;
		return ByteCodec.decodeInt((byte[]) val);
	}

	public static void putLong(String name, long val) throws RecordStoreException {
		putValue(name, ByteCodec.encodeLong(val));
	}

	public static void putInt(String name, int val) throws RecordStoreException {
		putValue(name, ByteCodec.encodeInt(val));
	}

	public static void putBytes(String name, byte[] ab) throws RecordStoreException {
		putValue(name, ab);
	}

	public static void putString(String name, String val) throws RecordStoreException {
		putValue(name, val);
	}

	/**
	 * Only one timer runs; it repeats every flushInterval milliseconds until cancelled.
	 */
	private static void scheduleFlush() {
		// Run a timed task to perform the flush operation
		if (flushTimer == null) {
			flushTimer = new Timer();
			flushTimer.schedule(new MessageStore(), flushInterval, flushInterval);
		}
	}

	/**
	 * Writes all preferences as a single record: count, then each key followed by type 0 plus
	 * length and bytes, or type 1 plus a string.
	 */
	public void run() {
		// Save the preferences if they changed
		synchronized (lock) {
			if (dirty) {
				// Perform the data save
				try {
					RecordStore r = openStore(preferencesStore);
					synchronized (r) {
						ByteCodec bc;
						// A put from another thread waits until every entry is written.
						synchronized (preferences) {
							int i = preferences.size();
							// Initial buffer estimate of 60 bytes per entry.
							bc = new ByteCodec(i * 30 * 2);
							// Write header
							bc.writeInt(i);
							// Loop and write each entry
							Enumeration en = preferences.keys();
							while (en.hasMoreElements()) {
								String key = (String) en.nextElement();
								Object val = preferences.get(key);
								bc.writeString(key);
								if (val instanceof byte[]) {
									bc.writeByte((byte) 0);
									byte[] ab = (byte[]) val;
									bc.writeInt(ab.length);
									bc.writeBytes(ab);
								} else {
									bc.writeByte((byte) 1);
									bc.writeString((String) val);
								}
							}
						}
						byte[] prefs = bc.toByteArray();
						// The old record is deleted before the new one is added, so exactly one
						// preferences record stays.
						if (r.getNumRecords() == 0) {
							r.addRecord(prefs, 0, prefs.length);
						} else {
							RecordEnumeration en2 = r.enumerateRecords(null, null, false);
							r.deleteRecord(en2.nextRecordId());
							r.addRecord(prefs, 0, prefs.length);
						}
					}
					// Cleared only once saved; a failed save is tried again on the next run.
					dirty = false;
				} catch (Exception e) {
				}
			}
		}

		// Delete records pending to delete
		int c = 0;
		synchronized (pendingDeletes) {
			// Nothing is logged when no deletes are pending.
			if (pendingDeletes.size() == 0)
				return;
			try {
				// Loop delete records
				Enumeration en = pendingDeletes.keys();
				while (en.hasMoreElements()) {
					int key = (Integer) en.nextElement();
					RecordStore mbox = openStore(messageBoxStore);
					synchronized (mbox) {
						try {
							mbox.deleteRecord(key);
							c++;
						} catch (InvalidRecordIDException eX) {
							// Already deleted: nothing left to do for this id.
						}
					}
				}
				// An id already gone is passed over; on any other error entries stay queued and are
				// tried again on the next run.
				pendingDeletes.clear();
			} catch (Exception e) {
				listener.log("Error delete messagebox message" + e.toString());
			}
		}
		listener.log((new Integer(c)).toString() + " messages successfully deleted");
	}

	// Store names
	private static String preferencesStore = "WEXT_PREFERENCES";
	public static String inboxStore = "WEXT_INBOX";
	public static String contactsStore = "WEXT_CONTACTS";
	private static String nonWextContactsStore = "NON_WEXT_CONTACTS";
	public static String draftBoxStore = "WEXT_DRAFTBOX";
	public static String outboxStore = "WEXT_OUTBOX";
	public static String sentBoxStore = "WEXT_SENTBOX";
	private static String reportBoxStore = "WEXT_REPORTBOX";
	private static String messageBoxStore = "WEXT_MESSAGEBOX";

	// Store names are cached here to identify the stores that are already
	// open with associated object
	private static Hashtable stores;

	// Contacts cached by address
	public static Hashtable contacts;

	// Object Sentinel
	private static String emptySentinel = new String("");

	// Flush timer
	private static Timer flushTimer = null;

	// Maps the correlation id of each sent message to its record id
	// in the sent box store
	public static Hashtable sentTags;

	// Holds id's to be deleted
	private static Hashtable pendingDeletes;
	private static Object lock = new Object();
	private static boolean dirty = false;

	// Hash table that holds the preferences data
	private static Hashtable preferences;

	/**
	 * Null values are stored as "" because Hashtable rejects null.
	 */
	private static void putValue(String name, Object val) throws RecordStoreException {
		if (preferences == null)
			loadPreferences();
		if (val == null)
			val = "";

		synchronized (preferences) {
			preferences.put(name, val);
		}

		// Set dirty and schedule the flushing
		scheduleFlush();
		synchronized (lock) {
			dirty = true;
		}
	}

	/**
	 * Reads the layout written by run; a missing record leaves the preferences empty.
	 */
	private static void loadPreferences() throws RecordStoreException {
		preferences = new Hashtable();
		// Get the record store and load it
		RecordStore p = openStore(preferencesStore);
		if (p.getNumRecords() == 0)
			return;
		RecordEnumeration en = p.enumerateRecords(null, null, false);
		ByteCodec bc = new ByteCodec(en.nextRecord());
		int n = bc.readInt();
		for (int i = 0; i < n; i++) {
			String key = bc.readString();
			byte b = bc.readByte();
			if (b == 0) {
				int l = bc.readInt();
				byte[] ab = bc.readBytes(l);
				preferences.put(key, ab);
			} else {
				String val = bc.readString();
				preferences.put(key, val);
			}
		}
	}

	// Returns a handler to an open store or brings an open RecordStore and load it
	// on a cache for later use
	private static RecordStore openStore(String name) throws RecordStoreException {
		Object o = stores.get(name);
		RecordStore rs;
		if (o == emptySentinel) {
			rs = RecordStore.openRecordStore(name, false);
			stores.put(name, rs);
		} else {
			rs = (RecordStore) o;
		}

		return rs;
	}

	/**
	 * Diagnostic text dump; any failure adds an error line and ends the dump there.
	 */
	public static void dump(StringBuffer sb) {
		// Get the preferences store and dump of the content parameters
		try {
			sb.append("Preferences Data:\n");
			RecordStore p = openStore(preferencesStore);
			RecordEnumeration en = p.enumerateRecords(null, null, false);
			ByteCodec bc = new ByteCodec(en.nextRecord());
			int n = bc.readInt();
			for (int i = 0; i < n; i++) {
				String key = bc.readString();
				sb.append(key + "=");
				byte b = bc.readByte();
				if (b == 0) {
					int l = bc.readInt();
					byte[] ab = bc.readBytes(l);
					sb.append(TextCodec.decode(ab));

				} else {
					String val = bc.readString();
					sb.append(val);
				}
				sb.append("\n");
			}
			// Dump the inbox
			sb.append("Inbox Messages\n");
			// Get the inbox store
			p = openStore(inboxStore);
			en = p.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int i = en.nextRecordId();
				sb.append((new Integer(i)).toString() + " : ");
				try {
					Message msg = new Message();
					byte[] ab = p.getRecord(i);
					bc = new ByteCodec(ab);
					msg.deserialize(bc);
					sb.append((new Byte(msg.type)).toString() + "-" + (new Byte(msg.state)).toString());
					sb.append(" ID=" + (new Integer(msg.id)).toString() + " Cor ID=" + msg.correlationId + " Ref ID="
							+ (new Integer(msg.refId)).toString());
					sb.append(" [" + (new Integer(ab.length) + "]\n"));
				} catch (Exception ex) {
					sb.append("ERROR READING MESSAGE\n");
				}
			}
			// Dump the outbox
			sb.append("UnSent Messages\n");
			p = openStore(outboxStore);
			en = p.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int i = en.nextRecordId();
				sb.append((new Integer(i)).toString() + " : ");
				try {
					Message msg = new Message();
					byte[] ab = p.getRecord(i);
					bc = new ByteCodec(ab);
					msg.deserialize(bc);
					sb.append((new Byte(msg.type)).toString() + "-" + (new Byte(msg.state)).toString());
					sb.append(" ID=" + (new Integer(msg.id)).toString() + " Cor ID=" + msg.correlationId + " Ref ID="
							+ (new Integer(msg.refId)).toString());
					sb.append(" [" + (new Integer(ab.length) + "]\n"));
				} catch (Exception ex) {
					sb.append("ERROR READING MESSAGE\n");
				}
			}

			// Dump the sent box
			sb.append("Sent Messages\n");
			p = openStore(sentBoxStore);
			en = p.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int i = en.nextRecordId();
				sb.append((new Integer(i)).toString() + " : ");
				try {
					Message msg = new Message();
					byte[] ab = p.getRecord(i);
					bc = new ByteCodec(ab);
					msg.deserialize(bc);
					sb.append((new Byte(msg.type)).toString() + "-" + (new Byte(msg.state)).toString());
					sb.append(" ID=" + (new Integer(msg.id)).toString() + " Cor ID=" + msg.correlationId + " Ref ID="
							+ (new Integer(msg.refId)).toString());
					sb.append(" [" + (new Integer(ab.length) + "]\n"));
				} catch (Exception ex) {
					sb.append("ERROR READING MESSAGE\n");
				}
			}

			// Dump sent tags cache
			sb.append("Sent Message Tags\n");
			Enumeration ten = sentTags.keys();
			while (ten.hasMoreElements()) {
				String key = (String) ten.nextElement();
				Integer ival = (Integer) sentTags.get(key);
				sb.append("Cor: " + key + " Storage: " + ival.toString() + "\n");
			}

			// Dump message box
			sb.append("MessageBox\n");
			p = openStore(messageBoxStore);
			en = p.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int i = en.nextRecordId();
				sb.append((new Integer(i)).toString() + " : ");
				try {
					Message msg = new Message();
					byte[] ab = p.getRecord(i);
					bc = new ByteCodec(ab);
					// 1 = header only
					msg.deserialize(bc, 1);
					sb.append((new Byte(msg.type)).toString() + "-" + (new Byte(msg.state)).toString());
					sb.append(" ID=" + (new Integer(msg.id)).toString());
					sb.append("\n");
				} catch (Exception ex) {
					sb.append("ERROR READING MESSAGE\n");
				}
			}

		} catch (Exception e) {
			sb.append("*** ERROR " + e.toString());
		}
	}

}
