/*
 * Handles item commands for a MainScreen. The owner's link command opens the terms URL through the
 * screen's dialog listener, and any other command calls proceed on the owner.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class LinkCommandListener implements ItemCommandListener {
   private final MainScreen owner;

   LinkCommandListener(MainScreen owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Item item) {
      if(command == this.owner.linkCommand) {
         MainScreen.getDialogListener(this.owner).GoToUrl(ProtocolConstants.TERMS_URL);
      } else {
         this.owner.proceed();
      }

   }
}
