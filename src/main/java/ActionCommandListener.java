/*
 * Dispatches item commands for a MessageViewer: a command on the viewer's download item starts its
 * download, and one on its view item opens the attachment data taken from that viewer; other items
 * are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ActionCommandListener implements ItemCommandListener {

    private final MessageViewer viewer;

    /**
     * Creates a new instance of this class, bound to the given MessageViewer
     */
    ActionCommandListener(MessageViewer viewer) {
        this.viewer = viewer;
    }

    public final void commandAction(Command c, Item item) {
        if (item == viewer.downloadItem) {
            viewer.download();
        } else if (item == viewer.viewItem) {
            viewer.openAttachment(MessageViewer.getAttachmentData(viewer));
        }
    }
}
