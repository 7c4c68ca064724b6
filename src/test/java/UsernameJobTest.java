import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/** Job 6 of the job list: Username from More.., a taken PIN refused and a free one set. */
public class UsernameJobTest {
    @Test
    public void username() throws Exception {
        Jobs.register("5550001206", true);
        Phone.type("First Name", "Ann");
        Phone.type("Last Name", "Lee");
        Phone.type("Email", "ann@example.com");
        Phone.press("Save", null);
        WextServer.Account other = new WextServer.Account();   // someone else already has "annie"
        other.number = "+15550009999";
        other.pin = "annie";
        state().accounts.put(other.number, other);

        open();
        Phone.type("Username", "annie");
        Phone.command("Save");
        Phone.await("PIN annie is already taken");
        Phone.type("Username", "annlee");
        Phone.command("Save");
        Phone.awaitTitle("Conversations");
        WextServer.Account me = state().accounts.get("+15550001206");
        for (int i = 0; i < 100 && !me.pin.equals("annlee"); i++)   // the PIN goes as a profile field
            Thread.sleep(50);
        assertEquals("annlee", me.pin);
        open();
        assertEquals("annlee", Phone.value("Username"));
    }

    private static void open() {
        Phone.awaitTitle("Conversations");
        Phone.command("More..");
        Displayable more = Phone.await("Username");
        Phone.select("Username");
        Phone.awaitChange(more);
    }

    private static WextServer.State state() throws Exception {
        Field f = WextServer.class.getDeclaredField("state");
        f.setAccessible(true);
        return (WextServer.State) f.get(Jobs.server());
    }
}
