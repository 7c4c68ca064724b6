/*
 * Calls the mail form's save for any item command it receives, without checking which command or
 * item fired it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class WextMailSaveListener
        implements ItemCommandListener {
    private final WextMailForm owner;

    WextMailSaveListener(WextMailForm owner) {
        this.owner = owner;
    }


    public final void commandAction(Command command, Item item) {
        owner.save();
    }
}
