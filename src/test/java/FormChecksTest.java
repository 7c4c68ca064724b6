import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forms' checks (password, email, phone) beyond the jobs' paths: forms on the phone's display
 * with a recording dialog host and a WextClient connected to the server replacement.
 */
public class FormChecksTest {
    private static final Vector<String> calls = new Vector<String>();
    private static MessengerListener host;
    private static WextClient client;
    private static Display display;

    @BeforeClass
    public static void connected() throws Exception {
        Jobs.server();
        display = Display.getDisplay(Phone.start());
        Phone.await("Connect (Internet)");
        client = new WextClient(host = WextClientTest.recorder(calls));
        client.initialize();
        client.connect(true);
        for (long end = System.currentTimeMillis() + 10000; !calls.contains("OnConnect"); Thread.sleep(50))
            assertTrue(calls.toString(), System.currentTimeMillis() < end);
    }

    private static int saved() {
        int n = 0;
        for (String c : calls)
            n += c.equals("OnCloseDialog SAVED") ? 1 : 0;
        return n;
    }

    /** isInvalidPassword (the Change Password form's test of both new fields): empty, null, under 6 characters or with a space; other blanks pass. */
    @Test
    public void passwordRule() {
        for (String bad : new String[] {null, "", "abcde", "abc def", " abcdef"})
            assertTrue("\"" + bad + "\"", ChangePasswordForm.isInvalidPassword(null, bad));
        assertFalse(ChangePasswordForm.isInvalidPassword(null, "abcdef"));
        assertFalse(ChangePasswordForm.isInvalidPassword(null, "abc\tdef"));
    }

    /** The profile's Save and Wext Mail's save accept the same addresses, trimmed, and refuse the rest with a hint. */
    @Test
    public void emailChecks() throws Exception {
        String[] good = {"a@b.co", " first.last@mail.example.com "};
        String[] bad = {"", "ab.example.com", "@example.com", "a@", "a..b@example.com", "a.@example.com",
            ".a@example.com", "a@.example.com", "a@b@example.com", "a@example.c", "a@example"};
        new ProfileForm(display, host, client, true);
        Phone.awaitTitle("Set Profile");
        Phone.type("First Name", "Ann");
        Phone.type("Last Name", "Lee");
        for (String[] list : new String[][] {good, bad})
            for (String email : list) {
                int before = saved();
                Phone.type("Email", email);
                Phone.press("Save", null);
                assertEquals("profile \"" + email + "\"", list == good ? before + 1 : before, saved());
                if (list == bad)
                    assertEquals("Please enter a valid email, it is private and only your friends can email you.", Phone.value("Privacy"));
            }
        assertEquals("first.last@mail.example.com", WextClient.getEmail());

        WextMailForm mail = new WextMailForm(display, host, client, false);
        Phone.awaitTitle("Wext Mail");
        for (String[] list : new String[][] {good, bad})
            for (String email : list) {
                int before = saved();
                Phone.type("Email", email);
                mail.save();
                assertEquals("Wext Mail \"" + email + "\"", list == good ? before + 1 : before, saved());
            }
    }

    /**
     * Tell a Friend takes a number of 10 or more characters as international (only a "+" goes in
     * front, not the user's country code); Sign in with " OTHER" keeps the number and the country
     * its code names.
     */
    @Test
    public void phoneChecks() throws Exception {
        WextClient.setCountry("UNITED STATES");
        new InviteForm(display, host, client);
        Phone.awaitTitle("Tell a Friend");
        Phone.type("Phone Number", "447700900123");
        Phone.press("Send Invite", null);
        Phone.await("+447700900123 has been invited.");

        display.setCurrent(new SignInForm(host, client, null));
        Phone.awaitTitle("Sign in");
        Phone.choose("Country", " OTHER", true);
        Phone.type("Phone Number", "+447700900123");
        Phone.type("Password", "secret1");
        Phone.press("Sign in", null);
        assertEquals("+447700900123", WextClient.getAlias());
        assertEquals("UNITED KINGDOM", WextClient.getCountry());
    }
}
