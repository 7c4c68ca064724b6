/*
 * Routes every item command from the invite button to the form's sendInvite, whatever the command
 * is.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class InviteSendListener implements ItemCommandListener {
    private final InviteForm form;

    InviteSendListener(InviteForm form) {
        this.form = form;
    }

    @Override
    public final void commandAction(Command command, Item item) {
        this.form.sendInvite();
    }
}
