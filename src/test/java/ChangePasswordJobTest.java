/*
 * Takes a registered, connected phone into the Change Password form from More.. and tries five
 * refused saves, then one accepted save. Each save fills the three fields, presses Save and waits
 * for the expected message. The test ends by checking the new password on both the server's
 * account and the client.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: Change Password from More.., refused by the form's checks and by the server, then done. */
public class ChangePasswordJobTest {
    @Test
    public void changePassword() throws Exception {
        Jobs.registered("5550001107", true, "Ann", "Lee", "ann@example.com");
        WextServer.Account me = Jobs.server().state.accounts.get("+15550001107");
        String old = me.password;
        Phone.command("More..");
        Phone.await("Change Password");
        Phone.select("Change Password");
        Phone.awaitTitle("Change Password");
        save("abc", "secret1", "secret1", "Please enter your Old Password");
        // "abc12" has five characters and no space, yet it gets the spaces message: one message
        // covers the whole rule, too short or containing a space.
        save(old, "abc12", "abc12", "New Password cannot contain spaces");
        save(old, "secret1", "secret 1", "New Password (Confirm) cannot contain spaces");
        save(old, "secret1", "secret2", "New Passwords do not match!");
        // This attempt passes the form's checks, so it is the server that refuses it.
        save("wrong" + old, "secret1", "secret1", "Wrong Old Password.");
        save(old, "secret1", "secret1", "Password succesfully changed!");
        assertEquals("secret1", me.password);
        assertEquals("secret1", WextClient.getPassword());   // the phone keeps the new one
    }

    private static void save(String old, String password, String confirm, String result) {
        Phone.type("Old Password", old);
        Phone.type("New Password", password);
        Phone.type("Confirm New", confirm);
        Phone.press("Save", null);
        Phone.await(result);
    }
}
