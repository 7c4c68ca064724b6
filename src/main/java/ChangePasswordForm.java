/*
 * Presents old, new and confirm password fields, a Save button, a status line and a length note
 * for changing the account password. Save is handled by a PasswordSaveHandler built with this
 * form. It reaches the fields, status item, settings and busy flag through the static accessors at
 * the end, and isInvalidPassword supplies the password rule. Cancel reports result 1 with "SKIP"
 * through the listener's OnCloseDialog, and while busy is set every form command is ignored and
 * traced.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChangePasswordForm
        extends Form
        implements CommandListener {
    private Display display;
    private MessengerListener listener;
    private WextClient settings;
    private Command saveCommand;
    private Command cancelCommand;
    private boolean busy;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmField;
    private StringItem statusItem;
    private StringItem saveItem;
    public String oldPassword;
    public String newPassword;
    public String confirmPassword;
    private ItemCommandListener saveListener;


    // Returns true when the password is empty, shorter than 6 characters or contains a blank.
    static boolean isInvalidPassword(ChangePasswordForm form, String password) {
        // The first test compares references, so an equal but separate empty string is caught only
        // by compareTo. A null password fails the null check before compareTo is reached and so
        // counts as invalid. For example, "secret" is valid and "abc de" is not, because of its
        // blank.
        if (password
                != "" && password != null && password.compareTo(
                "") != 0) {
            if (password.length() < 6) {
                return true;
            }
            if (password.indexOf(" ") != -1) {
                return true;
            }
            return false;
        }
        return true;
    }


    public final void commandAction(Command command, Displayable d) {
        try {
            // Cancel is ignored while busy is set. The form does not set busy itself; resetBusy
            // clears it.
            if (busy) {
                listener.
                        Trace("Double action detected");
                return;
            }
            if (command == cancelCommand) {
                // Other form commands do nothing here; Save arrives through the item listener
                // instead.
                listener.OnCloseDialog(1, "SKIP");
            }
        }
        catch (Exception e) {
            listener.OnError("Error in composer:" + e.toString());
        }
    }

    public final void setStatus(String status) {
        statusItem.setText(status);
    }

    public ChangePasswordForm(Display display, MessengerListener listener, WextClient manager,
                              boolean login) {
        super("Change Password");
        saveListener = new PasswordSaveHandler(this);
        this.listener = listener;
        this.display = display;
        settings = manager;

        busy = false;
        try {
            // Command.ITEM and Item.BUTTON make Save show as a
            // button on the form rather than as a soft key.
            saveCommand = new Command("Save", Command.ITEM, 2);
            // Save is an item, not a soft key, so its default command is handled by saveListener
            // rather than by this form's commandAction.
            saveItem = new StringItem("", "Save", Item.BUTTON);
            StringItem note = new StringItem("Note: ", "New password must be at least 6 characters", Item.PLAIN);
            saveItem.setDefaultCommand(saveCommand);
            saveItem.setItemCommandListener(saveListener);
            cancelCommand = new Command("Cancel", Command.BACK, 2);
            addCommand(cancelCommand);

            // TextField.PASSWORD masks the input; 50 is the maximum length.
            oldPasswordField = new TextField("Old Password: ", "", 50, TextField.PASSWORD);
            // The stored password is prefilled only when it is exactly 4 characters long.
            // Otherwise the user must type the old password.
            if (WextClient.getPassword().length() == 4) {
                oldPasswordField.setString(WextClient.getPassword());
            }
            newPasswordField = new TextField("New Password: ", "",
                                             50, TextField.PASSWORD);
            confirmField = new TextField(
                    "Confirm New: ", "", 50, TextField.PASSWORD);
            append(oldPasswordField);
            append(newPasswordField);
            append(confirmField);
            append(saveItem);
            statusItem = new StringItem("", "");
            append(statusItem);
            append(note);

            // The form shows itself as soon as it is built, and then registers for Cancel.
            this.display.setCurrent(this);
            setCommandListener(this);
        }
        catch (Exception e) {
            this.listener.OnError("error during message composer init " +
                                  e.toString());
        }
    }


    static Command getSaveCommand(ChangePasswordForm form) {
        return form.saveCommand;
    }


    static TextField getOldPasswordField(ChangePasswordForm form) {
        return form.oldPasswordField;
    }


    static TextField getNewPasswordField(ChangePasswordForm form) {
        return form.newPasswordField;
    }


    static TextField getConfirmField(ChangePasswordForm form) {
        return form.confirmField;
    }


    static StringItem getStatusItem(ChangePasswordForm form) {
        return form.statusItem;
    }


    /**
     * Always clears busy whatever value is passed, and returns false.
     */
    static boolean resetBusy(ChangePasswordForm form, boolean value) {
        return form.busy = false;
    }


    static WextClient getSettings(ChangePasswordForm form) {
        return form.settings;
    }
}
