import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 9 of the job list: Conversations with unread counts and titles, a conversation opened and
 * replied to from its text field, the delivery receipt changing the reply's status image, Wext Info
 * messages and Delete of one, and a whole conversation deleted. The other party is a second account
 * on the server (Jobs.peer, Jobs.from); the server holds what it is sent until the test acknowledges it.
 */
public class ReceiveJobTest {
    @Test
    public void receive() throws Exception {
        Jobs.registered("5550001501", true, "Jo", "Doe", "jo@example.com");
        WextServer.Account bob = Jobs.peer("+15550002222", null);
        Jobs.from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001501", "first", true, null, null, null, false, false));
        Jobs.from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001501", "second", true, null, null, null, false, false));
        Phone.await("+15550002222 (2)");
        Phone.command("Back");
        Phone.awaitTitle("ONline");
        assertEquals(" Conversations (2)", ((List) Phone.current()).getString(0));   // the menu's unread total
        Phone.select(" Conversations");
        Phone.await("+15550002222 (2)");

        Phone.select("+15550002222");
        Phone.awaitTitle("+15550002222");
        assertTrue(Phone.dump().indexOf("first") < Phone.dump().indexOf("second"));   // oldest on top
        Phone.type("", "third");
        Phone.command("Send");
        Phone.await("third");
        Form chat = (Form) Phone.current();
        MessageItem reply = (MessageItem) chat.get(chat.size() - 2);
        assertSame(image("pendingImage"), reply.statusImage);   // Bob has not got it yet
        WextMessage ack = new WextMessage();   // Bob's phone acknowledges the delivery: the receipt goes back
        ack.domain = 1;
        ack.action = 127;
        ack.payloads = new ResponseData[] {new ResponseData()};
        ack.payloads[0].payload = Jobs.delivered(bob, 1)[0].messageId;
        Jobs.from(bob, ack);
        for (int i = 0; i < 100 && reply.statusImage != image("allDeliveredImage"); i++)
            Thread.sleep(50);
        assertSame(image("allDeliveredImage"), reply.statusImage);   // delivered to every recipient
        Phone.command("Back");
        Phone.awaitTitle("Conversations");
        assertEquals("+15550002222", ((List) Phone.current()).getString(0));   // read: no count

        Jobs.server().command("info +15550001501 Welcome to Wext");
        Phone.await("Welcome to Wext");   // its alert
        Phone.await("Wext Info (1)");   // once the alert has gone
        Jobs.server().command("info +15550001501 Tip: Wexters");
        Phone.await("Tip: Wexters");
        Phone.await("Wext Info (2)");
        Phone.select("Wext Info");
        Phone.await("Welcome to Wext");
        Phone.select("Welcome to Wext");
        Phone.awaitTitle("InfoWext");
        Phone.command("Back");
        Phone.await("Tip: Wexters");
        Phone.command("Delete");   // the selected Wext Info message
        assertEquals("Tip: Wexters", ((List) Phone.current()).getString(0));
        assertEquals(1, ((List) Phone.current()).size());
        Phone.command("Back");
        Phone.awaitTitle("Conversations");

        ((List) Phone.current()).setSelectedIndex(1, true);   // Bob's conversation
        Phone.command("Delete");
        Phone.awaitTitle("Conversations (1)");
        assertEquals("Wext Info", ((List) Phone.current()).getString(0));
        assertEquals(1, RecordStore.openRecordStore(MessageStore.convboxStoreName, false).getNumRecords());   // the tip

        Phone.select("Wext Info");
        Phone.await("Tip: Wexters");
        Phone.command("Delete");   // its last message: the emptied conversation goes
        Phone.awaitTitle("Conversations");
        assertEquals(0, ((List) Phone.current()).size());
        Jobs.server().command("info +15550001501 Welcome back");
        Phone.await("Welcome back");
        Phone.await("Welcome ba (1)");   // a new Wext Info row for it
        Phone.select("Wext Info");
        assertEquals(1, ((List) Phone.awaitTitle("Wext Info")).size());   // the plain list: no reply row
    }

    /** Wextlet's status image of that name (status images are told apart by reference). */
    static Object image(String name) throws Exception {
        Field f = Wextlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
