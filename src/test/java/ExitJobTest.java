import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.io.PushRegistry;
import org.junit.Test;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Job 16 of the job list: Exit asks first, then registers the wake-up alarm (Wext.AutoStartTime,
 * 60 minutes) with MicroEmulator's PushRegistry, which refuses alarms; Minimize, offered on S60
 * only, and a new wext bringing Conversations back.
 */
public class ExitJobTest {
    @Test
    public void exitAndMinimize() throws Exception {
        Jobs.registered("5550001405", true, "Jo", "Doe", "jo@example.com");
        final long[] alarm = {0};
        Field f = PushRegistry.class.getDeclaredField("impl");
        f.setAccessible(true);
        final Object emulator = f.get(null);
        f.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PushRegistryDelegate.class}, (p, m, a) -> {
            if (m.getName().equals("registerAlarm"))
                alarm[0] = (Long) a[1];
            return m.invoke(emulator, a);
        }));

        Phone.command("Back");
        Phone.awaitTitle("Wext  (ONline)");
        Phone.command("Exit");
        Phone.await("Are you sure you want to exit?");
        Phone.command("No");
        Phone.awaitTitle("Conversations");
        assertTrue(Phone.running());
        Phone.command("Back");
        Phone.awaitTitle("Wext  (ONline)");
        Phone.command("Exit");
        Phone.await("Are you sure you want to exit?");
        long exited = System.currentTimeMillis();
        Wextlet first = (Wextlet) Phone.start();
        Phone.command("Yes");
        assertFalse(Phone.running());
        first.getProcessor().disconnect();   // on a phone its VM ends; here its client would go on
        assertEquals(60 * 60000L, alarm[0] - MessageStore.getLong("Wext.TimeExited", 0));
        assertTrue(MessageStore.getLong("Wext.TimeExited", 0) >= exited);

        System.setProperty("microedition.platform", "Nokia S60");   // Minimize is offered there only
        Phone.start();
        Phone.awaitTitle("Conversations");
        Phone.command("Back");
        Phone.awaitTitle("Wext  (ONline)");
        Phone.command("Minimize");   // Display.setCurrent(null): MicroEmulator keeps the screen
        Jobs.server().command("info +15550001405 Back again");
        Phone.awaitTitle("Conversations");
    }
}
