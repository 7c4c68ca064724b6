/*
 * Shows a decoded picture in a form, with Done, Save, Zoom In and Zoom Out commands that
 * commandAction tells apart by identity. If the bytes cannot be decoded, a text item takes the
 * image's place and imageItem stays null, so the zoom commands do nothing. Zooming is a small
 * state machine on zoomLevel: level 0 shows a half-size copy from createScaledImage, level 1 the
 * original, and higher levels a fixed 320x240 view from buildZoomedImage. Both helpers cut the
 * source into four equal blocks and resample each with resample, so large images are never copied
 * into one pixel array. Every view is rebuilt from the original image, never from an earlier
 * zoomed one.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Displays a picture.
 */
public final class PictureViewForm extends Form implements CommandListener
{

    private Command doneCommand;
    private Command zoomInCommand;
    private Command zoomOutCommand;
    private Command saveCommand;
    /**
     * Receives commandAction(null, null) when Done is chosen.
     */
    private CommandListener listener;
    private ImageItem imageItem;
    /**
     * The original decoded image, the source of every zoom level.
     */
    private Image image;
    /**
     * The raw bytes, kept so Save can write them unchanged.
     */
    private byte[] imageBytes = null;

    /**
     * Zoom level:
     * 0: Zoomed out
     * 1: No zoom
     * 2 and above: Zoom-in factor
     */
    private int zoomLevel;

    public PictureViewForm(byte[] imageBytes, CommandListener listener)
    {
        super("View picture");
        this.listener = listener;
        this.imageBytes = imageBytes;

        doneCommand = new Command("Done", Command.BACK, 1);
        zoomInCommand = new Command("Zoom In", Command.ITEM, 1);
        zoomOutCommand = new Command("Zoom Out", Command.ITEM, 1);
        saveCommand = new Command("Save", Command.ITEM, 1);

        addCommand(doneCommand);
                addCommand(saveCommand);

        addCommand(zoomInCommand);
        addCommand(zoomOutCommand);
        setCommandListener(this);

        // A null imageBytes throws at imageBytes.length, which this catch handles, so it shows the
        // text message too.
        try
        {
            image = Image.createImage(imageBytes, 0, imageBytes.length);
            imageItem = new ImageItem(null, image, 0, null);
            imageItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_2);
            append(imageItem);
        }
        catch (Exception e)
        {
            // Cannot display image.
            append(
                new StringItem(
                    null,
                    "Your phone does not support the standard format. View picture on chatweb.example instead!"));
        }

