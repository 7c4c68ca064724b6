import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.ImageItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

/**
 * Job 10 of the job list: a received picture viewed, downloaded from the server with the attachment
 * form's gauge and saved to a file; a received voice message opened in the media player (this
 * machine has no sound device: the player form says so, and Stop goes back); a video clip attached
 * from a file in the conversation goes with its type.
 */
public class AttachmentJobTest {
    @Test
    public void attachments() throws Exception {
        File images = Jobs.fileRoot("c:/images");   // "c:" as on S60
        Jobs.registered("5550001601", true, "Jo", "Doe", "jo@example.com");
        WextServer.Account bob = Jobs.peer("+15550002222", null);
        byte[] png = Arrays.copyOf(Files.readAllBytes(Paths.get("src/main/resources/logo.png")), 1536);   // 1.5 KB
        Jobs.from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001601", "a picture", true, png,
            "1536", "image/png", false, false));
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), new AudioFormat(8000, 8, 1, true, false), 800),
            AudioFileFormat.Type.WAVE, wav);
        Jobs.from(bob, MessageFactory.createSendMessage(bob.subId, "+15550001601", "a voice", true, wav.toByteArray(),
            "" + wav.size(), "audio/x-wav", false, false));

        Phone.await("+15550002222 (2)");
        Phone.select("+15550002222");
        Phone.await("a voice");
        Phone.press("a picture", "Open");
        Phone.awaitTitle("Inbox");
        assertEquals("1.5 KB", Phone.value("Size:"));
        Phone.command("View Attachment");
        Phone.awaitTitle("View picture");
        Phone.command("Done");
        Phone.awaitTitle("Inbox");
        Phone.press("Download", null);
        Phone.awaitTitle("View picture");   // the copy from the server
        Phone.command("Save");
        assertArrayEquals(png, Files.readAllBytes(new File(images, "Wext").listFiles()[0].toPath()));
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
        java.lang.reflect.Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        assertEquals("[]", open.get(files).toString());   // no file connection left open, the folder's neither
        Phone.command("Done");
        MessageViewer viewer = (MessageViewer) Phone.awaitTitle("Inbox");
        assertEquals(100, viewer.progressGauge.getValue());
        assertTrue(viewer.get(1) instanceof ImageItem);   // the picture stays, the gauge has gone
        Phone.press("View", null);
        Phone.awaitTitle("View picture");
        Phone.command("Done");
        Phone.awaitTitle("Inbox");
        Phone.command("Back");

        Phone.awaitTitle("Conversations");
        Phone.select("+15550002222");
        Phone.await("a voice");
        Phone.press("a voice", "Open");
        Phone.awaitTitle("Inbox");
        Phone.command("View Attachment");
        Phone.awaitTitle("Voice Message");
        Phone.command("Stop");
        Phone.awaitTitle("Inbox");

        Files.write(new File(images.getParentFile(), "clip.3gp").toPath(), new byte[1500]);
        Phone.command("Back");
        Phone.awaitTitle("Conversations");
        Phone.select("+15550002222");
        Phone.await("a voice");
        Phone.command("Attach a file");
        Phone.await("c:/");
        Phone.select("c:/");
        Phone.await("clip.3gp");
        Phone.select("clip.3gp");
        assertEquals("video/3gpp", Jobs.delivered(bob, 1)[0].payloads[1].values.get("CT"));
    }
}
