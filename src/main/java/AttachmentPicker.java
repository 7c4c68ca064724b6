/*
 * Lets the user browse the device file system and pick a file, either as an attachment for one of
 * two composers or as a MIDI ringtone for a preferences screen. Each constructor stores one owner
 * callback and calls loadDirectory, which rebuilds an implicit List for currentPath and makes it
 * the current screen. commandAction then walks into or out of directories by editing currentPath
 * and reloading. When a file is picked, it reads the bytes into fileData and hands control back to
 * the owner. The owner can then query getMimeType and getFileSize.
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

public final class AttachmentPicker extends Form implements CommandListener {
	private String currentPath = "/";
	private Display display;
	/**
	 * Only one of composer, fileCallback and ringtoneCallback is set, by whichever constructor
	 * ran; commandAction checks them in that order to decide whom to notify.
	 */
	private ConversationForm composer = null;
	private WextListener alertHost;
	private Command viewCommand = new Command("View", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 3);
	private PreferencesForm ringtoneCallback;
	/**
	 * When true, plain files are listed only if they end in .mid or .midi, and a picked file goes
	 * to ringtoneCallback.
	 */
	private boolean ringtoneMode = false;	
	private javax.microedition.lcdui.List  fileList;
	private Command attachCommand = new Command("Attach", Command.ITEM, 4);
	/**
	 * Set before the file is read, so getMimeType reflects the last selection even when that file
	 * is then rejected as too large.
	 */
	String selectedFileName = "";
	private 	MessageComposer fileCallback ;
	/**
	 * Holds the bytes of the last file read; it is null until a file has been read, or after a
	 * read failed.
	 */
	byte[] fileData =null;
	
	/**
	 * This constructor for the composer
	 */
	public AttachmentPicker(Display display, WextListener alertHost,
			WextClient settings,MessageComposer composer) {
		
		super("Attach");
		this.fileCallback = composer;
		this.display = display;
		this.alertHost = alertHost;
		ringtoneMode = false;
		// A non-null value for this system property shows that the optional FileConnection API is
		// present; without it, none of the Connector file URLs below can be opened.
		if(System.getProperty("microedition.io.file.FileConnection.version")!=null)
		{
			try
			{
				loadDirectory();
				setCommandListener(this);
			}catch(SecurityException sec)
			{
				alertHost.ShowAlert(sec.toString());
				System.out.println(sec);
				
			}catch(Exception ex)
			{
				System.out.println(ex);
			}
		} else
		{
			// The alert replaces the current screen for three seconds, and no file list is built.
			Alert unsupportData = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);		 
			unsupportData.setTimeout(3000);
			display.setCurrent(unsupportData);	
		}
		
	}
	
	/**
	 * This constructor for the QuickComposer
	 */
	public AttachmentPicker(Display display, WextListener alertHost,
			WextClient settings,ConversationForm composer) {
		
		super("Attach");
		this.composer = composer;
		this.display = display;
		this.alertHost = alertHost;
		ringtoneMode = false;
		if(System.getProperty("microedition.io.file.FileConnection.version")!=null)
		{
			try
			{
				loadDirectory();
				setCommandListener(this);
			}catch(SecurityException sec)
			{
				alertHost.ShowAlert(sec.toString());
				System.out.println(sec);
				
			}catch(Exception ex)
			{
				System.out.println(ex);
			}
		} else
		{
			Alert unsupportData = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);		 
			unsupportData.setTimeout(3000);
			display.setCurrent(unsupportData);	
		}
		
	}
	
	/**
	 * This constructor for the Ringtone Setting
	 */
	public AttachmentPicker(Display display, WextListener alertHost,
			WextClient settings,PreferencesForm preferenceCallback) {
		super("Select Ringtone");		
		
		this.display = display;
		this.alertHost = alertHost;
		this.ringtoneCallback = preferenceCallback;
		ringtoneMode = true;
		if(System.getProperty("microedition.io.file.FileConnection.version")!=null)
		{
			try
			{
				loadDirectory();

				// Shows the list explicitly; unlike the composer constructors, this one does not
				// install a listener on the form itself.
				display.setCurrent(fileList);
			}catch(SecurityException sec)
			{
				System.out.println(sec);
				
			}catch(Exception ex)
			{
				System.out.println(ex);
			}
		} else
		{
			Alert unsupportData = new Alert(null, "this device don't support attaching a file", null, AlertType.INFO);		 
			unsupportData.setTimeout(3000);
			display.setCurrent(unsupportData);	
		}
		
	}
	private void loadDirectory()
	{
		FileConnection currentDir = null;
		try
		{
				Enumeration e;
				if(currentPath.equals("/"))
				{
					// At the root, the roots are registered file systems such as "E:/". Their
					// names end in '/', so the loop below lists them as directories.
					e = FileSystemRegistry.listRoots();
					fileList = new javax.microedition.lcdui.List(currentPath,
							javax.microedition.lcdui.List.IMPLICIT);
				    fileList.setCommandListener(this);
				} else
				{
					// The list starts with a "/" entry that commandAction treats as "go up one
					// level".
					currentDir = (FileConnection) Connector.open("file:///" + currentPath, Connector.READ);
					 e = currentDir.list();
						fileList = new	javax.microedition.lcdui.List(currentPath,
								javax.microedition.lcdui.List.IMPLICIT);
					fileList.append("/", null);
					fileList.setCommandListener(this);
				
				}
				while(e.hasMoreElements())
				{
					String fileName = (String) e.nextElement();
					
					// Entries ending in '/' are directories and are always listed, so the user can
					// navigate through them even in ringtone mode.
					if(fileName.charAt(fileName.length()-1) =='/')
					{
						fileList.append(fileName, null);
					} else
					{
						if(!ringtoneMode)
						{	
						   fileList.append(fileName, null);				
						}else
						{
							// The name is lowercased first, so "TUNE.MID" also matches.
							if(fileName.toLowerCase().endsWith(".mid")||
							fileName.toLowerCase().endsWith(".midi"))
							{
								fileList.append(fileName, null);
							}
						}
				   }
								
			  }
			// Making viewCommand the select command routes a key press on any entry to the
			// viewCommand branch of commandAction.
			fileList.setSelectCommand(viewCommand);
			fileList.addCommand(exitCommand);
		    fileList.setCommandListener(this);
			    
		    // A new List is built on every call and replaces the previous one on screen. On any
		    // failure above the old list stays shown, and currentPath goes back to the directory
		    // it lists (its title); a SecurityException then goes on to the caller.
		    display.setCurrent(fileList);
		}catch(Exception ex)
		{
			if(fileList != null)
			{
				currentPath = fileList.getTitle();
			}
			if(ex instanceof SecurityException)
			{
				throw (SecurityException) ex;
			}
		}finally
		{
			try
			{
				if (currentDir != null) {
					currentDir.close();
				}
			}catch(Exception ex)
			{
			}
		}
	}

