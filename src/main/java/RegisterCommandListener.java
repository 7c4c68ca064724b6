/*
 * Routes item commands from MainScreen. The privacy command opens the terms URL through the
 * screen's dialog listener, and any other command starts registration.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class RegisterCommandListener implements ItemCommandListener {
    private final MainScreen owner;

    RegisterCommandListener(MainScreen owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Item item) {
        if (command == owner.privacyCommand) {
            MainScreen.getDialogListener(owner).GoToUrl(ProtocolConstants.TERMS_URL);
        } else {
            // Any command that is not the privacy command lands here, so every other item command
            // registers.
            owner.register();
        }
    }
}
