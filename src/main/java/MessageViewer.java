/*
 * Displays one message as a form: its text and, when it has a second payload, that payload as an
 * image with a Download button and its size. Reply, reply-all, forward and back go to the
 * controller as close codes. Viewing an attachment hands the bytes to a picture form for image
 * content types or to a media player form otherwise. download() asks the WextClient for the
 * attachment and shows a gauge, and showAttachment() adds a View button, stores the given bytes
 * and opens them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class MessageViewer extends Form implements CommandListener {
  private Display   display;
  /**
   * Set by showAttachment and read from outside through getAttachmentData.
   */
  private byte[]      attachmentData = null;
  private MessengerListener controller;
  private WextClient sender;
  private WextMessage message = null;
  /**
   * Guards download() so that repeated presses send only one request.
   */
  private boolean downloading = false;
  public  Gauge progressGauge;
  private Command downloadCommand = new Command("Download image", Command.ITEM, 1);
  private Command viewAttachmentCommand = new Command("View Attachment", Command.ITEM, 1);
  private Command backCommand     = new Command("Back", Command.BACK, 1);  
  private Command replyCommand    = new Command("Reply...", Command.ITEM, 2);
  private Command replyAllCommand = new Command("Reply All...", Command.ITEM, 3);
  private Command forwardCommand  = new Command("Forward...", Command.ITEM, 4);
  StringItem downloadItem;
  private StringItem errorItem;
  StringItem viewItem;
  /**
   * Receives the default commands of the Download and View buttons; it is given this viewer.
   */
  private ItemCommandListener itemListener = new ItemCommandHandler(this);
  public MessageViewer(WextMessage msg, Display display, MessengerListener controller, WextClient s) {
      super("Wext");
      this.controller = controller;
      this.message    = msg;
      this.display    = display;
      this.sender     = s;
      this.addCommand(replyCommand);
      this.addCommand(backCommand);
      // Reply All is offered only for domain 2, action 2 messages with more than one recipient.
      if (message.domain == 2 && message.action == 2 && message.countRecipients() > 1)
        this.addCommand(replyAllCommand);
      this.addCommand(forwardCommand);      
      String txt = null;
      if (message.domain == 2 && message.action == 2) {
        txt = (String)message.headers.get("OCID");
        txt = message.getBody();
        // Header SDT is parsed as a long millisecond time for formatDate, so a missing or
        // non-numeric value throws out of the constructor.
        this.setTitle("Inbox " + AttachmentSaver.formatDate(Long.parseLong((String)message.headers.get("SDT"))).toString());
      }
      else if (message.domain == 2 && message.action == 1) {
          this.setTitle("Sent " + AttachmentSaver.formatDate(Long.parseLong((String)message.headers.get("SDT"))).toString());
          txt = message.getFullText(); 
      }
      else
        txt = message.toString();
      StringItem si = new StringItem(null,txt);
      si.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      this.append(si); 
      // Only payload index 1 is treated as the attachment; index 0 is never shown here.
      if (msg.payloads != null && msg.payloads.length > 1) {
        this.addCommand(viewAttachmentCommand);  
        try {      
          // If the bytes do not decode as an image, the catch below skips the image, the Download
          // button and the size line, but View Attachment stays added.
          Image img = Image.createImage(msg.payloads[1].payload, 0, msg.payloads[1].payload.length);
          ImageItem imgItem = new ImageItem(null, img, 0, null);
          imgItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER );
          this.append(imgItem);
          downloadItem = new StringItem("","Download",Item.BUTTON);
          downloadItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER );
          downloadItem.setDefaultCommand( downloadCommand );
          downloadItem.setItemCommandListener( itemListener );
          this.append(downloadItem);  
          
          // OCS holds the original size in bytes as text. For example, 1572864 gives "1.5 MB" and
          // 2048 gives "2.0 KB".
          String osc = (String)msg.payloads[1].values.get("OCS");
          double sz = Long.parseLong(osc);
          String ss = "";
          if (sz >= 1048576.0)
            ss = round((sz / 1048576.0),2) + " MB";
          else if (sz >= 1024.0)
              ss = round((sz / 1024.0),1) + " KB";
          else
            ss = "" + (int)sz + " bytes";     
          this.append(new StringItem("Size: ",ss + "",Item.PLAIN));
        }
        catch (Exception de) {
          
        }
      }
      this.setCommandListener(this);
  }
  public final void commandAction(Command c, Displayable s) {
      try {
        // AppUtil.stop is attempted before every command and its failure is ignored, so the
        // command is still handled.
        try {
          AppUtil.stop();
        }
        catch(Exception se) {} 
        // Close codes are 0 for back without a message, 1 for reply, 2 for reply all and 3 for
        // forward.
        if (c == backCommand)
          controller.OnCloseDialog(0, null);
        else if (c == replyCommand)
          controller.OnCloseDialog(1, this.message);
        else if (c == replyAllCommand)
          controller.OnCloseDialog(2, this.message);
        else if (c == forwardCommand)
          controller.OnCloseDialog(3, this.message);
        else if (c == downloadCommand) 
          download();
        else if (c == viewAttachmentCommand) {
          // Content type CT picks the viewer: image types go to PictureViewForm and every other
          // type to MediaPlayerForm.
          if (((String)message.payloads[1].values.get("CT")).toLowerCase().startsWith("image")) {
              PictureViewForm pf = new PictureViewForm(message.payloads[1].payload, this);
              display.setCurrent(pf);
            }
          else {
              MediaPlayerForm pf = new MediaPlayerForm(message.payloads[1].payload, this, controller,((String)message.payloads[1].values.get("CT")).toLowerCase());
              display.setCurrent(pf);
          }
          }
        else
          this.display.setCurrent(this);
        }
      catch (Exception e1) {
        controller.OnError("Error in message viewer..." + e1.toString());
      }    
  }
  public final void download() {
    try {
      if (!downloading) {        
        message.requestId = "1";
        sender.sendAttachment("1", message.messageId, "2");
        progressGauge = new Gauge("downloading please wait...", false, 100, 0);
        downloading = true;
        // Positions assume the constructor's item order (text 0, image 1, Download 2, size 3). The
        // gauge goes in at 2, moving the later items down by one, before delete(3).
        this.insert(2, progressGauge);
        downloadItem.setText("Cancel");
        this.delete(3);
      } 
    }
    catch (Exception ce) {
      // A failed sendAttachment leaves downloading false, so the request can be retried. Its
      // message is shown at the end of the form.
      errorItem = new StringItem("", ce.getMessage(), Item.PLAIN);
      this.append(errorItem);  
      ce.printStackTrace();
    }
  }
  /**
   * Rounds half up by scaling. For example, round(1.2345, 2) is (int)(123.45 + 0.5) / 100.0 =
   * 1.23.
   */
  private static double round(double d, int decimal) {
    long factor = 1;
    for(int i = 0 ; i < decimal ; i++) factor *= 10;
    return (int)((factor*d) + 0.5) / (double) factor;
  }  
  public final void showAttachment(byte[] ab) {
      viewItem = new StringItem("", "View", Item.BUTTON);
      viewItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER );
      viewItem.setDefaultCommand( downloadCommand );
      viewItem.setItemCommandListener( itemListener );
      // Placed just before the form's last item.
      this.insert(this.size() - 1, viewItem);
      attachmentData = ab;
      openAttachment(ab);
  }
  /**
   * Unlike the View Attachment command, content types other than image, audio or video do nothing
   * here. An image that fails to load leaves the current screen unchanged.
   */
  public final void openAttachment(byte[] ab) {
      System.out.println("attachment type == " + ((String)message.payloads[1].values.get("CT")).toLowerCase());
      if (((String)message.payloads[1].values.get("CT")).toLowerCase().startsWith("image")) {
        try {
          PictureViewForm pf = new PictureViewForm(ab, this);
          display.setCurrent(pf);
        }
        catch (Exception sex) {
            sex.printStackTrace();
          return;
        }
      }
      else if (((String)message.payloads[1].values.get("CT")).toLowerCase().startsWith("audio") || ((String)message.payloads[1].values.get("CT")).toLowerCase().startsWith("video")) {
          MediaPlayerForm pf = new MediaPlayerForm(ab, this, controller,((String)message.payloads[1].values.get("CT")).toLowerCase());
          display.setCurrent(pf);
      }
  }
  // Lets the item command handler reach the downloaded attachment.
  static byte[] getAttachmentData(MessageViewer viewer) {
      return viewer.attachmentData;
  }
}
