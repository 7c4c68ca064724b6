import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class LinkCommandListener2 implements ItemCommandListener {
    private final MainScreen owner;

    LinkCommandListener2(MainScreen owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Item item) {
        if (command == owner.privacyCommand) {
            MainScreen.getDialogListener(owner).GoToUrl(ProtocolConstants.TERMS_URL);
        } else {
            owner.register();
        }
    }
}
