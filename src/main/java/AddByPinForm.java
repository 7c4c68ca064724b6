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
 * Adds a Wexter by username (PIN), from Wexters > Add Wexter. The Add button goes to
 * AddByPinItemListener, which calls submit; Add is also a screen command. The server answers with
 * Wextlet.onAddWexterByPin, which either shows the Wexters list with the new contact or opens this
 * form again with the returned fields and its message. Back returns to the Wexters list.
 */
public final class AddByPinForm extends Form implements CommandListener
{
    private ItemCommandListener itemListener = new AddByPinItemListener(this);
    private MessengerListener dialogListener;
    private WextClient settings;

    TextField firstNameField;
    TextField lastNameField;
    TextField pinField;
    StringItem messageItem;
    private StringItem addItem;
    private Command itemCommand;
    private Command backCommand;

    public AddByPinForm(Display display, MessengerListener dialogListener, WextClient settings)
    {
        super("Add Wexter");
        this.dialogListener = dialogListener;
        this.settings = settings;

        itemCommand = new Command("Add", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 1);

        pinField = new TextField("Username (PIN): ", "", 30, TextField.ANY);
        firstNameField = new TextField("First Name: ", "", 50, TextField.ANY);
        lastNameField = new TextField("Last Name: ", "", 50, TextField.ANY);

        addItem = new StringItem("", "Add", Item.BUTTON);
        addItem.setDefaultCommand(itemCommand);
        addItem.setItemCommandListener(itemListener);

        messageItem = new StringItem("", "");

        append(pinField);
        append(firstNameField);
        append(lastNameField);
        append(addItem);
        append(messageItem);

        addCommand(itemCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Sends the username with the names under which the Wexter is to be kept.
     */
    public final void submit()
    {
        String pin = pinField.getString().trim();
        if (pin.length() == 0)
        {
            messageItem.setText("Please enter the username of your friend");
            return;
        }
        messageItem.setText("Adding Wexter. Please wait...");
        settings.submitPinRegistration(pin, firstNameField.getString().trim(), lastNameField.getString().trim());
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == itemCommand)
        {
            submit();
        }
        else if (command == backCommand)
        {
            // Any close code returns to the Wexters list.
            dialogListener.OnCloseDialog(0, null);
        }
    }

    /**
     * Static accessor that lets AddByPinItemListener recognise the Add command.
     */
    static Command getItemCommand(AddByPinForm form)
    {
        return form.itemCommand;
    }
}
