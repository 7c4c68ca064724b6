import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15 of the job list: the service codes typed as the text of a new wext (MessageComposer.send):
 * *020682-99# System Parameters, *020682-22#/-23# debug on/off, *032275-22#/-33# state dumps with
 * and without the stored data, *032275-11# reset.
 */
public class ServiceCodesJobTest {
    private static StringBuffer printed;

    @Test
    public void serviceCodes() throws Exception {
        printed = Jobs.console();
        Jobs.registered("5550001404", true, "Jo", "Doe", "jo@example.com");

        code("*020682-99#");
        Phone.awaitTitle("System Parameters");
        assertEquals("m.messenger.example", Phone.value("Server IP"));
        Phone.type("Server Port", "16002");
        Phone.command("Update");
        Phone.awaitTitle("Conversations");
        assertEquals(16002, MessageStore.getInt("Wext.ServerPort", 0));

        code("*020682-22#");
        Phone.awaitTitle("Conversations");
        assertEquals(1, WextClient.getDebugEnabled());
        code("*020682-23#");
        Phone.awaitTitle("Conversations");
        assertEquals(0, WextClient.getDebugEnabled());

        code("*032275-33#");
        assertFalse(dump(1), dump(1).contains("Preferences Data:"));
        code("*032275-22#");
        assertTrue(dump(2), dump(2).contains("Preferences Data:"));

        MessageStore.addContact(new ContactInfo("+15550001111", "Ann"));
        code("*032275-11#");
        Phone.await("Step 1: Register");   // the stores deleted, the phone to be registered again
        assertEquals(0, javax.microedition.rms.RecordStore.openRecordStore(MessageStore.convboxStoreName, false).getNumRecords());
        assertNull(MessageStore.getBytes("Wext.SubscriberID", null));   // no cached preference or contact outlives them
        assertTrue(MessageStore.contacts.isEmpty());
    }

    /** A new wext to a friend whose text is the code. */
    private static void code(String code) {
        Phone.awaitTitle("Conversations");
        Phone.command("New Wext");
        Phone.awaitTitle("New Wext");
        Phone.type("To", "5550001111");
        Phone.type("Message", code);
        Phone.press("Send", null);
    }

    /** The n-th state dump (a wext to 5550100) as the server prints it, once it has come. */
    private static String dump(int n) throws InterruptedException {
        String[] dumps = {};
        for (int i = 0; i < 200 && dumps.length <= n; i++, Thread.sleep(50))
            dumps = (printed + "==== end").split("==== state dump from");
        assertTrue(printed.toString(), dumps.length > n);
        return dumps[n].substring(0, dumps[n].indexOf("==== end"));
    }
}
