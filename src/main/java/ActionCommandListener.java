import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ActionCommandListener implements ItemCommandListener {

    private final MessageViewer team;

    /**
     * Creates a new instance of this class, bound to the given MessageViewer
     */
    ActionCommandListener(MessageViewer team) {
        this.team = team;
    }

    public final void commandAction(Command c, Item item) {
        if (item == team.downloadItem) {
            team.download();
        } else if (item == team.viewItem) {
            team.openAttachment(MessageViewer.getAttachmentData(team));
        }
    }
}
