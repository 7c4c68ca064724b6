/*
 * Builds a one-screen form that takes a phone number and, on the Send Invite button, sends a fixed
 * invitation text to it by SMS and records the same text through WextClient's sendInvite.
 * The constructor lays out the phone field, button and help text, makes the form current and
 * registers itself for screen commands. The button's item command goes to InviteSendListener,
 * which calls back into sendInvite. Results and validation errors are shown by rewriting the help
 * item, and Back is passed up to the WextListener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Invite Screen - allows 1-click sending of invite SMS to a phone number
 */
public final class InviteForm extends Form implements CommandListener {
	private ItemCommandListener sendButtonListener = new InviteSendListener(this);
	private Display display;
	private WextListener dialogHost;
	private WextClient client;
	private Command sendCommand;
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private boolean sending;
	private TextField phoneField;
	private StringItem helpItem;
	private StringItem sendItem;


	public InviteForm(Display display, WextListener dialogHost, WextClient client) {
		super("Tell a Friend");
		this.dialogHost = dialogHost;
		this.display = display;
		this.client = client;
		sending = false;

		try {
			addCommand(backCommand);
			sendCommand = new Command("Send Invite", Command.ITEM, 2);

			// Add the text field
			phoneField = new TextField("Phone Number: ", "",  50, TextField.PHONENUMBER);
			append(phoneField);

			helpItem = new StringItem("Help:", "To add a friend put their phone number above & they will be invited.");

			// Send Button
			sendItem = new StringItem("","Send Invite", StringItem.BUTTON);
	    	sendItem.setDefaultCommand(sendCommand);
	    	sendItem.setItemCommandListener( sendButtonListener );
			append ( sendItem );
			append( helpItem );

			// The form shows itself here, so constructing it is enough to bring it on screen.
			this.display.setCurrent(this);
			setCommandListener(this);
		} catch (Exception e) {
			this.dialogHost.OnError("error during message composer init " + e.toString());
		}
	}

	public final void commandAction(Command command, Displayable wext) {
		try {
			if (command == sendCommand) {
				sendInvite();
			} else if (command == backCommand) {
				dialogHost.OnCloseDialog(0, null);
			} else {
				System.out.println("line 140");
				this.display.setCurrent(this);
			}
		} catch (Exception e) {
			dialogHost.OnError("Error in composer:" + e.toString());
		}
	}

	public final void sendInvite() {
		try {
			String phone	= phoneField.getString().trim();
			String inviteMsg= "Hey join me on wext so we can text for free, "
					+"download it from http://store.ovi.com/content/238052 ";


			if (phone == "" || phone == null || phone.compareTo("")==0 || inviteMsg == "" || inviteMsg.compareTo("") == 0) {
				// Nothing to send without a phone number

			} else {

				// Numbers under 5 characters are rejected, so "1234" only changes the help text.
				if (phone.length() < 5 ) {
					helpItem.setText("PHONE NUMBER INVALID");
				} else {
					String original=phone;
					SmsSender sms = new SmsSender();
					CountryList ph = new CountryList();

					// A number of 10 or more characters, such as "5551234567", only gains a
					// leading "+". Shorter ones are first converted with the user's country, and
					// the raw number is kept if that conversion throws.
					if (phone.length() < 10) {
						try {
							 phone = ph.toInternational(WextClient.getCountry(), phone);
						}catch(Exception e){
							System.out.println( "eee" + e.toString() );
						}
						if (!phone.startsWith("+")) {
							phone = "+" + phone;
						}
					} else {
						if (!phone.startsWith("+")) {
							phone = "+" + phone;
						}
					}

					// SEND THE invite SMS
					sms.sendSms(inviteMsg,phone);
					helpItem.setLabel("Success!");
					helpItem.setText(phone + " has been invited.  You can invite more friends if you like.");

					// The queued record uses the number as typed, not the converted or
					// "+"-prefixed form.
					client.sendInvite(original, inviteMsg, null, null, null, false);
				}
			}
			sending = false;
		} catch (Exception e) {
			helpItem.setLabel("Help:");
			helpItem.setText("The invite could not be sent: " + e.getMessage());
			return;
		}
	}
}
