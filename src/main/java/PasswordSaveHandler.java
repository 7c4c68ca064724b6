/*
 * Handles the save command of a password-change screen by reading its three password fields,
 * trimming them and storing them back on the screen's fields. It then runs a chain of checks, and
 * each failed check writes a message to the status item and stops. Only when every check passes
 * are the values handed to the settings object's changePassword, after which a waiting message is
 * shown and resetBusy is called. The handler keeps no state of its own and reads and writes
 * everything through the screen's static accessors.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class PasswordSaveHandler implements ItemCommandListener {
    private final ChangePasswordForm screen;

    PasswordSaveHandler(ChangePasswordForm screen) {
        this.screen = screen;
    }

    @Override
    public final void commandAction(Command command, Item item) {
        // Any other command routed to this item is ignored, so only the screen's own save command
        // starts the checks.
        if (command != ChangePasswordForm.getSaveCommand(this.screen)) {
            return;
        }
        try {
            this.screen.oldPassword = ChangePasswordForm.getOldPasswordField(this.screen).getString().trim();
            this.screen.newPassword = ChangePasswordForm.getNewPasswordField(this.screen).getString().trim();
            this.screen.confirmPassword = ChangePasswordForm.getConfirmField(this.screen).getString().trim();
            ChangePasswordForm.getStatusItem(this.screen).setLabel("Result: ");
            // Fewer than 4 characters after trimming, such as "abc", stops here before the other
            // fields are examined.
            if (this.screen.oldPassword.length() < 4) {
                ChangePasswordForm.getStatusItem(this.screen).setText(
                        "Please enter your Old Password");
                return;
            }
            if (ChangePasswordForm.isInvalidPassword(this.screen, this.screen.newPassword)) {
                ChangePasswordForm.getStatusItem(this.screen).setText(
                        "New Password cannot contain spaces and must be at least 6 characters.");
                return;
            }
            if (ChangePasswordForm.isInvalidPassword(this.screen, this.screen.confirmPassword)) {
                ChangePasswordForm.getStatusItem(this.screen).setText(
                        "New Password (Confirm) cannot contain spaces and must be at least 6 characters.");
                return;
            }
            // compareTo is zero only for identical strings, so "secret1" against "Secret1" counts
            // as a mismatch.
            if (this.screen.newPassword.compareTo(this.screen.confirmPassword) != 0) {
                ChangePasswordForm.getStatusItem(this.screen).setText(
                        "New Passwords do not match!");
                return;
            }
            ChangePasswordForm.getSettings(this.screen).changePassword(this.screen.oldPassword,
                    this.screen.newPassword);
            ChangePasswordForm.getStatusItem(this.screen).setText("Please wait...");
            ChangePasswordForm.resetBusy(this.screen, false);
        } catch (Exception e) {
            return;
        }
    }
}
