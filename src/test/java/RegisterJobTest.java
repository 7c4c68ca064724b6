import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.Test;

/**
 * Job 3: Step 1: Register with the SMS check; a number in the wrong form and a number already
 * taken show their messages on the form; then the first-time profile. The SMS check passes only
 * for the phone's own number (the SMS stand-in delivers only there), so each case gives the phone
 * that number; it passes only on the text sent, not on another arriving, and also when Step 1 was
 * left once before.
 */
public class RegisterJobTest {
    @Test
    public void register() throws Exception {
        WextServer server = Jobs.server();
        Jobs.confirmed("+15550001114");
        StringBuffer printed = Jobs.console();
        Phone.start();
        Phone.await("Connect (Internet)");
        Phone.select("Connect (Internet)");
        Phone.await("Step 1: Register");   // left once unchecked, Step 1 checks on the next visit
        Phone.select("Step 1: Register");
        Phone.awaitTitle("Register");
        Phone.command("Cancel");
        register("123", "INTERNATIONAL format");
        Phone.command("Cancel");
        register("5550001114", "Someone has already registered");
        Phone.command("Cancel");
        // Another number typed: its check SMS goes there. Another text arriving confirms nothing.
        System.setProperty("wext.phone.number", "+15550001114");
        Phone.await("Step 1: Register");
        Phone.select("Step 1: Register");
        Phone.awaitTitle("Register");
        Jobs.awaitSmsPort();
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", "5550001124");
        Phone.command("Register");
        Phone.await("Checking");
        sms("Wext code 123456");
        Thread.sleep(1000);
        assertFalse(Phone.dump(), Phone.dump().contains("confirmed"));
        Matcher sent = Pattern.compile("SMS to sms://\\+15550001124:2490: (.*)").matcher(printed);
        assertTrue(printed.toString(), sent.find());
        sms(sent.group(1));
        Phone.await("confirmed");
        Phone.command("Cancel");
        register("5550001104", null);
        Phone.awaitTitle("Profile");
        Phone.type("First Name", "Ann");
        Phone.type("Last Name", "Lee");
        Phone.type("Email", "ann@example.com");
        Phone.press("Save", null);
        Phone.awaitTitle("Conversations");
        WextServer.Account me = server.state.accounts.get("+15550001104");
        for (int i = 0; i < 100 && me.name().length() == 0; i++)
            Thread.sleep(50);
        assertEquals("Ann Lee", me.name());
    }

    /** A text message to this phone's port 2490, as from another phone. */
    private static void sms(String text) throws Exception {
        MessageConnection c = (MessageConnection) new org.microemu.cldc.sms.Connection()
            .openConnection("sms://+15550001114:2490", 0, false);
        TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText(text);
        c.send(m);
        c.close();
    }

    /** Step 1 with that number (US), the SMS check, then Register; waits for the message if one is given. */
    private static void register(String number, String message) throws InterruptedException {
        System.setProperty("wext.phone.number", "+1" + number);
        Phone.await("Step 1: Register");
        Phone.select("Step 1: Register");
        Phone.awaitTitle("Register");
        Jobs.awaitSmsPort();
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", number);
        Phone.command("Register");
        Phone.await("confirmed");
        Phone.command("Register");
        if (message != null)
            Phone.await(message);
    }
}