        // Level 1 matches the original image just appended.
        zoomLevel = 1;
    }

    public void commandAction(Command command, Displayable d)
    {
        if (command == doneCommand)
        {

            listener.commandAction(null, null);
        }
        else
        if (command == saveCommand)
        {

            try
            {
                // fileconn.dir.photos is the FileConnection property for the photo directory URL.
                // The root of c: is used when the device does not define it. A failure is shown
                // in the title.
                String photoDir = System.getProperty("fileconn.dir.photos");
                if(photoDir == null) {
                    photoDir = "file:///c:/";
                   
                }
                System.out.println(photoDir);

                 // The saver is not kept; only an exception while creating it changes the title.
                 // The file name is always the same.
                 new AttachmentSaver(this.imageBytes,photoDir,"hi.png");
            }
            catch (Exception ex)
            {
                setTitle("Picture not saved");
            }






        }
        else if (command == zoomInCommand && imageItem != null)
        {
            // Zoom levels run 0, 1, 2, 4, 8 and so on, while the zoomed blocks keep at least one
            // pixel. Level 0 is the scaled-down view and level 1 is the original.
            if (zoomLevel == 0)
            {
                zoomLevel = 1;
                imageItem.setImage(image);
            }
            else if (image.getWidth() / (zoomLevel << 2) > 0 && image.getHeight() / (zoomLevel << 2) > 0)
            {
                zoomLevel <<= 1;
                imageItem.setImage(buildZoomedImage(image, zoomLevel));
            }
        }
        else if (command == zoomOutCommand && imageItem != null)
        {
            // At level 0 no branch matches, so a further Zoom Out does nothing.
            if (zoomLevel == 1)
            {
                zoomLevel = 0;
                imageItem.setImage(createScaledImage(image, 2));
            }
            else
            if (zoomLevel == 2)
            {
                imageItem.setImage(image);
                zoomLevel = 1;
            }
            else
            // Zoom out by a factor of 2.
            if (zoomLevel > 2)
            {
                // Level 8 becomes 4, for example, and the view is rebuilt from the original image.
                zoomLevel /= 2;
                imageItem.setImage(buildZoomedImage(image, zoomLevel));
            }
        }

    }

    /**
     * Largest pixel count for which a scaled-down image is built;
     * larger results fall back to the original image.
     */
    private static int maxPixels= 76800;

    /**
     * Nearest-neighbour resampling of a sw x sh pixel block to tw x th.
     */
    private static int[] resample(
        int[] src,
        int sw,
        int sh,
        int tw,
        int th)
    {
        // Each target pixel copies source pixel (x*sw/tw, y*sh/th) by integer division, so with sw
        // 4 and tw 2, x 0 and 1 read source columns 0 and 2.
        int[] dst = new int[tw*th];

        for (int y = 0; y < th; y++)
        {
            int srcy = y * sh / th;
            for (int x = 0; x < tw; x++)
            {
                int srcx = x * sw / tw;
                dst[tw*y+x] = src[sw*srcy+srcx];
            }
        }
        return dst;
    }

    /**
     * Scales the image down, quadrant by quadrant.
     */
    private static Image createScaledImage(Image image, int scale)
    {
        // Wide images are scaled down further.
        if (image.getWidth() > 400)
        {
            // Any argument is overridden here, so a 640x480 image becomes 160x120.
            scale = 4;
        }
        // Each of the four bw2 x bh2 quadrants is resampled to sw2 x sh2 and drawn at the matching
        // quadrant of the result. With odd sizes, the last source row or column and the last
        // result row or column are never drawn.
        int sw = image.getWidth() / scale;
        int sh = image.getHeight() / scale;
        int sw2 = sw / 2;
        int sh2 = sh / 2;
        int bw = image.getWidth();
        int bh = image.getHeight();
        int bw2 = bw / 2;
        int bh2 = bh / 2;

        // Size limitation workaround
        int expectedArea = sw*sh;
        // The original is returned unscaled. At scale 2 and width 400, a height of 770 or more
        // gives 200 * 385 > 76800.
        if (expectedArea > maxPixels)
        {
         return image;
        }
        Image scaledImage = Image.createImage(sw, sh);
        Graphics scaledGraphics = scaledImage.getGraphics();


        // A single array serves all four quadrants, since each holds bw2 * bh2 pixels with scan
        // length bw2.
        int[] src = new int[bw2*bh2];
        image.getRGB(src, 0, bw2, 0, 0, bw2, bh2);
        int[] dst = resample(src, bw2, bh2, sw2, sh2);
        scaledGraphics.drawRGB(dst, 0, sw2, 0, 0, sw2, sh2, false);

        image.getRGB(src, 0, bw2, 0, bh2, bw2, bh2);
        dst = resample(src, bw2, bh2, sw2, sh2);
        scaledGraphics.drawRGB(dst, 0, sw2, 0, sh2, sw2, sh2, false);

        image.getRGB(src, 0, bw2, bw2, 0, bw2, bh2);
        dst = resample(src, bw2, bh2, sw2, sh2);
        scaledGraphics.drawRGB(dst, 0, sw2, sw2, 0, sw2, sh2, false);

        image.getRGB(src, 0, bw2, bw2, bh2, bw2, bh2);
        dst = resample(src, bw2, bh2, sw2, sh2);
        scaledGraphics.drawRGB(dst, 0, sw2, sw2, sh2, sw2, sh2, false);

        src = null;
        dst = null;
        return scaledImage;
    }

    /**
     * Builds a 320x240 zoomed view from four blocks of the image.
     */
    private Image buildZoomedImage(Image image, int zoom)
    {
        // The region used is 2*sw2 by 2*sh2 pixels, starting at (sw2, sh2). For a 320x240 image at
        // zoom 4 this is x 40 to 120 and y 30 to 90.
        int sw = image.getWidth() / zoom;
        int sh = image.getHeight() / zoom;
        int sw2 = sw / 2;
        int sh2 = sh / 2;

        // The output size is fixed regardless of the image, so each block is stretched to 160x120.
        int scaledWidth  = 320;
        int scaledHeight = 240;
        Image scaledImage = Image.createImage(scaledWidth, scaledHeight);
        Graphics scaledGraphics = scaledImage.getGraphics();

        int swt2 = scaledWidth / 2;
        int sht2 = scaledHeight / 2;

        int[] src = new int[sw2*sh2];

        // Region blocks go to matching corners: this one to the top-left, the next (one block
        // lower) to the bottom-left, then top-right and bottom-right.
        image.getRGB(src, 0, sw2, sw2, sh2, sw2, sh2);
        int[] dst = resample(src, sw2, sh2, swt2, sht2);
        scaledGraphics.drawRGB(dst, 0, swt2, 0, 0, swt2, sht2, false);

        image.getRGB(src, 0, sw2, sw2, sh2+sh2, sw2, sh2);
        dst = resample(src, sw2, sh2, swt2, sht2);
        scaledGraphics.drawRGB(dst, 0, swt2, 0, sht2, swt2, sht2, false);

        image.getRGB(src, 0, sw2, sw2+sw2, sh2, sw2, sh2);
        dst = resample(src, sw2, sh2, swt2, sht2);
        scaledGraphics.drawRGB(dst, 0, swt2, swt2, 0, swt2, sht2, false);

        image.getRGB(src, 0, sw2, sw2+sw2, sh2+sh2, sw2, sh2);
        dst = resample(src, sw2, sh2, swt2, sht2);
        scaledGraphics.drawRGB(dst, 0, swt2, swt2, sht2, swt2, sht2, false);

        src = null;
        dst = null;
        return scaledImage;
    }

}
