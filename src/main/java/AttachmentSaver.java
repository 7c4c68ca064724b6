/*
 * Groups static text helpers (splitting on a character, cutting to a length or to the first line,
 * formatting a timestamp) with a saver that writes attachment bytes when it is constructed. The
 * constructor tries one folder, falls back to a second, and throws if both writes fail. writeFile
 * creates the folder and a time-stamped file as needed.
 */
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class AttachmentSaver {
  private String tag;
  public AttachmentSaver() {
  }
  /**
   * Fills at most recipientCount slots from left to right. For example, "a;b;c" split on ';' gives
   * [a,b] for count 2, [a,b,c] for 3 and [a,b,c,null] for 4. Text after the last separator is kept
   * only if a slot remains.
   */
  public static String [] split(String message, char splitchar, int recipientCount) {
    int currentIndex    = 0;
    int splitCharIndex  = 0;
    int partCount       = 0;
    String[] st = new String[recipientCount];
    do {
        splitCharIndex  = message.indexOf(splitchar, currentIndex);
        if (splitCharIndex >= 0) {
            st[partCount++] = message.substring(currentIndex, splitCharIndex);
            currentIndex = splitCharIndex + 1;
        }
    }
    while (splitCharIndex >= 0 && partCount < recipientCount);
    if (splitCharIndex == -1 && partCount < recipientCount) {
      st[partCount] = message.substring(currentIndex);
    }
    return st;
  }
  public static String truncateFirstLine(String s, int maxLength, String truncText) {
    if (s.length() <= maxLength)
      s = s;
    else
      s = s.substring(0, maxLength) + truncText;
    // Line breaks are searched after the cut, so the result ends at the earlier of '\n' or '\r'.
    // For example, "ab\r\ncd" gives "ab", and truncText is lost whenever a break comes before the
    // cut.
    int pos1 = s.indexOf('\n');
    int pos2 = s.indexOf('\r');
    if (pos1 == -1 && pos2 == -1)
      return s;
    else if (pos1 != -1 && pos2 != -1) {
      if (pos1 <= pos2)
        return s.substring(0, pos1);
      else
        return s.substring(0, pos2);
    }
    else if (pos1 == -1)
      return s.substring(0, pos2);
    else
      return s.substring(0, pos1);
  }
  // Cuts to maxLength as truncateFirstLine does, but keeps every line.
  public static String limitLength(String s, int maxLength, String truncText) {
    if (s.length() <= maxLength)
      return s;
    return s.substring(0, maxLength) + truncText;
  }
  public static String formatDate(long time) {
    try {
      Date date     = new Date(time);
      String sDate  = date.toString();
      // The platform text is used unless it starts with "java". In that case a day.month.year
      // (hour:minute) form is built, and any failure yields "NA".
      if (!sDate.startsWith("java"))
        return sDate;
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      StringBuffer buf = new StringBuffer("");
      buf.append(c.get(c.DAY_OF_MONTH));
      buf.append(".");
      // Calendar months start at 0, hence the +1.
      buf.append(c.get(c.MONTH) + 1);
      buf.append(".");
      buf.append(c.get(c.YEAR));
      buf.append(" (");
      buf.append(c.get(c.HOUR_OF_DAY));
      buf.append(":");
      // Only minutes are padded: hour 9, minute 7 gives "(9:07)".
      buf.append(c.get(c.MINUTE) < 10 ? "0" : "");
      buf.append(c.get(c.MINUTE));
      buf.append(")");
      return buf.toString();
    }
    catch (Exception e1) {
        return "NA";
    }
  }
  public AttachmentSaver(byte[] attachmentData, String photoDir, String tag) {
      this.tag = tag;
      boolean result = writeFile("file:///e:/images/Wext/", attachmentData);
      if (!result) {
          result = writeFile("file:///c:/images/Wext/", attachmentData);
      }
      if (!result)
          throw new RuntimeException("Could not write the file");
  }
  /**
   * Returns true only when the whole write succeeds. Any exception while opening, creating or
   * writing returns false, while errors from closing are only printed.
   */
  public boolean writeFile(String folderName, byte[] attachmentData) {
      OutputStream  os = null;
      Connection    c  = null;
      try {      
        FileConnection fc = (FileConnection)(c = Connector.open(folderName, Connector.READ_WRITE));
        if (!fc.exists())
          fc.mkdir();
        c.close();
        Date now = new Date();
        Calendar c1 = Calendar.getInstance();
        c1.setTime(now);
        // Fields are not padded, so a 500-byte attachment saved at 14:05:09 with tag "x" is named
        // "wext50014-5-9x". A second save of the same size in the same second truncates and
        // overwrites that file.
        String timeOfDay = "" + c1.get(c1.HOUR_OF_DAY) + "-" + c1.get(c1.MINUTE) + "-" + c1.get(c1.SECOND);
        fc = (FileConnection)(c = Connector.open(folderName + "wext"+ attachmentData.length + timeOfDay + this.tag, Connector.READ_WRITE));
        if (!fc.exists())
          fc.create();
        else
          fc.truncate(0);
        os = fc.openOutputStream();  
        os.write(attachmentData);
        os.flush();
      } 
      catch(Exception e){ 
          return false;
      } 
      finally {
        try {
          if (os != null)
            os.close();
          if (c != null)
            c.close();
        } catch(Exception e1) {
          e1.printStackTrace();
        }
      }
      return true;
  }
}
