/*
 * Validates and saves the profile form when its Save button fires. It reads first name, last name
 * and email, and reports the first missing one in the form's privacy item before checking the
 * email's shape. A valid entry is sent through the user store's register and copied into
 * WextClient's static profile values. The dialog is then closed with OnCloseDialog(2, "SAVED") and
 * the busy flag is cleared. Every field and collaborator is reached through ProfileForm's static
 * accessors.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ProfileSaveListener implements ItemCommandListener {
    private final ProfileForm profile;

    ProfileSaveListener(ProfileForm profile) {
        this.profile = profile;
    }

    @Override
    public final void commandAction(Command command, Item item) {
        // The command is not checked, so any item command on the button triggers a save.
        try {
            String fname = ProfileForm.getFirstNameField(this.profile).getString().trim();
            String lname = ProfileForm.getLastNameField(this.profile).getString().trim();
            String email = ProfileForm.getEmailField(this.profile).getString().trim();
            boolean gotEmail = true;
            if (fname == "" || fname == null || fname.compareTo("") == 0) {
                ProfileForm.getPrivacyItem(this.profile).setText("Please enter your first name, friends only can see it.");
            } else if (lname == "" || lname == null || lname.compareTo("") == 0) {
                ProfileForm.getPrivacyItem(this.profile).setText("Please enter your last name, friends only can see it.");
            } else if (email == "" || email == null || email.compareTo("") == 0) {
                ProfileForm.getPrivacyItem(this.profile).setText("Please enter a valid email, it is private and only your friends can email you.");
            } else {
                int i = 0;
                int dindex = 0;
                boolean success = true;
                // The reversed copy lets indexOf find the last dot, because its index there equals
                // the number of characters after that dot.
                String reversed = new StringBuffer(email).reverse().toString();
                if (email == (null) || email.length() == 0 || email.indexOf("@") == -1) {
                    success = false;
                }
                // Later checks index around the '@', so they only run once it is known to be there
                if (success) {
                    int len = email.length();
                    int pos = email.indexOf("@");
                    dindex = reversed.indexOf(".");
                    String username = email.substring(0, pos);
                    String domain = email.substring(pos + 1, len);
                    if (username.length() == 0 || domain.length() == 0) {
                        success = false;
                    }
                    // Because username and domain are both non-empty, pos - 1 and pos + 1 below
                    // stay inside the string.
                    if (success) {
                        for (i = 0; email.length() - 1 > i; i++) {
                            char firstcharater = email.charAt(i);
                            char nextcharater = email.charAt(i + 1);
                            if (firstcharater == '.' && nextcharater == '.') {
                                success = false;
                                break;
                            }
                        }
                        // Rejects a dot at the start, right before or right after the '@', and a
                        // second '@' anywhere after the first.
                        if (email.charAt(pos - 1) == '.' || email.charAt(0) == '.' || email.charAt(pos + 1) == '.' || domain.indexOf("@") != -1) {
                            success = false;
                        }
                        if (dindex < 2) {
                            success = false;
                        }
                    }
                }
                if (!success) {
                    ProfileForm.getPrivacyItem(this.profile).setText("Please enter a valid email, it is private and only your friends can email you.");
                    gotEmail = false;
                }
                if (gotEmail) {
                    String receive = "0";
                    // The selected entry's text decides the flag: "yes" in any letter case sends
                    // "1", and anything else sends "0".
                    if (ProfileForm.getReceiveEmailChoice(this.profile).getString(ProfileForm.getReceiveEmailChoice(this.profile).getSelectedIndex()).toLowerCase().compareTo("yes") == 0) {
                        receive = "1";
                    }
                    ProfileForm.getUserStore(this.profile).register(fname, lname, email, receive);

                    WextClient.setFirstName(fname);
                    WextClient.setLastName(lname);
                    WextClient.setEmail(email);
                    ProfileForm.getDialogHost(this.profile).OnCloseDialog(2, "SAVED");
                    ProfileForm.setBusy(this.profile, false);
                }
            }
        } catch (Exception t) {
            return;
        }
    }
}
