/*
 * Shows a message's details as small plain text in a form, and when the message has more than one
 * payload also adds a paperclip image and a View Image command. commandAction sends Back to the
 * host with code 0, opens the second payload in a PictureViewForm for View Image, and otherwise
 * shows this form again; any exception there is reported to the host through OnError.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class InfoWextForm extends Form implements CommandListener {

    private Display display;

    private Command viewCommand = new Command("View Image", Command.ITEM, 1);

    private Command backCommand = new Command("Back", Command.BACK, 1);

    private WextListener host;

    private WextMessage message = null;

    public InfoWextForm(WextMessage message, WextListener host, Display display) {
        super("InfoWext");
        this.host = host;
        this.message = message;
        this.display = display;

        this.addCommand(backCommand);

        Form form = this;
        String text = this.message.getDetails();
        StringItem label = new StringItem(null, text);

        label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        form.append(label);

        // The viewer reads payloads[1], so the command is only offered when that index exists.
        if (message.payloads != null && message.payloads.length > 1) {
            this.addCommand(viewCommand);

            // If the icon cannot be loaded the exception is swallowed, so the form appears without
            // the paperclip but View Image is still offered.
            try {
                Image icon = Image.createImage("/paperclip.png");
                ImageItem clip = new ImageItem("", icon, ImageItem.LAYOUT_NEWLINE_BEFORE,
                        "");

                this.append(clip);
            } catch (Exception ex) {
            }
        }

        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable s) {

        try {

            if (command == backCommand) {
                host.OnCloseDialog(0, null);

            } else if (command == viewCommand) {

                PictureViewForm pictureView = new PictureViewForm(
                        this.message.payloads[1].payload, this);

                this.display.setCurrent(pictureView);

            } else {

                this.display.setCurrent(this);
            }

        } catch (Exception e) {
            host.OnError("Error in notification viewer..." + e.toString());
        }

    }

}
