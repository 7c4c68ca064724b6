/*
 * Forwards the owner's save command to submitUsername on that UsernameForm. Any other item command
 * is ignored, so only saving submits the name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class UsernameItemListener implements ItemCommandListener {
   private final UsernameForm owner;

   UsernameItemListener(UsernameForm owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Item item) {
      if(command == this.owner.saveCommand) {
         this.owner.submitUsername();
      }

   }
}
