/*
 * Collects an email address and a yes/no choice about receiving emails, with the stored email and
 * preference filled in, and registers them with the service. save trims the input, rejects a blank
 * or badly formed email with a hint, then calls WextClient.register with the stored first and last
 * names, the email and "1" or "0". Only after register returns does it store the email and close
 * the dialog with code 2 and "SAVED"; a register failure shows its message in the hint and keeps
 * the form open. Cancel closes with code 1 and "SKIP", and itemStateChanged strips line breaks
 * typed at the end of the email.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class WextMailForm extends Form implements CommandListener, ItemStateListener
{
    private StringItem saveItem;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField emailField;
    /**
     * Starts with the intro text and is overwritten with the validation hint or the registration
     * error.
     */
    private StringItem hintItem;
    private StringItem infoItem;
    /**
     * Index 0 is "yes" and index 1 is "no"; save sends "1" only when the selected label is "yes".
     */
    private ChoiceGroup receiveChoice;
    private WextClient settings;
    private Command saveCommand;
    private Command cancelCommand;
    /**
     * Receives the Save button's default command.
     */
    private ItemCommandListener itemListener;
    private MessengerListener dialogListener;
    
    public final void save() {
        final String firstName = this.firstNameField.getString().trim();
        final String lastName = this.lastNameField.getString().trim();
        final String email;
        // An email that is empty after trimming skips validation and ends at the hint below.
        if ((email = this.emailField.getString().trim()) != "" && email != null && email.compareTo("") != 0) {
            // Basic email format check
            final String reversed = new StringBuffer(email).reverse().toString();
            boolean valid = false;
            if (email != null && email.length() != 0 && email.indexOf("@") != -1) {
                final int length = email.length();
                final int atIndex = email.indexOf("@");
                final int charsAfterLastDot = reversed.indexOf(".");
                final String localPart = email.substring(0, atIndex);
                final String domain = email.substring(atIndex + 1, length);
                if (localPart.length() != 0 && domain.length() != 0) {
                    boolean doubleDot = false;
                    // Compares each adjacent pair of characters and stops at the first "..".
                    for (int n = 0; email.length() - 1 > n; ++n) {
                        final char char1 = email.charAt(n);
                        final char char2 = email.charAt(n + 1);
                        if (char1 == '.' && char2 == '.') {
                            doubleDot = true;
                            break;
                        }
                    }
                    // Both the local part and the domain part are non-empty here, so atIndex - 1
                    // and atIndex + 1 are in range. Only the first '@' splits the address, and any
                    // further '@' in the domain part rejects it.
                    valid = !doubleDot
                            && email.charAt(atIndex - 1) != '.'
                            && email.charAt(0) != '.'
                            && email.charAt(atIndex + 1) != '.'
                            && domain.indexOf("@") == -1
                            && charsAfterLastDot >= 2;
                }
            }
            if (valid) {
                String receive = "0";
                // The selected label is compared case-insensitively against "yes".
                if (this.receiveChoice.getString(this.receiveChoice.getSelectedIndex()).toLowerCase().compareTo("yes") == 0) {
                    receive = "1";
                }
                // An exception from register is shown in the hint and the form stays open; setEmail
                // and the close with code 2 run only when register returned normally.
                try {
                    this.settings.register(firstName, lastName, email, receive);
                    WextClient.setEmail(email);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.hintItem.setText("Not saved: " + ex.getMessage());
                    return;
                }
                this.dialogListener.OnCloseDialog(2, "SAVED");
                return;
            }
        }
        // Reached for a blank email or one that failed the format checks.
        this.hintItem.setText("Please enter a valid email, it is private and only your friends can email you.");
    }
    
    /**
     * Each stored value falls back to an empty string when reading it throws, so the form opens
     * even without saved details.
     */
    public WextMailForm(final Display display, final MessengerListener dialogListener, final WextClient settings, final boolean firstTime) {
        super("Wext Mail");
        this.itemListener = new WextMailSaveListener(this);
        this.dialogListener = dialogListener;
        this.settings = settings;
        String firstName;
        try {
            firstName = WextClient.getFirstName();
        }
        catch (Exception ex) {
            firstName = "";
        }
        String lastName;
        try {
            lastName = WextClient.getLastName();
        }
        catch (Exception ex2) {
            lastName = "";
        }
        String email;
        try {
            email = WextClient.getEmail();
        }
        catch (Exception ex3) {
            email = "";
        }
        this.firstNameField = new TextField("First Name: ", firstName, 50, 0);
        this.lastNameField = new TextField("Last Name: ", lastName, 50, 0);
        this.saveCommand = new Command("Save", Command.ITEM, 2);
        this.cancelCommand = new Command("Cancel", Command.BACK, 2);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.cancelCommand);
        this.emailField = new TextField("Email: ", email, 50, 0);
        (this.receiveChoice = new ChoiceGroup("Receive emails", Choice.EXCLUSIVE)).append("yes", null);
        this.receiveChoice.append("no", null);
        try {
            // A failure in reading the preference is printed and leaves the group's default
            // selection unchanged.
            if (WextClient.isReceiveEmails()) {
                this.receiveChoice.setSelectedIndex(0, true);
            }
            else {
                this.receiveChoice.setSelectedIndex(1, true);
            }
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
        }
        this.append(this.emailField);
        this.append(this.receiveChoice);
        (this.saveItem = new StringItem("", "Save", Item.BUTTON)).setDefaultCommand(this.saveCommand);
        this.saveItem.setItemCommandListener(this.itemListener);
        this.append(this.saveItem);
        this.hintItem = new StringItem("", "Get Wext on your email for free.");
        this.append(this.hintItem);
        this.infoItem = new StringItem("", "We will send your password to this email incase you forget it.");
        this.append(this.infoItem);
        // The form makes itself current while being constructed, so callers do not need to call
        // setCurrent.
        display.setCurrent(this);
        this.setCommandListener(this);
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // Cancel closes the dialog with code 1 and "SKIP" without registering anything.
        if (command == this.cancelCommand) {
            this.dialogListener.OnCloseDialog(1, "SKIP");
            return;
        }
        if (command == this.saveCommand) {
            System.out.println("Saves");
            this.dialogListener.OnCloseDialog(2, "SAVED");
        }
    }
    
    /**
     * Removes one trailing "\n" and then one trailing "\r", so "x\r\n" typed into the email field
     * ends up as "x".
     */
    public final void itemStateChanged(final Item item) {
        if (item == this.emailField && ((TextField)item).getString().endsWith("\n")) {
            final String string;
            final String substring = (string = ((TextField)item).getString()).substring(0, string.length() - 1);
            ((TextField)item).setString(substring);
        }
        if (item == this.emailField && ((TextField)item).getString().endsWith("\r")) {
            final String string2;
            final String substring2 = (string2 = ((TextField)item).getString()).substring(0, string2.length() - 1);
            ((TextField)item).setString(substring2);
        }
    }
}
