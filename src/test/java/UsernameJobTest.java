import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/** Job 6 of the job list: Username from More.., a taken PIN refused and a free one set. */
public class UsernameJobTest {
    @Test
    public void username() throws Exception {
        Jobs.registered("5550001206", true, "Ann", "Lee", "ann@example.com");
        Jobs.peer("+15550009999", "annie");   // someone else already has "annie"

        open();
        Phone.type("Username", "annie");
        Phone.command("Save");
        Phone.await("PIN annie is already taken");
        Phone.type("Username", "annlee");
        Phone.command("Save");
        Phone.awaitTitle("Conversations");
        WextServer.Account me = Jobs.server().state.accounts.get("+15550001206");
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
}
