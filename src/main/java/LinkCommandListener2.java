import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class LinkCommandListener2 implements ItemCommandListener {
    private final RegisterForm owner;

    LinkCommandListener2(RegisterForm owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Item item) {
        if (command == owner.privacyCommand) {
            RegisterForm.getHost(owner).GoToUrl(AppConstants.termsUrl);
        } else {
            owner.register();
        }
    }
}
