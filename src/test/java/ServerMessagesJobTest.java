import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/**
 * Job 14 of the job list: About and its Privacy Policy link, then what the server sends from its
 * console: Points, an update notice and Install, a redirect, a state-dump request and a contact's
 * status in the open conversation.
 */
public class ServerMessagesJobTest {
    @Test
    public void serverMessages() throws Exception {
        final StringBuffer printed = Jobs.console();
        Vector<String> urls = Jobs.urls();
        Jobs.registered("5550001403", true, "Jo", "Doe", "jo@example.com");
        Phone.command("More..");
        Phone.await("About");
        Phone.select("About");
        Phone.await("Number: +15550001403");
        Phone.press("Privacy Policy", null);
        Jobs.awaitUrl(urls, ProtocolConstants.TERMS_URL);
        Phone.command("Back");
        Phone.awaitTitle("Conversations");

        Phone.command("New Wext");
        Phone.awaitTitle("New Wext");
        Phone.type("To", "+15550001111");
        Phone.type("Message", "hi Ann");
        Phone.press("Send", null);
        Phone.await("+15550001111");
        WextServer server = Jobs.server();

        server.command("update +15550001403 2.5 http://m.messenger.example/wext.jad Faster sending");
        Phone.await("Wext Info (1)");
        Phone.select("Wext Info");
        Phone.await("Wext 2.5");
        Phone.select("Wext 2.5");
        Phone.await("Faster sending");
        Phone.command("Install");
        Jobs.awaitUrl(urls, "http://m.messenger.example/wext.jad");

        String here = System.getProperty("wext.bind");   // this server's own address (pom.xml)
        server.command("redirect +15550001403 " + here + " 16001");
        for (int i = 0; i < 200 && !MessageStore.getString("Wext.ServerIP", "").equals(here); i++)
            Thread.sleep(50);
        Phone.awaitTitle("Conversations");
        server.command("dump +15550001403 full");   // answered over the new connection
        for (int i = 0; i < 200 && !printed.toString().contains("Preferences Data:"); i++)
            Thread.sleep(50);
        assertTrue(printed.toString(), printed.toString().contains("Preferences Data:"));
        server.command("points +15550001403");   // one day with a wext sent
        Phone.awaitTitle("Points");
        assertEquals("1 points", Phone.value("Each Day Wexting"));
        assertEquals("1 points", Phone.value("Total"));
        Phone.command("Back");

        Phone.awaitTitle("Conversations");
        Phone.select("+15550001111");
        Phone.await("hi Ann");
        server.command("status +15550001403 +15550001111 Out to lunch");
        Phone.awaitTitle("Out to lunch");
    }
}
