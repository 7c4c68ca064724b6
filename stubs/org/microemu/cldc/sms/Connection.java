// Stand-in for the phone's SMS service (JSR-120) behind Connector.open("sms://..."): MicroEmulator
// opens the class org.microemu.cldc.<scheme>.Connection for a scheme and calls openConnection on it.
// A text message to this phone's own number (system property wext.phone.number; digits compared)
// on a port that a server connection "sms://:<port>" listens on is queued there and its listener
// notified; any other message is printed to the console as sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static final String PHONE_NUMBER_PROPERTY = "wext.phone.number";

    private static final String PREFIX = "sms://";

    /** Open server connections by port. */
    private static final Hashtable<String, Connection> listening = new Hashtable<String, Connection>();

    private String address;
    private String port; // set for a server connection only
    private final Vector<Message> queue = new Vector<Message>();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.address = name;
        if (number(name).length() == 0) {
            String p = port(name);
            if (p == null) {
                throw new IllegalArgumentException("Invalid SMS address: " + name);
            }
            synchronized (listening) {
                if (listening.containsKey(p)) {
                    throw new IOException("SMS port " + p + " is already in use");
                }
                listening.put(p, c);
            }
            c.port = p;
        }
        return c;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here. JSR-120's MessageConnection also creates binary messages
        // for BINARY_MESSAGE, but this stub throws IllegalArgumentException for that type just as
        // it does for an unknown one.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type: " + type);
        }
        return new Text(port == null ? address : null);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        String to = msg.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("No address");
        }
        String text = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
        String own = System.getProperty(PHONE_NUMBER_PROPERTY);
        String p = port(to);
        Connection target = null;
        if (own != null && p != null && digits(own).length() > 0 && digits(own).equals(digits(number(to)))) {
            target = listening.get(p);
        }
        if (target == null) {
            System.out.println("SMS to " + to + ": " + text);
            return;
        }
        System.out.println("SMS to " + to + " (this phone, port " + p + "): " + text);
        Text in = new Text(PREFIX + "+" + digits(own));
        in.setPayloadText(text);
        target.deliver(in);
    }

    public Message receive() throws IOException {
        if (port == null) {
            throw new IOException("Not a server connection");
        }
        synchronized (this) {
            while (queue.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (closed) {
                throw new InterruptedIOException("Connection closed");
            }
            return queue.remove(0);
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        // Only a closed connection is refused here. JSR-120 also throws IOException when a
        // listener is set on a client connection (one opened with a number). This stub accepts
        // such a listener and never notifies it, because deliver is only called on connections
        // held in the listening table, which holds server connections alone.
        if (closed) {
            throw new IOException("Connection closed");
        }
        int waiting;
        synchronized (this) {
            listener = l;
            waiting = queue.size();
        }
        for (int i = 0; l != null && i < waiting; i++) {
            l.notifyIncomingMessage(this);
        }
    }

    public void close() throws IOException {
        synchronized (listening) {
            if (port != null && listening.get(port) == this) {
                listening.remove(port);
            }
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    private void deliver(Message msg) {
        MessageListener l;
        synchronized (this) {
            queue.addElement(msg);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    /** The number part of "sms://<number>[:<port>]" ("" for a server address). */
    private static String number(String addr) {
        String s = addr.startsWith(PREFIX) ? addr.substring(PREFIX.length()) : addr;
        int colon = s.indexOf(':');
        return colon < 0 ? s : s.substring(0, colon);
    }

    /** The port part of "sms://[<number>]:<port>", or null. */
    private static String port(String addr) {
        String s = addr.startsWith(PREFIX) ? addr.substring(PREFIX.length()) : addr;
        int colon = s.indexOf(':');
        return colon < 0 || colon == s.length() - 1 ? null : s.substring(colon + 1);
    }

    private static String digits(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    /** A text message. */
    static class Text implements TextMessage {

        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
