/*
 * Passes item commands on to the owning AddByPinForm. Only the command that
 * AddByPinForm.getItemCommand returns for that form calls submit, and any other command is
 * ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class AddByPinItemListener implements ItemCommandListener {
   private final AddByPinForm owner;

   AddByPinItemListener(AddByPinForm owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Item item) {
      if(command == AddByPinForm.getItemCommand(this.owner)) {
         this.owner.submit();
      }

   }
}
