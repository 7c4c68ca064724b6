import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;
import org.junit.Test;

/**
 * Job 2 over WAP (HTTP): several wexts in a row go out, and wexts waiting on the server come in
 * with the pings, the phone sending nothing else. The other party is a second account that
 * speaks to the server replacement in this JVM.
 */
public class WapJobTest {
    private static final String PHONE = "+15550001103", OTHER = "+15550001113";

    @Test
    public void wap() throws Exception {
        WextServer server = Jobs.server();
        WextMessage credentials = Jobs.confirmed(OTHER);
        Jobs.registered(PHONE.substring(2), false, "Ann", "Lee", "ann@example.com");
        WextClient.setPingInterval(1L);   // the setting System Parameters writes (seconds); 60 by default on WAP
        for (int i = 1; i <= 3; i++) {
            Phone.command("New Wext");
            Phone.await("Message");
            Phone.type("To", OTHER);
            Phone.type("Message", "out " + i);
            Phone.command("Send");
            Phone.awaitTitle("Conversations");
        }
        List<WextServer.Pending> mailbox = server.state.accounts.get(OTHER).mailbox;
        for (int i = 0; i < 400 && mailbox.size() < 3; i++)
            Thread.sleep(50);
        assertEquals("wexts delivered to the other party", 3, mailbox.size());

        for (int i = 1; i <= 3; i++) {
            WextMessage m = MessageFactory.createSendMessage(credentials.recipient.id, PHONE, "in " + i,
                                                             false, null, null, null, false, false);
            m.messageId = new byte[16];
            new Random().nextBytes(m.messageId);
            m.clientId = i;
            m.sign(credentials.payloads[0].payload);
            server.handle(m, null, "test", new WextServer.Account[1]);
        }
        Phone.await(OTHER + " (3)");   // three unread in its conversation
        Phone.command("Back");
        Phone.awaitTitle("Wext  (ONline) WAP");
    }
}
