import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the job tests drive: Wextlet under MicroEmulator's headless mode, started once in this
 * JVM (RMS in memory, so it lasts as long as the JVM), used as a user uses it: the commands of the
 * current screen and the texts of its fields. Texts are matched whole first, then as a part.
 * Commands run on the calling thread, as MicroEmulator's own soft buttons run them on the AWT
 * thread; the screens they show arrive later (Display.setCurrent is queued), so wait with await.
 */
public final class Phone
{
    public static final long WAIT = 20000;
    private static MIDlet midlet;

    private Phone() {}

    /** Starts Wextlet once per JVM and returns it. */
    public static synchronized MIDlet start()
    {
        if (midlet == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "Wextlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The screen on show now (null while none is). */
    public static Displayable current()
    {
        return Display.getDisplay(start()).getCurrent();
    }

    /** Waits until a text of the current screen (title, item, label, field) contains text. */
    public static Displayable await(String text)
    {
        return await(text, WAIT);
    }

    public static Displayable await(String text, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Displayable d = current();
                if (d != null && pick(texts(d), text, false) >= 0)
                    return d;
            } catch (RuntimeException busy) { }   // a form changing under us: look again
            pause();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no \"" + text + "\" within " + millis + " ms on\n" + dump());
    }

    /** Waits until the current screen's title contains text. */
    public static Displayable awaitTitle(String text)
    {
        long end = System.currentTimeMillis() + WAIT;
        do {
            Displayable d = current();
            if (d != null && d.getTitle() != null && d.getTitle().indexOf(text) >= 0)
                return d;
            pause();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no title \"" + text + "\" within " + WAIT + " ms on\n" + dump());
    }

    /** Waits until another screen than from is on show. */
    public static Displayable awaitChange(Displayable from)
    {
        long end = System.currentTimeMillis() + WAIT;
        do {
            Displayable d = current();
            if (d != null && d != from)
                return d;
            pause();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("screen unchanged within " + WAIT + " ms:\n" + dump());
    }

    /** Every text of a screen: title, ticker, list elements, item labels and values, alert text. */
    public static String[] texts(Displayable d)
    {
        Vector v = new Vector();
        v.addElement(d.getTitle());
        if (d.getTicker() != null)
            v.addElement(d.getTicker().getString());
        if (d instanceof List)
            for (int i = 0; i < ((List) d).size(); i++)
                v.addElement(((List) d).getString(i));
        if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                String[] t = texts(((Form) d).get(i));
                for (int j = 0; j < t.length; j++)
                    v.addElement(t[j]);
            }
        if (d instanceof Alert)
            v.addElement(((Alert) d).getString());
        if (d instanceof TextBox)
            v.addElement(((TextBox) d).getString());
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** An item's label, then its value (each element of a ChoiceGroup). */
    static String[] texts(Item it)
    {
        if (it instanceof ChoiceGroup) {
            ChoiceGroup c = (ChoiceGroup) it;
            String[] t = new String[c.size() + 1];
            for (int i = 0; i < c.size(); i++)
                t[i + 1] = c.getString(i);
            t[0] = it.getLabel();
            return t;
        }
        return new String[] {it.getLabel(), value(it)};
    }

    /** The value the item shows: text, field string, chosen elements, gauge value. */
    public static String value(Item it)
    {
        if (it instanceof StringItem) return ((StringItem) it).getText();
        if (it instanceof TextField) return ((TextField) it).getString();
        if (it instanceof Gauge) return String.valueOf(((Gauge) it).getValue());
        if (it instanceof ImageItem) return ((ImageItem) it).getAltText();
        if (!(it instanceof ChoiceGroup)) return null;
        ChoiceGroup c = (ChoiceGroup) it;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < c.size(); i++)
            if (c.isSelected(i))
                sb.append(sb.length() > 0 ? ", " : "").append(c.getString(i));
        return sb.toString();
    }

    /** The value of the current form's item with that label. */
    public static String value(String label)
    {
        return value(item(label, Item.class));
    }

    /** The current screen as lines, for failure messages. */
    public static String dump()
    {
        Displayable d = current();
        if (d == null) return "(no screen)";
        String[] t = texts(d);
        StringBuffer sb = new StringBuffer(d.getClass().getName());
        for (int i = 0; i < t.length; i++)
            sb.append("\n  ").append(t[i]);
        return sb.append("\n  commands: ").append(labels(commands(d))).toString();
    }

