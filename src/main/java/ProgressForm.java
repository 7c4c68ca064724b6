import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 *
 *Utility form to display progress of current action
 * It contains an indefinite running Gauge and expects a MessengerListener to be
 * passed and used to update Main Screen
 */
public final class ProgressForm extends Form implements CommandListener
{
    private MessengerListener dialogListener;
 /**
  * Shows a non-interactive, continuously running gauge of unknown length with a single Cancel
  * command.
  */
 public ProgressForm(MessengerListener dialogListener, String title, String msg)
 {
     this(dialogListener,title,msg,null);
 }// contructor to initailaize a progress form
    // private constructor used to create an instance of this class by the public constructor
 private ProgressForm(MessengerListener dialogListener, String title, String msg, String desc)
 {
     super(title);
     this.dialogListener = dialogListener;

   // The leading line breaks push the message text down inside the gauge label.
   final Gauge gauge = new Gauge("\n\n"+ msg+"\n",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
   Command cancelCommand = new Command("Cancel", Command.CANCEL,1);

   this.append(gauge);
   this.addCommand(cancelCommand);
   this.setCommandListener(this);
 }//progress form

 /**
  * Used to interpret sinlge command set on ths form
  * @param command The Command set on the form
  * @param displayable Is the object focused on any particular line
  */
public final void commandAction(Command command, Displayable displayable)
{
     // Any command, which can only be Cancel, closes the dialog through the listener.
     this.dialogListener.OnCloseDialog(0,null);
}// commandAction
}// ProgressForm
