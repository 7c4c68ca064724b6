import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Item listener of the Privacy Policy link on Wextlet's About screen (Wextlet.privacyLinkListener).
 */
final class PrivacyLinkListener implements ItemCommandListener {
   private final Wextlet owner;

   PrivacyLinkListener(Wextlet owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Item item) {
      // Only the Privacy Policy command opens the terms URL. Other commands are ignored.
      if(command == Wextlet.getPrivacyCommand(this.owner)) {
         this.owner.GoToUrl(ProtocolConstants.TERMS_URL);
      }

   }
}
