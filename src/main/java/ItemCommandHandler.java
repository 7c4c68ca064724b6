/*
 * Routes item commands to the owning MessageViewer: the download item starts a download, the view
 * item opens the viewer's attachment data, and any other item is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ItemCommandHandler implements ItemCommandListener
{
	private final MessageViewer owner;

	ItemCommandHandler(MessageViewer owner)
	{
		this.owner = owner;
	}

	public final void commandAction(Command c, Item i)
	{
		if (i == owner.downloadItem)
		{
			owner.download();
		}
		else if (i == owner.viewItem)
		{
			owner.openAttachment(MessageViewer.getAttachmentData(owner));
		}
	}
}
