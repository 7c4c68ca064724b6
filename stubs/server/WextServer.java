/*
 * WextServer: a small replacement for the Wext server, which can't be had. It is written from the
 * client's own code (WextClient, MessageFactory, WextMessage, SocketClient, ServerConnection and
 * Wextlet's handlers) and uses the client's WextMessage and ByteWrapper for the wire format.
 * Java SE; it runs on the desktop JVM, not on the phone.
 *
 * Transports, as the client has both:
 *   TCP  ("Connect (Internet)", default port 16001): every frame is a 4-byte little-endian length
 *        and then WextMessage.serialize() bytes, both ways (SocketClient).
 *   HTTP ("Connect (WAP)", POST /Wext, port 80): the body is one count byte and that many
 *        (4-byte little-endian length, message) pairs; the answer has the same form and carries
 *        the answers to those messages and then what waits for that subscriber (ServerConnection).
 *
 * Start:  java -cp <classes> WextServer [tcpPort [httpPort [stateFile]]]
 *         or -Dwext.tcpPort=16001 -Dwext.httpPort=80 -Dwext.state=wext-state.bin; -Dwext.bind=ADDRESS
 *         serves on that one address of this machine only (127.0.0.2, say) instead of all of them
 * Stop:   "quit" on its console ("help" lists the commands). State is kept in memory, and in
 *         the state file when one is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * Keeps every account in one State object guarded by this server's monitor. handle, command, stop,
 * the TCP reader's batch and the HTTP batch all lock this instance, so reader threads, HTTP
 * executor threads and the console never change accounts at the same time. A message the server
 * starts goes through post into the recipient's mailbox. It stays there until the client acks it,
 * and it is sent over TCP or added to HTTP answers meanwhile.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class WextServer
{
    // strings the client uses as literals (no constant holds them)
    static final String PROFILE_PREFIX = "*870309-X9#";                            // ProfileViewForm.requestAlias
    static final String EMAIL = "A_dffe37a5054a4938878ff7acef4724c9";              // WextClient.register, (1,9)
    static final String RECEIVE_EMAILS = "A_cce3d6c6eca54b669cde0d596f258904";     // WextClient.register, (1,9)
    static final String SUPPORT = "611", DUMPS = "5550100";

    // A '+', a nonzero digit and 6 to 14 more digits, so 8 to 16 characters in all. normalize runs
    // first, so "0049 151 1234567" becomes "+491511234567" and matches.
    static final Pattern INTERNATIONAL = Pattern.compile("\\+[1-9][0-9]{6,14}");
    // A letter, then 2 to 19 letters, digits, '.', '_' or '-', giving 3 to 20 characters: "ab"
    // fails and "a.b" passes. pinProblem adds the check that no other account has it.
    static final Pattern PIN = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{2,19}");
    // post drops outgoing frames above this size. Pictures are sent only below MAX_FRAME - 10000,
    // which leaves room for the rest of the message. The TCP reader accepts incoming frames up to
    // eight times this.
    static final int MAX_FRAME = 1000000;          // the client refuses longer frames
    // Used only by http(): an entry already sent goes into a later answer only once its sentAt is
    // more than this old. A poll 30 s after the first sending gets nothing new; one 61 s after
    // gets the entry again. Over TCP, sentAt is reset only by bind.
    static final long HTTP_RESEND = 60000L;        // unacknowledged messages go again on a later poll
    // touch uses this only for accounts without a TCP connection. HTTP polls at 0 s and 200 s make
    // two sessions; polls every 60 s keep one.
    static final long SESSION_GAP = 180000L;       // an HTTP client silent this long starts a new session

    // One serialized server-started message in a mailbox. id is matched against the first payload
    // of the client's ack, and frame is sent unchanged over either transport. sentAt 0 means not
    // yet sent in the current TCP session. acknowledged uses what to pick out deliveries.
    static final class Pending implements Serializable
    {
        private static final long serialVersionUID = 1L;
        byte[] id, frame;
        String what, from, carrier, rcpt;          // from/carrier/rcpt/receipt: for a delivery (2,2)
        boolean receipt;
        long sentAt;
    }

    // One subscriber, keyed by its international number. subId is what a signed request carries as
    // sender id (bySubscriber), key is the secret signatureOk hashes, and baseClientId goes out as
    // MID. The counters feed the points command.
    static final class Account implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String number, password, country = "", pin = "";
        byte[] subId, key, picture;
        long baseClientId;
        Hashtable<String, String> attrs = new Hashtable<String, String>();   // FN, LN and the A_ attributes
        LinkedHashSet<String> peers = new LinkedHashSet<String>();            // numbers it wexts with
        ArrayList<Pending> mailbox = new ArrayList<Pending>();                // waiting for the client's ack
        LinkedHashSet<String> seen = new LinkedHashSet<String>();             // wexts already handled
        HashSet<String> days = new HashSet<String>();                         // days with a wext sent
        /**
         * delivered counts this account's wexts that their recipients acked, and received counts
         * the deliveries it acked. invited counts each recipient of an invitation, and joined
         * counts invitees who later sent a profile. c10/c30/c60 count ended sessions of at least
         * 10, 30 and 60 minutes.
         */
        int delivered, received, invited, joined, c10, c30, c60;
        /**
         * Not written to the state file, so after load every account starts without a session or
         * TCP connection. touch then starts a fresh session on its first request.
         */
        transient long sessionStart, lastSeen;
        /**
         * Set by bind and cleared by Conn.close. While it is set, push sends the mailbox at once
         * and touch keeps the session open however long the client stays silent.
         */
        transient Conn tcp;

        /**
         * First and last name joined and trimmed: only LN gives "Last", neither gives "". Callers
         * then fall back to the number.
         */
        String name()
        {
            return (attr("FN") + " " + attr("LN")).trim();
        }

        /**
         * Missing attributes read as "", so callers use length() and equals without null checks.
         */
        String attr(String k)
        {
            String v = attrs.get(k);
            return v == null ? "" : v;
        }
    }

    // Everything save writes with Java serialization; load replaces the whole object. Nothing
    // outside it survives a restart, so serial and the transient session fields start over.
    static final class State implements Serializable
    {
        private static final long serialVersionUID = 1L;
        LinkedHashMap<String, Account> accounts = new LinkedHashMap<String, Account>();     // by number
        /**
         * Keyed by the normalized number as the inviter typed it, which may be local. profile
         * therefore compares keys with sameNumber instead of looking one up.
         */
        HashMap<String, LinkedHashSet<String>> invites = new HashMap<String, LinkedHashSet<String>>(); // invited -> inviters
        /**
         * Lets attachment fetch a payload later by the delivery's id. When the map grows past 300,
         * the entry inserted first is dropped.
         */
        LinkedHashMap<String, byte[]> wexts = new LinkedHashMap<String, byte[]>();           // delivery id -> message
        /**
         * register and signIn each take the current value and advance it by 1000000. The first
         * account gets 1000000 and the next 2000000, so the ranges handed out never overlap.
         */
        long nextBase = 1000000L;
    }

    // Opened by reflection because signatureOk must compare WextMessage's private hash. A missing
    // field makes the class fail to initialize, so the server cannot start rather than rejecting
    // requests later.
    private static final Field HASH = hashField();
    private final SecureRandom random = new SecureRandom();
    private final File stateFile;
    State state = new State();                    // package-private: tests read it
    // clientId of each server message, raised by system() under the monitor. It is not in State,
    // so it restarts at 1 each run.
    private long serial;
    // Set by handle and post and cleared by save. The saver thread writes only when it is set;
    // save(true) writes regardless.
    private boolean dirty;
    private ServerSocket listening;                // the ports served, for stop()
    private HttpServer httpServer;
    // A synchronized set, because Conn constructors add from the accept thread and close removes
    // from reader and writer threads. stop copies it first because close removes entries while
    // stop iterates.
    private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<Conn>());   // open TCP sessions

    WextServer(File stateFile)
    {
        this.stateFile = stateFile;
    }

    public static void main(String[] args) throws Exception
    {
        // Command-line arguments take priority over system properties. A non-numeric port throws
        // NumberFormatException and ends main before anything is served.
        int tcpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("wext.tcpPort", "16001"));
        int httpPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("wext.httpPort", "80"));
        // Null when neither is given: state then lives in memory only, and start creates no saver
        // thread.
        String file = args.length > 2 ? args[2] : System.getProperty("wext.state");
        start(tcpPort, httpPort, file).console();
    }

    /** Starts serving on the ports (the state file may be null) and returns the server; console() reads commands. */
    static WextServer start(int tcpPort, int httpPort, String file) throws IOException
    {
        final WextServer server = new WextServer(file == null ? null : new File(file));
        // Loaded before listen, so the first request already sees the saved accounts.
        server.load();
        server.listen(tcpPort, httpPort);
        if (server.stateFile != null)
        {
            // Every 3 s calls save(false), which writes only if something changed. An interrupted
            // sleep is ignored and the loop goes on. As a daemon thread it does not keep the JVM
            // running.
            Thread saver = new Thread(() -> {
                while (true)
                {
                    try { Thread.sleep(3000L); } catch (InterruptedException e) { }
                    server.save(false);
                }
            });
            saver.setDaemon(true);
            saver.start();
        }
        return server;
    }

    /** Serves on the ports: from start(), and again after stop(). */
    void listen(int tcpPort, int httpPort) throws IOException
    {
        final WextServer server = this;
        String bind = System.getProperty("wext.bind");     // one address of this machine; all when unset
        // Backlog 50. A null address binds all local addresses. A port that cannot be bound throws
        // out of listen and start, unlike the HTTP failure below.
        final ServerSocket tcp = listening = new ServerSocket(tcpPort, 50, bind == null ? null : InetAddress.getByName(bind));
        log("WextServer (replacement for the Wext server): TCP on port " + tcpPort);
        try
        {
            // Creating the HTTP server may fail, for example on a port the process may not use.
            // That is only logged and TCP keeps working. httpServer keeps its old value then, and
            // stop checks it for null.
            HttpServer http = httpServer = HttpServer.create(bind == null ? new InetSocketAddress(httpPort) : new InetSocketAddress(bind, httpPort), 50);
            http.createContext("/Wext", ex -> server.http(ex));
            // Each exchange runs on a pool thread, but http() still serialises the handling of its
            // messages on the server monitor.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            log("HTTP POST /Wext on port " + httpPort);
        }
        catch (IOException e)
        {
            log("no HTTP on port " + httpPort + " (" + e + "); TCP only");
        }
        Thread accept = new Thread(() -> {
            // Runs until stop closes the socket. The blocked accept then throws, the failure is
            // logged once and isClosed ends the loop. Each accepted socket gets a Conn and its own
            // non-daemon reader thread.
            while (!tcp.isClosed())
            {
                try
                {
                    Socket s = tcp.accept();
                    // Conn is an inner class, so it needs the server instance; its constructor
                    // registers it in conns.
                    new Thread(server.new Conn(s)).start();
                }
                catch (IOException e)
                {
                    log("accept failed: " + e);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops serving, as a server gone away: its ports and TCP sessions close; the state stays for listen(). */
    synchronized void stop()
    {
        // Closing the listening socket is what ends the accept thread.
        try { listening.close(); } catch (IOException e) { }
        if (httpServer != null)
            httpServer.stop(0);
        for (Conn c : conns.toArray(new Conn[0]))
            c.close();
        log("stopped serving");
    }

    // ---------------------------------------------------------------- requests

    /** Handles one message from a client and returns the direct answers, in order. who[0] gets the sender's account. */
    synchronized List<WextMessage> handle(WextMessage m, Conn conn, String via, Account[] who)
    {
        List<WextMessage> out = new ArrayList<WextMessage>();
        int d = m.domain, a = m.action;
        log(via + " <- " + describe(m));
        // Set for every incoming message, rejected ones too, so the saver writes after any
        // traffic.
        dirty = true;
        // (1,4) with a Confirmed header is a registration and gets the ack. Without it the message
        // is a logon, answered only by the two messages below and not acked.
        if (d == 1 && a == 4)
        {
            if (m.headers.containsKey("Confirmed"))
            {
                ack(m, out);
                register(m, out);
            }
            else
            {
                // logon: WextClient's connect state takes the first two answers after it
                out.add(system(1, 4, null, "Server", "WextServer"));
                // Server time in milliseconds since the epoch, from this machine's clock.
                out.add(system(1, 4, null, "Time", Long.toString(System.currentTimeMillis())));
            }
            return out;
        }
        if (d == 1 && a == 5)
        {
            ack(m, out);
            // A TR header asks to sign in by token. This server issues none, so it answers error
            // 7.
            if (m.headers.containsKey("TR"))
                out.add(error("7", "Unknown token: no tokens are issued by this server", m));
            else
                signIn(m, out);
            return out;
        }
        // From here on the sender must be a registered subscriber. The lookup is a linear scan
        // over all accounts by the 16-byte sender id.
        Account u = bySubscriber(m.sender.id);
        if (u == null || !signatureOk(m, u))
        {
            // An incoming ack (1,127) is never acked, here or below, so acks do not produce more
            // acks.
            if (!(d == 1 && a == 127))
                ack(m, out);
            out.add(error("1", u == null ? "Unknown subscriber: register or sign in again" : "Bad signature", m));
            log("  rejected: " + (u == null ? "unknown subscriber" : "bad signature"));
            return out;
        }
        who[0] = u;
        touch(u);
        // every request but an ack is acked, pings too: WextClient deletes a sent message from its
        // outbox only on the ack, and over TCP it disconnects when a send stays unacked too long
        if (!(d == 1 && a == 127))
            ack(m, out);
        try
        {
            // Makes one switch key from domain and action. Both are bytes, so action stays below
            // 1000 and keys cannot collide: (2,25) gives 2025 and (1,44) gives 1044.
            switch (d * 1000 + a)
            {
                case 1127: acknowledged(u, m); break;
                case 1126: break;                                  // ping: the ack is all
                // Only a TCP client can bind; for HTTP, conn is null and bind returns at once.
                case 1002: bind(u, conn); break;
                case 2001: wext(u, m, out); break;
                case 2025: attachment(u, m, out); break;
                case 1007: profile(u, m); break;
                case 1044: update(u, m, out); break;
                case 1008: out.add(accountInfo(u)); break;
                case 1032: password(u, m, out); break;
                case 1019: wexters(u, m, out); break;
                case 1045: fullPicture(u, m, out); break;
                case 1047: pinAvailability(u, m, out); break;
                case 1049: addByPin(u, m, out); break;
                default: log("  no handler for (" + d + "," + a + "); acknowledged only");
            }
        }
        catch (RuntimeException e)
        {
            log("  failed: " + e);
            out.add(error("2", "Server error: " + e, null));
        }
        return out;
    }

    // Checks the number's format first, then whether it is already taken. Because the number is
    // normalized, "+49 151 …" and "0049151…" reach the same account. A new account gets a 6-digit
    // password, a 16-byte random subscriber id and key, the next MID range, and Country from the
    // header ("" when absent). The answer (1,6) carries these credentials.
    private void register(WextMessage m, List<WextMessage> out)
    {
        String number = normalize(header(m, "Alias"));
        if (!INTERNATIONAL.matcher(number).matches())
        {
            out.add(error("6", "Please enter your phone number in international format, e.g. +4915112345678", m));
            return;
        }
        Account a = state.accounts.get(number);
        if (a != null)
        {
            // 8: a password can be sent to the e-mail on file; 9: the number has no e-mail
            out.add(error(a.attr(EMAIL).length() > 0 ? "8" : "9", "Someone has already registered with " + number, m));
            return;
        }
        a = new Account();
        a.number = number;
        a.password = newPassword();
        a.subId = bytes(16);
        a.key = bytes(16);
        a.baseClientId = nextBase();
        a.country = header(m, "Country");
        state.accounts.put(number, a);
        log("  registered " + number + " (country " + a.country + "), password " + a.password);
        out.add(credentials(6, a));
    }

    // Looks up the normalized number and compares the password exactly. The subscriber id and key
    // stay the same and are sent again. A new MID range is handed out and seen is cleared, so
    // nothing sent under the old range counts as a duplicate of what the client sends now.
    private void signIn(WextMessage m, List<WextMessage> out)
    {
        Account a = state.accounts.get(normalize(header(m, "Alias")));
        if (a == null)
        {
            out.add(error("6", "This phone number does not exist. Please register first.", m));
            return;
        }
        if (!a.password.equals(header(m, "Password")))
        {
            out.add(error("9", "Password is wrong", m));
            return;
        }
        a.baseClientId = nextBase();
        a.seen.clear();
        log("  signed in " + a.number);
        out.add(credentials(18, a));
    }

    /** (1,6) and (1,18): recipient data = subscriber id, payload 0 = signature key, MID, recipient name, Password. */
    private WextMessage credentials(int action, Account a)
    {
        // Header order is MID, then Password. The client takes recipient.id as the sender id to
        // put in its signed requests, and payload 0 as the key.
        WextMessage r = system(1, action, a, "MID", Long.toString(a.baseClientId));
        r.headers.put("Password", a.password);
        r.recipient.id = a.subId;
        r.payloads = new ResponseData[] { part(false, a.key, null) };
        return r;
    }

    // An account has at most one TCP session. A previous connection is detached, so its later
    // close leaves u.tcp alone. Resetting sentAt makes the push that Conn.run makes after handle
    // send the whole mailbox again.
    private void bind(Account u, Conn conn)
    {
        if (conn == null)
            return;                                         // HTTP: what waits goes with every answer
        if (u.tcp != null && u.tcp != conn)
            u.tcp.account = null;
        u.tcp = conn;
        conn.account = u;
        for (Pending p : u.mailbox)
            p.sentAt = 0;                                   // a new session gets all unacknowledged again
        log("  " + conn.name + " is " + u.number + "'s session; " + u.mailbox.size() + " waiting");
    }

    // The ack's first payload is the id of the acked message. If nothing matches, the ack was for
    // a direct answer, which is never queued. Only a (2,2) delivery updates counters. If its
    // sender asked for a receipt, the sender is sent a (2,4) with R (the recipient as the sender
    // typed it), D (now) and the original carrier id.
    private void acknowledged(Account u, WextMessage m)
    {
        byte[] id = firstPayload(m);
        Pending p = null;
        for (Pending q : u.mailbox)
            if (Arrays.equals(q.id, id))
                p = q;
        if (p == null)
        {
            log("  ack of " + hex(id) + " (an answer, nothing waits on it)");
            return;
        }
        u.mailbox.remove(p);
        log("  " + u.number + " has " + p.what);
        if (!"(2,2)".equals(p.what))
            return;
        u.received++;
        Account from = state.accounts.get(p.from);
        if (from == null)
            return;
        from.delivered++;
        if (p.receipt)
        {
            WextMessage r = system(2, 4, from, "R", p.rcpt);
            r.headers.put("D", Long.toString(System.currentTimeMillis()));
            r.requestId = p.carrier;
            post(from, r);
        }
    }

    // Duplicates are recognised by sender clientId plus message id, checked before anything else,
    // so a resend after a lost ack is acked but not delivered again. Invitations go to invite.
    // Otherwise each comma-separated recipient is handled on its own: SUPPORT and DUMPS are
    // logged, unknown ones are skipped, and each account found gets its own (2,2) copy through
    // post.
    private void wext(Account u, WextMessage m, List<WextMessage> out)
    {
        String recipients = header(m, "Recipients");
        if (!u.seen.add(m.clientId + ":" + hex(m.messageId)))
        {
            log("  sent again; already handled");
            return;
        }
        // Keeps the last 200 keys: adding the 201st drops the one inserted first.
        if (u.seen.size() > 200)
            u.seen.remove(u.seen.iterator().next());
        if (m.headers.containsKey("InvitationText"))
        {
            invite(u, recipients);
            return;
        }
        // The server's local date; days.size() counts the distinct days for the points command.
        u.days.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        for (String r : recipients.split(","))
        {
            r = r.trim();
            if (r.length() == 0)
                continue;
            // Not accounts: the message text is only written to the log, and text() gives "" when
            // it cannot be read.
            if (r.equals(SUPPORT) || r.equals(DUMPS))
            {
                log("==== " + (r.equals(SUPPORT) ? "Wext Support question" : "state dump") + " from " + u.number + " ====\n"
                    + text(m) + "\n==== end ====");
                continue;
            }
            Account to = find(r);
            if (to == null)
            {
                log("  " + r + " is not a registered number or PIN; not delivered");
                continue;
            }
            WextMessage w = system(2, 2, to, "From", u.number);
            // Copies the sender's headers except UnsentStoreID. This can overwrite the From that
            // system() already set.
            for (Object k : m.headers.keySet())
                if (!"UnsentStoreID".equals(k))
                    w.headers.put(k, m.headers.get(k));
            // Set again after the copy, so a From header in the sender's message cannot replace
            // the sender's real number.
            w.headers.put("From", u.number);
            w.headers.put("SDT", Long.toString(System.currentTimeMillis()));
            w.requestId = m.requestId;
            w.sender.alias = u.number;
            // The payload array is shared with the incoming message, but post serializes it at
            // once, so later changes do not reach the stored frame.
            w.payloads = m.payloads;
            Pending p = post(to, w);
            // post gives null when the frame exceeds MAX_FRAME. The sender gets error 2 for that
            // recipient only, and the loop goes on with the others.
            if (p == null)
            {
                out.add(error("2", "The wext to " + r + " is too large to deliver", null));
                continue;
            }
            p.from = u.number;
            p.carrier = m.requestId;
            p.rcpt = r;
            p.receipt = m.headers.containsKey("X");
            // Stored under the delivery's own id, which the recipient names in a (2,25) request to
            // fetch a further payload.
            state.wexts.put(hex(w.messageId), p.frame);
            if (state.wexts.size() > 300)
                state.wexts.remove(state.wexts.keySet().iterator().next());
            // Peers are recorded in both directions; update sends status changes (1,52) to every
            // peer.
            u.peers.add(to.number);
            to.peers.add(u.number);
        }
    }

    // Every non-empty recipient counts toward invited, even an existing account. A registered
    // recipient is reported to the inviter at once. Otherwise the inviter is added to the set
    // under the normalized number, so inviting twice is kept once, and profile resolves it when
    // that number joins.
    private void invite(Account u, String recipients)
    {
        for (String r : recipients.split(","))
        {
            r = r.trim();
            if (r.length() == 0)
                continue;
            u.invited++;
            Account to = find(r);
            if (to != null)
            {
                joined(u, to, " is already on Wext. Someone to");
                continue;
            }
            LinkedHashSet<String> inviters = state.invites.get(normalize(r));
            if (inviters == null)
                state.invites.put(normalize(r), inviters = new LinkedHashSet<String>());
            inviters.add(u.number);
            log("  invitation of " + r + " by " + u.number + " kept");
        }
    }

    /** Wext Info (1,10) to the inviter with RawNumber, FirstName, LastName. */
    private void joined(Account inviter, Account friend, String tail)
    {
        // RawNumber is the friend's international number. tail completes the sentence, giving for
        // example "Your friend +4915112345678 is already on Wext. Someone to" when the friend has
        // no name.
        WextMessage i = system(1, 10, inviter, "RawNumber", friend.number);
        i.headers.put("FirstName", friend.attr("FN"));
        i.headers.put("LastName", friend.attr("LN"));
        String name = friend.name().length() > 0 ? friend.name() : friend.number;
        i.payloads = new ResponseData[] { textPart("Your friend " + name + tail) };
        post(inviter, i);
    }

    // Finds the stored frame by the hex of the request's first payload and parses it again.
    // PayloadNo counts from 1 and defaults to 2 when it is missing or not a number. Asking for 3
    // of a wext with 2 payloads gives "Attachment not found". The (2,26) answer copies the chosen
    // payload's text flag, bytes and values.
    private void attachment(Account u, WextMessage m, List<WextMessage> out)
    {
        byte[] frame = state.wexts.get(hex(firstPayload(m)));
        int no = toInt(header(m, "PayloadNo"), 2);
        WextMessage w = frame == null ? null : parse(frame);
        if (w == null || w.payloads == null || no < 1 || no > w.payloads.length)
        {
            out.add(error("2", "Attachment not found", null));
            return;
        }
        ResponseData p = w.payloads[no - 1];
        WextMessage r = system(2, 26, u, "PayloadNo", Integer.toString(no));
        r.requestId = m.requestId;
        r.payloads = new ResponseData[] { part(p.isText, p.payload, p.values) };
        out.add(r);
    }

    // Stores every header except DeviceType as an attribute, overwriting older values. Then each
    // open invitation whose number matches this account by sameNumber is settled. Every inviter
    // still registered, other than the account itself, gets joined++ and a (1,10), and the
    // invitation is removed in any case, so it is reported only once.
    private void profile(Account u, WextMessage m)
    {
        for (Object k : m.headers.keySet())
            if (!"DeviceType".equals(k))
                u.attrs.put((String) k, (String) m.headers.get(k));
        log("  profile of " + u.number + ": " + u.name());
        for (Iterator<Map.Entry<String, LinkedHashSet<String>>> it = state.invites.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, LinkedHashSet<String>> e = it.next();
            if (!sameNumber(e.getKey(), u.number))
                continue;
            for (String n : e.getValue())
            {
                Account inviter = state.accounts.get(n);
                if (inviter != null && inviter != u)
                {
                    inviter.joined++;
                    joined(inviter, u, " has joined Wext. Someone new to");
                }
            }
            it.remove();
        }
    }

    // Stores each header except DeviceType and RemovePic. A PIN that fails pinProblem produces
    // error 2 and skips only that header; the rest are still stored. A status that differs from
    // the stored one is sent as (1,52) to every registered peer. RemovePic clears the picture;
    // otherwise a first payload replaces it, and no payload keeps it.
    private void update(Account u, WextMessage m, List<WextMessage> out)
    {
        String pinKey = "A_" + ProtocolConstants.PIN_ATTRIBUTE, statusKey = "A_" + ProtocolConstants.STATUS_ATTRIBUTE;
        for (Object o : m.headers.keySet())
        {
            String k = (String) o, v = (String) m.headers.get(k);
            if (k.equals("DeviceType") || k.equals("RemovePic"))
                continue;
            if (k.equals(pinKey))
            {
                String why = pinProblem(v, u);
                if (why != null)
                {
                    out.add(error("2", why, null));
                    continue;
                }
                // Falls through to attrs.put as well. The PIN is then kept both in u.pin, which
                // find and pinProblem use, and among the attributes.
                u.pin = v;
            }
            String old = u.attrs.put(k, v);
            // old is null the first time, so setting a status for the first time also notifies the
            // peers.
            if (k.equals(statusKey) && !v.equals(old))
            {
                log("  status of " + u.number + ": " + v);
                for (String n : u.peers)
                {
                    Account p = state.accounts.get(n);
                    if (p != null)
                        post(p, system(1, 52, p, "Alias", u.number, "Status", v));
                }
            }
        }
        if (m.headers.containsKey("RemovePic"))
            u.picture = null;
        else if (firstPayload(m) != null)
            u.picture = firstPayload(m);
    }

    /** (1,9): FN, LN, e-mail, receive e-mails, gender, birth date (year-month-day), status, interests, PIN, picture. */
    private WextMessage accountInfo(Account u)
    {
        WextMessage r = system(1, 9, u, "FN", u.attr("FN"), "LN", u.attr("LN"));
        r.headers.put(EMAIL, u.attr(EMAIL));
        if (u.attr(RECEIVE_EMAILS).equals("1"))
            r.headers.put(RECEIVE_EMAILS, "1");         // WextClient reads only whether it is there
        r.headers.put("A_" + ProtocolConstants.GENDER_ATTRIBUTE, u.attr("A_" + ProtocolConstants.GENDER_ATTRIBUTE));
        String birth = u.attr("A_" + ProtocolConstants.BIRTH_DATE_ATTRIBUTE);
        // Passed on only with three '-' parts; "1990-5" or an empty value becomes "1970-1-1".
        r.headers.put("A_" + ProtocolConstants.BIRTH_DATE_ATTRIBUTE, birth.split("-").length == 3 ? birth : "1970-1-1");
        r.headers.put("A_" + ProtocolConstants.STATUS_ATTRIBUTE, u.attr("A_" + ProtocolConstants.STATUS_ATTRIBUTE));
        r.headers.put("A_" + ProtocolConstants.INTERESTS_ATTRIBUTE, u.attr("A_" + ProtocolConstants.INTERESTS_ATTRIBUTE));
        r.headers.put("A_" + ProtocolConstants.PIN_ATTRIBUTE, u.pin);
        if (u.picture != null && u.picture.length < MAX_FRAME - 10000)
            r.payloads = new ResponseData[] { part(false, u.picture, null) };
        return r;
    }

    // The old password must match exactly, and an empty new one is refused. Success is answered by
    // a (1,40) with no headers.
    private void password(Account u, WextMessage m, List<WextMessage> out)
    {
        String np = header(m, "NewPassword");
        if (!u.password.equals(header(m, "OldPassword")))
            out.add(error("9", "Wrong old password", null));
        else if (np.length() == 0)
            out.add(error("2", "The new password is empty", null));
        else
        {
            u.password = np;
            log("  new password for " + u.number);
            out.add(system(1, 40, u));
        }
    }

    /** (1,19): registered numbers of the List, as sent, or one user's profile for "*870309-X9#" + alias. */
    private void wexters(Account u, WextMessage m, List<WextMessage> out)
    {
        // With the prefix, what follows is looked up as a number or &PIN. An unknown user gets
        // only the status "Not on Wext". A known one gets Alias, status, the present profile
        // items, and a picture of up to 500000 bytes.
        String list = header(m, "List");
        String statusKey = "A_" + ProtocolConstants.STATUS_ATTRIBUTE;
        if (list.startsWith(PROFILE_PREFIX))
        {
            Account t = find(list.substring(PROFILE_PREFIX.length()));
            Hashtable v = new Hashtable();
            if (t == null)
                v.put(statusKey, "Not on Wext");
            else
            {
                v.put("Alias", t.number);
                v.put(statusKey, t.attr(statusKey));
                // the other items of the profile view, those the user has: interests, birthday, gender
                for (String k : new String[] { ProtocolConstants.INTERESTS_ATTRIBUTE, ProtocolConstants.BIRTH_DATE_ATTRIBUTE, ProtocolConstants.GENDER_ATTRIBUTE })
                    if (t.attrs.containsKey("A_" + k))
                        v.put("A_" + k, t.attr("A_" + k));
            }
            WextMessage r = system(1, 20, u, "List", "Profile");
            r.payloads = new ResponseData[] { part(false, t == null ? null : picture(t.picture, 500000), v) };
            out.add(r);
            return;
        }
        // Entries are skipped when they are empty, unregistered, the asker's own, or past the
        // first 100 found. The answer's List echoes the kept entries as the client sent them, in
        // request order.
        StringBuilder found = new StringBuilder();
        List<ResponseData> parts = new ArrayList<ResponseData>();
        // All pictures share this budget in list order, and a picture larger than what remains is
        // sent as no data while its entry stays. With pictures of 500000 and 400000 bytes, the
        // first goes, 300000 remain, and the second is left out.
        int budget = 800000;
        for (String e : list.split(","))
        {
            Account t = find(e.trim());
            if (e.trim().length() == 0 || t == null || t == u || parts.size() >= 100)
                continue;
            found.append(found.length() == 0 ? "" : ",").append(e.trim());
            Hashtable v = new Hashtable();
            v.put("Alias", t.number);
            v.put("Name", t.name());
            v.put(statusKey, t.attr(statusKey));
            byte[] pic = picture(t.picture, budget);
            budget -= pic == null ? 0 : pic.length;
            parts.add(part(false, pic, v));
        }
        WextMessage r = system(1, 20, u, "List", found.toString());
        if (parts.size() > 0)
            r.payloads = parts.toArray(new ResponseData[0]);
        out.add(r);
    }

    // Takes the Alias header if present, else List, and strips the profile prefix. An empty alias
    // means the asker's own picture. An unknown alias is answered with itself and no picture.
    private void fullPicture(Account u, WextMessage m, List<WextMessage> out)
    {
        String alias = m.headers.containsKey("Alias") ? header(m, "Alias") : header(m, "List");
        if (alias.startsWith(PROFILE_PREFIX))
            alias = alias.substring(PROFILE_PREFIX.length());
        Account t = alias.length() == 0 ? u : find(alias);
        Hashtable v = new Hashtable();
        v.put("Alias", t == null ? alias : t.number);
        WextMessage r = system(1, 46, u);
        r.payloads = new ResponseData[] { part(false, t == null ? null : picture(t.picture, MAX_FRAME - 10000), v) };
        out.add(r);
    }

    // AV is "1" or "0", TEXT gives the reason, and PIN is echoed. The asker's own PIN counts as
    // available because pinProblem skips the asker's account.
    private void pinAvailability(Account u, WextMessage m, List<WextMessage> out)
    {
        String pin = header(m, "PIN");
        String why = pinProblem(pin, u);
        out.add(system(1, 48, u, "AV", why == null ? "1" : "0", "TEXT", why == null ? "PIN " + pin + " is available" : why, "PIN", pin));
    }

    // Looks the PIN up case-insensitively through find. Added "0" covers no match and the asker's
    // own PIN. Otherwise names come from the target's profile, falling back to those in the
    // request, and PIN is returned as the target spelled it.
    private void addByPin(Account u, WextMessage m, List<WextMessage> out)
    {
        String pin = header(m, "PIN");
        Account t = pin.length() == 0 ? null : find("&" + pin);
        if (t == null || t == u)
        {
            out.add(system(1, 50, u, "Added", "0", "TEXT", t == u ? "That is your own PIN" : "No Wexter has the PIN " + pin,
                           "FN", header(m, "FN"), "LN", header(m, "LN"), "PIN", pin));
            return;
        }
        String fn = t.attr("FN").length() > 0 ? t.attr("FN") : header(m, "FN");
        String ln = t.attr("LN").length() > 0 ? t.attr("LN") : header(m, "LN");
        out.add(system(1, 50, u, "Added", "1", "FN", fn, "LN", ln, "PIN", t.pin));
    }

    // The format check comes first, so null or "ab" gives the format message. Then any other
    // account holding the PIN in any letter case blocks it: "Abc" taken blocks "abc". null means
    // the PIN may be used.
    private String pinProblem(String pin, Account self)
    {
        if (pin == null || !PIN.matcher(pin).matches())
            return "A PIN has 3 to 20 letters, digits, '.', '_' or '-' and starts with a letter";
        for (Account a : state.accounts.values())
            if (a != self && a.pin.equalsIgnoreCase(pin))
                return "PIN " + pin + " is already taken";
        return null;
    }

    // ---------------------------------------------------------------- delivery

    /** Keeps a server-started message for the account until its ack, and sends it when it can. */
    private Pending post(Account to, WextMessage msg)
    {
        Pending p = new Pending();
        p.id = msg.messageId;
        p.frame = msg.serialize();
        p.what = "(" + msg.domain + "," + msg.action + ")";
        if (p.frame.length > MAX_FRAME)
        {
            log("  " + p.what + " for " + to.number + " is " + p.frame.length + " bytes, over the client's limit; dropped");
            return null;
        }
        to.mailbox.add(p);
        dirty = true;
        log("  queued for " + to.number + ": " + describe(msg));
        push(to);
        return p;
    }

    /** Sends what waits, over the account's TCP session. */
    private void push(Account a)
    {
        if (a.tcp == null)
            return;
        for (Pending p : a.mailbox)
            if (p.sentAt == 0)
            {
                p.sentAt = System.currentTimeMillis();
                a.tcp.queue.add(p.frame);
                log(a.tcp.name + " -> " + a.number + " " + p.what + " " + hex(p.id));
            }
    }

    // A new session starts when none is running, or when an account without TCP has been silent
    // longer than SESSION_GAP. HTTP polls at 0, 60 and 300 s: the poll at 300 s ends a 1-minute
    // session, which counts toward nothing, and starts another. On TCP, gaps never end the
    // session; Conn.close does.
    private void touch(Account u)
    {
        long now = System.currentTimeMillis();
        if (u.sessionStart == 0 || (u.tcp == null && now - u.lastSeen > SESSION_GAP))
        {
            endSession(u);
            u.sessionStart = now;
        }
        u.lastSeen = now;
    }

    private void endSession(Account u)
    {
        if (u.sessionStart == 0)
            return;
        // Whole minutes from start to last activity: 45 minutes adds to c10 and c30 but not c60.
        // Clearing sessionStart makes a second call do nothing.
        long minutes = (u.lastSeen - u.sessionStart) / 60000L;
        u.c10 += minutes >= 10 ? 1 : 0;
        u.c30 += minutes >= 30 ? 1 : 0;
        u.c60 += minutes >= 60 ? 1 : 0;
        u.sessionStart = 0;
    }

    /** One TCP client: frames in on its thread, frames out on a writer thread. */
    final class Conn implements Runnable
    {
        final Socket socket;
        final String name;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        Account account;
        volatile boolean open = true;

        Conn(Socket s)
        {
            socket = s;
            name = "tcp " + s.getInetAddress().getHostAddress() + ":" + s.getPort();
            conns.add(this);
        }

        public void run()
        {
            log(name + " connected");
            // Writes each frame as a 4-byte length from ByteWrapper.intToBytes plus its bytes,
            // flushing each one. A write failure or the empty marker ends the loop, and the close
            // that follows also makes the reader's blocked read fail.
            Thread writer = new Thread(() -> {
                try
                {
                    OutputStream o = socket.getOutputStream();
                    while (open)
                    {
                        byte[] f = queue.take();
                        if (f.length == 0)
                            break;
                        o.write(ByteWrapper.intToBytes(f.length));
                        o.write(f);
                        o.flush();
                    }
                }
                catch (Exception e) { }
                close();
            });
            writer.start();
            try
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[4];
                // readFully throws at end of stream, which ends the loop through the IOException
                // catch. A length of 0 or less, or over 8000000, closes the connection because
                // frame boundaries can no longer be trusted. An unparseable body of a valid length
                // is only skipped.
                while (true)
                {
                    in.readFully(head);
                    int len = ByteWrapper.bytesToInt(head);
                    if (len <= 0 || len > 8 * MAX_FRAME)
                        throw new IOException("bad frame length " + len);
                    byte[] body = new byte[len];
                    in.readFully(body);
                    WextMessage m = parse(body);
                    if (m == null)
                    {
                        log(name + " <- unreadable message of " + len + " bytes");
                        continue;
                    }
                    // Held across handle and push, so this client's direct answers are queued
                    // before the mailbox entries that bind has just reset or that handle has just
                    // queued for it. handle's own lock re-enters the same monitor.
                    synchronized (WextServer.this)
                    {
                        Account[] who = new Account[1];
                        for (WextMessage o : handle(m, this, name, who))
                        {
                            queue.add(o.serialize());
                            log(name + " -> " + describe(o));
                        }
                        // Null until the client binds with (1,2), so an unbound TCP client gets
                        // only direct answers.
                        if (account != null)
                            push(account);
                    }
                }
            }
            catch (IOException e)
            {
                log(name + " closed (" + e.getMessage() + ")");
            }
            close();
        }

        /**
         * Session accounting happens only if this connection is still the account's session. After
         * bind moved the account to another connection, this one's account is already null.
         */
        void close()
        {
            open = false;
            conns.remove(this);
            queue.add(new byte[0]);
            try { socket.close(); } catch (IOException e) { }
            synchronized (WextServer.this)
            {
                if (account != null && account.tcp == this)
                {
                    account.tcp = null;
                    account.lastSeen = System.currentTimeMillis();
                    endSession(account);
                }
                account = null;
            }
        }
    }

    // Answers anything but POST with a short text note. A POST body is read whole: a count byte,
    // then length-prefixed messages, all handled under the monitor. who[0] ends up as the last
    // sender in the batch that passed the signature check, and that account's due mailbox entries
    // follow the direct answers.
    void http(HttpExchange ex) throws IOException
    {
        String via = "http " + ex.getRemoteAddress().getAddress().getHostAddress();
        List<byte[]> frames = new ArrayList<byte[]>();
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod()))
        {
            byte[] b = "Wext server replacement: POST messages to /Wext\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        // Reads until read returns -1; the whole body is kept in memory.
        for (int n; (n = in.read(buf)) > 0; )
            body.write(buf, 0, n);
        synchronized (this)
        {
            try
            {
                ByteWrapper r = new ByteWrapper(body.toByteArray());
                // Read as unsigned, so a batch has 0 to 255 messages.
                int count = r.readByte() & 0xff;
                Account[] who = new Account[1];
                for (int i = 0; i < count; i++)
                {
                    WextMessage m = parse(r.readBytes(r.readInt()));
                    if (m == null)
                    {
                        log(via + " <- unreadable message");
                        continue;
                    }
                    for (WextMessage o : handle(m, null, via, who))
                    {
                        frames.add(o.serialize());
                        log(via + " -> " + describe(o));
                    }
                }
                long now = System.currentTimeMillis();
                if (who[0] != null)
                    for (Pending p : who[0].mailbox)
                        if (frames.size() < 100 && (p.sentAt == 0 || now - p.sentAt > HTTP_RESEND))
                        {
                            p.sentAt = now;
                            frames.add(p.frame);
                            log(via + " -> " + who[0].number + " " + p.what + " " + hex(p.id));
                        }
            }
            catch (Throwable t)
            {
                log(via + " <- unreadable request body (" + t + ")");
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, the count byte of the answer.
        o.write(frames.size());
        for (byte[] f : frames)
        {
            o.write(ByteWrapper.intToBytes(f.length));
            o.write(f);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // The length is known in advance, so the answer is sent with a fixed Content-Length.
        ex.sendResponseHeaders(200, o.size());
        ex.getResponseBody().write(o.toByteArray());
        ex.close();
    }

    // ---------------------------------------------------------------- console

    void console() throws IOException
    {
        // Each line is trimmed and run by command. A false result means quit, which saves and
        // exits the JVM. A failing command is logged and reading goes on. When input ends, the
        // loop stops but the TCP and HTTP threads go on serving.
        log("console: type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            try
            {
                if (!command(line.trim()))
                    quit();
            }
            catch (Exception e)
            {
                log("command failed: " + e);
            }
        }
        log("console input ended; serving until stopped");
    }

    private void quit()
    {
        // Writes even when nothing changed. System.exit then ends every thread, open connections
        // included.
        save(true);
        log("bye");
        System.exit(0);
    }

    synchronized boolean command(String line)
    {
        // Splits into at most three words: command, user and the rest of the line. Only quit and
        // exit return false, and every command but help, users and save needs a user that find
        // accepts.
        String[] w = line.split("\\s+", 3);
        String c = w[0].toLowerCase();
        if (c.length() == 0)
            return true;
        if (c.equals("quit") || c.equals("exit"))
            return false;
        if (c.equals("help"))
        {
            System.out.println("  users                              accounts, sessions, waiting messages\n"
                             + "  points   <user>                    points (2,27) from this server's counts\n"
                             + "  update   <user> <version> <url> [features]   update notice (1,124)\n"
                             + "  redirect <user> <host> <port>      redirect (1,125)\n"
                             + "  dump     <user> [full]             state-dump request (1,123); full adds M\n"
                             + "  info     <user> <text>             Wext Info (1,10)\n"
                             + "  status   <user> <alias> [text]     status (1,52) of alias (its own status unless text)\n"
                             + "  save                               write the state file\n"
                             + "  quit                               stop the server\n"
                             + "  <user> is a number (+4915112345678, or its last digits) or &PIN");
            return true;
        }
        if (c.equals("users"))
        {
            for (Account a : state.accounts.values())
                System.out.println("  " + a.number + "  pin=" + a.pin + "  name=" + a.name() + "  "
                                   + (a.tcp != null ? "on TCP" : a.lastSeen == 0 ? "not seen" : "seen " + (System.currentTimeMillis() - a.lastSeen) / 1000 + "s ago")
                                   + "  waiting=" + a.mailbox.size() + "  peers=" + a.peers);
            System.out.println("  " + state.accounts.size() + " accounts, " + state.invites.size() + " open invitations");
            return true;
        }
        if (c.equals("save"))
        {
            save(true);
            return true;
        }
        Account u = w.length > 1 ? find(w[1]) : null;
        if (u == null)
        {
            log(w.length > 1 ? "no such user: " + w[1] : "unknown command; type help");
            return true;
        }
        String rest = w.length > 2 ? w[2].trim() : "";
        if (c.equals("points"))
        {
            // A running session counts as if it ended now. Example: 3 delivered, 2 received, 1
            // invited, 0 joined, 4 days and a 35-minute session with no earlier ones give C10 1,
            // C30 1, C60 0 and TP 12. It goes through post like every console message, so it waits
            // in the mailbox until acked.
            long live = u.sessionStart == 0 ? 0 : (System.currentTimeMillis() - u.sessionStart) / 60000L;
            int c10 = u.c10 + (live >= 10 ? 1 : 0), c30 = u.c30 + (live >= 30 ? 1 : 0), c60 = u.c60 + (live >= 60 ? 1 : 0);
            int total = u.delivered + u.received + u.invited + u.joined + u.days.size() + c10 + c30 + c60;
            post(u, system(2, 27, u, "SW", "" + u.delivered, "RW", "" + u.received, "TAF", "" + u.invited, "TAW", "" + u.joined,
                           "DP", "" + u.days.size(), "C10", "" + c10, "C30", "" + c30, "C60", "" + c60, "TP", "" + total));
        }
        else if (c.equals("update") && rest.split("\\s+").length >= 2)
        {
            // Needs at least a version and a URL. Whatever follows is the Features header and is
            // also sent as the text payload.
            String[] v = rest.split("\\s+", 3);
            WextMessage n = system(1, 124, u, "Application", "Wext", "Version", v[0], "URL", v[1], "Features", v.length > 2 ? v[2] : "");
            n.payloads = new ResponseData[] { textPart(v.length > 2 ? v[2] : "") };   // Wextlet.OnMessage reads getText() of it
            post(u, n);
        }
        else if (c.equals("redirect") && rest.split("\\s+").length >= 2)
        {
            String[] v = rest.split("\\s+");
            // A port that is not a number throws NumberFormatException, and console logs it as a
            // failed command.
            post(u, system(1, 125, u, "Server", v[0], "Port", "" + Integer.parseInt(v[1])));
        }
        else if (c.equals("dump"))
        {
            WextMessage d = system(1, 123, u);
            if (rest.equalsIgnoreCase("full"))
                d.headers.put("M", "M");            // WextClient tests headers.containsKey("M")
            post(u, d);
        }
        else if (c.equals("info") && rest.length() > 0)
        {
            WextMessage i = system(1, 10, u);
            i.payloads = new ResponseData[] { textPart(rest) };
            post(u, i);
        }
        else if (c.equals("status") && rest.length() > 0)
        {
            // The alias need not be registered: it is sent as typed, with the given text, or with
            // "" when no text follows.
            String[] v = rest.split("\\s+", 2);
            Account about = find(v[0]);
            String text = v.length > 1 ? v[1] : about != null ? about.attr("A_" + ProtocolConstants.STATUS_ATTRIBUTE) : "";
            post(u, system(1, 52, u, "Alias", about != null ? about.number : v[0], "Status", text));
        }
        else
            log("missing arguments; type help");
        return true;
    }

    // ---------------------------------------------------------------- helpers

    /** A message from the server: new 16-byte id, status time now, headers from name/value pairs. */
    private WextMessage system(int domain, int action, Account to, String... headers)
    {
        WextMessage m = new WextMessage();
        m.version = 1;
        m.domain = (byte) domain;
        m.action = (byte) action;
        m.messageId = bytes(16);
        m.clientId = ++serial;
        m.requestId = "";
        m.sender.alias = "SYSTEM";
        m.recipient.alias = to == null ? "" : to.number;
        m.statusData = new StatusInfo[] { new StatusInfo() };
        m.statusData[0].timestamp = System.currentTimeMillis();
        for (int i = 0; i + 1 < headers.length; i += 2)
            m.headers.put(headers[i], headers[i + 1] == null ? "" : headers[i + 1]);
        return m;
    }

    /** The ack (1,127): payload 0 = the message's 16-byte id, status time now. */
    private void ack(WextMessage m, List<WextMessage> out)
    {
        // A message without an id gets no ack.
        if (m.messageId == null)
            return;
        WextMessage a = system(1, 127, null);
        a.payloads = new ResponseData[] { part(false, m.messageId, null) };
        out.add(a);
    }

    /** An error (1,0) with ErrorCode and ErrorText, and the original message as payload 0. */
    private WextMessage error(String code, String text, WextMessage original)
    {
        WextMessage e = system(1, 0, null, "ErrorCode", code, "ErrorText", text);
        // The whole original message is serialized again as payload 0, so large originals make
        // large errors.
        if (original != null)
            e.payloads = new ResponseData[] { part(false, original.serialize(), null) };
        return e;
    }

    private static ResponseData part(boolean text, byte[] data, Hashtable values)
    {
        ResponseData p = new ResponseData();
        p.isText = text;
        p.payload = data;
        p.values = values;
        return p;
    }

    private static ResponseData textPart(String text)
    {
        // Values T=B and CT=text/plain; the text is encoded with ByteWrapper.CHARSET, and an
        // unsupported charset becomes an IllegalStateException.
        Hashtable v = new Hashtable();
        v.put("T", "B");
        v.put("CT", "text/plain");
        try
        {
            return part(true, text.getBytes(ByteWrapper.CHARSET), v);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] picture(byte[] pic, int budget)
    {
        // A picture exactly the size of the budget is still sent; a missing or larger one gives
        // null.
        return pic != null && pic.length <= budget ? pic : null;
    }

    /** Checks WextMessage.sign's 20-byte SHA-1 over clientId, domain, action, subscriber id, status time and key. */
    private static boolean signatureOk(WextMessage m, Account u)
    {
        try
        {
            // A missing hash or missing status data fails the check. The key always comes from the
            // stored account, never from the message. Any exception, such as a null sender id,
            // also gives false. MessageDigest.isEqual compares without stopping at the first
            // difference.
            byte[] hash = (byte[]) HASH.get(m);
            if (hash == null || m.statusData == null || m.statusData.length == 0)
                return false;
            ByteWrapper w = new ByteWrapper(100);
            w.writeLong(m.clientId);
            w.writeByte(m.domain);
            w.writeByte(m.action);
            w.writeBytes(m.sender.id);
            w.writeLong(m.statusData[0].timestamp);
            w.writeBytes(u.key);
            return MessageDigest.isEqual(hash, MessageDigest.getInstance("SHA-1").digest(w.toByteArray()));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static Field hashField()
    {
        try
        {
            Field f = WextMessage.class.getDeclaredField("hash");
            f.setAccessible(true);
            return f;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("WextMessage has no hash field", e);
        }
    }

    private Account bySubscriber(byte[] subId)
    {
        // A linear scan comparing the id's contents with Arrays.equals, in registration order.
        for (Account a : state.accounts.values())
            if (Arrays.equals(a.subId, subId))
                return a;
        return null;
    }

    /** A number (international, or local: matched by its last digits) or &PIN. */
    private Account find(String r)
    {
        if (r == null || r.trim().length() == 0)
            return null;
        r = r.trim();
        if (r.startsWith("&"))
        {
            for (Account a : state.accounts.values())
                if (a.pin.length() > 0 && a.pin.equalsIgnoreCase(r.substring(1)))
                    return a;
            return null;
        }
        String n = normalize(r);
        Account a = state.accounts.get(n);
        if (a != null || n.length() == 0)
            return a;
        for (Account b : state.accounts.values())
            if (sameNumber(n, b.number))
                return b;
        return null;
    }

    /** Keeps the digits and a leading '+'; "00" becomes "+". */
    static String normalize(String s)
    {
        // Keeps a '+' only as the first kept character. "(0049) 151-123" gives "+49151123", and
        // "1+2" gives "12".
        StringBuilder b = new StringBuilder();
        for (char ch : s.trim().toCharArray())
            if (Character.isDigit(ch) || (ch == '+' && b.length() == 0))
                b.append(ch);
        String n = b.toString();
        return n.startsWith("00") ? "+" + n.substring(2) : n;
    }

    /** Equal numbers, or a local number (no '+') whose digits past its leading zeros end the other. */
    static boolean sameNumber(String x, String y)
    {
        // Equal non-empty numbers match, but two different international numbers never do.
        // Otherwise leading '+' and zeros are cut, at least 6 digits must remain on both sides,
        // and one must end with the other. "015112345678" gives "15112345678", which ends
        // "4915112345678", so it matches "+4915112345678". "12345" matches nothing but itself.
        x = normalize(x);
        y = normalize(y);
        if (x.equals(y))
            return x.length() > 0;
        if (x.startsWith("+") && y.startsWith("+"))
            return false;
        String dx = x.replaceFirst("^\\+?0*", ""), dy = y.replaceFirst("^\\+?0*", "");
        if (dx.length() < 6 || dy.length() < 6)
            return false;
        return dx.endsWith(dy) || dy.endsWith(dx);
    }

    private static String header(WextMessage m, String k)
    {
        // A missing header reads as "", so handlers compare and split without null checks. A
        // non-String value throws ClassCastException, and handle turns that into error 2.
        Object v = m.headers.get(k);
        return v == null ? "" : (String) v;
    }

    private static byte[] firstPayload(WextMessage m)
    {
        return m.payloads != null && m.payloads.length > 0 ? m.payloads[0].payload : null;
    }

    private static String text(WextMessage m)
    {
        try
        {
            return m.getText();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static WextMessage parse(byte[] frame)
    {
        try
        {
            // Any Throwable while parsing, errors included, gives null. Callers log the frame as
            // unreadable and continue.
            return new WextMessage(new ByteWrapper(frame), (byte) 0);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    // Returns the fallback for any unparseable value, null included. " 3 " gives 3 because of the
    // trim.
    private static int toInt(String s, int otherwise)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return otherwise;
        }
    }

    private byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String newPassword()
    {
        // Always six digits, 100000 to 999999.
        return Integer.toString(100000 + random.nextInt(900000));
    }

    private long nextBase()
    {
        long b = state.nextBase;
        state.nextBase += 1000000L;
        return b;
    }

    static String hex(byte[] b)
    {
        // A null id shows as "-" in logs and in keys such as those of wexts and seen.
        return b == null ? "-" : HexUtil.toHex(b);
    }

    // One log line per message: "(d,a)", the recipient unless it is empty or "SYSTEM", the
    // carrier, each header cut to 40 characters plus "...", and each payload's kind and byte
    // length.
    static String describe(WextMessage m)
    {
        StringBuilder s = new StringBuilder("(" + m.domain + "," + m.action + ")");
        if (m.recipient.alias != null && m.recipient.alias.length() > 0 && !"SYSTEM".equals(m.recipient.alias))
            s.append(" to ").append(m.recipient.alias);
        if (m.requestId != null && m.requestId.length() > 0)
            s.append(" carrier=").append(m.requestId);
        for (Object k : m.headers.keySet())
        {
            String v = String.valueOf(m.headers.get(k));
            s.append(' ').append(k).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
        }
        if (m.payloads != null)
            for (ResponseData p : m.payloads)
                s.append(p.isText ? " [text " : " [data ").append(p.payload == null ? 0 : p.payload.length).append(']');
        return s.toString();
    }

    static void log(String s)
    {
        // A new SimpleDateFormat for each call, because that class is not thread-safe and log runs
        // on many threads.
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
    }

    // ---------------------------------------------------------------- state file

    private void load()
    {
        // Without a file the state starts empty. state is replaced only when reading succeeds, so
        // an unreadable file leaves the empty state and is overwritten by the next save.
        if (stateFile == null || !stateFile.exists())
            return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile)))
        {
            state = (State) in.readObject();
            log("state read from " + stateFile + ": " + state.accounts.size() + " accounts");
        }
        catch (Exception e)
        {
            log("state file " + stateFile + " unreadable (" + e + "); starting empty");
        }
    }

    private void save(boolean always)
    {
        if (stateFile == null)
            return;
        byte[] data;
        // Serializes to bytes under the monitor, so the snapshot is consistent, and writes the
        // file outside the lock, so requests are not held up by disk writes.
        synchronized (this)
        {
            if (!dirty && !always)
                return;
            dirty = false;
            try
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b);
                o.writeObject(state);
                o.close();
                data = b.toByteArray();
            }
            catch (IOException e)
            {
                log("state not saved: " + e);
                return;
            }
        }
        try
        {
            // Writing to a .tmp file and renaming keeps the old state file whole if writing fails
            // partway. renameTo onto an existing file fails on some platforms, hence the delete
            // and second rename.
            File tmp = new File(stateFile.getPath() + ".tmp");
            try (FileOutputStream f = new FileOutputStream(tmp))
            {
                f.write(data);
            }
            if (!tmp.renameTo(stateFile))
            {
                stateFile.delete();
                tmp.renameTo(stateFile);
            }
        }
        catch (IOException e)
        {
            log("state not saved: " + e);
        }
    }
}
