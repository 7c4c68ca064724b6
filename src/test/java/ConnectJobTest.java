import org.junit.Test;

/**
 * Job 2 over Internet (TCP): the menu title shows ONline or OFFline; Go OFFline and Go ONline in
 * More..; after the server goes away and comes back the phone connects again by itself.
 */
public class ConnectJobTest {
    @Test
    public void internet() throws Exception {
        Jobs.registered("5550001102", true, "Ann", "Lee", "ann@example.com");
        Phone.command("Back");
        Phone.awaitTitle("Wext  (ONline)");
        more("Go OFFline");
        Phone.awaitTitle("Conversations");
        Phone.command("Back");
        Phone.awaitTitle("OFFline");
        more("Go ONline");
        Phone.awaitTitle("Conversations");
        Phone.command("Back");
        Phone.awaitTitle("ONline");

        Jobs.server().stop();
        Phone.awaitTitle("OFFline");
        Jobs.server().listen(16001, 80);
        Phone.awaitTitle("ONline");   // the first attempt comes 13 s after the loss (10 s + 3 s)
    }

    private static void more(String row) {
        Phone.select("More..");
        Phone.await(row);
        Phone.select(row);
    }
}
