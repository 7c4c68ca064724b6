import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone the job tests drive: Wextlet in this JVM under MicroEmulator's headless mode (RMS in
 * memory, kept while the JVM lives), used as a user uses it: the commands of the current screen and
 * the texts of its fields. A text names a thing when equal to it (trimmed), else when part of it.
 * Commands run on the calling thread, as MicroEmulator's soft buttons run them on the AWT thread;
 * the screens they show arrive later (Display.setCurrent is queued), so wait for them with await.
 */
public final class Phone {
    public static final long WAIT = 20000;
    private static MIDlet midlet;

    private Phone() {}

    /** Starts Wextlet once per JVM; once it has exited, starts it again on the same phone (same RMS). */
    public static synchronized MIDlet start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "Wextlet"});
        } else if (!running()) {
            ((Common) get(null, Common.class, "instance")).initMIDlet(true);
        }
        return midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Whether Wextlet runs (false once it has exited). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** The screen on show (null while none is or after Wextlet has exited). */
    public static Displayable current() {
        if (midlet == null)
            start();
        return running() ? Display.getDisplay(midlet).getCurrent() : null;
    }

    /** Waits until a text of the current screen (title, element, label, value) contains text. */
    public static Displayable await(String text) { return await(text, WAIT); }

    public static Displayable await(final String text, long millis) {
        return until("\"" + text + "\"", d -> find(texts(d), text) >= 0, millis);
    }

    /** Waits until the current screen's title contains text. */
    public static Displayable awaitTitle(final String text) {
        return until("title \"" + text + "\"", d -> d.getTitle() != null && d.getTitle().contains(text), WAIT);
    }

    /** Waits until a screen other than from is on show. */
    public static Displayable awaitChange(final Displayable from) {
        return until("another screen", d -> d != from, WAIT);
    }

    private static Displayable until(String what, Predicate<Displayable> p, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Displayable d = current();
                if (d != null && p.test(d))
                    return d;
            } catch (RuntimeException changing) { }   // a form changed while read: look again
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("no " + what + " within " + millis + " ms on " + dump());
    }

    /** The texts of a screen: title, ticker, elements, each item's label and value(s), alert/box text. */
    public static String[] texts(Displayable d) {
        ArrayList<String> v = new ArrayList<String>();
        v.add(d.getTitle());
        if (d.getTicker() != null) v.add(d.getTicker().getString());
        if (d instanceof List) v.addAll(Arrays.asList(elements((List) d)));
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
            v.addAll(Arrays.asList(texts(((Form) d).get(i))));
        if (d instanceof Alert) v.add(((Alert) d).getString());
        if (d instanceof TextBox) v.add(((TextBox) d).getString());
        return v.toArray(new String[0]);
    }

    /** An item's label, then its value, or for a ChoiceGroup each element. */
    private static String[] texts(Item it) {
        ArrayList<String> v = new ArrayList<String>(Arrays.asList(it.getLabel()));
        v.addAll(Arrays.asList(it instanceof ChoiceGroup ? elements((ChoiceGroup) it) : new String[] {value(it)}));
        return v.toArray(new String[0]);
    }

    /** The value of the current form's item with that label: text, field, chosen elements, gauge. */
    public static String value(String label) { return value(item(label, Item.class)); }

    private static String value(Item it) {
        if (it instanceof StringItem) return ((StringItem) it).getText();
        if (it instanceof TextField) return ((TextField) it).getString();
        if (it instanceof Gauge) return String.valueOf(((Gauge) it).getValue());
        if (it instanceof ImageItem) return ((ImageItem) it).getAltText();
        if (!(it instanceof ChoiceGroup)) return null;
        ChoiceGroup c = (ChoiceGroup) it;
        return IntStream.range(0, c.size()).filter(c::isSelected).mapToObj(c::getString).collect(Collectors.joining(", "));
    }

    /** The current screen, one text a line, and its commands: for failure messages. */
    public static String dump() {
        Displayable d = current();
        if (d == null) return "(no screen)";
        StringBuilder sb = new StringBuilder(d.getClass().getName());
        for (String t : texts(d))
            sb.append("\n  ").append(t);
        return sb.append("\n  commands: ").append(Arrays.asList(labels(commands(d)))).toString();
    }

    /** Runs the current screen's command with that label, else a form item's command with it. */
    public static void command(String label) {
        Displayable d = screen();
        Vector<?> cs = commands(d);
        int i = find(labels(cs), label);
        if (i >= 0) {   // as the soft keys do: an item command goes to its item's listener
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) cs.elementAt(i), d);
            return;
        }
        for (int k = 0; d instanceof Form && k < ((Form) d).size(); k++)
            if (find(labels(commands(((Form) d).get(k))), label) >= 0) {
                run(((Form) d).get(k), label);
                return;
            }
        throw new AssertionError("no command \"" + label + "\" on " + dump());
    }

    /** Selects a List element by its text; an IMPLICIT List then runs its select command. */
    public static void select(String element) {
        List l = (List) screen();
        int i = find(elements(l), element);
        if (i < 0) throw new AssertionError("no element \"" + element + "\" on " + dump());
        l.setSelectedIndex(i, true);
        if ((Integer) get(get(l, List.class, "choiceGroup"), ChoiceGroup.class, "choiceType") == List.IMPLICIT)
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                .commandAction((Command) get(l, List.class, "selCommand"), l);
    }

    /** Types text into the current form's TextField with that label (into a TextBox: label unused). */
    public static void type(String label, String text) {
        if (screen() instanceof TextBox) {
            ((TextBox) screen()).setString(text);
            return;
        }
        Item f = item(label, TextField.class);
        ((TextField) f).setString(text);
        f.notifyStateChanged();
    }

    /** Checks (on) or unchecks an element of the current form's ChoiceGroup with that label. */
    public static void choose(String label, String element, boolean on) {
        ChoiceGroup c = (ChoiceGroup) item(label, ChoiceGroup.class);
        int i = find(elements(c), element);
        if (i < 0) throw new AssertionError("no \"" + element + "\" in " + label + " on " + dump());
        c.setSelectedIndex(i, on);
        c.notifyStateChanged();
    }

    /**
     * Runs, through its ItemCommandListener, the command with that label (null: the default one, or
     * the only one) of the form item showing text: its label, its value, or an element, which gets selected.
     */
    public static void press(String text, String label) {
        Form f = (Form) screen();
        ArrayList<String> all = new ArrayList<String>();
        ArrayList<Integer> at = new ArrayList<Integer>();
        for (int k = 0; k < f.size(); k++)
            for (String t : texts(f.get(k))) {
                all.add(t);
                at.add(k);
            }
        int i = find(all.toArray(new String[0]), text);
        if (i < 0) throw new AssertionError("no item \"" + text + "\" on " + dump());
        Item it = f.get(at.get(i));
        int e = i - at.indexOf(at.get(i)) - 1;
        if (it instanceof ChoiceGroup && e >= 0)
            ((ChoiceGroup) it).setSelectedIndex(e, true);
        run(it, label);
    }

    private static void run(Item it, String label) {
        Vector<?> cs = commands(it);
        Object c = label == null ? get(it, Item.class, "defaultCommand") : null;
        int i = label == null && cs.size() == 1 ? 0 : find(labels(cs), label);
        if (c == null && i < 0) throw new AssertionError("no item command \"" + label + "\" on " + dump());
        ((ItemCommandListener) get(it, Item.class, "commandListener"))
            .commandAction((Command) (c != null ? c : cs.elementAt(i)), it);
    }

    private static Displayable screen() {
        Displayable d = current();
        if (d == null) throw new AssertionError("no screen on show");
        return d;
    }

    /** The current form's first item of that kind whose label is, else contains, label. */
    private static Item item(String label, Class<?> kind) {
        Form f = (Form) screen();
        String[] labels = new String[f.size()];
        for (int k = 0; k < labels.length; k++)
            labels[k] = kind.isInstance(f.get(k)) ? f.get(k).getLabel() : null;
        int k = find(labels, label);
        if (k < 0) throw new AssertionError("no " + kind.getSimpleName() + " \"" + label + "\" on " + dump());
        return f.get(k);
    }

    /** The first option equal to text (both trimmed), else the first containing it; -1 if none. */
    private static int find(String[] options, String text) {
        for (int whole = 1; whole >= 0 && text != null; whole--)
            for (int i = 0; i < options.length; i++)
                if (options[i] != null
                        && (whole == 1 ? options[i].trim().equals(text.trim()) : options[i].contains(text)))
                    return i;
        return -1;
    }

    private static String[] elements(Choice c) {
        return IntStream.range(0, c.size()).mapToObj(c::getString).toArray(String[]::new);
    }

    /** A screen's commands (with a form's focused item's, wrapped), or an item's, default included. */
    private static Vector<?> commands(Object o) {
        if (o instanceof Displayable) {
            try {
                Method m = Displayable.class.getDeclaredMethod("getCommands");
                m.setAccessible(true);
                return (Vector<?>) m.invoke(o);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        Vector<Object> v = new Vector<Object>((Vector<?>) get(o, Item.class, "commands"));
        Object d = get(o, Item.class, "defaultCommand");   // MicroEmulator keeps it apart
        if (d != null && !v.contains(d)) v.addElement(d);
        return v;
    }

    private static String[] labels(Vector<?> cs) {
        return cs.stream().map(c -> ((Command) c).getLabel()).toArray(String[]::new);
    }

    private static Object get(Object o, Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
