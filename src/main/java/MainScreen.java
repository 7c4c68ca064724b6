import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registration form (setup "Step 1: Register"). Register works in two steps. proceed() first
 * checks that the number belongs to this phone: a code goes by SMS to the entered number on the
 * port of the SmsReceiver that Wextlet started. When that SMS arrives, SmsReceiver calls
 * confirmRegistration and offers Register again, and register() then sends the number, the code
 * and the country to the server. The answer arrives as Wextlet.OnRegistered, or as OnWextError,
 * which shows its message here through setMessage.
 *
 * The Register button and the "Terms of Use" link go to LinkCommandListener until the number is
 * confirmed; from then on the button goes to RegisterCommandListener, as does the "Privacy Policy"
 * link. The same steps are on the screen commands handled in commandAction.
 */
public final class MainScreen extends Form implements CommandListener, ItemStateListener
{
    /**
     * The form that is responsible for handling the dialog.
     */
    private MessengerListener dialogListener;
    private WextClient settings;
    Display display;
    private CountryList countries = new CountryList();

    private ChoiceGroup countryChoice;
    private TextField phoneField;
    private StringItem registerItem;
    private StringItem statusItem;
    private StringItem noteItem;
    private StringItem linkItem;
    private StringItem privacyItem;
    Gauge progressGauge;

    /**
     * The number in international form, set when the SMS check starts. Wextlet passes it on to
     * Sign In.
     */
    public String phoneNumber;
    private String country;
    private String code;

    Command linkCommand;
    Command privacyCommand;
    // Starts the SMS check.
    private Command registerCommand;
    // Sends the confirmed registration to the server.
    private Command registerCommandItem;
    private Command cancelCommand;

    public MainScreen(MessengerListener dialogListener, WextClient settings, Display display)
    {
        super("Register");
        this.dialogListener = dialogListener;
        this.settings = settings;
        this.display = display;

        registerCommand = new Command("Register", Command.ITEM, 1);
        registerCommandItem = new Command("Register", Command.ITEM, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        linkCommand = new Command("Terms of Use", Command.ITEM, 2);
        privacyCommand = new Command("Privacy Policy", Command.ITEM, 2);

        String[] names = countries.getNames();
        countryChoice = new ChoiceGroup("Country: ", Choice.POPUP, names, null);
        // The country found from the IP address is selected when the table has it; otherwise
        // " OTHER", the last entry, stays selected.
        countryChoice.setSelectedIndex(names.length - 1, true);
        String ipCountry = dialogListener.getIPCountry();
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(ipCountry))
                countryChoice.setSelectedIndex(i, true);
        }
        // Up to 19 characters, restricted to phone-number input.
        phoneField = new TextField("Phone Number:", "", 19, TextField.PHONENUMBER);
        itemStateChanged(countryChoice);

        registerItem = new StringItem("", "Register", Item.BUTTON);
        registerItem.setDefaultCommand(registerCommand);
        registerItem.setItemCommandListener(new LinkCommandListener(this));

        statusItem = new StringItem("", "");
        noteItem = new StringItem("Note: ", "A text message is sent to this number to check that it is this phone's number.");
        progressGauge = new Gauge("", false, 100, 0);

        linkItem = new StringItem("", "Terms of Use", Item.HYPERLINK);
        linkItem.setDefaultCommand(linkCommand);
        linkItem.setItemCommandListener(new LinkCommandListener(this));

        privacyItem = new StringItem("", "Privacy Policy", Item.HYPERLINK);
        privacyItem.setDefaultCommand(privacyCommand);
        privacyItem.setItemCommandListener(new RegisterCommandListener(this));

        append(countryChoice);
        append(phoneField);
        append(registerItem);
        append(statusItem);
        append(noteItem);
        append(progressGauge);
        append(linkItem);
        append(privacyItem);

        addCommand(registerCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void itemStateChanged(Item item)
    {
        // Only the exact entry " OTHER", with its leading space, asks for the country code.
        if (countryChoice.getString(countryChoice.getSelectedIndex()).compareTo(" OTHER") == 0)
            phoneField.setLabel("Phone Number: (with country code)");
        else
            phoneField.setLabel("Phone Number:");
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == cancelCommand)
        {
            // Close code 0 returns to the setup list.
            dialogListener.OnCloseDialog(0, null);
        }
        else if (command == registerCommand)
        {
            proceed();
        }
        else if (command == registerCommandItem)
        {
            register();
        }
    }

    /**
     * First step: sends a random code by SMS to the entered number, on the SmsReceiver's port.
     * Register and Cancel are taken off the screen until SmsReceiver puts them back with the
     * result of the check.
     */
    public final void proceed()
    {
        String number = phoneField.getString().trim();
        if (number.length() == 0)
        {
            setMessage("Please enter your phone number");
            return;
        }
        // With no receiver running, no confirmation could ever come back.
        if (!dialogListener.getThrReceiver().isAlive())
        {
            setMessage("SMS verification Error: this phone cannot receive the check message");
            return;
        }
        country = countryChoice.getString(countryChoice.getSelectedIndex());
        phoneNumber = countries.normalizeNumber(country, number);
        // As in Sign In, " OTHER" takes the country from the number itself.
        if (country.compareTo(" OTHER") == 0)
            country = countries.countryFromNumber(phoneNumber);
        code = Integer.toString(100000 + new Random().nextInt(900000));

        SmsReceiver receiver = dialogListener.getSMSReceiver();
        receiver.setScreen(this);
        removeCommand(registerCommand);
        removeCommand(cancelCommand);
        setMessage("");
        noteItem.setText("Checking your phone number by SMS. Please wait...");
        progressGauge.setValue(20);

        SmsSender sender = new SmsSender();
        sender.setOwner(this);
        sender.sendSmsWithPort(getCheckText(), phoneNumber, receiver.getPort());
    }

    /**
     * Called by SmsReceiver when the check message has arrived: the Register button now sends the
     * registration.
     */
    public final void confirmRegistration()
    {
        registerItem.setItemCommandListener(new RegisterCommandListener(this));
        progressGauge.setValue(40);
    }

    /**
     * Second step: the confirmed registration goes to the server.
     */
    public final void register()
    {
        setMessage("Registering. Please wait...");
        progressGauge.setValue(60);
        try
        {
            WextClient.setCountry(country);
            settings.sendConfirmedRequest(phoneNumber, code, country);
        }
        catch (Exception ex)
        {
            setMessage("Error on registering: " + ex.getMessage());
        }
    }

    public final void setMessage(String message)
    {
        statusItem.setText(message);
    }

    /**
     * The text of the check SMS that proceed() sends; SmsReceiver confirms only this text.
     */
    public final String getCheckText()
    {
        return "Wext code " + code;
    }

    public final StringItem getStatusItem()
    {
        return statusItem;
    }

    public final StringItem getNoteItem()
    {
        return noteItem;
    }

    public final Command getRegisterCommand()
    {
        return registerCommand;
    }

    public final Command getRegisterCommandItem()
    {
        return registerCommandItem;
    }

    public final Command getCancelCommand()
    {
        return cancelCommand;
    }

    /**
     * Static accessor that gives the link listeners access to the private listener.
     */
    static MessengerListener getDialogListener(MainScreen x0)
    {
        return x0.dialogListener;
    }
}
