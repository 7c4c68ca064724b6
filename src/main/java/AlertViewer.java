/*
 * Shows a message's error text in small type with a Back command and, when the message carries
 * payloads, a command that opens its first nested message in a MessageViewer. Both commands are
 * routed to the controller or the display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AlertViewer extends Form implements CommandListener {
  private Display   display;
  private MessengerListener controller;
  private WextClient sender;
  private WextMessage message = null;
  private Command showOriginalCommand = new Command("Show Orig. Msg.", Command.ITEM, 1);
  private Command backCommand     = new Command("Back", Command.BACK, 1);  
  public AlertViewer(WextMessage msg, MessengerListener controller, Display display, WextClient s) {
      super("Wext Alert");
      this.controller = controller;
      this.message    = msg;      
      this.display    = display;
      this.sender     = s;
      this.addCommand(backCommand);
      // Show Orig. Msg. is offered only when payloads exist, since commandAction reads nested
      // message 0.
      if (msg.hasPayloads())
        this.addCommand(showOriginalCommand);
      this.setCommandListener(this);
      String txt = msg.getErrorText();
      StringItem si = new StringItem(null,txt);
      si.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.append(si);
  }
  /**
   * Back closes with code 0 and no message, and any other command redisplays this form. An
   * exception, including one from building the viewer, is passed to OnError instead of
   * propagating.
   */
  public final void commandAction(Command c, Displayable s) {
      try {
        if (c == backCommand)
          this.controller.OnCloseDialog(0, null);
        else if (c == showOriginalCommand) {
          WextMessage wm = this.message.getNestedMessage(0);
          MessageViewer x = new MessageViewer(wm, this.display, this.controller, this.sender);
          display.setCurrent(x);
        }
        else
          this.display.setCurrent(this);
      } catch (Exception e1) {
        this.controller.OnError("Error in error viewer..." + e1.toString());
      }
  }
}
