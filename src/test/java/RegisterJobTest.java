import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: Step 1: Register with the SMS check; a number in the wrong form and a number already
 * taken show their messages on the form; then the first-time profile. The SMS check passes only
 * for the phone's own number (the SMS stand-in delivers only there), so each case gives the phone
 * that number.
 */
public class RegisterJobTest {
    @Test
    public void register() throws Exception {
        WextServer server = Jobs.server();
        Jobs.confirmed("+15550001114");
        Phone.start();
        Phone.await("Connect (Internet)");
        Phone.select("Connect (Internet)");
        register("123", "INTERNATIONAL format");
        Phone.command("Cancel");
        register("5550001114", "Someone has already registered");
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

    /** Step 1 with that number (US), the SMS check, then Register; waits for the message if one is given. */
    private static void register(String number, String message) {
        System.setProperty("wext.phone.number", "+1" + number);
        Phone.await("Step 1: Register");
        Phone.select("Step 1: Register");
        Phone.awaitTitle("Register");
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", number);
        Phone.command("Register");
        Phone.await("confirmed");
        Phone.command("Register");
        if (message != null)
            Phone.await(message);
    }
}
