import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 *
 *View Information InfoWext in Main Screen super Form
 * Contains Data to be displayed
 *
 */
public final class NotificationViewForm extends Form implements CommandListener
{
    /**
     * Back closes the viewer. View Image exists only when the message has more than one
     * attachment.
     */
    private Command backCommand;
    private Command viewImageCommand;

    //message data to be viewed
    private WextMessage infoData = null;

    private Display display;

    private MessengerListener dialogListener;

    /**
     * constructor to create an instance
     * param dialogListener Its a MessengerListener object used to respond and
     * update Main Screen UI
     * param display The display object to set the Super form
     */
    public NotificationViewForm(WextMessage data, MessengerListener dialogListener,Display display)
    {
        super("InfoWext");
        this.dialogListener = dialogListener;
        infoData = data;
        this.display = display;
		
	// set the commands
	backCommand = new Command("Back", Command.BACK, 1);
        viewImageCommand = new Command("View Image", Command.ITEM, 1);
	
	// set the commands on this form
	addCommand(backCommand);
        // append the rest of the message content
        StringItem contentItem = new StringItem(null, infoData.getDetails());
        contentItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        append(contentItem);
        
        // The image command and paperclip icon are added only when at least two attachments exist,
        // because the viewer reads attachments[1].
        if(data.payloads != null)
        {
            if(data.payloads.length > 1)
            {
                addCommand(viewImageCommand);
                // If the icon cannot be loaded, only the icon is skipped; View Image is still
                // available.
                try
                {
                    final Image wextDefaultImage = Image.createImage("/paperclip.png");
                    ImageItem ii_image = new ImageItem("", wextDefaultImage, ImageItem.LAYOUT_NEWLINE_BEFORE, "");
                    this.append(ii_image);
                }
                catch(Exception ex)
                {
                    
                }
            }
        }
	setCommandListener(this);

    }


   /**
    *Responds to selection of items and handled
     * @param command The command to be interpreted
     * @param displayable the line item in focus
     */
    public final void commandAction(Command command, Displayable displayable)
    {
		 try
	{
		 if (command == backCommand)
		{
			dialogListener.OnCloseDialog(0, null);
		}else if(command == viewImageCommand)
             {
                 // The image shown is always the second attachment's data, and this form is passed
                 // to the picture viewer.
                 PictureViewForm next = new PictureViewForm(infoData.payloads[1].payload, this);
                 display.setCurrent(next);
             }else
              display.setCurrent(this);
	}
	catch(Exception ex)
	{
		dialogListener.OnError("Error in notification viewer..."+ex.toString());
	}
    }// commandAction
}// NotificationViewForm
