/*
 * Composes a message to one or more recipients with at most one attachment. After construction,
 * one of initForm, loadMessage, loadReply, loadContact, addAliases or loadDraft fills the form:
 * recipient fields go first and are recorded in recipientFields in form order, then the body
 * field, a Send button and a status line follow. The More Recipients command and itemStateChanged
 * rely on that order, because they use a field's index in recipientFields as its form index. send
 * joins the non-blank recipient fields into a comma list and passes them, the trimmed body and the
 * attachment to WextClient.sendWext.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageComposer extends Form implements CommandListener, ItemStateListener
{
    private ItemCommandListener itemListener;
    private Display display;
    /**
     * Filled only by loadMessage from the "Recipients" header.
     */
    private String[] recipients;
    private Command backCommand;
    private MessengerListener dialogListener;
    public TextField messageField;
    public TextField toField;
    private StringItem sendItem;
    /**
     * Every recipient TextField, in form order; send reads only these, so a field appended without
     * being added here is never sent to.
     */
    public Vector recipientFields;
    /**
     * When true, a successful send skips the OnCloseDialog(0) call; ConversationForm sets it
     * before sending.
     */
    public boolean keepOpen;
    private WextClient settings;
    /**
     * Request id of the message being answered, passed to sendWext; stays null unless loadContact
     * or loadDraft sets it.
     */
    private String replyTo;
    public String attachmentType;
    /**
     * Taken from the picker's getFileSize or from a loaded payload's "OCS" value and passed to
     * sendWext unchanged.
     */
    public String attachmentOcs;
    public byte[] attachmentData;
    /**
     * True when a loaded message has a "WO" header; it changes the title and is passed to
     * sendWext.
     */
    private boolean woOutgoing;
    /**
     * Keeps a second paperclip and command pair from being added when another file is picked.
     */
    private boolean attachmentShown;
    private AttachFileForm picker;
    private Command attachCommand;
    private StringItem statusItem;
    private static final Command sendCommand = new Command("Send", Command.ITEM, 2);
    private static final Command moreRecipientsCommand = new Command("More Recipients", Command.ITEM, 3);
    private static final Command previewCommand;
    private static final Command removeAttachCommand;
    private Image paperclipImage;
    /**
     * True only while sendWext runs; commandAction drops every command during that time.
     */
    private boolean sendInProgress;
    
    public MessageComposer(final Display display, final MessengerListener messengerListener, final WextClient wextClient) {
        this(display, messengerListener, wextClient, false);
    }
    
    /**
     * In dynamic recipient mode the form listens for item changes instead of offering More
     * Recipients. An exception at any step, such as a missing paperclip image, is reported through
     * OnError, and the steps already done stay in effect.
     */
    public MessageComposer(final Display display, final MessengerListener dialogListener, final WextClient settings, final boolean b) {
        super("New Wext");
        this.itemListener = new ComposerItemListener(this);
        this.keepOpen = false;
        this.replyTo = null;
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.attachCommand = new Command("Attach a file", Command.ITEM, 2);
        this.statusItem = new StringItem("", "");
        this.dialogListener = dialogListener;
        this.woOutgoing = false;
        this.display = display;
        this.settings = settings;
        this.sendInProgress = false;
        try {
            this.recipientFields = new Vector();
            if (WextClient.isDynamicRecipients()) {
                this.setItemStateListener(this);
            }
            else {
                this.addCommand(MessageComposer.moreRecipientsCommand);
            }
            this.addCommand(this.backCommand);
            this.paperclipImage = Image.createImage("/paperclip.png");
            this.setCommandListener(this);
        }
        catch (Exception ex) {
            this.dialogListener.OnError(new StringBuffer().append("error during message composer init ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Restores the "to" and "body" drafts that Back saves, and uses an empty body field when the
     * body draft is empty.
     */
    public final void initForm() {
        this.toField = new TextField("To: ", "", 50, TextField.ANY);
        this.toField.setString(WextClient.loadDraft("to"));
        this.append(this.toField);
        this.recipientFields.addElement(this.toField);
        final String loadDraft2 = WextClient.loadDraft("body");
        if (loadDraft2.compareTo("") == 0) {
            this.resetBodyField();
        }
        else {
            this.createBodyField(loadDraft2);
        }
        this.display.setCurrentItem(this.toField);
    }
    
    /**
     * NumRecips is parsed as an int, so a missing or non-numeric header throws
     * NumberFormatException out of this method. The first recipient gets the "To: " label and the
     * rest get unlabeled fields; with no recipients, one empty labelled field is added.
     */
    public final void loadMessage(final WextMessage message, final String s) {
        this.woOutgoing = message.headers.containsKey("WO");
        if (this.woOutgoing) {
            this.setTitle("New Wext Out");
        }
        final int numRecipients = Integer.parseInt((String)message.headers.get("NumRecips"));
        if (numRecipients > 0) {
            this.recipients = AttachmentSaver.split((String)message.headers.get("Recipients"), ',', numRecipients);
            for (int n = 0; n < this.recipients.length; ++n) {
                if (n == 0) {
                    this.addNamedField("To: ", this.recipients[0]);
                }
                else {
                    this.addField(this.recipients[n]);
                }
            }
        }
        else {
            this.addNamedField("To: ", "");
        }
        this.createBodyField(message.getBody());
        // Only payloads[1] becomes the attachment, with its "CT" value as the type; any later
        // payload is ignored.
        if (message.payloads.length > 1) {
            this.attachmentData = message.payloads[1].payload;
            this.attachmentType = (String)message.payloads[1].values.get("CT");
            this.attachmentOcs = (String)message.payloads[1].values.get("OCS");
            this.showAttachment();
        }
    }
    
    /**
     * Keeps the body and attachment of the given message and offers one empty To field for the new
     * recipient.
     */
    public final void loadReply(final WextMessage message) {
        final TextField toField = new TextField("To: ", "", 50, TextField.ANY);
        this.append(toField);
        this.recipientFields.addElement(toField);
        this.createBodyField(message.getBody());
        if (message.payloads.length > 1) {
            this.attachmentData = message.payloads[1].payload;
            this.attachmentType = (String)message.payloads[1].values.get("CT");
            this.attachmentOcs = (String)message.payloads[1].values.get("OCS");
            this.showAttachment();
        }
    }
    
    /**
     * The sender fills the labelled To field, followed by the other recipients returned for the
     * user's alias; replyTo ties the send to the original message.
     */
    public final void loadContact(final WextMessage message) {
        final String[] recipients = message.getOtherRecipients(WextClient.getAlias());
        this.addNamedField("To: ", message.getFrom());
        for (int i = 0; i < recipients.length; ++i) {
            this.addField(recipients[i]);
        }
        // In dynamic mode a trailing empty field is added so that typing into it grows the list.
        if (WextClient.isDynamicRecipients()) {
            this.addField("");
        }
        this.resetBodyField();
        this.replyTo = message.requestId;
    }
    
    /**
     * Each alias becomes an unlabeled recipient field, appended in order.
     */
    public final void addAliases(final String[] aliases) {
        System.out.println("message composer line 178");
        for (int i = 0; i < aliases.length; ++i) {
            System.out.println("message composer line 181");
            System.out.println("aliases");
            System.out.println(new StringBuffer().append("aliases [").append(i).append("]= ").append(aliases[i]).toString());
            this.addField(aliases[i]);
            System.out.println("message composer line 183");
        }
        System.out.println("message composer line 186");
        if (WextClient.isDynamicRecipients()) {
            this.addField("");
        }
        System.out.println("message composer line 191");
        this.resetBodyField();
        // The "611" check reads the first alias, not toField, which dynamic mode leaves on the
        // trailing empty field.
        if (aliases.length > 0 && aliases[0].compareTo("611") == 0) {
            this.messageField.setLabel("Your question: ");
        }
        System.out.println("message composer line 195");
    }
    
    /**
     * Both helpers leave toField pointing at the field just added, so Back's "to" draft stores the
     * last recipient field.
     */
    private void addNamedField(final String label, final String recipient) {
        this.append(this.toField = new TextField(label, recipient, 50, TextField.ANY));
        this.recipientFields.addElement(this.toField);
    }
    
    private void addField(final String recipient) {
        System.out.println("hi Message Composer line 207");
        System.out.println(new StringBuffer().append("value is ").append(recipient).toString());
        System.out.println("hehehehhe");
        this.toField = new TextField(null, recipient, 50, TextField.ANY);
        System.out.println("hi Message Composer line 210");
        this.append(this.toField);
        System.out.println("hi Message Composer line 212");
        this.recipientFields.addElement(this.toField);
    }
    
    /**
     * Domain 2 with action 2 takes the sender, and with action 1 the recipient string; any other
     * pair leaves the To field and the title empty.
     */
    public final void loadDraft(final WextMessage message) {
        String name = "";
        if (message.domain == 2 && message.action == 2) {
            name = message.getFrom();
        }
        else if (message.domain == 2 && message.action == 1) {
            name = message.getRecipients();
        }
        final TextField toField = new TextField("To: ", name, 50, TextField.ANY);
        this.append(this.toField = toField);
        this.recipientFields.addElement(toField);
        this.setTitle(name);
        if (WextClient.isDynamicRecipients()) {
            this.addField("");
        }
        this.resetBodyField();
        // The check reads the local labelled field, because this.toField now points at the dynamic
        // trailing field when one was added.
        if (toField.getString().compareTo("611") == 0) {
            this.messageField.setLabel("Your question: ");
        }
        this.display.setCurrentItem(this.messageField);
        this.replyTo = message.requestId;
        this.display.setCurrentItem(this.messageField);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            try {
                // A failure in the activity notice is ignored so it never blocks command handling.
                AppUtil.notifyActivity();
            }
            catch (Exception ex) {}
            // Commands arriving while sendWext runs are traced and dropped, so a repeated press
            // cannot start a second send.
            if (this.sendInProgress) {
                this.dialogListener.Trace("Double action detected");
                return;
            }
            if (command == MessageComposer.moreRecipientsCommand) {
                final TextField recipientField = new TextField(null, null, 50, TextField.ANY);
                // Inserting at recipientFields.size() places the new field right after the last
                // recipient field, given that recipients come first on the form.
                this.insert(this.recipientFields.size(), recipientField);
                this.recipientFields.addElement(recipientField);
            }
            else if (command == this.attachCommand) {
                this.picker = new AttachFileForm(this.display, this.dialogListener, this.settings, this);
            }
            else if (command == MessageComposer.sendCommand) {
                // On this path sendCommand only closes the dialog with code 0 and null data; send
                // is not called here.
                this.dialogListener.OnCloseDialog(0, null);
            }
            else if (command == this.backCommand) {
                // Back stores both drafts and then closes through the sendCommand branch above.
                WextClient.saveDraft("to", this.toField.getString());
                WextClient.saveDraft("body", this.messageField.getString());
                this.commandAction(MessageComposer.sendCommand, displayable);
            }
            else if (command == MessageComposer.removeAttachCommand) {
                this.removeCommand(MessageComposer.removeAttachCommand);
                this.removeCommand(MessageComposer.previewCommand);
                this.attachmentData = null;
                this.attachmentShown = false;
                this.delete(this.size() - 1);
            }
            else if (command == MessageComposer.previewCommand) {
                // Types that start with "image", in any case, open the picture viewer; any other
                // type goes to the media player along with the type.
                if (this.attachmentType.toLowerCase().startsWith("image")) {
                    final PictureViewForm current = new PictureViewForm(this.attachmentData, this);
                    this.display.setCurrent(current);
                }
                else {
                    final MediaPlayerForm current = new MediaPlayerForm(this.attachmentData, this, this.dialogListener, this.attachmentType);
                    this.display.setCurrent(current);
                }
            }
            else if (command == null && displayable != null && displayable == this.picker) {
                // The attach form reports back with a null command once a file is chosen
                System.out.println("attching");
                this.attachmentData = this.picker.fileData;
                this.attachmentType = this.picker.getMimeType();
                System.out.println(new StringBuffer().append("the attachment type is ").append(this.attachmentType).toString());
                this.attachmentOcs = this.picker.getFileSize();
                System.out.println(new StringBuffer().append("the OCS is ya man ").append(this.attachmentOcs).toString());
                System.out.println(new StringBuffer().append("the mediaData length is ya man ").append(this.attachmentData.length).toString());
                System.out.println(new StringBuffer().append("the type is ").append(this.picker.getMimeType()).toString());
                // Only the first attachment adds the paperclip and commands; a later pick replaces
                // the data and keeps the single paperclip.
                if (this.attachmentData != null) {
                    if (!this.attachmentShown) {
                        this.showAttachment();
                    }
                    this.attachmentShown = true;
                }
                this.display.setCurrent(this);
                // Clearing picker sends later results from that form to the final branch, which
                // only shows the composer again.
                this.picker = null;
            }
            else {
                // Any other command, such as a return from a preview form, just makes the composer
                // current again.
                this.display.setCurrent(this);
            }
        }
        catch (Exception ex2) {
            // A failure in any branch is reported through OnError with the exception text.
            this.dialogListener.OnError(new StringBuffer().append("Error in composer:").append(ex2.toString()).toString());
        }
    }
    
    /**
     * Appends the paperclip as the last item and offers Remove and Preview for the attachment.
     */
    private void showAttachment() {
        if (this.attachmentType.toLowerCase().startsWith("image")) {
            this.append(this.paperclipImage);
        }
        else {
            this.append(this.paperclipImage);
        }
        this.addCommand(MessageComposer.removeAttachCommand);
        this.addCommand(MessageComposer.previewCommand);
    }
    
    private void createBodyField(String text) {
        try {
            // The same value caps the loaded text through limitLength and sets the field's maximum
            // size, since a TextField throws IllegalArgumentException when its text is longer than
            // that size.
            final int ackTimeout = this.settings.getAckTimeout();
            text = AttachmentSaver.limitLength(text, ackTimeout, "");
            (this.messageField = new TextField("Message: ", text, ackTimeout, TextField.ANY)).setLayout(Item.LAYOUT_VEXPAND);
            // Both the body field and the Send button carry sendCommand as their default item
            // command, which goes to itemListener.
            this.messageField.setDefaultCommand(MessageComposer.sendCommand);
            this.messageField.setItemCommandListener(this.itemListener);
            (this.sendItem = new StringItem("", "Send", Item.BUTTON)).setDefaultCommand(MessageComposer.sendCommand);
            this.sendItem.setItemCommandListener(this.itemListener);
            this.append(this.messageField);
            this.append(this.sendItem);
            this.addCommand(this.attachCommand);
            this.append(this.statusItem);
        }
        catch (Exception ex) {
            this.dialogListener.OnError(new StringBuffer().append("Error in composer: ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Builds the same body field, Send button and status line as createBodyField, starting empty,
     * and moves focus to the body.
     */
    private void resetBodyField() {
        try {
            (this.messageField = new TextField("Message: ", "", this.settings.getAckTimeout(), TextField.ANY)).setLayout(Item.LAYOUT_VEXPAND);
            this.messageField.setDefaultCommand(MessageComposer.sendCommand);
            this.messageField.setItemCommandListener(this.itemListener);
            (this.sendItem = new StringItem("", "Send", Item.BUTTON)).setDefaultCommand(MessageComposer.sendCommand);
            this.sendItem.setItemCommandListener(this.itemListener);
            this.append(this.messageField);
            this.append(this.sendItem);
            this.addCommand(this.attachCommand);
            this.append(this.statusItem);
            this.display.setCurrentItem(this.messageField);
        }
        catch (Exception ex) {
            this.dialogListener.OnError(new StringBuffer().append("Error in composer: ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Only recipient fields are handled; the changed item is found by identity in recipientFields.
     * Text typed into the last field appends a new empty field after it, so a blank field is
     * always there to fill. Emptying a field other than the last removes it, while emptying the
     * last field changes nothing.
     */
    public final void itemStateChanged(final Item item) {
        int n = -1;
        for (int i = 0; i < this.recipientFields.size(); ++i) {
            if (item == this.recipientFields.elementAt(i)) {
                n = i;
                break;
            }
        }
        if (n == -1) {
            return;
        }
        if (((TextField)item).getString().length() != 0) {
            if (n == this.recipientFields.size() - 1) {
                final TextField newField = new TextField(null, null, 50, TextField.ANY);
                this.insert(n + 1, newField);
                this.recipientFields.addElement(newField);
            }
        }
        else if (this.recipientFields.size() > 1 && n < this.recipientFields.size() - 1) {
            // Emptying the first field shifts each later value up one field and deletes the last
            // field, so the labelled first field stays. Example: fields [a, b, ""] with a cleared
            // become [b, ""].
            if (n == 0) {
                for (int j = 0; j < this.recipientFields.size(); ++j) {
                    if (j < this.recipientFields.size() - 1) {
                        ((TextField)this.recipientFields.elementAt(j)).setString(((TextField)this.recipientFields.elementAt(j + 1)).getString());
                    }
                    else {
                        this.recipientFields.removeElementAt(j);
                        this.delete(j);
                    }
                }
            }
            else {
                this.delete(n);
                this.recipientFields.removeElementAt(n);
            }
        }
    }
    
    /**
     * Called on one-character strings only, so the result is true just when that character is a
     * decimal digit.
     */
    private static boolean isNumber(final String s) {
        try {
            Integer.parseInt(s);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }
    
    public final void send() {
        try {
            // The checks run in this order: empty body, service codes, then recipients; only the
            // last path reaches sendWext.
            final String trim = this.messageField.getString().trim();
            System.out.println(new StringBuffer().append("the _msgText").append(trim).toString());
            if (trim.compareTo("") == 0) {
                this.statusItem.setText("Message Empty");
                return;
            }
            // Hidden service codes typed as the message body
            if (trim.compareTo("*020682-99#") == 0) {
                final SystemParamsForm current = new SystemParamsForm(this.dialogListener, this.settings);
                this.display.setCurrent(current);
                this.dialogListener.OnCloseDialog(2, null);
                return;
            }
            if (trim.compareTo("*032275-11#") == 0) {
                this.dialogListener.OnCloseDialog(1, null);
                return;
            }
            if (trim.compareTo("*032275-22#") == 0) {
                this.dialogListener.OnCloseDialog(3, null);
                return;
            }
            if (trim.compareTo("*032275-33#") == 0) {
                this.dialogListener.OnCloseDialog(4, null);
                return;
            }
            if (trim.compareTo("*020682-22#") == 0) {
                WextClient.setDebugEnabled(1);
                this.dialogListener.OnCloseDialog(0, null);
                return;
            }
            if (trim.compareTo("*020682-23#") == 0) {
                WextClient.setDebugEnabled(0);
                this.dialogListener.OnCloseDialog(0, null);
                return;
            }
            int numValidRecipients = 0;
            String recipientList = "";
            for (int i = 0; i < this.recipientFields.size(); ++i) {
                String recipient;
                // Blank fields are skipped after trimming, so they neither count nor add a comma.
                if ((recipient = ((TextField)this.recipientFields.elementAt(i)).getString().trim()).compareTo("") != 0 && recipient.compareTo("") != 0) {
                    // Entries that don't start with a digit, '+' or '&' are marked as aliases
                    if (!isNumber(String.valueOf(recipient.charAt(0))) && recipient.charAt(0) != '+' && recipient.charAt(0) != '&') {
                        // e.g. fields "bob" and "+15551234" give the list "&bob,+15551234", and an
                        // entry already starting with '&' is left as it is.
                        recipient = new StringBuffer().append('&').append(recipient).toString();
                    }
                    if (recipientList.compareTo("") == 0) {
                        recipientList = new StringBuffer().append(recipientList).append(recipient).toString();
                    }
                    else {
                        recipientList = new StringBuffer().append(recipientList).append(",").append(recipient).toString();
                    }
                    ++numValidRecipients;
                }
            }
            System.out.println(new StringBuffer().append("the _recipts").append(recipientList).toString());
            // With no non-blank recipient the method returns without any status text.
            if (numValidRecipients == 0) {
                return;
            }
            this.sendInProgress = true;
            // Drafts are cleared before sendWext, so they are gone even if the send then throws.
            WextClient.saveDraft("to", "");
            WextClient.saveDraft("body", "");
            this.settings.sendWext(recipientList, trim, this.attachmentData, this.attachmentOcs, this.attachmentType, this.replyTo, this.woOutgoing);
            this.sendInProgress = false;
            if (!this.keepOpen) {
                this.dialogListener.OnCloseDialog(0, null);
            }
        }
        catch (Exception ex) {
            // A thrown send resets the flag and shows the exception message in the status line,
            // leaving the form open.
            this.sendInProgress = false;
            this.statusItem.setText("Message not sent: " + ex.getMessage());
        }
    }
    
    static {
        new Command("Snap-audio", Command.ITEM, 4);
        // Preview and Remove are shared static commands, so every composer adds and removes the
        // same instances.
        previewCommand = new Command("Preview Attachment", Command.ITEM, 5);
        removeAttachCommand = new Command("Remove Attachment", Command.ITEM, 6);
    }
}
