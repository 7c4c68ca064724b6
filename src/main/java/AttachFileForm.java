/*
 * Lets the user browse the device file system through the JSR-75 file API, pick a file, read its
 * bytes and hand them to the screen that opened the browser. Each of the four constructors sets
 * the same defaults, records one owner and the mode flags, then calls loadDirectory, which
 * rebuilds fileList and shows it. commandAction either moves between directories through
 * changeDirectory or reads the chosen file through selectFile into selectedFileName and fileData.
 * It then calls the owner's commandAction with a null command and this form, so the owner can read
 * fileData, getMimeType and getFileSize. With pictureMode only image extensions are listed, and
 * with ringtoneMode only MIDI files; directories are listed in every mode.
 */
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class AttachFileForm extends Form implements CommandListener {
    private String currentDir;
    private Display display;
    private ConversationForm composer;
    private MessengerListener listener;
    private ProfilePictureForm profileForm;
    private Command viewCommand;
    private Command backCommand;
    private Command exitCommand;
    private PreferencesForm ringtoneForm;
    private List fileList;
    /**
     * When true, only .mid and .midi files are listed, and both selection and Exit go back to
     * ringtoneForm.
     */
    private boolean ringtoneMode;
    /**
     * When true, only image files are listed and a selection goes to profileForm.
     */
    private boolean pictureMode;
    /**
     * Bare file name without its directory. It is set before the read, so it keeps the name even
     * when the read fails; getMimeType works from it.
     */
    String selectedFileName;
    private MessageComposer messageComposer;
    /**
     * Bytes of the last selected file. It is null until a read succeeds and null again after a
     * failed read; getFileSize dereferences it, so it must only be called after a successful
     * selection.
     */
    byte[] fileData;

    public AttachFileForm(Display display, MessengerListener listener, WextClient settings,
                          ConversationForm composer) {
        super("Attach");


        currentDir = "/";
        this.composer = null;
        // View becomes the list's select command, and Exit returns to the owner.
        viewCommand = new Command("View", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);

        ringtoneMode = false;
        pictureMode = false;
        selectedFileName = "";

        fileData = null;


        this.composer = composer;
        this.display = display;
        this.listener = listener;
        ringtoneMode = false;
        // The FileConnection version property is present only where the file API is available.
        // Without it an alert is shown for 3 seconds and no list is built.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            try {
                loadDirectory();


                // This sits inside the try, so it is skipped when loadDirectory rethrows a
                // SecurityException.
                setCommandListener(this);
            }
            catch (SecurityException e) {
                // A SecurityException from loadDirectory is shown to the user. Other failures are
                // already absorbed inside loadDirectory, so the second catch only prints.
                listener.ShowAlert(e.toString());
                System.out.println(e);
            }
            catch (Exception e) {
                System.out.println(e);
            }
        } else {
            Alert alert = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);
            alert.setTimeout(3000);
            display.setCurrent(alert);
        }
    }

    public AttachFileForm(Display display, MessengerListener listener, WextClient settings,
                          PreferencesForm rngForm) {
        // Used for choosing a ringtone: ringtoneMode is set before loading, so only directories
        // and MIDI files appear.
        super("Select Ringtone");


        currentDir = "/";
        composer = null;
        viewCommand = new Command("View", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);

        ringtoneMode = false;
        pictureMode = false;
        selectedFileName = "";

        fileData = null;


        this.display = display;
        this.listener = listener;
        ringtoneForm = rngForm;
        ringtoneMode = true;
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            try {
                loadDirectory();
                // loadDirectory has already made fileList current when it succeeded; this sets it
                // again.
                display.setCurrent(fileList);
            }
            catch (SecurityException e) {
                // Unlike the other constructors, a SecurityException here is only printed and no
                // alert is shown.
                System.out.println(e);
            }
            catch (Exception e) {
                System.out.println(e);
            }
        } else {
            Alert alert = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);
            alert.setTimeout(3000);
            display.setCurrent(alert);
        }
    }

    public AttachFileForm(Display display, MessengerListener listener, WextClient settings,
                          MessageComposer composer) {
        // With composer and profileForm null and ringtoneMode false, both Exit and a selection go
        // back to messageComposer.
        super("Attach");


        currentDir = "/";
        this.composer = null;
        viewCommand = new Command("View", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);

        ringtoneMode = false;
        pictureMode = false;
        selectedFileName = "";

        fileData = null;

        messageComposer = composer;
        this.display = display;
        this.listener = listener;
        ringtoneMode = false;
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            try {
                loadDirectory();


                setCommandListener(this);
            }
            catch (SecurityException e) {
                listener.ShowAlert(e.toString());
                System.out.println(e);
            }
            catch (Exception e) {
                System.out.println(e);
            }
        } else {
            Alert alert = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);
            alert.setTimeout(3000);
            display.setCurrent(alert);
        }
    }

    public AttachFileForm(Display display, MessengerListener listener, WextClient settings, ProfilePictureForm profileForm) {
        // pictureMode is set before loadDirectory, so the very first listing is already limited to
        // image files.
        super("Attach");


        currentDir = "/";
        this.composer = null;
        viewCommand = new Command("View", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);

        ringtoneMode = false;
        pictureMode = false;
        selectedFileName = "";

        fileData = null;


        this.profileForm = profileForm;
        this.display = display;
        this.listener = listener;
        ringtoneMode = false;
        pictureMode = true;
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            try {
                loadDirectory();


                setCommandListener(this);
            }
            catch (SecurityException e) {
                listener.ShowAlert(e.toString());
                System.out.println(e);
            }
            catch (Exception e) {
                System.out.println(e);
            }
        } else {
            Alert alert = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);
            alert.setTimeout(3000);
            display.setCurrent(alert);
        }
    }

    /**
     * Rebuilds fileList for currentDir and makes it current. At "/" it lists the storage roots.
     * Below that, it opens the directory read-only and puts a "/" entry
     * on top for going up. On any exception the previous list stays shown and currentDir goes
     * back to the directory it lists (its title); a SecurityException then goes on to the caller.
     */
    private void loadDirectory() {
        FileConnection connection = null;
        try {
            Enumeration entries;
            if ("/".equals(currentDir)) {
                entries = FileSystemRegistry.listRoots();
                // List.IMPLICIT makes picking an entry fire the select command at once.
                fileList = new List(currentDir, List.IMPLICIT);
                fileList.setCommandListener(this);
            } else {
                connection = (FileConnection)Connector.open(
                        "file:///" + currentDir, Connector.READ);

                entries = connection.list();

                fileList = new List(currentDir, List.IMPLICIT);
                // The "/" entry is the go-up entry that commandAction and changeDirectory
                // recognise. The roots list has no such entry.
                fileList.append("/", null);
                fileList.setCommandListener(this);
            }
            while (entries.hasMoreElements()) {
                String fileName = (String)entries.nextElement();
                if (fileName.charAt(fileName.length() - 1) == '/')
                    fileList.append(fileName, null);
                else if (!this.ringtoneMode) {
                    if (this.pictureMode) {
                        // Names are lowercased before the extension test, so "IMG.JPG" matches
                        // ".jpg".
                        if (fileName.toLowerCase().endsWith(
                                ".jpg") ||
                            fileName.toLowerCase().endsWith(
                                    ".jpeg") ||
                            fileName.toLowerCase().endsWith(
                                    ".png") ||
                            fileName.toLowerCase().endsWith(
                                    ".bmp") ||
                            fileName.toLowerCase().endsWith(
                                    ".gif")) {
                            fileList.append(fileName,
                                            null);
                        }
                    } else {
                        fileList.append(fileName, null);
                    }
                } else if ((fileName.toLowerCase().endsWith(
                        ".mid")) ||
                           (fileName.toLowerCase().endsWith(
                                   ".midi"))) {
                    fileList.append(fileName, null);
                }
            }
            // viewCommand replaces the list's default select command, so picking an entry reaches
            // commandAction as viewCommand.
            fileList.setSelectCommand(this.viewCommand);
            fileList.addCommand(this.exitCommand);
            fileList.setCommandListener(this);
            display.setCurrent(fileList);
        }
        catch (Exception exception) {
            if (fileList != null) {
                // The title is the directory the still-shown list displays. A failed open of
                // "A/b/" while "A/" is listed therefore sets currentDir back to "A/".
                currentDir = fileList.getTitle();
            }
            if (exception instanceof SecurityException) {
                throw (SecurityException)exception;
            }
        }
        finally {
            // The connection is closed whether or not the listing succeeded, after list() has
            // already been read. Errors while closing are ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // viewCommand is the list's select command, and List.SELECT_COMMAND is accepted too. d is cast
        // to List because only the file list carries these commands.
        if ((c == this.viewCommand) || (c == List.SELECT_COMMAND)) {
            List list = (List)d;
            String selected = list.getString(list.getSelectedIndex());
            // Directory names end in '/', and "/" is the go-up entry. Everything else is treated
            // as a file.
            if ((selected.endsWith("/")) || (selected.equals("/"))) {
                try {
                    // A failure while changing directory is swallowed, and the current list stays
                    // on screen.
                    changeDirectory(selected);
                }
                catch (Exception exception) {
                }
            } else {
                try {
                    selectFile(selected);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (c == backCommand) {
            loadDirectory();
        } else if (c == exitCommand) {
            // Exit returns to the first owner that is set, in this order: composer, profileForm,
            // then messageComposer when not in ringtone mode, otherwise ringtoneForm. For the
            // first two, focus also moves to the message field or the save item.
            if (composer != null) {
                display.setCurrent(composer);
                display.setCurrentItem(composer.messageField);
            } else if (profileForm != null) {
                display.setCurrent(profileForm);
                display.setCurrentItem(profileForm.saveItem);
            } else if (!ringtoneMode) {
                display.setCurrent(messageComposer);
            } else {
                display.setCurrent(ringtoneForm);
            }
        }
    }

    // Moves into the selected directory, or one level up for "/".
    private void changeDirectory(String dirName) {
        try {
            // At the roots level the chosen root name becomes the whole path. A "/" choice changes
            // nothing there, because nothing is above the roots.
            if (currentDir.equals("/")) {
                if (dirName.equals("/")) {
                    return;
                }
                currentDir = dirName;
            } else if (dirName.equals("/")) {
                // The search starts at length - 2 so that the trailing '/' is skipped. For "A/b/"
                // it starts at index 2 and finds '/' at 1, giving "A/". For "A/" it starts at 0
                // and finds nothing, so the path becomes "/" and the roots are listed.
                int p = this.currentDir.lastIndexOf('/', this.currentDir.length() - 2);

                if (p != -1) {
                    currentDir = currentDir.substring(0, p + 1);
                } else {
                    currentDir = "/";
                }
            } else {
                // Entering a subdirectory appends its name, so "A/" + "b/" gives "A/b/".
                currentDir += dirName;
            }


            // If the listing fails, loadDirectory sets currentDir back to the shown list's title.
            // A SecurityException from it is swallowed by the catch below.
            loadDirectory();
        }
        catch (Exception ex) {
        }
    }

    private void selectFile(String fileName) {
        // The name is stored before reading, so getMimeType reflects this choice even when the
        // read fails.
        this.selectedFileName = fileName;
        this.fileData = readFile("file:///" + this.currentDir +
                                 fileName);

        // A failed read has shown its alert and gives null; the list stays and the owner is not
        // notified.
        if (this.fileData == null) {
            return;
        }
        // 204800 bytes is 200 × 1024, the 200 KB in the message. The check runs after the whole
        // file is read.
        if (this.fileData.length > 204800) {
            this.listener.ShowAlert("File too large Select a file less than 200 KB");
        } else if (this.composer != null) {
            // Only one owner is notified, in this order: composer, then ringtoneForm in ringtone
            // mode, then messageComposer outside picture mode, otherwise profileForm. The null
            // command and this form are what each owner receives.
            this.composer.commandAction(null, this);
        } else if (this.ringtoneMode) {
            this.ringtoneForm.commandAction(null, this);
        } else if (!this.pictureMode) {
            this.messageComposer.commandAction(null, this);
        } else {
            this.profileForm.commandAction(null, this);
        }
    }

    /**
     * Opens the file read-only and reads it in 1024-byte chunks until fileSize() bytes are
     * counted, copying into a larger array each time. Any failure shows an alert and yields null.
     */
    private byte[] readFile(String fileAddress) {
        FileConnection fileConnection = null;
        InputStream input = null;
        try {
            fileConnection = (FileConnection)Connector.open(
                    fileAddress, Connector.READ);
            input = fileConnection.openInputStream();
            // The size from the connection sets how many bytes the loop reads. A zero-length file
            // skips the loop and returns an empty array.
            long fileLength = fileConnection.fileSize();
            byte[] bytes = new byte[0];
            int read = 0;
            int offset = 0;
            int size = 1024;
            // read may return fewer than 1024 bytes, and offset grows by what was actually read.
            // For a 2500-byte file the array grows 1024, 2048, then 2500. Each pass copies all
            // earlier bytes. If the stream ends early, read gives -1 and the array creation or
            // copy throws, so the method returns null.
            for (; offset < fileLength; offset += read) {
                byte[] b = new byte[size];
                read = input.read(b, 0, size);
                byte[] aux = new byte[offset + read];
                System.arraycopy(bytes, 0, aux, 0, offset);
                System.arraycopy(b, 0, aux, offset, read);
                bytes = aux;
            }
            return bytes;
        } catch (Exception e) {
            this.listener.ShowAlert("the byte convert" + e.getMessage());
            return null;
        } finally {
            try {
                // The stream is closed before its connection. Close errors are ignored, so they
                // never replace the returned result.
                if (input != null) {
                    input.close();
                }
                if (fileConnection != null) {
                    fileConnection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Matches the extension of selectedFileName without regard to case, taking the first suffix
     * that fits. "Song.MIDI" fails ".mid" and matches ".midi", giving audio/midi. An unknown
     * extension or an empty name gives application/octet-stream.
     */
    public final String getMimeType() {
        if (selectedFileName.toLowerCase().endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (selectedFileName.toLowerCase().endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (selectedFileName.toLowerCase().endsWith(".png")) {
            return "image/png";
        }
        if (selectedFileName.toLowerCase().endsWith(".gif")) {
            return "image/gif";
        }
        if (selectedFileName.toLowerCase().endsWith(".bmp")) {
            return "image/bmp";
        }
        if (selectedFileName.toLowerCase().endsWith(".tif")) {
            return "image/tif";
        }
        if (selectedFileName.toLowerCase().endsWith(".pcx")) {
            return "image/pcx";
        }
        if (selectedFileName.toLowerCase().endsWith(".raw")) {
            return "image/raw";
        }
        if (selectedFileName.toLowerCase().endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (selectedFileName.toLowerCase().endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (selectedFileName.toLowerCase().endsWith(".amr")) {
            return "audio/amr";
        }
        if (selectedFileName.toLowerCase().endsWith(".wma")) {
            return "audio/wma";
        }
        if (selectedFileName.toLowerCase().endsWith(".mid")) {
            return "audio/midi";
        }
        if (selectedFileName.toLowerCase().endsWith(".midi")) {
            return "audio/midi";
        }
        if (selectedFileName.toLowerCase().endsWith(".aac")) {
            return "audio/aac";
        }
        if (selectedFileName.toLowerCase().endsWith(".au")) {
            return "audio/basic";
        }
        if (selectedFileName.toLowerCase().endsWith(".mp4")) {
            return "video/mp4";
        }
        if (selectedFileName.toLowerCase().endsWith(".mpg")) {
            return "video/mpg";
        }
        if (selectedFileName.toLowerCase().endsWith(".wmv")) {
            return "video/wmv";
        }
        if (selectedFileName.toLowerCase().endsWith(".mpeg")) {
            return "video/mpeg";
        }
        if (selectedFileName.toLowerCase().endsWith(".3gp")) {
            return "video/3gpp";
        }
        if (selectedFileName.toLowerCase().endsWith(".avi")) {
            return "video/avi";
        }
        return "application/octet-stream";
    }

    /**
     * Decimal length of fileData; 2500 bytes gives "2500". It throws NullPointerException when no
     * file has been read.
     */
    public final String getFileSize() {
        return fileData.length + "";
    }
}
