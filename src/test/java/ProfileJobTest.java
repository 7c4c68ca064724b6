import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5 of the job list: About Me, Wext Mail and Profile from More.., on one phone registered
 * over TCP whose first-time profile form was filled in as a user fills it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileJobTest {
    private static File root;

    @BeforeClass
    public static void registered() throws Exception {
        root = Jobs.fileRoot("root1");
        Jobs.register("5550001201", true);
        Phone.type("First Name", "Ann");
        Phone.type("Last Name", "Lee");
        Phone.type("Email", "ann@example.com");
        Phone.choose("Receive emails", "no", true);
        Phone.press("Save", null);
    }

    /** About Me: the first opening fetches what the first-time form sent; an edit reaches the server. */
    @Test
    public void aboutMe() throws Exception {
        open("About Me");
        for (int i = 0; i < 200 && Phone.current().getTicker() != null; i++)   // "Fetching Profile..."
            Thread.sleep(50);
        assertNull("profile not fetched", Phone.current().getTicker());
        assertEquals("Ann|Lee|ann@example.com|no", fields());
        Phone.type("Last Name", "Lee-Smith");
        Phone.choose("Receive emails", "yes", true);
        Phone.press("Save", null);
        open("About Me");
        assertEquals("Ann|Lee-Smith|ann@example.com|yes", fields());
        awaitServer("Lee-Smith|1", () -> account().attr("LN") + "|" + account().attr(WextServer.RECEIVE_EMAILS));
        Phone.command("Cancel");
    }

    /** Wext Mail: a malformed address is refused on the form; a good one is kept and sent. */
    @Test
    public void mail() throws Exception {
        open("Wext Mail");
        Phone.type("Email", "ann..lee@example");
        Phone.press("Save", null);
        Phone.await("Please enter a valid email");
        Phone.type("Email", "ann.lee@example.org");
        Phone.press("Save", null);
        open("Wext Mail");
        assertEquals("ann.lee@example.org", Phone.value("Email"));
        awaitServer("ann.lee@example.org", () -> account().attr(WextServer.EMAIL));
        Phone.command("Cancel");
    }

    /** Profile: status and a picture from a file saved; a status-only save keeps it; Remove Image. */
    @Test
    public void profile() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(root, "me.png").toPath(), png.toByteArray());

        open("Profile");
        Phone.press("Change picture", null);
        Phone.await("root1/");
        Phone.select("root1/");
        Phone.await("me.png");
        Phone.select("me.png");
        Phone.awaitTitle("Profile");
        Phone.type("Status", "At work");
        Phone.press("Save", null);
        open("Profile");
        assertEquals("At work 7", Phone.value("Status") + " " + pictureWidth());
        Phone.type("Status", "At home");
        Phone.press("Save", null);
        open("Profile");
        assertEquals("At home 7", Phone.value("Status") + " " + pictureWidth());
        awaitServer(Arrays.toString(png.toByteArray()), () -> Arrays.toString(account().picture));
        Phone.command("Remove Image");
        Phone.command("Cancel");
        open("Profile");
        assertEquals(16, pictureWidth());                 // the bundled /user.png
        awaitServer("At home|null", () -> account().attr("A_" + ProtocolConstants.STATUS_ATTRIBUTE) + "|" + account().picture);
        Phone.command("Cancel");
    }

    /** Offline (the client refuses to send): Wext Mail and Profile say the save failed and stay open. */
    @Test
    public void savesOffline() throws Exception {
        open("Go OFFline");   // back on Conversations
        open("Wext Mail");
        Phone.type("Email", "ann@example.net");
        Phone.press("Save", null);
        Phone.await("Not saved: Must be connected");
        Phone.command("Cancel");
        open("Profile");
        Phone.type("Status", "Offline");
        Phone.press("Save", null);
        Phone.await("Not saved: Must be connected");
        Phone.awaitTitle("Profile");
    }

    private static void open(String row) {
        Phone.awaitTitle("Conversations");
        Phone.command("More..");
        Displayable more = Phone.await(row);
        Phone.select(row);
        Phone.awaitChange(more);
    }

    private static void awaitServer(String expected, Callable<String> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++)
            Thread.sleep(50);
        assertEquals(expected, actual.call());
    }

    private static String fields() {
        return Phone.value("First Name") + "|" + Phone.value("Last Name") + "|" + Phone.value("Email") + "|"
            + Phone.value("Receive emails");
    }

    private static int pictureWidth() {
        Form f = (Form) Phone.current();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof ImageItem)
                return ((ImageItem) f.get(i)).getImage().getWidth();
        return 0;
    }

    /** This phone's account on the server replacement. */
    private static WextServer.Account account() throws Exception {
        return Jobs.server().state.accounts.get("+15550001201");
    }
}
