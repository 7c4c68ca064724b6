import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ProfileItemListener implements ItemCommandListener {
   private final ProfileViewForm owner;

   ProfileItemListener(ProfileViewForm owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Item item) {
      // Only View Full Picture asks the server for the shown user's full picture. The answer
      // (1,46) arrives at Wextlet.onViewFullWexterPicture.
      if(command == this.owner.viewFullCommand) {
         this.owner.settings.requestFullPicture(ProfileViewForm.userAlias);
      }

   }
}
