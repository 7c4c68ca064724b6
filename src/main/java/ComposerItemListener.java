/*
 * Routes item commands from a MessageComposer item to that composer's send method.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ComposerItemListener implements ItemCommandListener {
    private final MessageComposer screen;

    ComposerItemListener(MessageComposer screen) {
        this.screen = screen;
    }

    /**
     * Every command sends, with no check of which command arrived.
     */
    public final void commandAction(Command command, Item item) {
        screen.send();
    }
}
