import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Username (PIN) screen from More... The Save button goes to UsernameItemListener, which calls
 * submitUsername; Save is also a screen command. submitUsername asks the server whether the
 * username is free. The answer (1,48) is shown in resultItem by Wextlet.onPinAVResponse, and when
 * the username is free WextClient sends it with the profile fields and the screen closes.
 */
public final class UsernameForm extends Form implements CommandListener
{
    private ItemCommandListener itemListener = new UsernameItemListener(this);
    private MessengerListener dialogListener;
    private WextClient settings;

    private TextField pinField;
    private StringItem saveItem;
    StringItem resultItem;
    Command saveCommand;
    private Command cancelCommand;

    public UsernameForm(Display display, MessengerListener dialogListener, WextClient settings)
    {
        super("Username");
        this.dialogListener = dialogListener;
        this.settings = settings;

        saveCommand = new Command("Save", Command.ITEM, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);

        // Starts with the username kept from the last save or profile fetch.
        pinField = new TextField("Username (PIN): ", WextClient.getSettingText("Wext.Profile.PIN"), 30, TextField.ANY);

        saveItem = new StringItem("", "Save", Item.BUTTON);
        saveItem.setDefaultCommand(saveCommand);
        saveItem.setItemCommandListener(itemListener);

        resultItem = new StringItem("", "");
        StringItem note = new StringItem("Note: ", "Friends can add you as a Wexter by your username");

        append(pinField);
        append(saveItem);
        append(resultItem);
        append(note);

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Keeps the username as the setting Wext.Profile.PIN, which WextClient sends once the server
     * says it is free, and asks the server whether it is.
     */
    public final void submitUsername()
    {
        String pin = pinField.getString().trim();
        if (pin.length() == 0)
        {
            resultItem.setText("Please enter a username");
            return;
        }
        resultItem.setText("Checking username. Please wait...");
        WextClient.setSetting("Wext.Profile.PIN", pin);
        settings.sendPin(pin);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == saveCommand)
        {
            submitUsername();
        }
        else if (command == cancelCommand)
        {
            // Any close code returns to the conversations.
            dialogListener.OnCloseDialog(1, "SKIP");
        }
    }
}
