/*
 * Shows and edits the user's profile: first name, last name, email and a yes/no choice for
 * receiving emails, prefilled from WextClient's static values. The Save button is an item whose
 * default command goes to ProfileSaveListener, which reads the fields back through the static
 * accessors at the end of this class. The form's own command listener handles only Cancel. When
 * the profile is marked as first time and this is not a first-time setup, the constructor asks the
 * user store for the profile and shows a ticker, and fillFields can later overwrite the fields
 * with supplied values. Trailing line breaks in the text fields are stripped as they change.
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
import javax.microedition.lcdui.Ticker;

public final class ProfileForm extends Form implements CommandListener, ItemStateListener {
    private ItemCommandListener saveListener = new ProfileSaveListener(this);
    private Display display;
    private WextListener dialogHost;
    private WextClient userStore;
    private Command saveCommand;
    private Command cancelCommand;
    private StringItem saveItem;
    private boolean busy;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField emailField;
    private StringItem privacyItem;
    private ChoiceGroup receiveEmailChoice;

    public ProfileForm(Display display, WextListener dialogHost, WextClient userStore, boolean firstTime) {
        super("Set Profile");
        // Registered before any field is appended, so edits to every field below reach
        // itemStateChanged.
        super.setItemStateListener(this);

        this.dialogHost = dialogHost;
        this.display = display;
        this.userStore = userStore;
        this.busy = false;

        try {
            // A failed profile request is only printed, and the form is still built.
            if (WextClient.isProfileFirstTime() && !firstTime) {
                setTicker(new Ticker("Fetching Profile... Please Wait..."));
                this.userStore.requestAccountInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.saveCommand = new Command("Save", Command.ITEM, 2);
            this.cancelCommand = new Command("Cancel", Command.ITEM, 2);
            // During first-time setup the form gets no Cancel command.
            if (!firstTime) {
                addCommand(this.cancelCommand);
            }

            // Each getter failure falls back to an empty string, so one bad value does not stop
            // the form from being built.
            String fName = "";
            try {
                fName = WextClient.getFirstName();
            } catch (Exception e) {
                fName = "";
            }
            String lName = "";
            try {
                lName = WextClient.getLastName();
            } catch (Exception e2) {
                lName = "";
            }
            String email = "";
            try {
                email = WextClient.getEmail();
            } catch (Exception e3) {
                email = "";
            }
            if (fName == "" || fName == null || fName.compareTo("") == 0) {
                fName = "";
            }
            // Values are cut to 50 characters because the text fields below hold at most 50, and a
            // longer initial text would make the TextField constructor throw.
            if (fName.length() > 50) {
                fName = fName.substring(0, 50);
            }
            if (lName != "" && lName != null && lName.compareTo("") != 0) {
                if (lName.length() > 50) {
                    lName = lName.substring(0, 50);
                }
            } else {
                lName = "";
            }
            if (email != "" && email != null && email.compareTo("") != 0) {
                if (email.length() > 50) {
                    email = email.substring(0, 50);
                }
            } else {
                email = "";
            }
            this.firstNameField = new TextField("First Name: ", fName, 50, TextField.ANY);
            this.lastNameField = new TextField("Last Name: ", lName, 50, TextField.ANY);
            this.emailField = new TextField("Email: ", email, 50, TextField.ANY);
            // Choice.EXCLUSIVE: exactly one of yes (index 0) and no (index 1) is
            // selected.
            this.receiveEmailChoice = new ChoiceGroup("Receive emails", Choice.EXCLUSIVE);
            this.receiveEmailChoice.append("yes", null);
            this.receiveEmailChoice.append("no", null);
            if (WextClient.isReceiveEmails()) {
                this.receiveEmailChoice.setSelectedIndex(0, true);
            } else {
                this.receiveEmailChoice.setSelectedIndex(1, true);

            }
            append(this.firstNameField);
            append(this.lastNameField);
            append(this.emailField);
            append(this.receiveEmailChoice);
            // Save is only the button's default command and is
            // never added to the form, so it reaches ProfileSaveListener and not commandAction.
            this.saveItem = new StringItem("", "Save", Item.BUTTON);
            this.saveItem.setDefaultCommand(this.saveCommand);
            this.saveItem.setItemCommandListener(this.saveListener);
            append(this.saveItem);
            this.privacyItem = new StringItem("Privacy:", "Only friends can see your profile.");
            append(this.privacyItem);
            this.display.setCurrent(this);
            setCommandListener(this);
        } catch (Exception e4) {
            this.dialogHost.OnError("error during message composer init " + e4.toString());
        }
    }

    @Override
    public final void commandAction(Command command, Displayable wext) {
        try {
            // While busy, every command is only traced. Otherwise only Cancel has an effect,
            // closing the dialog with OnCloseDialog(1, "SKIP").
            if (this.busy) {
                this.dialogHost.Trace("Double action detected");
            }
            else if (command == this.cancelCommand) {
                this.dialogHost.OnCloseDialog(1, "SKIP");
            }
        } catch (Exception e) {
            this.dialogHost.OnError("Error in composer:" + e.toString());
        }
    }

    /**
     * Overwrites all four inputs, where receiveEmail "1" selects yes and any other value selects
     * no. The strings are set directly, so each must fit in 50 characters or setString throws.
     */
    public final void fillFields(String fname, String lname, String email, String receiveEmail) {
        this.firstNameField.setString(fname);
        this.lastNameField.setString(lname);
        this.emailField.setString(email);
        System.out.println("receiveEmail= " + receiveEmail );
        if (receiveEmail.compareTo("1") == 0) {
            this.receiveEmailChoice.setSelectedIndex(0, true);
        } else {
            this.receiveEmailChoice.setSelectedIndex(1, true);
        }
    }

    @Override
    public final void itemStateChanged(Item item) {
        if (item == this.firstNameField || item == this.lastNameField || item == this.emailField) {
            String temp;
            // Removes one trailing "\n" and then one trailing "\r", re-reading the text in
            // between. So "abc\r\n" becomes "abc", while "abc\n\r" loses only the "\r" and keeps
            // "abc\n".
            if (((TextField)item).getString().endsWith("\n")) {
                temp = ((TextField)item).getString();
                ((TextField)item).setString(temp.substring(0, temp.length() - 1));
            }
            if (((TextField)item).getString().endsWith("\r")) {
                temp = ((TextField)item).getString();
                ((TextField)item).setString(temp.substring(0, temp.length() - 1));
            }
        }
    }

    /**
     * These package-level accessors give ProfileSaveListener access to the form's private fields.
     */
    static TextField getFirstNameField(ProfileForm profile) {
        return profile.firstNameField;
    }

    static TextField getLastNameField(ProfileForm profile) {
        return profile.lastNameField;
    }

    static TextField getEmailField(ProfileForm profile) {
        return profile.emailField;
    }

    static StringItem getPrivacyItem(ProfileForm profile) {
        return profile.privacyItem;
    }

    static ChoiceGroup getReceiveEmailChoice(ProfileForm profile) {
        return profile.receiveEmailChoice;
    }

    static WextClient getUserStore(ProfileForm profile) {
        return profile.userStore;
    }

    static WextListener getDialogHost(ProfileForm profile) {
        return profile.dialogHost;
    }

    // Always clears the flag, whatever value is passed
    static boolean setBusy(ProfileForm profile, boolean value) {
        profile.busy = false;
        return false;
    }
}
