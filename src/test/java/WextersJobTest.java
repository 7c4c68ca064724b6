import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import javax.microedition.lcdui.List;
import org.junit.Test;

/**
 * Job 11 of the job list: Wexters refreshed from the address book (stubs/addressbook.txt), a
 * Wexter's profile and full picture (the support entry has none), Flash/Call, Add Wexter by PIN (not found, found) and a wext
 * to a selected Wexter.
 */
public class WextersJobTest {
    @Test
    public void wexters() throws Exception {
        System.setProperty("wext.addressbook", "stubs/addressbook.txt");   // Ann +15550001111, Bob +15550002222
        Vector<String> urls = Jobs.urls();
        Jobs.registered("5550001401", true, "Jo", "Doe", "jo@example.com");
        Phone.command("Wexters");
        Phone.await("No Wexters friends found");   // the first opening refreshes by itself: nobody yet
        for (int i = 0; i < 200 && Phone.current().getTicker() != null; i++)   // "Refeshing Wexters..."
            Thread.sleep(50);

        account("+15550001111", "Ann", "Lee", "annlee");   // in the address book
        WextServer.Account cy = account("+15550003333", "Cy", "Pin", "cypin");   // known by PIN only
        Phone.command("Refresh Wexters");
        Phone.await("Ann Lee (+15550001111)");
        assertEquals("Friends who Wext (1)", Phone.current().getTitle());
        ((List) Phone.current()).setSelectedIndex(0, true);   // Wext Support has no number: no profile
        Phone.command("View Profile");
        Thread.sleep(500);
        assertEquals("Friends who Wext (1)", Phone.current().getTitle());

        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.command("View Profile");
        Phone.await("Busy");   // Ann's status, fetched from the server
        Phone.press("View Full Picture", null);
        Phone.awaitTitle("View picture");
        Phone.command("Done");
        Phone.awaitTitle("Profile");
        Phone.command("Cancel");
        Phone.awaitTitle("Conversations");

        Phone.command("Wexters");
        Phone.await("Ann Lee");
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.command("Flash/Call");
        Jobs.awaitUrl(urls, "tel:+15550001111");

        Phone.command("Add Wexter");
        Phone.awaitTitle("Add Wexter");
        Phone.type("Username", "nobody");
        Phone.press("Add", null);
        Phone.await("No Wexter has the PIN nobody");
        Phone.type("Username", "cypin");
        Phone.press("Add", null);
        Phone.await("Cy Pin  (cypin)");
        Phone.select("Cy Pin");
        Phone.awaitTitle("New Wext");   // addressed to the selected Wexter's PIN
        Phone.type("Message", "hello Cy");
        Phone.press("Send", null);
        Phone.await("&cypin");
        for (int i = 0; i < 100 && cy.mailbox.isEmpty(); i++)   // the server's delivery to Cy
            Thread.sleep(50);
        assertEquals(1, cy.mailbox.size());
    }

    /** A registered Wexter on the server with a name, a PIN, a status and a picture. */
    private static WextServer.Account account(String number, String first, String last, String pin) throws Exception {
        WextServer.Account a = Jobs.peer(number, pin);
        a.attrs.put("FN", first);
        a.attrs.put("LN", last);
        a.attrs.put("A_" + ProtocolConstants.STATUS_ATTRIBUTE, "Busy");
        a.picture = Files.readAllBytes(Paths.get("src/main/resources/logo.png"));
        return a;
    }
}
