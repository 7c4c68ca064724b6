import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 9 of the job list: Conversations with unread counts and titles, a conversation opened and
 * replied to from its text field, the delivery receipt changing the reply's status image, Wext Info
 * messages and Delete of one, and a whole conversation deleted. The other party is a second account
 * on the server (peer, from); the server holds what it is sent until the test acknowledges it.
 */
public class ReceiveJobTest {
    @Test
    public void receive() throws Exception {
        Jobs.register("5550001501", true);
        Phone.type("First Name", "Jo");
        Phone.type("Last Name", "Doe");
        Phone.type("Email", "jo@example.com");
        Phone.press("Save", null);
        Phone.awaitTitle("Conversations");
        WextServer.Account bob = peer("+15550002222", null);
        from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001501", "first", true, null, null, null, false, false));
        from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001501", "second", true, null, null, null, false, false));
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
        assertSame(image("userImage"), reply.statusImage);   // Bob has not got it yet
        WextMessage ack = new WextMessage();   // Bob's phone acknowledges the delivery: the receipt goes back
        ack.domain = 1;
        ack.action = 127;
        ack.payloads = new ResponseData[] {new ResponseData()};
        ack.payloads[0].payload = delivered(bob, 1)[0].token;
        from(bob, ack);
        for (int i = 0; i < 100 && reply.statusImage != image("attachmentImage"); i++)
            Thread.sleep(50);
        assertSame(image("attachmentImage"), reply.statusImage);   // delivered to every recipient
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
    }

    /** A second Wexter on the server (its signing key all zeros), with the PIN pin. */
    static WextServer.Account peer(String number, String pin) throws Exception {
        WextServer.Account a = new WextServer.Account();
        a.number = number;
        a.password = "1";
        a.subId = number.getBytes();
        a.key = new byte[16];
        a.pin = pin == null ? "" : pin;
        Field f = WextServer.class.getDeclaredField("state");
        f.setAccessible(true);
        synchronized (Jobs.server()) {
            ((WextServer.State) f.get(Jobs.server())).accounts.put(number, a);
        }
        return a;
    }

    /** The server handles m as sent by peer, signed with its key (over HTTP: the answers stay there). */
    static void from(WextServer.Account peer, WextMessage m) throws Exception {
        m.version = 1;
        m.sender.data = peer.subId;
        m.clientId = System.nanoTime();
        m.token = new byte[16];
        new Random().nextBytes(m.token);
        m.sign(peer.key);
        Jobs.server().handle(m, null, "test", new WextServer.Account[1]);
    }

    /** The first n wexts that wait on the server for peer (its acknowledgement not yet come), once there. */
    static WextMessage[] delivered(WextServer.Account peer, int n) throws Exception {
        java.util.ArrayList<WextMessage> v = new java.util.ArrayList<WextMessage>();
        for (int i = 0; i < 200 && v.size() < n; i++, Thread.sleep(50)) {
            v.clear();
            synchronized (Jobs.server()) {
                for (WextServer.Pending p : peer.mailbox)
                    if (p.what.equals("(2,2)"))
                        v.add(new WextMessage(new ByteWrapper(p.frame), (byte) 0));
            }
        }
        assertTrue(v.size() + " wexts for " + peer.number, v.size() >= n);
        return v.toArray(new WextMessage[0]);
    }

    /** Wextlet's status image of that name (status images are told apart by reference). */
    static Object image(String name) throws Exception {
        Field f = Wextlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
