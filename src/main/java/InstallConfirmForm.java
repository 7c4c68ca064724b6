/*
 * Confirmation screen for an update: it shows the message's update text, and Install hands the
 * message and host to WextClient.invokeUrl, then calls host.destroyApp(true) and closes the
 * dialog, while Cancel only closes it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InstallConfirmForm extends Form implements CommandListener{
    private MessengerListener host;
    private WextMessage message=null;
    private WextClient settings;
    private Command installCommand=new Command("Install",Command.OK,1);
    private Command cancelCommand=new Command("Cancel",Command.BACK,1);
    
    public InstallConfirmForm(WextMessage msg,MessengerListener host,WextClient settings){
	super("Ready to Install");
        this.host=host;
        message=msg;
        this.settings=settings;
        this.addCommand(installCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
        this.append(new StringItem(null,this.message.getUpdateMessage()));
    }
    public final void commandAction(Command c,Displayable d){
        try{
            if (c==cancelCommand) 
                host.OnCloseDialog(0,null);
            else if (c==installCommand){
                // An exception from invokeUrl skips destroyApp and the close, and is reported
                // through host.OnError instead.
                WextClient.invokeUrl(message,host);
                host.destroyApp(true);
                host.OnCloseDialog(0,null);
            }
        }
	catch(Exception ex){
            host.OnError("Error during Installation..."+ex.toString());
	}
    }
}
