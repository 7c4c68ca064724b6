/*
 * Shows the update message of a WextMessage on a form with Install and Cancel commands, and the
 * form is its own command listener. Cancel only closes the dialog through the WextListener.
 * Install passes the message to WextClient.invokeUrl, then calls destroyApp(true) and closes the
 * dialog. Any exception on either path is reported through OnError.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InstallForm extends Form implements CommandListener
{
    private WextMessage message = null;

    private WextListener listener;

    private WextClient session;

    private Command cancelCommand;

    private Command installCommand;

    public InstallForm(WextMessage aWextMessage, WextListener aListener, WextClient aWextClient)
    {
        super("Ready to Install");

        installCommand = new Command("Install", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);


        listener = aListener;
        message = aWextMessage;
        session = aWextClient;

        this.addCommand(installCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
        this.append(new StringItem(null, message.getUpdateMessage()));

    }

    public final void commandAction(Command c, Displayable s)
    {
        try{
	    	if (c == cancelCommand)
	        {
	    		this.listener.OnCloseDialog(0, null);
	        }
	        else if (c == this.installCommand)
	        {
	        	// The listener given to the constructor must also implement MessengerListener;
	        	// otherwise the cast throws and the OnError path runs.
	        	WextClient.invokeUrl(message, (MessengerListener) listener);
	        	this.listener.destroyApp(true);
	        	this.listener.OnCloseDialog(0, null);
	        }
	    } catch(Exception ex){
    		this.listener.OnError("Error during Installation..." + ex.toString());
    	}
    }
}