public final void commandAction(Command c, Displayable s) {
		if(c== viewCommand || c == javax.microedition.lcdui.List.SELECT_COMMAND)
		{	
			javax.microedition.lcdui.List currentList = (javax.microedition.lcdui.List) s;
			String fileName = currentList.getString(currentList.getSelectedIndex());
			
			
			// Entries ending in '/' are directories; the bare "/" entry means go up.
			if (fileName.endsWith("/") || fileName.equals("/")) 
			{				
				try
				{
					if(currentPath.equals("/"))
					{
						if(fileName.equals("/"))
						{
							// Selecting "/" at the root level has nothing above it, so the listing
							// is left unchanged.
							return;
						} else
						{
							currentPath = fileName;
						}
							
					} else
					{					 
						if(fileName.equals("/"))
						{
							// The search starts before the trailing '/'. For "E:/Music/" (length
							// 9) it searches back from index 7, finds '/' at 2, and yields "E:/".
							// For "E:/" it finds nothing, so the path returns to the root list.
							int i = currentPath.lastIndexOf('/', currentPath.length()-2);
							if(i!=-1){
								currentPath = currentPath.substring(0, i+1);
								
							}else
							{
								currentPath = "/";
							}
						} else
						{
						   currentPath = currentPath + fileName;
						}
					}
				
					loadDirectory();
				}catch(Exception ex)
				{ 
					return;
				}
				
     		}else
			{
				try
				{
					selectedFileName = fileName;
					fileData = readFileBytes("file:///" + currentPath +fileName);		
					if(fileData == null)
					{
						// The read failed and has shown its alert; the owner is not notified.
						return;
					}
					// The limit is 200 * 1024 = 204,800 bytes. Larger files are read fully first
					// and then only raise an alert; fileData still holds them.
					if(fileData.length > 200 * 1024)
					{
						alertHost.ShowAlert("File too large Select a file less than 200 KB");
					} else
					{
					     if(composer != null)
					     {
					    	 // Calling the owner's commandAction with a null command and this
					    	 // picker as the Displayable signals that a file was chosen; the owner
					    	 // can then read getMimeType and getFileSize.
					    	 composer.commandAction(null,this);
					     } else
					     {
					    	 if(ringtoneMode)
					    	 {
					    		 ringtoneCallback.commandAction(null, this);
					    	 } else
					    	 {
					    		 fileCallback.commandAction(null,this);
					    	 }
					     }
					}	
					
				}catch(Exception ex){
					ex.printStackTrace();
					}
			} 	  				  			
 		} else if(c == backCommand)  		
		{
			// Rebuilds the listing of the current directory without changing currentPath.
			loadDirectory();
		}	else if(c== exitCommand)
		{
			if(composer != null)
			{
				display.setCurrent(composer);
				// Returning to the quick composer also moves focus to its body field.
				display.setCurrentItem(composer.messageField);
			} else
			{	if(!ringtoneMode)
				{
					display.setCurrent(fileCallback);
				}else
				{
					display.setCurrent(ringtoneCallback);
				}
			}
		}
		
}
	
	/**
	 * Returns the whole file as a byte array, or null after showing an alert if opening or
	 * reading fails.
	 */
	private byte[] readFileBytes(String filename) {
		FileConnection fc = null;
		java.io.InputStream is = null;
		try {
			fc = (FileConnection) Connector.open(filename,
					Connector.READ);
			is = fc.openInputStream();
			// fileSize gives the loop's target byte count, so reading stops once that many bytes
			// have arrived.
			long size = fc.fileSize();			
				int readBytes = 0, originalbytesize = 0;
				byte[] tempArray = new byte[0];
			while (readBytes < size) {
				byte[] buffer = new byte[1024];
				int	readNum = is.read(buffer, 0, buffer.length);
				// Each pass grows the array by one 1024-byte block and copies the valid bytes
				// over. For a 2,500-byte file read as 1024, 1024 and 452 bytes, the array reaches
				// 3,072 bytes while originalbytesize ends at 2,500.
				byte[] resultarray = new byte[tempArray.length+buffer.length];
				System.arraycopy(tempArray, 0, resultarray, 0, originalbytesize);
				System.arraycopy(buffer, 0, resultarray, originalbytesize, readNum);
				tempArray = resultarray;
				readBytes = readBytes + readNum;
				originalbytesize += readNum;
			}
			// drop the unused tail of the last 1024-byte block
			byte[] fileBytes = new byte[originalbytesize];
			System.arraycopy(tempArray, 0, fileBytes, 0, originalbytesize);
			return fileBytes;
					
		} catch (Exception e) {
			alertHost.ShowAlert("the byte convert"+e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();
				if (fc != null)
					fc.close();
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	/**
	 * Chooses the first extension that matches the end of the lowercased name. ".mid" and ".midi"
	 * do not overlap, because "x.midi" does not end in ".mid". Unmatched names get the generic
	 * fallback type.
	 */
	public final String getMimeType()
	{
		if(selectedFileName.toLowerCase().endsWith(".jpg"))
		{
			return "image/jpeg";
		} else if(selectedFileName.toLowerCase().endsWith(".jpeg"))
		{
			return "image/jpeg";
		}else if(selectedFileName.toLowerCase().endsWith(".png"))
		{
			return "image/png";
		}else if (selectedFileName.toLowerCase().endsWith(".gif"))
		{
			return "image/gif";
		}else if(selectedFileName.toLowerCase().endsWith(".bmp"))
		{
			return "image/bmp";
		}else if(selectedFileName.toLowerCase().endsWith(".tif"))
		{
			return "image/tif";
		}else if(selectedFileName.toLowerCase().endsWith(".pcx"))
		{
			return "image/pcx";
		}else if(selectedFileName.toLowerCase().endsWith(".raw"))
		{
			return "image/raw";
		}else if(selectedFileName.toLowerCase().endsWith(".wav"))
		{
			return "audio/x-wav";
		}else if(selectedFileName.toLowerCase().endsWith(".mp3"))
		{
			return "audio/mpeg";
		}else if(selectedFileName.toLowerCase().endsWith(".amr"))
		{
			return "audio/amr";
		}else if(selectedFileName.toLowerCase().endsWith(".wma"))
		{
			return "audio/wma";
		}else if(selectedFileName.toLowerCase().endsWith(".mid"))
		{
			return "audio/midi";
		}else if(selectedFileName.toLowerCase().endsWith(".midi"))
		{
			return "audio/midi";
		}else if(selectedFileName.toLowerCase().endsWith(".aac"))
		{
			return "audio/aac";
		}else if(selectedFileName.toLowerCase().endsWith(".au"))
		{
			return "audio/basic";
		}else if(selectedFileName.toLowerCase().endsWith(".mp4"))
		{
			return "video/mp4";
		}else if(selectedFileName.toLowerCase().endsWith(".mpg"))
		{
			return "video/mpg";
		}else if(selectedFileName.toLowerCase().endsWith(".wmv"))
		{
			return "video/wmv";
		}else if(selectedFileName.toLowerCase().endsWith(".mpeg"))
		{
			return "video/mpeg";
		}else if(selectedFileName.toLowerCase().endsWith(".3gp"))
		{
			return "video/3gpp";
		}else if(selectedFileName.toLowerCase().endsWith(".avi"))
		{
			return "video/avi";
		}
		
		return "application/octet-stream";
	}
	
	/**
	 * Gives the byte count of fileData as a decimal string; concatenating with "" converts the
	 * int.
	 */
	public final String getFileSize()
	{
		return fileData.length + "";
	}
}
