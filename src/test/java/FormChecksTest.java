import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forms' checks (password, email, phone) on the phone's display, each form given a recording
 * dialog host and a WextClient connected to the server replacement, driven as a user drives it.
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

    /** isInvalidPassword: empty, null, under 6 characters or with a space; other blanks pass. */
    @Test
    public void passwordRules() throws Exception {
        for (String bad : new String[] {null, "", "abcde", "abc def", " abcdef"})
            assertTrue("\"" + bad + "\"", ChangePasswordForm.isInvalidPassword(null, bad));
        assertFalse(ChangePasswordForm.isInvalidPassword(null, "abcdef"));
        assertFalse(ChangePasswordForm.isInvalidPassword(null, "abc\tdef"));

        // Save: trimmed fields checked in turn, the first failure shown
        new ChangePasswordForm(display, host, client, false);
        Phone.awaitTitle("Change Password");
        String[][] cases = {
            {"abc", "secret1", "secret1", "Please enter your Old Password"},
            {"1234", "secret", "abc12", "New Password (Confirm) cannot contain spaces and must be at least 6 characters."},
            {"1234", "abc12", "secret", "New Password cannot contain spaces and must be at least 6 characters."},
            {"1234", "secret1", "Secret1", "New Passwords do not match!"},
            {" 1234 ", " secret1 ", "secret1", "Please wait..."}};
        for (String[] c : cases) {
            Phone.type("Old Password", c[0]);
            Phone.type("New Password", c[1]);
            Phone.type("Confirm New", c[2]);
            Phone.press("Save", null);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], Phone.value("Result"));
        }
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

        ProfileForm2 mail = new ProfileForm2(display, host, client, false);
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
     * Tell a Friend refuses under 5 characters and converts a short local number with the user's
     * country; Sign in keeps the number converted with the chosen country, or for " OTHER" the
     * country the number's code names.
     */
    @Test
    public void phoneChecks() throws Exception {
        WextClient.setCountry("UNITED STATES");
        new InviteForm(display, host, client);
        Phone.awaitTitle("Tell a Friend");
        String[][] invites = {
            {"1234", "PHONE NUMBER INVALID"},
            {"5550123", "+15550123 has been invited."},
            {"+447700900123", "+447700900123 has been invited."}};
        for (String[] c : invites) {
            Phone.type("Phone Number", c[0]);
            Phone.press("Send Invite", null);
            Phone.await(c[1]);
        }

        display.setCurrent(new SignInForm(host, client, null));
        Phone.awaitTitle("Sign in");
        String[][] signIns = {{"UNITED STATES", "5550123", "+15550123", "UNITED STATES"},
            {" OTHER", "+447700900123", "+447700900123", "UNITED KINGDOM"}};
        for (String[] c : signIns) {
            Phone.choose("Country", c[0], true);
            Phone.type("Phone Number", c[1]);
            Phone.type("Password", "secret1");
            Phone.press("Sign in", null);
            assertEquals(c[2], WextClient.getAlias());
            assertEquals(c[3], WextClient.getCountry());
        }
    }
}
