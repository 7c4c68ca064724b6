/*
 * Shows one conversation with a contact and lets the user type and send replies from a single text
 * field. Sending copies the field text and the contact address into the fields of a
 * MessageComposer and calls its send with keepOpen set, so a successful send does not close the
 * dialog. The attach picker reports back through commandAction, which moves the chosen file into
 * the current composer and sends at once. Back saves the field as a draft keyed by the contact
 * address and returns to the chat list, or closes the dialog when the list is empty.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ConversationForm extends Form implements CommandListener, ItemStateListener
{
    StringItem statusItem;
    TextField messageField;
    private Command backCommand;
    private Command sendCommand;
    private MessageComposer composer;
    private Command attachCommand;
    String contactAddress;
    /**
     * Passed back to the app with close code 112 when Back leaves the conversation.
     */
    public Object contactData;
    private Wextlet app;
    private Display display;
    private WextClient settings;
    /**
     * Set when Attach is chosen; commandAction recognises the picker's result by comparing the
     * displayable against this reference.
     */
    private AttachFileForm picker;
    private Command liveOnCommand;
    private Command liveOffCommand;
    private Command profileCommand;
    private Command callCommand;
    /**
     * Conversation list whose selection is recorded on Back and which is shown again while it
     * still has entries.
     */
    private List _chatList;
    
    /**
     * The title starts as the contact address and becomes the stored status text when that is
     * non-empty. If reading the status throws, the title reads "No status". "Wext Support" becomes
     * "611" only after the title is set. When readOnly, no message field or commands are added.
     */
    public ConversationForm(final Wextlet app, final String contactAddress, final boolean readOnly, final Object contactData, final Display display, final WextClient settings, final List chatList) {
        super(contactAddress);
        this.statusItem = new StringItem("", "", Item.PLAIN);
        this.backCommand = new Command("Back", Command.BACK, 5);
        this.attachCommand = new Command("Attach a file", Command.ITEM, 6);
        this.liveOnCommand = new Command("Live Texting ON", Command.BACK, 9);
        this.liveOffCommand = new Command("Live Texting OFF", Command.BACK, 10);
        this.profileCommand = new Command("View Profile", Command.ITEM, 7);
        new Command("Save to Phonebook", Command.ITEM, 8);
        this.callCommand = new Command("Flash/Call", Command.ITEM, 8);
        String status;
        try {
            // The status key uses the address as passed in, before "Wext Support" is rewritten, so
            // the key keeps the name and not "611".
            status = WextClient.getSettingText(new StringBuffer().append("Wext.Status.").append(contactAddress).toString());
        }
        catch (Exception ex) {
            status = "No status";
        }
        if (status != null && status.compareTo("") != 0) {
            this.setTitle(status);
        }
        this._chatList = chatList;
        this.settings = settings;
        this.display = display;
        this.contactAddress = contactAddress;
        this.app = app;
        this.contactData = contactData;
        if (this.contactAddress.compareTo("Wext Support") == 0) {
            this.contactAddress = "611";
        }
        if (!readOnly) {
            this.messageField = new TextField("", "", 5000, TextField.ANY);
            // The draft is read under the rewritten address, so drafts for "Wext Support" are
            // keyed "611", matching the key Back saves under.
            this.messageField.setString(WextClient.loadDraft(this.contactAddress));
            this.append(this.messageField);
            this.sendCommand = new Command("Send", Command.OK, 1);
            this.addCommand(this.sendCommand);
            this.addCommand(this.attachCommand);
            this.addCommand(this.profileCommand);
            this.addCommand(this.backCommand);
            // The support contact gets every command except Flash/Call.
            if (this.contactAddress.compareTo("611") != 0) {
                this.addCommand(this.callCommand);
            }
        }
        this.setCommandListener(this);
        this.setItemStateListener(this);
        // This composer holds any attachment the picker supplies; Send replaces it with a new one
        // before sending.
        this.composer = new MessageComposer(display, app, settings);
    }
    
    /**
     * The composer is never shown; its send reads only these fields' strings. Its recipient list
     * is emptied and refilled with one field holding the contact address, so only this contact
     * receives the text. The input field is cleared afterwards in every case, because send catches
     * its own exceptions and returns nothing.
     */
    private void sendFromField() {
        this.statusItem = new StringItem("", new StringBuffer().append(this.messageField.getString()).append("\n").toString());
        this.composer.toField = new TextField("To: (mobile #) ", "", 50, TextField.ANY);
        this.composer.messageField = new TextField("Message: ", "", 5000, TextField.ANY);
        this.composer.messageField.setString(this.messageField.getString());
        this.composer.toField.setString(this.contactAddress);
        this.composer.recipientFields.removeAllElements();
        this.composer.recipientFields.addElement(this.composer.toField);
        this.composer.keepOpen = true;
        this.composer.send();
        this.messageField.setString("");
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.sendCommand) {
            // A fresh composer drops any attachment left from an earlier attach-and-send.
            this.composer = new MessageComposer(this.display, this.app, this.settings);
            this.sendFromField();
        }
        else if (command == this.callCommand) {
            // Dials through the app with a tel: URI, e.g. address 5551234 gives "tel:5551234".
            this.app.Call(new StringBuffer().append("tel:").append(this.contactAddress).toString());
        }
        else if (command == this.backCommand) {
            // Saving the draft first lets the constructor restore it through loadDraft when the
            // conversation is reopened.
            WextClient.saveDraft(this.contactAddress, this.messageField.getString());
            this.app.selectedConversation = this._chatList.getSelectedIndex();
            this.app.OnCloseDialog(112, this.contactData);
            // With entries left, the list becomes current again; with none, a second close is sent
            // with code 0 and null data.
            if (this._chatList.size() > 0) {
                this.app.currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
                this.display.setCurrent(this._chatList);
            }
            else {
                this.app.OnCloseDialog(0, null);
            }
        }
        else if (command == this.attachCommand) {
            // The picker is given this form as its listener; its result arrives in the displayable
            // == picker branch below.
            this.picker = new AttachFileForm(this.display, this.app, this.settings, this);
        }
        else if (command == this.profileCommand) {
            this.app.View_Profile(this.contactAddress);
        }
        else if (displayable == this.picker) {
            this.composer.attachmentData = this.picker.fileData;
            this.composer.attachmentType = this.picker.getMimeType();
            this.composer.attachmentOcs = this.picker.getFileSize();
            this.display.setCurrent(this);
            if (this.messageField.getString().compareTo("") == 0) {
                this.messageField.setString("Attached");
            }
            this.sendFromField();
        }
        else if (command == this.liveOnCommand) {
            // Swapping the two commands keeps only one of ON and OFF on the form at a time.
            this.removeCommand(this.liveOnCommand);
            this.addCommand(this.liveOffCommand);
        }
        else if (command == this.liveOffCommand) {
            this.removeCommand(this.liveOffCommand);
            this.addCommand(this.liveOnCommand);
        }
    }
    
    /**
     * Any item other than the message field is cast to MessageItem and its text printed; a failed
     * cast prints an error message instead.
     */
    public final void itemStateChanged(final Item item) {
        if (item != this.messageField) {
            try {
                final MessageItem messageItem = (MessageItem)item;
                System.out.println(new StringBuffer().append("KK.K_txt").append(messageItem.text).toString());
            }
            catch (Exception ex) {
                System.out.println("Error item state ");
            }
            return;
        }
        this.messageField.getString().endsWith(" ");
        // A trailing line break sends the message
        if (this.messageField.getString().endsWith("\n") || this.messageField.getString().endsWith("\r")) {
            // A length above 1 means there is text besides the break, e.g. "hi\n" (length 3) is
            // sent while "\n" alone (length 1) is just cleared. The break goes along with the
            // text, and the composer's send trims it off.
            if (this.messageField.getString().length() > 1) {
                this.commandAction(this.sendCommand, this);
            }
            else {
                this.messageField.setString("");
            }
        }
    }
}
