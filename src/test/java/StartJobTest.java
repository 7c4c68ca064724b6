import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: Start, unregistered to the connect list; registered, to Conversations, connecting by itself. */
public class StartJobTest {
    @Test
    public void start() throws Exception {
        Jobs.server();
        Phone.start();
        Phone.await("Connect (Internet)");
        Phone.await("Connect (WAP)");
        Jobs.registered("5550001101", true, "Ann", "Lee", "ann@example.com");   // Internet: not the transport a fresh phone would take (WAP)
        Phone.command("Back");
        Phone.awaitTitle("ONline");
        Phone.command("Exit");
        Phone.command("Yes");
        for (int i = 0; i < 100 && Phone.running(); i++)
            Thread.sleep(50);
        assertFalse("Wextlet did not exit", Phone.running());

        Phone.start();   // the same phone: its record stores say registered, over Internet
        Phone.awaitTitle("Conversations");
        Phone.command("Back");
        assertEquals("Wext  (ONline)", Phone.awaitTitle("ONline").getTitle());
    }
}
