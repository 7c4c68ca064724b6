import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/**
 * Job 13 of the job list: each preference set on the form, saved with OK and read back on the
 * form opened again; the tone from a MIDI file picked through JSR-75, then Silent instead of it.
 */
public class PreferencesJobTest {
    private static final String[] LABELS = {"Vibration", "New Wext Tone", "Save Messages", "Speed", "Auto Start",
        "If no new wexts", "Connection", "Auto Add Recipients"};
    /** A one-note format-0 MIDI file. */
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0};

    @Test
    public void preferences() throws Exception {
        Files.write(new File(Jobs.fileRoot("root1"), "ding.mid").toPath(), MIDI);
        Jobs.registered("5550001213", true, "Ann", "Lee", "ann@example.com");

        Displayable form = open();
        assertEquals("|Beep|10|Slow|1 hour|Close Wext|Internet|", values());
        Phone.choose("Vibration", "On", true);
        Phone.choose("Save Messages", "50", true);
        Phone.choose("Speed", "Medium", true);
        Phone.choose("Auto Start", "12 hours", true);
        Phone.choose("If no new wexts", "Close Wext", false);
        Phone.choose("Connection", "WAP", true);
        Phone.choose("Auto Add Recipients", "On", true);
        Phone.choose("New Wext Tone", "Choose mid tone", true);   // opens the file list
        Phone.awaitChange(form);
        Phone.await("root1/");
        Phone.select("root1/");
        Phone.await("ding.mid");
        Phone.select("ding.mid");                                 // played once (MMAPI), kept
        Phone.awaitTitle("Preferences");
        Phone.command("OK");
        open();
        assertEquals("On|ding.mid|50|Medium|12 hours||WAP|On", values());
        Phone.choose("New Wext Tone", "Silent", true);
        Phone.command("OK");
        open();
        assertEquals("Silent", Phone.value("New Wext Tone"));
        Phone.command("Cancel");
    }

    private static Displayable open() {
        Phone.awaitTitle("Conversations");
        Phone.command("More..");
        Displayable more = Phone.await("Preferences");
        Phone.select("Preferences");
        Phone.awaitChange(more);
        return Phone.awaitTitle("Preferences");
    }

    private static String values() {
        return Arrays.stream(LABELS).map(Phone::value).collect(Collectors.joining("|"));
    }
}
