/*
 * Collects a country, phone number and password for signing in. The constructor may put the
 * country from dialogHost.getIPCountry at the top of the popup and select it, and then uses the
 * phone label without the country-code hint. The Sign in and Privacy Policy items go to a
 * PasswordCheckListener, which gets dialogHost and settings through the static accessors. This
 * form handles only Cancel and label changes itself.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SignInForm extends Form implements CommandListener, ItemStateListener
{

    /**
     * Built with this before the constructor body sets any field.
     */
    private ItemCommandListener itemListener = new PasswordCheckListener(this);
    /**
     * The form that is responsible for handling the dialog.
     */
    private MessengerListener dialogHost;
    CountryList countries = new CountryList();
    /**
     * Static, so every instance's Sign in button uses the same command object.
     */
    private static final Command signInCommand = new Command("Sign in", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

    private WextClient settings;

    ChoiceGroup countryChoice;
    TextField phoneField;
    TextField passwordField;
    StringItem messageItem;
    private StringItem privacyItem;
    private StringItem signInItem;
    Command privacyCommand;

    public SignInForm(MessengerListener dialogHost, WextClient settings, String phonenumber)
    {
        super("Sign in");
        this.dialogHost = dialogHost;

        this.settings = settings;

        messageItem = new StringItem("", "");
        setMessage("Enter password sent in SMS or your existing password");


        String[] ca = countries.getNames();
        countryChoice = new ChoiceGroup("Country: ", Choice.POPUP, ca, null);

        boolean addedCountry = false;
        try
        {
            String country = dialogHost.getIPCountry();
            // The reply "error", or any exception, leaves addedCountry false and the popup as it
            // was.
            if (country.compareTo("error") != 0)
            {
                countryChoice.insert(0, country, null);
                countryChoice.setSelectedIndex(0, true);
                addedCountry = true;
                // Filled in from the stored alias, up to 19 characters, with phone-number input.
                phoneField = new TextField("Phone Number:", WextClient.getAlias(), 19, TextField.PHONENUMBER);

            }
        }
        catch (Exception ex)
        {
        }

        if (!addedCountry)
        {
            phoneField = new TextField("Phone Number: (with country code)", WextClient.getAlias(), 19, TextField.PHONENUMBER);
        }
        
        // A given number replaces the stored alias in the field.
        if(phonenumber !=null)
        {
            phoneField.setString(phonenumber);
        }

        privacyCommand = new Command("Privacy Policy", Command.EXIT, 1);

        passwordField = new TextField("Password:", "", 50, TextField.PASSWORD);

        signInItem = new StringItem("", "Sign in", StringItem.BUTTON);

        signInItem.setDefaultCommand(signInCommand);

        signInItem.setItemCommandListener(itemListener);

        privacyItem = new StringItem("", "Privacy Policy", StringItem.HYPERLINK);

        privacyItem.setDefaultCommand(privacyCommand);

        privacyItem.setItemCommandListener(itemListener);


        append(countryChoice);
        append(phoneField);
        append(passwordField);
        append(signInItem);
        append(messageItem);
        append(privacyItem);

        this.addCommand(cancelCommand);

        this.setCommandListener(this);

        this.setItemStateListener(this);
    }

    public final void itemStateChanged(Item item)
    {
        // Checks the selection after any item changes. Only the entry " OTHER", with its leading
        // space, gets the country-code hint.
        if (countryChoice.getString(countryChoice.getSelectedIndex()).compareTo(" OTHER") == 0)
        {
            phoneField.setLabel("Phone Number: (with country code)");
        }

        else
        {

            phoneField.setLabel("Phone Number:");
        }

    }

    public final void setMessage(String message)
    {
        messageItem.setText(message);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        try
        {
            if (command == cancelCommand)
            {
                // Cancel closes with code 0 and no text.
                dialogHost.OnCloseDialog(0, null);
            }
        }
        catch (Exception ex)
        {
            // The exception text is shown in the message line under the buttons.
            messageItem.setText("Error on updating values..." + ex.toString());
        }
    }

    static MessengerListener getDialogHost(SignInForm form)
    {
        return form.dialogHost;
    }

    static WextClient getSettings(SignInForm form)
    {
        return form.settings;
    }

}
