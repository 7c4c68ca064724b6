/*
 * Handles item commands on the sign-in form. The privacy command opens the terms page through the
 * form's dialog host. Any other command normalises the entered phone number with the chosen
 * country, stores it and the password as new credentials, and then sets the client country.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class PasswordCheckListener
        implements ItemCommandListener {
    private final SignInForm owner;

    PasswordCheckListener(SignInForm owner) {
        this.owner = owner;
    }


    public final void commandAction(Command command, Item item) {
        if (command == owner.privacyCommand) {
            SignInForm.getDialogHost(owner).GoToUrl(ProtocolConstants.TERMS_URL);
            return;
        }
        try {
            owner.messageItem.setText("Checking password. Please wait...");

            String phone = owner.countries.normalizeNumber(owner.countryChoice.getString(owner.countryChoice.
                    getSelectedIndex()), owner.phoneField.getString());
            // Credentials are changed before the country is set, so if changeCredentials throws,
            // the country stays as it was.
            SignInForm.getSettings(owner).changeCredentials(phone, owner.passwordField.getString());

            String countryCode = owner.countryChoice.getString(owner.countryChoice.getSelectedIndex());
            // For the " OTHER" entry, with its leading space, the country is derived from the
            // typed phone number instead.
            if (countryCode.compareTo(" OTHER") == 0) {
                countryCode = owner.countries.countryFromNumber(owner.phoneField.getString());
            }
            WextClient.setCountry(countryCode);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is shown on the form's message item in place of the waiting text.
            owner.messageItem.setText("execption:" + ex.getMessage());
        }
    }
}
