import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * One message in a ConversationForm. It is a choice with a single element, the text with the
 * status image, so it can take focus and its selection reaches the form's itemStateChanged. The
 * picture form shows a small copy of the preview beside the status image. statusImage stays the
 * marker Wextlet passed, since Wextlet compares it by reference. recordId is the message's key in
 * its conversation list, and null for a live preview. A message with an attachment gets an Open
 * command, which goes to Wextlet.OnCloseDialog(4, message), the attachment form.
 */
public final class MessageItem extends ChoiceGroup implements ItemCommandListener
{
    // Longest side of the preview copy, in pixels.
    private static final int PREVIEW_SIZE = 64;
    private static final Command openCommand = new Command("Open", Command.ITEM, 1);

    private MessengerListener dialogListener;
    WextMessage message;
    Image statusImage;
    Object recordId;
    String text;
    private Image preview;
    private boolean urgent;

    public MessageItem(MessengerListener dialogListener, WextClient settings, ConversationForm form, String text, Image statusImage, Object recordId, WextMessage message, boolean sent)
    {
        this(dialogListener, settings, form, text, statusImage, recordId, null, message, sent);
    }

    public MessageItem(MessengerListener dialogListener, WextClient settings, ConversationForm form, String text, Image statusImage, Object recordId, Image preview, WextMessage message, boolean sent)
    {
        super(null, Choice.EXCLUSIVE);
        this.dialogListener = dialogListener;
        this.text = text;
        this.statusImage = statusImage;
        this.recordId = recordId;
        this.message = message;
        if (preview != null)
            this.preview = scale(preview);

        append(text, elementImage());
        setFitPolicy(Choice.TEXT_WRAP_ON);
        // Sent messages keep to the right, received ones to the left, one message to a line.
        setLayout((sent ? Item.LAYOUT_RIGHT : Item.LAYOUT_LEFT) | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

        // A second payload is the attachment.
        if (message != null && message.payloads != null && message.payloads.length > 1)
        {
            setDefaultCommand(openCommand);
            setItemCommandListener(this);
        }
    }

    public final void commandAction(Command command, Item item)
    {
        if (command == openCommand)
            dialogListener.OnCloseDialog(4, message);
    }

    public final void setStatusImage(Image image)
    {
        statusImage = image;
        set(0, text, elementImage());
        if (urgent)
            markUrgent();
    }

    /**
     * The server has taken the message (WextMessage.STATUS_SENT): its text shows in bold.
     */
    public final void markUrgent()
    {
        urgent = true;
        setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    /**
     * The status image, with the preview copy to its right in the picture form. The two are put
     * together pixel by pixel, since a choice element takes only an immutable image.
     */
    private Image elementImage()
    {
        if (preview == null)
            return statusImage;
        int left = 0;
        int height = preview.getHeight();
        if (statusImage != null)
        {
            left = statusImage.getWidth() + 2;
            height = Math.max(height, statusImage.getHeight());
        }
        int width = left + preview.getWidth();
        // Pixels left at 0 are transparent.
        int[] pixels = new int[width * height];
        if (statusImage != null)
            statusImage.getRGB(pixels, 0, width, 0, 0, statusImage.getWidth(), statusImage.getHeight());
        preview.getRGB(pixels, left, width, 0, 0, preview.getWidth(), preview.getHeight());
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * A copy no larger than PREVIEW_SIZE on its longest side, by picking pixels.
     */
    private static Image scale(Image source)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= PREVIEW_SIZE && height <= PREVIEW_SIZE)
            return source;
        int w;
        int h;
        if (width >= height)
        {
            w = PREVIEW_SIZE;
            h = Math.max(1, height * PREVIEW_SIZE / width);
        }
        else
        {
            h = PREVIEW_SIZE;
            w = Math.max(1, width * PREVIEW_SIZE / height);
        }
        int[] line = new int[width];
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            source.getRGB(line, 0, width, 0, y * height / h, width, 1);
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = line[x * width / w];
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
