/*
 * Persists messages, contacts and string- or byte-valued preferences in MIDP RMS record stores,
 * keeping a static table that maps each store name to an open RecordStore handle or to a marker
 * for a store known to exist but not yet opened. init must run first, because it builds that table
 * plus the sent-tag and pending-delete tables that the other methods use, and openStore then opens
 * marked stores on demand. A message written through storeMessage, storeUnsentMessage or
 * storeConversationMessage is saved twice: a full copy in the message box store and a compact copy
 * in a named box, linked by boxRecordId and addressed elsewhere by an ID string of the form
 * "recordId-boxId". Preference writes go to an in-memory cache, and message box deletions are only
 * queued; both are carried out later by run, which a repeating Timer calls on an instance of this
 * TimerTask every flushInterval milliseconds.
 */
import java.io.ByteArrayOutputStream;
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
 * All state is static; instances exist only to be scheduled by scheduleFlush so that the timer
 * thread calls run.
 */
public final class MessageStore extends TimerTask {
    /**
     * Assigned by init and passed back to init by resetStores; used only for Trace output.
     */
    private static WextListener logger;
    /**
     * Used both as the delay before the first flush and as the period between later flushes, in
     * milliseconds.
     */
    private static int flushInterval = 2000; // 2 Second

    // preferences store contain properties and values
    private static String preferencesStoreName = "WEXT_PREFERENCES";
    // contact stores
    public static String contactsStoreName = "WEXT_CONTACTS";
    private static String nonWextContactsStoreName = "NON_WEXT_CONTACTS";
    // message stores
    public static String draftboxStoreName = "WEXT_DRAFTBOX";
    public static String outboxStoreName = "WEXT_OUTBOX";
    public static String convboxStoreName = "WEXT_CONVBOX";
    public static String reportboxStoreName = "WEXT_REPORTBOX";
    /**
     * Holds the full serialized messages; the other boxes store compact copies that point back
     * here through boxRecordId, and this store is left out of getMessageStoreNames.
     */
    private static String messageboxStoreName = "WEXT_MESSAGEBOX";

    // notes which record stores have been open
    private static Hashtable openStores;
    /**
     * Keyed by contact address with ContactInfo values; rebuilt from scratch by loadContacts, and
     * the first contact seen for an address is the one kept.
     */
    public static Hashtable contacts;

    // marks a store that exists but has not been opened yet
    private static String emptyMarker = new String("");

    /**
     * Null means no timer is running; scheduleFlush creates one only when null, and
     * markMessagesDeleted cancels it and resets it to null so the next scheduleFlush starts a
     * fresh one.
     */
    private static Timer flushTimer = null;
    /**
     * Maps a message requestId to its Integer record ID in the conversation box, for messages
     * whose status is neither RECEIVED nor QUEUED; filled by saveMessageToStore and listMessages
     * and cleared when the conversation box is listed or batch-deleted.
     */
    public static Hashtable sentMessageTags;
    /**
     * Message box record IDs waiting for run to delete them, stored with the same Integer as key
     * and value, so queueing an ID twice leaves one entry.
     */
    private static Hashtable pendingDeletes;
    /**
     * Guards preferencesDirty and makes each preference flush in run happen under one lock.
     */
    private static Object preferencesLock = new Object();
    /**
     * Set by putValue and cleared by run only after the record is rewritten, so a failed write
     * leaves it true and the next tick retries.
     */
    private static boolean preferencesDirty = false;
    /**
     * Loaded lazily from the preferences store on first get or put; values are byte[] or String,
     * and a null put is stored as the empty string.
     */
    private static Hashtable preferences;

