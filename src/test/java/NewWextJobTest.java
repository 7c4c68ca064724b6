/*
 * Drives one phone through a single scripted session, with each step waiting for the screen the
 * previous one shows. The steps cover composing and sending wexts, attaching and previewing a
 * picture, asking Help a question, and opening and replying to a received wext. The shared state
 * is the console buffer, the file root holding pic.png, and the server accounts of the two peers.
 * The steps must run in order, because the drafts, the delivery counts and the conversation list
 * carry over between them.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Job 8 of the job list: the To and body drafts kept on Back; a New Wext to one number; one to a
 * local number and a PIN alias with a picture from a file, previewed; Help, a question to 611; a
 * received wext whose picture cannot be shown, viewed and replied to.
 */
public class NewWextJobTest {
    @Test
    public void newWext() throws Exception {
        // Collects everything printed, so the Help question can be checked later by polling this
        // buffer.
        final StringBuffer printed = Jobs.console();
        File root = Jobs.fileRoot("root1");
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/logo.png"));
        // Copies the bundled logo into root1, where the file browser lists it as pic.png.
        Files.write(new File(root, "pic.png").toPath(), png);
        Jobs.registered("5550001301", true, "Jo", "Doe", "jo@example.com");
        WextServer.Account bob = Jobs.peer("+15550002222", null);
        // Gives cy the alias "cypin"; the phone addresses it as "&cypin".
        WextServer.Account cy = Jobs.peer("+15550003333", "cypin");

        Phone.command("New Wext");
        Phone.awaitTitle("New Wext");
        Phone.type("To:", "+15550002222");
        Phone.type("Message:", "hi Bob");
        Phone.command("Back");
        Phone.awaitTitle("Conversations");
        Phone.command("New Wext");
        Phone.awaitTitle("New Wext");
        // Back kept both drafts, so reopening New Wext shows them unchanged.
        assertEquals("+15550002222", Phone.value("To:"));
        assertEquals("hi Bob", Phone.value("Message:"));
        Phone.press("Send", null);
        Phone.awaitTitle("Conversations");
        assertEquals("hi Bob", Jobs.delivered(bob, 1)[0].getText());

        Phone.command("New Wext");
        Phone.awaitTitle("New Wext");
        assertEquals("", Phone.value("To:"));   // sent: the drafts are cleared
        Phone.type("To:", "5550002222");
        Phone.command("More Recipients");
        ((TextField) ((MessageComposer) Phone.current()).recipientFields.elementAt(1)).setString("cypin");
        Phone.type("Message:", "to you both");
        Phone.command("Attach a file");
        Phone.await("root1/");
        Phone.select("root1/");
        Phone.await("pic.png");
        Phone.select("pic.png");
        Phone.awaitTitle("New Wext");
        Phone.command("Preview Attachment");
        Phone.awaitTitle("View picture");
        for (int i = 0; i < 5; i++)   // 16 pixels wide: the zoom stops at 8, a block of one pixel
            Phone.command("Zoom In");
        Phone.command("Done");
        Phone.awaitTitle("New Wext");
        Phone.press("Send", null);
        Phone.await("&cypin");
        // Bob has now received two wexts, "hi Bob" and this one, so this wext is at index 1.
        WextMessage toBob = Jobs.delivered(bob, 2)[1], toCy = Jobs.delivered(cy, 1)[0];
        // Recipients are joined with a comma, and the PIN alias keeps its & prefix.
        assertEquals("5550002222,&cypin", toBob.getRecipients());
        assertEquals("to you both", toCy.getText());
        // Payload 1 carries the attachment, and its CT value holds the content type.
        assertEquals("image/png", toCy.payloads[1].values.get("CT"));
        assertArrayEquals(png, toBob.payloads[1].payload);

        Phone.command("More..");
        Phone.await("Help");
        Phone.select("Help");
        Phone.await("Your question:");
        Phone.type("Your question:", "How do I attach a file?");
        Phone.press("Send", null);
        Phone.await("Wext Support");
        // Polls for up to 100 × 50 ms = 5 s until the whole question block has been printed.
        for (int i = 0; i < 100 && !printed.toString().contains("How do I attach a file?\n==== end"); i++)
            Thread.sleep(50);
        assertTrue(printed.toString(), printed.toString().contains("==== Wext Support question from +15550001301 ====\n"
            + "How do I attach a file?\n==== end"));

        // Labels bytes that are not a PNG as image/png, so the viewer has no picture to show.
        Jobs.from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001301", "no picture", true,
            "not a picture".getBytes(), "13", "image/png", false, false));
        Phone.await("+15550002222 (1)");
        Phone.select("+15550002222");
        Phone.await("no picture");
        Phone.press("no picture", "Open");
        Phone.awaitTitle("Inbox");
        Phone.command("View Attachment");
        Phone.awaitTitle("View picture");
        Phone.command("Zoom In");   // nothing to zoom
        Phone.command("Done");
        Phone.awaitTitle("Inbox");
        Phone.command("Reply...");
        Phone.await("Message:");
        // Reply fills the To field with the sender's number.
        assertEquals("+15550002222", Phone.value("To:"));
    }
}
