import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Handles the profile form's item buttons. A Save that was sent closes with code 2 and "SAVED",
 * the same as the Save soft key in ProfilePictureForm.commandAction.
 */
final class ProfileCommandListener implements ItemCommandListener
{

    /**
     * The profile form that owns the listener.
     */
    private final ProfilePictureForm owner;

    ProfileCommandListener(ProfilePictureForm owner)
    {
        this.owner = owner;
    }

    public final void commandAction(Command command, Item item)
    {

        if (command == ProfilePictureForm.getChangePicCommand(owner))
        {
            owner.openPicker();
            System.out.println("changing the picture");
        }
        else
        {

            if (command == ProfilePictureForm.getSaveCommand(owner))
            {
                System.out.println("saving the picture");
                
                if (owner.save())
                    ProfilePictureForm.getDialogHost(owner).OnCloseDialog(2, "SAVED");
            }
            
        }

    }
}
