/*
 * Lets the user edit a profile status and picture, then stores them locally and sends them through
 * WextClient. The constructor reads the stored status and picture, falling back to an empty status
 * and the bundled "/user.png". The two buttons go through ProfileCommandListener and the soft keys
 * through commandAction; both reach save and openPicker. A commandAction call with a null command
 * whose displayable is the current picker is treated as the picker's result: the bytes are
 * size-checked, kept in pictureBytes, and the form is rebuilt to show them. Closing is reported to
 * dialogHost via OnCloseDialog, with 1 for Cancel and 2 after a Save that was sent.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ProfilePictureForm extends Form implements CommandListener
{

    private TextField statusField;
    public StringItem saveItem;
    private StringItem changePicItem;
    private StringItem pictureLabel;
    private byte[] pictureBytes;
    private Image picture;
    private Command cancelCommand;
    private Command saveCommand;
    private Command changePicCommand;
    private Command removeCommand;
    private MessengerListener dialogHost;
    private WextClient settings;
    private Display display;
    //variable to instantiate the picker
    private AttachFileForm picker;
    /**
     * Created before the constructor body runs; ProfileCommandListener only stores the reference
     * at that point.
     */
    private ItemCommandListener itemListener = new ProfileCommandListener(this);
    public ProfilePictureForm(Display display,  MessengerListener dialogHost, WextClient settings, boolean firstTime)
    {
        super("Profile") ;

               
        String status = "";
        try {
             // Any failure reading the setting leaves the status empty.
             status = WextClient.getSetting("Wext.Profile.Status");
        }
        catch (Exception e)
        {
            status = "";
        }
        this.dialogHost = dialogHost;
        this.display = display;
        this.settings = settings;
            saveCommand = new Command("Save", Command.OK, 1);
            changePicCommand = new Command("ChangePic", Command.ITEM, 2);
            removeCommand = new Command("Remove Image", Command.BACK, 3);
            cancelCommand = new Command("Cancel", Command.BACK, 2);


            if (picture == null)
            {
                try
                {
                    // A missing entry is thrown so that it reaches the same bundled-image fallback
                    // as bytes that fail to decode.
                    byte[] storedPic  = WextClient.getBytes("Wext.Profile.Pic");
                    if (storedPic != null)
                    {
                        picture = Image.createImage(storedPic, 0, storedPic.length);
                    }
                    else
                    {
                       throw new Exception("Fuck img");
                    }
                }
                catch (Exception ex1)
                {
                    try
                    {
                        picture = Image.createImage("/user.png");
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }

            }


            pictureLabel = new StringItem("", "Picture:");
            append(pictureLabel);
                    // The image is appended directly, not through an ImageItem; picking a new
                    // picture rebuilds the whole form with deleteAll.
                    append(picture);

            changePicItem = new StringItem("", "Change picture", StringItem.BUTTON);
            // The Change picture button reaches openPicker through ProfileCommandListener.
            changePicItem.setDefaultCommand(changePicCommand);
            changePicItem.setItemCommandListener(itemListener);
            append(changePicItem);

            // The status is limited to 50 characters.
            statusField = new TextField("Status", status, 50, TextField.ANY);
              append(statusField);

            saveItem = new StringItem("", "Save", StringItem.BUTTON);

            // Save is not added as a soft key; it is reached through this button and
            // ProfileCommandListener, which calls save.
            saveItem.setDefaultCommand(saveCommand);

            saveItem.setItemCommandListener(itemListener);


            this.addCommand(removeCommand);

            append(saveItem);
            this.addCommand(cancelCommand);

            this.setCommandListener(this);
    }

    /**
     * Stores the status and the picture locally, then sends them. Each step catches its own
     * exceptions, so a local storage failure does not stop the send. pictureBytes stays null until
     * a picture is accepted in this form, and only then replaces the stored picture. A failed send
     * is shown in an alert and returns false, and the form stays open.
     */
    public final boolean save()
    {

        try
        {
            
          
            WextClient.setSetting("Wext.Profile.Status", statusField.getString());
            if (pictureBytes != null) WextClient.setBytes("Wext.Profile.Pic", pictureBytes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        Hashtable fields = new Hashtable();
        // The status goes under the key "A_" plus the status attribute name.
        fields.put("A_" + ProtocolConstants.STATUS_ATTRIBUTE, statusField.getString());

        try
        {

            // When pictureBytes is null, only the status field is sent.
            settings.sendFields(fields, pictureBytes);

         
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dialogHost.ShowAlert("Not saved: " + ex.getMessage());
            return false;
        }
        return true;
    }

    public final void openPicker()
    {
        
        // A new picker is made on each call and kept, so that its return can be recognised by
        // identity in commandAction.
        picker = new AttachFileForm(display, dialogHost,  settings,this);
    }

   
    /**
     * Close codes passed to the host: 1 with "SKIP" for Cancel, 2 with "SAVED" for a Save that
     * was sent.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == cancelCommand)
        {

            System.out.println("skip");

            // Nothing is stored or sent on Cancel.
            dialogHost.OnCloseDialog(1, "SKIP");
            System.out.println("wow");
        }
        else
        {
            if (command == saveCommand)
            {
               System.out.println("Saves");
                if (this.save())
                    dialogHost.OnCloseDialog(2, "SAVED");

            }
            else if (command == removeCommand)
            {
                // The stored picture is cleared and the removal is sent with no bytes; the
                // displayed image and pictureBytes stay as they are, and failures are only
                // printed.
                Hashtable fields = new Hashtable();
                fields.put("RemovePic", "RemovePic");

                try
                {
                    WextClient.setBytes("Wext.Profile.Pic", null);
                    settings.sendFields(fields, null);
                }

                catch (Exception ex1)
                {
                    ex1.printStackTrace();
                }


            }
            else if (command == changePicCommand)
            {
                this.openPicker();

            }

            else if (command == null && displayable == picker)
            {
               
                // Data over 2048000 bytes is refused, and pictureBytes keeps its earlier value.
                if (picker.fileData.length > 2048000)
                {

                    dialogHost.ShowAlert("The image tone must not be larger than 2 MB");
                }
                else
                {
                    // Set before decoding, so bytes that fail to decode are still sent on Save
                    // while the old image stays on screen.
                    pictureBytes = picker.fileData;


                    try
                    {

                        Image img = Image.createImage(pictureBytes, 0, pictureBytes.length);
                    // The items are re-appended in their original order, with the new image in the
                    // old one's place.
                    deleteAll();
                            append(pictureLabel);
                    append(img);
                    append(changePicItem);
                    append(statusField);
                    append(saveItem);

                    }
                    catch (Exception ex)
                    {
                        System.out.println("ya 5ayi hayda error");
                    }
                            
                    
                  

                }


                // Runs for both accepted and refused data, returning from the picker to this form.
                display.setCurrent(this);

                picker = null;
            }
        }
    }

    /**
     * Static accessors let ProfileCommandListener compare commands by identity and reach the
     * dialog host.
     */
    static Command getChangePicCommand(ProfilePictureForm form)
    {
        return form.changePicCommand;
    }

    static Command getSaveCommand(ProfilePictureForm form)
    {
        return form.saveCommand;
    }

    static MessengerListener getDialogHost(ProfilePictureForm form)
    {
        return form.dialogHost;
    }
}