    /**
     * Get available free size of the preferences store
     */
    public static long getAvailableSize() {
        // Goes through openStore, so the preferences handle stays cached in openStores afterwards;
        // the figure is whatever the RMS implementation reports for that store.
        try {
        RecordStore prefsStore = MessageStore.openStore(MessageStore.preferencesStoreName);
        return prefsStore.getSizeAvailable();
        } catch (RecordStoreException e) {
            // Checked RMS failures are rethrown unchecked with only the exception text; the same
            // wrapping recurs throughout the class.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Get current total size of the opened record stores
     */
    public static long getTotalSize() {

        // Only stores holding a real handle are counted; marker entries are skipped, so right
        // after init on an existing install, with every entry a marker, the total is 0 until
        // stores are touched.
        long size = 0;
        Enumeration en = MessageStore.openStores.keys();
        while (en.hasMoreElements()) {
            String sName = (String) en.nextElement();
            Object obj;
            if ((obj = MessageStore.openStores.get(sName)) != MessageStore.emptyMarker) {
                RecordStore store = (RecordStore) obj;
                try {
                size += store.getSize();
                } catch (RecordStoreException e) {
                    throw new RuntimeException(e.toString());
                }
            }
        }
        return size;
    }

    /**
     * Resets all the client stores for this user (Erases client stored data)
     */
    public static void resetStores() throws RecordStoreException {
        // Each known store is handled in its own try, so a failure to close or delete one store
        // does not stop the rest from being deleted.
        Enumeration en = MessageStore.openStores.keys();
        while (en.hasMoreElements()) {
            try {
                String sName = (String) en.nextElement();
                Object obj;
                if ((obj = MessageStore.openStores.get(sName)) != MessageStore.emptyMarker) {
                    RecordStore store = (RecordStore) obj;
                    try {
                        store.closeRecordStore();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                // RMS refuses to delete a store that this MIDlet still has open, which is why the
                // handle is closed first.
                RecordStore.deleteRecordStore(sName);
            } catch (Exception ex) {
                // ignore
            }
        }
        // the cached preferences and contacts start afresh with the new stores
        synchronized (MessageStore.preferencesLock) {
            // Setting the cache to null makes the next preference access reload from the
            // recreated, empty store, and clearing the flag stops run from writing the old values
            // back.
            MessageStore.preferences = null;
            MessageStore.preferencesDirty = false;
        }
        // With the preferences store deleted above, init takes its first-run branch and recreates
        // and opens all eight stores, replacing openStores and the sent-tag and pending-delete
        // tables.
        MessageStore.init(MessageStore.logger);
        // Rebuilds the contacts cache from the contacts store just created.
        MessageStore.loadContacts();
    }

    /**
     * Initialize the phoneStore subsystem make sure to verify that all needed
     * stores are created if this is the first time creating them
     * 
     * @param wextLogger
     */
    public static void init(WextListener wextLogger) {
        // The preferences store doubles as a first-run probe: if it is missing, every store is
        // created; otherwise existing stores are only registered.
        try {
        RecordStore store;
        MessageStore.logger = wextLogger;

        boolean bCreated = false;
        try {
            // Opening with createIfNecessary false throws RecordStoreNotFoundException when the
            // store is absent, which sets bCreated; when present, the handle is closed straight
            // away since it only served as a probe.
            store = RecordStore.openRecordStore(MessageStore.preferencesStoreName, false);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            bCreated = true;
        }

        // Open all the needed properties that should be consistent across
        // runs/users
        MessageStore.openStores = new Hashtable();
        // First run: each store is created and its handle is kept open in the table, so no marker
        // entries exist in this case.
        if (bCreated == true) {
            MessageStore.openStores.put(MessageStore.contactsStoreName,
                    RecordStore.openRecordStore(MessageStore.contactsStoreName, true));

            MessageStore.openStores.put(MessageStore.nonWextContactsStoreName,
                    RecordStore.openRecordStore(MessageStore.nonWextContactsStoreName, true));
            MessageStore.openStores.put(MessageStore.draftboxStoreName,
                    RecordStore.openRecordStore(MessageStore.draftboxStoreName, true));
            MessageStore.openStores.put(MessageStore.outboxStoreName,
                    RecordStore.openRecordStore(MessageStore.outboxStoreName, true));
            MessageStore.openStores.put(MessageStore.convboxStoreName,
                    RecordStore.openRecordStore(MessageStore.convboxStoreName, true));
            MessageStore.openStores.put(MessageStore.reportboxStoreName,
                    RecordStore.openRecordStore(MessageStore.reportboxStoreName, true));
            MessageStore.openStores.put(MessageStore.messageboxStoreName,
                    RecordStore.openRecordStore(MessageStore.messageboxStoreName, true));
            MessageStore.openStores.put(MessageStore.preferencesStoreName,
                    RecordStore.openRecordStore(MessageStore.preferencesStoreName, true));
        } else {
            // get list of loaded stores
            String[] aStores = RecordStore.listRecordStores();
            // Existing install: every store in the suite gets a marker and is opened lazily by
            // openStore; the list cannot be empty here because the preferences store was just
            // found.
            for (int i = 0; i < aStores.length; i++) {
                MessageStore.openStores.put(aStores[i], MessageStore.emptyMarker);
            }
        }

        // Fresh tables on every init, so a reset discards remembered sent tags and queued
        // deletions.
        MessageStore.sentMessageTags = new Hashtable();
        // pending message box deletions
        MessageStore.pendingDeletes = new Hashtable();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns the names of all stores except the preferences and message box
     * stores
     */
    public static String[] getMessageStoreNames() {
        // Sized for the eight stores init creates minus preferences and message box; names come in
        // Hashtable enumeration order, and if fewer than six remain the trailing slots stay null.
        String[] sStores = new String[6];
        Enumeration en = MessageStore.openStores.keys();
        int k = 0;
        while (en.hasMoreElements()) {
            String sStore = (String) en.nextElement();
            if (sStore.equals(MessageStore.preferencesStoreName)
                    || sStore.equals(MessageStore.messageboxStoreName)) {
                continue;
            }
            sStores[k++] = sStore;
        }
        return sStores;
    }

    /**
     * Stores a message in the specified MessageStore
     * 
     * @param storeName
     *            - Name of the RMS store
     * @param msgItem
     *            - Message to store
     */
    public static void storeMessage(String storeName, WextMessage msgItem) {
        // Writes the full copy to the message box first so its record ID is known before the
        // compact copy that refers to it is built.
        try {
        RecordStore store = MessageStore.openStore(storeName);
        // the full message goes into the message box store
        RecordStore msgStore = MessageStore.openStore(MessageStore.messageboxStoreName);
        // Locks the target store and then the message box; the other two double-write methods take
        // the same order, and holding both makes getNextRecordID match the ID that the following
        // addRecord assigns.
        synchronized (store) {
            synchronized (msgStore) {
                // The box ID is set before serializing so the full record carries its own ID.
                // Example: if the box's next ID is 12 and the target's is 5, box record 12 is
                // written with recordId 12.
                msgItem.recordId = msgStore.getNextRecordID();
                // Mode 1 is the form that loadMessageFromMessageBox reads back with
                // deserializeMode(..., 1).
                byte[] buff = msgItem.serializeMode(1);
                msgStore.addRecord(buff, 0, buff.length);
                // keep the message box record ID as reference
                msgItem.boxRecordId = msgItem.recordId;
                // Continuing the example, the compact record gets recordId 5, sequence 5,
                // requestId "5" and boxRecordId 12, so callers address it as "5-12".
                msgItem.recordId = store.getNextRecordID();
                msgItem.sequence = msgItem.recordId;
                msgItem.requestId = new Integer(msgItem.recordId).toString();
                buff = msgItem.serializeCompact();
                store.addRecord(buff, 0, buff.length);
            }
        }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Stores a message in the unsent message store
     * 
     * @param msgItem
     *            - Message to store
     */
    public static void storeUnsentMessage(WextMessage msgItem, int storeID) throws RecordStoreException {
        // Same double write as storeMessage, targeting the outbox, and declaring
        // RecordStoreException instead of wrapping it.
        RecordStore store = MessageStore.openStore(MessageStore.outboxStoreName);
        // the full message goes into the message box store
        RecordStore msgStore = MessageStore.openStore(MessageStore.messageboxStoreName);
        synchronized (store) {
            synchronized (msgStore) {
                msgItem.recordId = msgStore.getNextRecordID();
                byte[] buff = msgItem.serializeMode(1);
                msgStore.addRecord(buff, 0, buff.length);
                // keep the message box record ID as reference
                msgItem.boxRecordId = msgItem.recordId;
                msgItem.recordId = store.getNextRecordID();
                msgItem.sequence = msgItem.recordId;
                msgItem.requestId = new Integer(msgItem.recordId).toString();
                // Added after the box copy is written, so only the compact outbox record carries
                // the UnsentStoreID header.
                msgItem.headers.put("UnsentStoreID", storeID + "");
                buff = msgItem.serializeCompact();
                store.addRecord(buff, 0, buff.length);
            }
        }
    }

    /**
     * Stores a message in the conversation message store
     * 
     * @param msgItem
     *            - Message to store
     */
    public static int storeConversationMessage(WextMessage msgItem) throws RecordStoreException {
        // Same double write into the conversation box; the returned value is the conversation
        // record ID, not the message box ID.
        RecordStore store = MessageStore.openStore(MessageStore.convboxStoreName);
        // the full message goes into the message box store
        RecordStore msgStore = MessageStore.openStore(MessageStore.messageboxStoreName);
        synchronized (store) {
            synchronized (msgStore) {
                msgItem.recordId = msgStore.getNextRecordID();
                byte[] buff = msgItem.serializeMode(1);
                msgStore.addRecord(buff, 0, buff.length);
                // keep the message box record ID as reference
                msgItem.boxRecordId = msgItem.recordId;
                msgItem.recordId = store.getNextRecordID();
                msgItem.sequence = msgItem.recordId;
                msgItem.requestId = new Integer(msgItem.recordId).toString();
                buff = msgItem.serializeCompact();
                store.addRecord(buff, 0, buff.length);
            }
        }
        return msgItem.recordId;
    }

    /**
     * Loads all the stored contacts into the contacts cache
     */
    public static void loadContacts() throws RecordStoreException {

        // The cache is replaced before reading, so a failure partway leaves only the contacts read
        // so far.
        MessageStore.contacts = new Hashtable();
        RecordStore store = MessageStore.openStore(MessageStore.contactsStoreName);
        synchronized (store) {
            RecordEnumeration recs = store.enumerateRecords(null, null, false);
            while (recs.hasNextElement()) {
                ContactInfo contact = new ContactInfo();

                // Each record is handed to ContactInfo.load; addContact writes records as first
                // name then address, each with writeUTF.
                byte[] aBuff = store.getRecord(recs.nextRecordId());
                contact.load(aBuff);
                MessageStore.cacheContact(contact);
            }
        }
    }

    /**
     * Keeps the first contact cached for an address; later ones with the same address are ignored.
     */
    private static void cacheContact(ContactInfo contact) {

        if (MessageStore.contacts.containsKey(contact.getAddress()) == false) {
            MessageStore.contacts.put(contact.getAddress(), contact);
        }
    }

    /**
     * Duplicate detection uses the in-memory cache only, so loadContacts needs to have run for
     * addresses already stored to be recognised.
     */
    public static void addContact(ContactInfo contact) throws IOException, RecordStoreException {
        if (MessageStore.contacts.containsKey(contact.getAddress()) == false) {
            RecordStore store = MessageStore.openStore(MessageStore.contactsStoreName);
            synchronized (store) {
                // Create serialized data
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bout);
                dos.writeUTF(contact.getFirstName());
                dos.writeUTF(contact.getAddress());
                dos.close();
                byte[] bytes = bout.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        // Runs whether or not a record was written; for an address already cached it changes
        // nothing.
        cacheContact(contact);
    }

    /**
     * Save the message in the selected store
     * 
     * @param storeName
     * @param msg
     */
    public static int saveMessageToStore(String storeName, WextMessage msg) throws RecordStoreException {
        // Single-store write with no message box copy; recordId is always reassigned to this
        // store's next ID.
        RecordStore store = MessageStore.openStore(storeName);
        synchronized (store) {
            msg.recordId = store.getNextRecordID();
            // A nonzero sequence is kept, so a message re-saved through replaceMessage keeps its
            // original sequence even though its record ID changes.
            if (msg.sequence == 0) {
                msg.sequence = msg.recordId;
            }
            if (storeName.compareTo(MessageStore.outboxStoreName) == 0) {
                // Outbox client IDs are the stored base plus the record ID, e.g. base 1000 and
                // record 7 give 1007; with no Wext.BaseClientID preference the base is 0.
                if (msg.clientId == 0) {
                    msg.clientId = MessageStore.getLong("Wext.BaseClientID", 0) + msg.recordId;
                }
            }
            byte[] msgbuff = msg.serializeCompact();
            store.addRecord(msgbuff, 0, msgbuff.length);
            // track conversation messages that have flags set
            if (storeName.compareTo(MessageStore.convboxStoreName) == 0
                    && msg.status != WextMessage.STATUS_RECEIVED
                    && msg.status != WextMessage.STATUS_QUEUED) {
                try {
                    // Any failure here, such as a null requestId rejected by the Hashtable, is
                    // ignored, leaving the message untracked.
                    MessageStore.sentMessageTags.put(msg.requestId, new Integer(msg.recordId));
                } catch (Exception e) {
                    // ignore
                }
            }
            return msg.recordId;
        }
    }

    /**
     * Replaces the original record with this new input message
     * 
     * @param storeName
     * @param msg
     */
    public static int replaceMessage(String storeName, WextMessage msg) {
        // Delete-then-add rather than setRecord, so the message gets a new record ID, written back
        // into msg.recordId by saveMessageToStore.
        try {
        // delete the old record and add the message as a new one
        MessageStore.deleteRecord(storeName, msg.recordId);
        return MessageStore.saveMessageToStore(storeName, msg);
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Deletes the specified record using the storeName
     */
    public static void deleteMessage(String storeName, String msgID) {
        // the message box record is deleted later by the flush timer
        RecordStore store = MessageStore.openStore(storeName);
        // Opens the message box so its handle is cached in openStores; the returned handle is not
        // used here.
        MessageStore.openStore(MessageStore.messageboxStoreName);
        synchronized (store) {
            try {
                // The ID string is "recordId-boxId", e.g. "5-12" deletes record 5 from this store
                // and queues box record 12. With no "-", indexOf gives -1, substring throws and
                // the catch below skips the whole deletion.
                int pos = msgID.indexOf("-");
                int recordId = Integer.parseInt(msgID.substring(0, pos));
                int msgId = Integer.parseInt(msgID.substring(pos + 1));
                // Delete the record from the given store
                store.deleteRecord(recordId);
                synchronized (pendingDeletes) {
                    // Queue the message box record for deletion
                    MessageStore.pendingDeletes.put(new Integer(msgId), new Integer(msgId));
                }

                // The box record is removed by run after at least one flush interval, not during
                // this call.
                MessageStore.scheduleFlush();

            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Deletes the specified records using the storeName
     */
    public static void markMessagesDeleted(String storeName, String[] msgIDS) {
        // the message box records are deleted later by the flush timer
        RecordStore store = MessageStore.openStore(storeName);
        openStore(MessageStore.messageboxStoreName);
        // Cancelling stops further runs of the current timer while the batch is queued;
        // scheduleFlush at the end starts a new one, so the first flush comes a full interval
        // after the batch.
        if (MessageStore.flushTimer != null) {
            MessageStore.flushTimer.cancel();
            MessageStore.flushTimer = null;
        }

        synchronized (store) {
            try {
                for (int i = 0; i < msgIDS.length; i++) {
                    // Each ID has its own try, so a malformed or already deleted ID skips only
                    // itself.
                    try {
                        int pos = msgIDS[i].indexOf("-");
                        int recordId = Integer.parseInt(msgIDS[i].substring(0, pos));
                        int msgId = Integer.parseInt(msgIDS[i].substring(pos + 1));

                        // Delete the record from the given store
                        store.deleteRecord(recordId);
                        // Queue the message box record for deletion
                        synchronized (pendingDeletes) {
                            MessageStore.pendingDeletes.put(new Integer(msgId),
                                    new Integer(msgId));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // All tags are dropped, not only those of the deleted messages; listMessages
                // rebuilds them from the records that remain.
                if (storeName.compareTo(MessageStore.convboxStoreName) == 0) {
                    MessageStore.sentMessageTags.clear();
                }
            }

            catch (Exception ee) {
                MessageStore.logger.Trace("Error on looping store clear" + ee.toString());
            }
        }
        MessageStore.scheduleFlush();
    }

    /**
     * Any deletion failure is traced and swallowed; callers such as replaceMessage carry on as if
     * the record were gone.
     */
    public static void deleteRecord(String storeName, int recId) throws RecordStoreException {
        RecordStore store = MessageStore.openStore(storeName);
        synchronized (store) {
            try {
                store.deleteRecord(recId);
            } catch (Exception e) {
                MessageStore.logger.Trace("Error on marker message deletion" + e.toString());
            }
        }
    }

    /**
     * Loads a message from a persistent storage using an ID to pinpoint it
     * 
     * @param storeName
     * @param msgId
     */
    public static WextMessage loadMessage(String storeName, String msgId) {
        // Takes an ID string "recordId-boxId": the full message comes from the message box, and
        // when storeName is given the compact record's status and headers are laid on top, with
        // its headers replacing any with the same key. With a null storeName only the box copy is
        // returned.
        try {
            WextMessage msg;

            int pos = msgId.indexOf("-");
            int recordId = Integer.parseInt(msgId.substring(0, pos));
            int boxId = Integer.parseInt(msgId.substring(pos + 1));
            msg = MessageStore.loadMessageFromMessageBox(boxId);

            if (storeName != null) {
                // put the message from the real store
                WextMessage entryMsg = MessageStore.readMessage(storeName, recordId);
                msg.status = entryMsg.status;
                // Load the headers
                Enumeration enumHead = entryMsg.headers.keys();
                while (enumHead.hasMoreElements()) {
                    String sKey = (String) enumHead.nextElement();
                    String sValue = (String) entryMsg.headers.get(sKey);
                    msg.headers.put(sKey, sValue);
                }
            }
            return msg;
        } catch (Exception ex) {
            // Every failure, including a malformed ID or a missing record, is rethrown unchecked
            // with the ID string in the message.
            throw new RuntimeException("Could not retrive message data '" + msgId + "' "
                    + ex.toString());
        }
    }

    /**
     * Reads the full mode-1 copy by message box record ID and rethrows any failure as a checked
     * Exception naming that ID.
     */
    private static WextMessage loadMessageFromMessageBox(int msgId) throws Exception {
        try {
            RecordStore store = MessageStore.openStore(MessageStore.messageboxStoreName);
            WextMessage msg = new WextMessage();
            msg.deserializeMode(new ByteWrapper(store.getRecord(msgId)), 1);
            return msg;
        } catch (Exception ex) {
            throw new Exception("Could not retrive message data '" + new Integer(msgId)
                    + "' " + ex.toString());
        }
    }

    /**
     * Reads a message from a persistent storage
     * 
     * @param storeName
     * @param msgId
     */
    public static WextMessage readMessage(String storeName, int msgId) {
        // Reads only the compact copy; headers kept solely in the box copy are not present on the
        // result.
        try {
        RecordStore store = MessageStore.openStore(storeName);
        WextMessage msg = new WextMessage();
        ByteWrapper bb = new ByteWrapper(store.getRecord(msgId));
        msg.deserialize(bb);
        return msg;
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * List all messages in Unsent box
     * 
     * @param msgHandler
     */
    public static void listUnsentMessages(MessageSender msgHandler) throws RecordStoreException {
        RecordStore store = MessageStore.openStore(MessageStore.outboxStoreName);
        // Records are sorted by IntRecordComparator, and keepUpdated is false, so the enumeration
        // does not follow later changes to the store.
        RecordEnumeration recs = store.enumerateRecords(null, new IntRecordComparator(), false);

        int recNums = recs.numRecords();
        Boolean stop = new Boolean(false);
        int i = 0;
        // Sized from the record count taken before reading, so each record fills one slot in
        // enumeration order.
        WextMessage[] myMsgs = new WextMessage[recNums];
        while (recs.hasNextElement() == true && !stop.booleanValue()) {
            try {
                WextMessage msg = new WextMessage();
                byte[] recBytes = recs.nextRecord();
                ByteWrapper bb = new ByteWrapper(recBytes);
                msg.deserialize(bb);
                myMsgs[i++] = msg;
            } catch (Exception ex) {
                // One record that fails to deserialize ends the method without calling
                // handleBatch, so the whole batch is dropped.
                return;
            }
        }
        if (stop.booleanValue() == false) {
            // The handler gets every unsent message in a single call rather than one at a time.
            msgHandler.handleBatch(myMsgs);
        }
    }

    /**
     * List all messages in the specified persistent store
     * 
     * @param storeName
     * @param msgHandler
     */
    public static void listMessages(String storeName, MessageSender msgHandler) {
        RecordStore store = MessageStore.openStore(storeName);
        try {
        RecordEnumeration recs = store.enumerateRecords(null, new IntRecordComparator(), false);

        recs.numRecords();
        if (storeName.compareTo(MessageStore.convboxStoreName) == 0) {
            // Tags are rebuilt from scratch on each conversation listing, from the records as they
            // are read.
            MessageStore.sentMessageTags.clear();
        }
        while (recs.hasNextElement()) {
            try {
                WextMessage msg = new WextMessage();
                byte[] recBytes = recs.nextRecord();
                ByteWrapper bb = new ByteWrapper(recBytes);
                msg.deserialize(bb);
                Boolean ignoreFlag = new Boolean(false);
                if (storeName.compareTo(MessageStore.convboxStoreName) == 0) {
                    // Same status rule as saveMessageToStore, plus a null check on requestId,
                    // which a Hashtable key cannot be.
                    if (msg.status != WextMessage.STATUS_RECEIVED && msg.status != WextMessage.STATUS_QUEUED && msg.requestId != null) {
                        MessageStore.sentMessageTags.put(msg.requestId, new Integer(msg.recordId));
                    }
                }
                // Each message reaches the handler as soon as it is read; no list is collected.
                msgHandler.handleMessage(msg);
                if (ignoreFlag.booleanValue() == true) {
                    break;
                }
            } catch (Exception ex) {
                // A record that fails to read or whose handler throws is traced and skipped, and
                // listing goes on with the next.
                MessageStore.logger.Trace("Error on GetMessages " + ex.toString());
            }
        }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte[] getBytes(String name, byte[] defVal) {
        // Each getter loads the preferences on first use, so no explicit load call is needed
        // before reading.
        if (MessageStore.preferences == null) {
            MessageStore.loadPreferences();
        }
        Object obj;
        // Compared by reference: putValue stores the literal "" for a null value, and string
        // literals are interned, so a null put reads back as null here. Any other non-byte[]
        // value, or a missing key, gives defVal.
        if ((obj = MessageStore.preferences.get(name)) == "") {
            return null;
        } else if (!(obj instanceof byte[])) {
            return defVal;
        } else {
            return (byte[]) obj;
        }
    }

    public static long getLong(String name, long defVal) {
        if (MessageStore.preferences == null) {
            MessageStore.loadPreferences();
        }

        Object obj;
        if ((obj = MessageStore.preferences.get(name)) == null) {
            return defVal;
        }

        // Values come from putLong, which stores the long as bytes through
        // ByteWrapper.longToBytes.
        return ByteWrapper.bytesToLong((byte[]) obj);
    }

    public static String getString(String name, String defVal) {
        if (MessageStore.preferences == null) {
            MessageStore.loadPreferences();
        }

        Object obj;
        if ((obj = MessageStore.preferences.get(name)) == null) {
            return defVal;
        }

        // Returns the stored String as is; a string put as null reads back as the empty string,
        // not defVal.
        return (String) obj;
    }

    public static int getInt(String name, int defVal) {

        if (MessageStore.preferences == null) {
            MessageStore.loadPreferences();
        }

        Object obj;
        if ((obj = MessageStore.preferences.get(name)) == null) {
            return defVal;
        }
        // Decodes the bytes written by putInt through ByteWrapper.intToBytes.
        return ByteWrapper.bytesToInt((byte[]) obj);
    }

    public static void putLong(String name, long value) {
        // Each put only updates the cache and marks it dirty; the record store is written on the
        // next timer tick.
        MessageStore.putValue(name, ByteWrapper.longToBytes(value));
    }

    public static void putInt(String name, int value) {
        MessageStore.putValue(name, ByteWrapper.intToBytes(value));
    }

    public static void putBytes(String name, byte[] value) {
        MessageStore.putValue(name, value);
    }

    public static void putString(String name, String value) {
        MessageStore.putValue(name, value);
    }

    /**
     * At most one timer at a time; once started it repeats every flushInterval and run never
     * cancels it, so it keeps firing until markMessagesDeleted cancels it.
     */
    private static void scheduleFlush() {
        if (MessageStore.flushTimer == null) {
            MessageStore.flushTimer = new Timer();
            MessageStore.flushTimer.schedule(new MessageStore(), MessageStore.flushInterval,
                    MessageStore.flushInterval);
        }
    }

    /**
     * Two phases per tick: rewrite the preferences record if dirty, then delete queued message box
     * records. Locks are taken as preferencesLock, then the store, then the preferences table;
     * putValue takes the table and preferencesLock one after the other, never nested, so the two
     * cannot wait on each other.
     */
    public final void run() {
        synchronized (MessageStore.preferencesLock) {
            if (MessageStore.preferencesDirty) {
                try {
                    RecordStore prefsStore = MessageStore
                            .openStore(MessageStore.preferencesStoreName);
                    synchronized (prefsStore) {
                        ByteWrapper bb;
                        byte[] data;
                        // a put from another thread waits until every entry is written
                        synchronized (MessageStore.preferences) {
                            int size = MessageStore.preferences.size();
                            // Starting capacity of 60 bytes per entry, e.g. 5 entries give 300.
                            bb = new ByteWrapper((size << 1) * 30);
                            // Record layout: entry count, then per entry the key string, a type
                            // byte, and either 0 with a length and raw bytes or 1 with a string.
                            // loadPreferences and appendDebugDump read this same layout.
                            bb.writeInt(size);
                            String key;
                            for (Enumeration en = MessageStore.preferences.keys(); en.hasMoreElements();) {
                                key = (String) en.nextElement();
                                Object value = preferences.get(key);
                                bb.writeString(key); // key
                                if (value instanceof byte[]) // value
                                {
                                    data = (byte[]) value;
                                    bb.writeByte((byte) 0);
                                    bb.writeInt(data.length);
                                    bb.writeBytes(data);
                                } else {
                                    bb.writeByte((byte) 1);
                                    bb.writeString((String) value);
                                }
                            }
                        }

                        data = bb.toByteArray();
                        // keep only one record
                        if (prefsStore.getNumRecords() == 0) {
                            prefsStore.addRecord(data, 0, data.length);
                        } else {
                            RecordEnumeration preRec = prefsStore.enumerateRecords(null, null, false);
                            prefsStore.deleteRecord(preRec.nextRecordId());
                            prefsStore.addRecord(data, 0, data.length);
                        }
                    }
                    // Reached only if the write succeeded; the empty catch leaves the flag set, so
                    // the next tick writes again.
                    MessageStore.preferencesDirty = false;
                } catch (Exception ex) {
                }
            }
        }

        int deletedCount = 0;
        synchronized (MessageStore.pendingDeletes) {
            // Returns without tracing when nothing is queued, so idle ticks log nothing.
            if (MessageStore.pendingDeletes.size() == 0) {
                return;
            }
            try {
                // delete the pending message box records
                Enumeration en = MessageStore.pendingDeletes.keys();
                while (en.hasMoreElements()) {
                    int msgId = (Integer) en.nextElement();
                    RecordStore ms = MessageStore.openStore(MessageStore.messageboxStoreName);
                    synchronized (ms) {
                        try {
                            // An InvalidRecordIDException means the record is already gone and
                            // counts as done; any other exception leaves the loop before clear, so
                            // every queued ID is tried again on the next tick.
                            ms.deleteRecord(msgId);
                            deletedCount++;
                        } catch (InvalidRecordIDException ex) {
                            // already deleted: nothing left to do for this id
                        }
                    }
                }
                MessageStore.pendingDeletes.clear();
            } catch (Exception ee) {
                MessageStore.logger
                        .Trace("Error delete messagebox message" + ee.toString());
            }
        } // end of sync
        // Reports how many records this tick actually deleted, not how many were queued.
        MessageStore.logger.Trace(new Integer(deletedCount).toString()
                + " messages successfully deleted");
    }

    /**
     * Null values become "", which getBytes reports as null and getString returns as the empty
     * string.
     */
    private static void putValue(String name, Object value) {
        if (MessageStore.preferences == null) {
            MessageStore.loadPreferences();
        }
        if (value == null) {
            value = "";
        }
        synchronized (MessageStore.preferences) {
            MessageStore.preferences.put(name, value);
        }

        // The timer is started before the flag is set; if a tick lands in between, it sees the
        // flag on the following tick.
        MessageStore.scheduleFlush();
        synchronized (MessageStore.preferencesLock) {
            MessageStore.preferencesDirty = true;
        }
    }

    /**
     * Loads all the preferences for this user session
     */
    private static void loadPreferences() {
        // The cache is created before reading, so an empty store leaves an empty cache, and only
        // the first record is read.
        try {

        MessageStore.preferences = new Hashtable();
        RecordStore prefsStore = MessageStore.openStore(MessageStore.preferencesStoreName);

        if (prefsStore.getNumRecords() == 0) {
            return;
        }

        RecordEnumeration recs = prefsStore.enumerateRecords(null, null, false);
        byte[] recBytes;
        ByteWrapper bb;
        recBytes = recs.nextRecord();
        bb = new ByteWrapper(recBytes);
        int size = bb.readInt();

        String key;
        for (int i = 0; i < size; i++) {
            key = bb.readString();
            byte type = bb.readByte();
            if (type == 0) // byte array
            {
                int len = bb.readInt();
                MessageStore.preferences.put(key, bb.readBytes(len));
            } else {
                String input = bb.readString();
                MessageStore.preferences.put(key, input);
            }
        }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Opens a specified RMS phoneStore
     * 
     * @param storeName
     *            - Name of the store
     */
    private static RecordStore openStore(String storeName) {
        // Returns the cached handle, opening and caching the store first if its entry is the
        // marker; a name not in the table yields null.
        RecordStore store = null;
        Object obj;
        // Identity test, so only the emptyMarker object itself counts as unopened; real handles
        // never equal it.
        if ((obj = MessageStore.openStores.get(storeName)) == MessageStore.emptyMarker) {
            try {
            store = RecordStore.openRecordStore(storeName, false);
            } catch (RecordStoreException e) {
                throw new RuntimeException(e.toString());
            }
            MessageStore.openStores.put(storeName, store);
        } else {
            store = (RecordStore) obj;
        }
        return store;
    }

    /**
     * Reads the preferences record straight from the store, so puts not yet flushed do not appear.
     * With no record, nextRecord throws, the outer catch appends "*** ERROR", and the rest of the
     * dump is skipped.
     */
    public static void appendDebugDump(StringBuffer sBuff) {
        try {
            sBuff.append("Preferences Data:\n");
            RecordStore prefsStore = MessageStore.openStore(MessageStore.preferencesStoreName);
            RecordEnumeration recs = prefsStore.enumerateRecords(null, null, false);
            byte[] recBytes;
            ByteWrapper bb;
            recBytes = recs.nextRecord();
            bb = new ByteWrapper(recBytes);
            int size = bb.readInt();

            String key;
            for (int i = 0; i < size; i++) {
                key = bb.readString();
                sBuff.append(key + "=");
                byte type = bb.readByte();
                if (type == 0) // byte array
                {
                    int len = bb.readInt();
                    sBuff.append(HexUtil.toHex(bb.readBytes(len)));
                } else {
                    String input = bb.readString();
                    sBuff.append(input);
                }
                sBuff.append("\n");
            }

            sBuff.append("Conversations\n");
            RecordStore convStore = MessageStore.openStore(MessageStore.convboxStoreName);
            RecordEnumeration convRecs = convStore.enumerateRecords(null, null, false);
            while (convRecs.hasNextElement()) {
                int id = convRecs.nextRecordId();

                sBuff.append(new Integer(id).toString() + " : ");
                // A record that fails to read appends an error line and the dump goes on to the
                // next record.
                try {
                    WextMessage msg = new WextMessage();
                    byte[] recBytes2 = convStore.getRecord(id);
                    msg.deserialize(new ByteWrapper(recBytes2));
                    sBuff.append(new Byte(msg.domain).toString() + "-"
                            + new Byte(msg.action).toString());
                    sBuff.append(" ID=" + new Integer(msg.recordId).toString() + " Cor ID="
                            + msg.requestId + " Ref ID=" + new Integer(msg.boxRecordId));
                    sBuff.append(" [" + new Integer(recBytes2.length) + "]\n");
                } catch (Exception e) {
                    sBuff.append("ERROR READING MESSAGE\n");
                }
            }

            sBuff.append("UnSent Messages\n");
            RecordStore unsentRecords = MessageStore.openStore(MessageStore.outboxStoreName);
            recs = unsentRecords.enumerateRecords(null, null, false);
            while (recs.hasNextElement()) {
                int id = recs.nextRecordId();
                sBuff.append(new Integer(id).toString() + " : ");
                try {
                    WextMessage msg = new WextMessage();
                    byte[] recBytes2 = unsentRecords.getRecord(id);
                    msg.deserialize(new ByteWrapper(recBytes2));
                    sBuff.append(new Byte(msg.domain).toString() + "-"
                            + new Byte(msg.action).toString());
                    sBuff.append(" ID=" + new Integer(msg.recordId).toString() + " Cor ID="
                            + msg.requestId + " Ref ID=" + new Integer(msg.boxRecordId));
                    sBuff.append(" [" + new Integer(recBytes2.length) + "]\n");
                } catch (Exception e) {
                    sBuff.append("ERROR READING MESSAGE\n");
                }
            }

            sBuff.append("Sent Message Tags\n");
            // Lists the in-memory tags, which reflect only what saveMessageToStore and the last
            // listMessages or batch delete left.
            Enumeration en = MessageStore.sentMessageTags.keys();
            while (en.hasMoreElements()) {
                String sCorID = (String) en.nextElement();
                Integer intVal = (Integer) MessageStore.sentMessageTags.get(sCorID);
                sBuff.append("Cor: " + sCorID + " Storage: " + intVal.toString() + "\n");
            }

            sBuff.append("MessageBox\n");
            RecordStore msgStore = MessageStore.openStore(MessageStore.messageboxStoreName);
            RecordEnumeration msgrecs = msgStore.enumerateRecords(null, null, false);
            while (msgrecs.hasNextElement()) {
                int id = msgrecs.nextRecordId();
                sBuff.append(new Integer(id).toString() + " : ");
                try {
                    WextMessage msg = new WextMessage();
                    // Message box records are read with mode 1, matching how the double-write
                    // methods serialize them.
                    msg.deserializeMode(new ByteWrapper(msgStore.getRecord(id)), 1);
                    sBuff.append(new Byte(msg.domain).toString() + "-"
                            + new Byte(msg.action).toString());
                    sBuff.append(" ID=" + new Integer(msg.recordId).toString());
                    sBuff.append("\n");
                } catch (Exception e) {
                    sBuff.append("ERROR READING MESSAGE\n");
                }
            }
        } catch (Exception e) {
            sBuff.append("*** ERROR " + e.toString());
        }
    }
}