    /** Runs the current screen's command with that label, else an item's command with it. */
    public static void command(String label)
    {
        Displayable d = current();
        Vector cs = commands(d);
        int i = pick(labels(cs), label, true);
        if (i >= 0) {
            MIDletBridge.getMIDletAccess(start()).getDisplayAccess().commandAction((Command) cs.elementAt(i), d);
            return;
        }
        for (int k = 0; d instanceof Form && k < ((Form) d).size(); k++)
            if (pick(labels(commands(((Form) d).get(k))), label, true) >= 0) {
                run(((Form) d).get(k), label);
                return;
            }
        throw new AssertionError("no command \"" + label + "\" on\n" + dump());
    }

    /** Selects a List element by its text; an IMPLICIT List also runs its select command. */
    public static void select(String element)
    {
        List l = (List) current();
        int i = pick(texts(l), element, true) - 1;
        if (i < 0 || i >= l.size())
            throw new AssertionError("no element \"" + element + "\" on\n" + dump());
        l.setSelectedIndex(i, true);
        if (((Integer) get(get(l, List.class, "choiceGroup"), ChoiceGroup.class, "choiceType")).intValue() == List.IMPLICIT)
            MIDletBridge.getMIDletAccess(start()).getDisplayAccess()
                .commandAction((Command) get(l, List.class, "selCommand"), l);
    }

    /** Types text into the current form's TextField with that label (or into the TextBox). */
    public static void type(String label, String text)
    {
        if (current() instanceof TextBox) {
            ((TextBox) current()).setString(text);
            return;
        }
        TextField f = (TextField) item(label, TextField.class);
        f.setString(text);
        f.notifyStateChanged();
    }

    /** Checks (or unchecks) an element of the current form's ChoiceGroup with that label. */
    public static void choose(String label, String element, boolean on)
    {
        ChoiceGroup c = (ChoiceGroup) item(label, ChoiceGroup.class);
        int i = pick(texts(c), element, true) - 1;
        if (i < 0)
            throw new AssertionError("no \"" + element + "\" in " + label + " on\n" + dump());
        c.setSelectedIndex(i, on);
        c.notifyStateChanged();
    }

    /**
     * Runs an item's command through its ItemCommandListener: the item showing text (label, text or
     * an element, which gets selected), the command by label, or its default command when null.
     */
    public static void press(String text, String label)
    {
        Form f = (Form) current();
        for (int k = 0; k < f.size(); k++) {
            int i = pick(texts(f.get(k)), text, true);
            if (i < 0) continue;
            if (i > 0 && f.get(k) instanceof ChoiceGroup)
                ((ChoiceGroup) f.get(k)).setSelectedIndex(i - 1, true);
            run(f.get(k), label);
            return;
        }
        throw new AssertionError("no item \"" + text + "\" on\n" + dump());
    }

    private static void run(Item it, String label)
    {
        Vector cs = commands(it);
        Command c = label == null ? (Command) get(it, Item.class, "defaultCommand") : null;
        int i = pick(labels(cs), label, true);
        if (c == null && i >= 0)
            c = (Command) cs.elementAt(i);
        if (c == null)
            throw new AssertionError("no item command \"" + label + "\" among " + labels(cs) + " on\n" + dump());
        ((ItemCommandListener) get(it, Item.class, "commandListener")).commandAction(c, it);
    }

    /** The form's first item of that kind whose label matches. */
    private static Item item(String label, Class kind)
    {
        Form f = (Form) current();
        for (int pass = 0; pass < 2; pass++)
            for (int k = 0; k < f.size(); k++)
                if (kind.isInstance(f.get(k)) && pick(new String[] {f.get(k).getLabel()}, label, pass == 0) == 0)
                    return f.get(k);
        throw new AssertionError("no " + kind.getName() + " \"" + label + "\" on\n" + dump());
    }

    /** Index of the option equal to text (trimmed), else (unless whole) of the first containing it. */
    private static int pick(String[] options, String text, boolean wholeFirst)
    {
        for (int i = 0; wholeFirst && text != null && i < options.length; i++)
            if (options[i] != null && options[i].trim().equals(text.trim()))
                return i;
        for (int i = 0; text != null && i < options.length; i++)
            if (options[i] != null && options[i].indexOf(text) >= 0)
                return i;
        return -1;
    }

    private static Vector commands(Object o)
    {
        if (o instanceof Item) {
            Vector v = (Vector) get(o, Item.class, "commands");
            return v == null ? new Vector() : v;
        }
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(o);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String[] labels(Vector cs)
    {
        String[] a = new String[cs.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = ((Command) cs.elementAt(i)).getLabel();
        return a;
    }

    private static Object get(Object o, Class c, String field)
    {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static void pause()
    {
        try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
