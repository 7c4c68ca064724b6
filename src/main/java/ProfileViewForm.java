import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 *
 *Shows the profile of a user
 */
public final class ProfileViewForm extends Form implements CommandListener
{
    
    /**
     * Item commands from this form are routed through this listener.
     */
    private ItemCommandListener itemListener = new ProfileItemListener(this);

    StringItem statusItem;
    StringItem interestsItem;
    StringItem birthdayItem;
    StringItem genderItem;
    private StringItem phoneItem;

    WextClient settings;

    private Command cancelCommand;
    private Display display;

    private MessengerListener dialogListener;

    // profile command
    Command viewFullCommand;
    StringItem viewFullItem;
    Image profileImage;

    /**
     * The field is static, so every instance shares the most recently passed alias.
     */
    static String userAlias;

    /**
     * Shows placeholder fields set to "Unknown" and a ticker while the profile is fetched.
     */
    public ProfileViewForm(Display display, MessengerListener dialogListener, WextClient settings, String anAlias)
    {
        super("Profile");
        this.dialogListener = dialogListener;
        this.settings = settings;
        this.display = display;
        cancelCommand = new Command("Cancel", Command.BACK,1);
        viewFullCommand = new Command ("View Full Picture", Command.ITEM,2);
        userAlias = anAlias;

        // set the user's default image
        Image userDefaultImage = null;
        try
        {
            // If the default picture cannot be loaded, the stack trace is printed and the null
            // result is still appended.
            userDefaultImage = Image.createImage("/user.png");
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        this.append(userDefaultImage);
        //view full picture
        viewFullItem = new StringItem("","View Full Picture",Item.BUTTON);
        viewFullItem.setDefaultCommand(viewFullCommand);
        viewFullItem.setItemCommandListener(itemListener);
        this.setCommandListener(this);

        // status item
        statusItem = new StringItem("Status: ","Unknown");
        this.append(statusItem);
        // interests item
        interestsItem = new StringItem("Interests: ", "Unknown");
        this.append(interestsItem);
        // birthday item
        birthdayItem = new StringItem("Birthday: ", "Unknown");
        this.append(birthdayItem);
        //gender
        genderItem = new StringItem("Gender: ", "Unknown");
        this.append(genderItem);
        // phone item
        phoneItem = new StringItem("Phone: ",userAlias);
        this.append(phoneItem);
        final Ticker ticker = new Ticker("Fetching profile please wait...");
        this.setTicker(ticker);

        this.addCommand(cancelCommand);

        
    }

   /**
    * creates request to get profile data
     * @param wexterAlias The user alias to get profile
     */
    public final void requestAlias (String wexterAlias)
    {
        try
        {
            // The request is this fixed prefix followed by the alias, sent with an empty code. A
            // failure replaces the fetching ticker with one that says so.
            final String promotional_key = "*870309-X9#";
            System.out.println("the alias is "+wexterAlias);
            String code = "";
            // add the usual wext request parts
            String alias = promotional_key+wexterAlias;
           settings.checkWexters(alias, code);
        }
        catch(Exception ex)
        {
            this.setTicker(new Ticker("Could not fetch the profile: " + ex.getMessage()));
            return;
        }
    }// requestAlias

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == cancelCommand)
        {
            // Cancel closes the dialog with code 1 and "Skip".
            dialogListener.OnCloseDialog(1, "Skip");
        }
        else if(command == null && displayable == null)
        {
            display.setCurrent(this);
        }
    }
}
