/**
 * What the job tests share: the server replacement in this JVM and a phone brought, as a user
 * brings it, to a registered and connected Wextlet. Each test class runs in a JVM of its own
 * (pom.xml), so each has one fresh phone and one fresh server.
 */
public final class Jobs {
    private static WextServer server;

    private Jobs() {}

    /** The server replacement, started once per JVM on the client's ports (16001 and 80). */
    public static synchronized WextServer server() throws Exception {
        if (server == null)
            server = WextServer.start(16001, 80, null);
        return server;
    }

    /** Starts the phone whose own number is number and registers it over Internet (TCP) or WAP. */
    public static void register(String number, boolean tcp) throws Exception {
        server();
        System.setProperty("wext.phone.number", "+1" + number);
        Phone.start();
        String connect = tcp ? "Connect (Internet)" : "Connect (WAP)";
        Phone.await(connect);
        Phone.select(connect);
        Phone.await("Step 1: Register");
        Phone.select("Step 1: Register");
        Phone.awaitTitle("Register");
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", number);
        Phone.command("Register");
        Phone.await("confirmed");
        Phone.command("Register");
        Phone.awaitTitle("Profile");
    }
}
