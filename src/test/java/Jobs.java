import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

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
        awaitSmsPort();
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", number);
        Phone.command("Register");
        Phone.await("confirmed");
        Phone.command("Register");
        Phone.awaitTitle("Profile");
    }

    /** A user takes longer than the SMS listener's thread to open its port (the check SMS goes to it). */
    public static void awaitSmsPort() throws InterruptedException {
        for (int i = 0; i < 200 && ((Wextlet) Phone.start()).getSMSReceiver().getPort() == null; i++)
            Thread.sleep(50);
    }

    /** register, then the first-time profile filled in with these names and email and saved: Conversations. */
    public static void registered(String number, boolean tcp, String first, String last, String email) throws Exception {
        register(number, tcp);
        Phone.type("First Name", first);
        Phone.type("Last Name", last);
        Phone.type("Email", email);
        Phone.press("Save", null);
        Phone.awaitTitle("Conversations");
    }

    /** An account made on another phone (Step 1, the SMS check passed): the server's last answer, its credentials. */
    public static WextMessage confirmed(String number) throws Exception {
        java.util.List<WextMessage> answers = server().handle(
            MessageFactory.createConfirmedRequest(number, "1", true, "UNITED STATES"), null, "test", new WextServer.Account[1]);
        return answers.get(answers.size() - 1);
    }

    /** A second Wexter on the server (its signing key all zeros), with the PIN pin. */
    public static WextServer.Account peer(String number, String pin) throws Exception {
        WextServer.Account a = new WextServer.Account();
        a.number = number;
        a.password = "1";
        a.subId = number.getBytes();
        a.key = new byte[16];
        a.pin = pin == null ? "" : pin;
        synchronized (server()) {
            server().state.accounts.put(number, a);
        }
        return a;
    }

    /** The server handles m as sent by peer, signed with its key (over HTTP: the answers stay there). */
    public static void from(WextServer.Account peer, WextMessage m) throws Exception {
        m.version = 1;
        m.sender.id = peer.subId;
        m.clientId = System.nanoTime();
        m.messageId = new byte[16];
        new Random().nextBytes(m.messageId);
        m.sign(peer.key);
        server().handle(m, null, "test", new WextServer.Account[1]);
    }

    /** The first n wexts that wait on the server for peer (its acknowledgement not yet come), once there. */
    public static WextMessage[] delivered(WextServer.Account peer, int n) throws Exception {
        java.util.ArrayList<WextMessage> v = new java.util.ArrayList<WextMessage>();
        for (int i = 0; i < 200 && v.size() < n; i++, Thread.sleep(50)) {
            v.clear();
            synchronized (server()) {
                for (WextServer.Pending p : peer.mailbox)
                    if (p.what.equals("(2,2)"))
                        v.add(new WextMessage(new ByteWrapper(p.frame), (byte) 0));
            }
        }
        assertTrue(v.size() + " wexts for " + peer.number, v.size() >= n);
        return v.toArray(new WextMessage[0]);
    }

    /** From now on System.out goes on printing and is also kept: the returned buffer grows with it. */
    public static StringBuffer console() {
        final PrintStream console = System.out;
        final StringBuffer printed = new StringBuffer();
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.append((char) b);
            }
        }, true));
        return printed;
    }

    /**
     * A fresh user.home of the test's own with the folder root made and returned: MicroEmulator's JSR-75
     * roots are the folders of ~/.microemulator/filesystem ("root1"; "c:" as on S60, "c:/images" a folder in it).
     */
    public static File fileRoot(String root) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("wext-home").toString());
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + root);
        folder.mkdirs();
        return folder;
    }

    /** The URLs MicroEmulator reports from now on (platformRequest). */
    public static Vector<String> urls() {
        Vector<String> urls = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.add(text));
        return urls;
    }

    /** Waits for url among the reported urls. */
    public static void awaitUrl(Vector<String> urls, String url) throws InterruptedException {
        for (int i = 0; i < 100 && !urls.toString().contains(url); i++)
            Thread.sleep(50);
        assertTrue(urls.toString(), urls.toString().contains(url));
    }
}
