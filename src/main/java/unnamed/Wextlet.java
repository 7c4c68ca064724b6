/*
 * Runs a text-messaging client on a MIDP phone: it builds every screen, moves the user between
 * them and keeps message folder lists in step with a Session. The constructor creates and
 * initializes the Session, builds the main, setup and folder menus, and builds one MessageList per
 * recognised message store, kept in folderLists by store name. User input arrives in
 * commandAction, which swaps the displayed screen and records it in currentState. Forms report
 * back through handleResult, and the Session reports connection, message and server events through
 * the listener callbacks, which update list rows, icons, titles and the inbox unread count.
 * savedScreen and previousState remember the screen to return to when a form closes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Wext Mobile Client
 */

public class Wextlet extends MIDlet
	implements CommandListener, MessageListener
{
    /**
     * Built only by loadDirectory and replaced on each call; syncContacts reads names from it, so
     * it stays null until loadDirectory has run once.
     */
    private ContactDirectory directory;
    
	// Local states
	
	private static String offlineTitle = "Wext  (OFFline)";
	/**
	 * onConnected and onDisconnected switch the folder menu title between these two strings.
	 */
	private static String onlineTitle = "Wext  (ONline)";
    	
	/**
	 * Carries out every network and storage operation, and calls back into this object as its
	 * MessageListener.
	 */
	private Session session;
	private Display display;
	/**
	 * Set by the Minimize command; cleared by startApp, by every commandAction call and by an
	 * inbox arrival, which brings the folder menu back.
	 */
	private boolean minimized = false;
	 
    /**
     * Its rows depend on registration: unregistered users see two start choices, registered users
     * a single Connect row.
     */
    private List mainMenu;
	private List folderMenu;
	private List setupMenu;
	
	/**
	 * One of the State constants, naming the screen on display; commandAction and handleResult
	 * pick their branch by it.
	 */
	private short currentState;
	/**
	 * previousState and savedScreen are captured at the start of each commandAction, so a form
	 * closed through handleResult can return to the screen that opened it.
	 */
	private short previousState;
	private Displayable savedScreen;
	
	/**
	 * False while the constructor opens the stores, so onMessageReceived plays no sound and does
	 * no vibration for arrivals during that step.
	 */
	private boolean ready;
	
	/**
	 * Row status is recorded by which of these Image objects a row holds: deleteMessagesWithIcon
	 * and the unread counting compare by reference, so these exact instances must be reused for
	 * every row.
	 */
	private Image oldIcon;
	private Image newIcon;
	private Image pendingIcon;
	private Image receivedIcon;
	private Image partialIcon;
	
	
	// Basic Commands
	
	private final static Command backCommand =
        new Command("Back", Command.BACK, 2);
	
	/**
	 * Every command is a shared static instance, and commandAction identifies it by reference; the
	 * priority numbers only order the entries in the softkey menu.
	 */
	private final static Command preferencesCommand =
		new Command("Preferences...", Command.ITEM, 1);
	
	private final static Command profileCommand =
		new Command("Profile...", Command.ITEM, 1);
	
	private final static Command changePasswordCommand =
		new Command("Change Password...", Command.ITEM, 1);
			
	private final static Command deleteCommand =
		new Command("Delete", Command.ITEM, 2);
	
	private final static Command deleteAllCommand =
		new Command("Delete All", Command.ITEM, 3);
	
	private final static Command deleteReadCommand =
		new Command("Delete Read", Command.ITEM, 4);
	
	private final static Command deleteDeliveredCommand =
		new Command("Delete Delivered", Command.ITEM, 4);
	
	private final static Command replyCommand =
		new Command("Reply", Command.ITEM, 1);
	
	private final static Command aboutCommand =
		new Command("About...", Command.ITEM, 4);

	/**
	 * The folder menu carries only one of Go OFFline and Go ONline at a time; showGoOfflineCommand
	 * and showGoOnlineCommand swap them.
	 */
	private final static Command goOfflineCommand =
		new Command("Go OFFline", Command.ITEM, 2);
	
	private final static Command goOnlineCommand =
		new Command("Go ONline", Command.ITEM, 1);
	
	/**
	 * Despite its EXIT type, this command does not end the MIDlet; commandAction only clears the
	 * display.
	 */
	private final static Command minimizeCommand =
		new Command("Minimize", Command.EXIT, 3);

	
	// Form References
	
	private ProfileForm profileForm;
	private RegisterForm registerForm;
	private SignInForm signInForm;
    private PasswordForm passwordForm;
	private ComposeForm composeForm;
	private RecipientForm recipientForm;
	private ContactPicker contactPicker;
	private SyncForm syncForm;
			
	/**
	 * Maps a store name to its MessageList. Only the five recognised stores get an entry, so a
	 * lookup for any other name returns null and the callbacks then throw into their catch blocks.
	 */
	private Hashtable folderLists;

	// Application State
	
	private boolean pendingLogin;
	/**
	 * Number of inbox rows showing newIcon. Each change to it, and the read in updateFolderTitle,
	 * happens while holding this object's lock.
	 */
	private int unreadCount;
	private Image inboxIcon;
	
	/**
	 * Recorded on every message SELECT; handleResult result 5 deletes the message these two fields
	 * name.
	 */
	private String selectedFolder;
	private String selectedMessageKey;
	
	
   	/**
   	 * Has no lower bound; callers decrement only when the affected inbox row held newIcon.
   	 */
   	private void decrementUnread()
	{
		synchronized (this)
		{
			unreadCount--;
		}
	}
	
	private void resetUnread()
	{
		synchronized (this)
		{
			unreadCount = 0;
		}
	}
	
	public Wextlet()
   	{
   		Font.getFont(64, 0, 8);
   		try
   		{
   			// Show the loading screen, initialize the session
   		   	// and construct the user interface
   			resetUnread();
			pendingLogin = false;
	    	display = Display.getDisplay(this);	
	    	
	         // The loading screen is set first so that something is on display while the session
	         // initializes and the images load.
	         display.setCurrent(new StatusForm(this, "Wext", "Loading..."));
        	
        	// initialize runs before openFolder, which the folder loop below calls once for each
        	// store.
        	session = new Session(this);
        	session.initialize();
        	
        	// Main menu
        	
			String menuItems[];
			// With two rows, index 0 connects and index 1 opens the folders offline; with the
			// single Connect row only index 0 exists. Both cases are handled in the MAIN_MENU
			// branch of commandAction.
			if (!session.registered)
			{
				String startItems[] = {"Start ONline", "Start OFFline"};
				menuItems = startItems;
			}
			else
			{
				String startItems[] = {"Connect"};
				menuItems = startItems;
			}
			mainMenu = new List("Wext", Choice.IMPLICIT, menuItems, null);
			mainMenu.setCommandListener(this);
			
			// Profile setup form
	        profileForm = new ProfileForm(this, session);

			String setupItems[] = {"Step 1: Register", "Step 2: Sign In"};
			setupMenu = new List("Wext Setup", Choice.IMPLICIT, setupItems, null);
			setupMenu.setCommandListener(this);
			
			// Folder menu
        	
	       	folderMenu = new List(Wextlet.offlineTitle, Choice.IMPLICIT);
			
			inboxIcon = Image.createImage("/inbox.png");
			
			folderMenu.append(" New Wext", Image.createImage("/composewext.png"));
			// Out mode 1 adds an extra row at index 1, which shifts every later row down by one.
			// commandAction and updateFolderTitle both allow for it: the Inbox is row 2 in mode 0
			// and row 3 in mode 1.
			if (Session.getOutMode() == 1)
				folderMenu.append(" New Wext Out", Image.createImage("/composewextout.png"));
				
			folderMenu.append(" Draft", Image.createImage("/draftsfolder.png"));
			folderMenu.append(" Inbox", inboxIcon);
			folderMenu.append(" Outbox", Image.createImage("/Outbox.png"));
			folderMenu.append(" Sent", Image.createImage("/sentbox.png"));
			folderMenu.append(" Add-a-Friend", Image.createImage("/add_friend.png"));
			
			folderMenu.addCommand(preferencesCommand);
			folderMenu.addCommand(profileCommand);
			folderMenu.addCommand(changePasswordCommand);
			folderMenu.addCommand(aboutCommand);
			folderMenu.addCommand(minimizeCommand);
			folderMenu.setCommandListener(this);
			// The menu starts offline, so the Go ONline command is the one shown first.
			showGoOnlineCommand();
			
        	newIcon = Image.createImage("/new_wext.png");
          	oldIcon = Image.createImage("/old_wext.png");
			receivedIcon = Image.createImage("/received.png");
			pendingIcon = Image.createImage("/pending.png");
			partialIcon = Image.createImage("/partialdelivery.png");
			
			// Find the message stores and construct folder menu
        	
        	folderLists = new Hashtable();
        	ready = false;
			
			String[] folders = MessageStore.getStoreNames();
			for (int i = 0; i < folders.length; i++)
			{
				MessageList list = null;
				boolean folderLoaded = true;
        		// compareTo equal to zero is the string-equality test used throughout this class.
        		if (folders[i].compareTo(MessageStore.inboxStore) == 0)
				{
					list = new MessageList("Inbox", Choice.IMPLICIT, folders[i]);
					list.addCommand(replyCommand);
				}
	            else if (folders[i].compareTo(MessageStore.contactsStore) == 0)
				{
					list = new MessageList("Contacts", Choice.IMPLICIT, folders[i]);
				}
				else if (folders[i].compareTo(MessageStore.draftBoxStore) == 0)
				{
		       		 list = new MessageList("Drafts", Choice.IMPLICIT, folders[i]);
				}
				else if (folders[i].compareTo(MessageStore.outboxStore) == 0)
				{
					list = new MessageList("Outbox", Choice.IMPLICIT, folders[i]);
				}
				else if (folders[i].compareTo(MessageStore.sentBoxStore) == 0)
				{
					list = new MessageList("Sent", Choice.IMPLICIT, folders[i]);
				}
            	else
				{
					// Skip store
					folderLoaded = false;
				} 
				
				// Every recognised folder gets Back, Delete and Delete All. Sent also gets Delete
				// Delivered and Inbox gets Delete Read; Inbox got Reply when it was created.
				if (folderLoaded)
				{
					list.addCommand(Wextlet.backCommand);
					list.addCommand(deleteCommand);
					list.addCommand(deleteAllCommand);
					if (folders[i].compareTo(MessageStore.sentBoxStore) == 0)
					{
						list.addCommand(deleteDeliveredCommand);
					}
					if (folders[i].compareTo(MessageStore.inboxStore) == 0)
					{
						list.addCommand(deleteReadCommand);
					}
					list.setCommandListener(this);
					folderLists.put(folders[i], list);
					// The folder is opened before updateFolderTitle so that the title shows the
					// number of rows the list then holds.
					session.openFolder(folders[i]);
					updateFolderTitle(list);
				}
			}
			ready = true;
			
        	// Initialization complete.  Show main menu
        	
         display.setCurrent(mainMenu);
			// currentState is set only after all construction succeeds; an exception anywhere
			// above skips straight to the catch.
			currentState = State.MAIN_MENU;
			
			// Load local contact list from store
			
			MessageStore.loadContacts();
			
			Hashtable ts= new Hashtable();
   		} 
   		catch (Exception e)
   		{
   			// Inner try because logError and showNotice use session and display, which may not
   			// have been assigned when the failure happened.
   			try
   			{
   				logError(e.toString());
   				showNotice("A critical error has occured during initialiation... Restart application and try again");
   			}
   			catch (Exception e2)
   			{    			
   			}
   		}
	}
	
	 
	/**
	 * Restores the screen saved by pauseApp or commandAction. On the first start savedScreen is
	 * null, so the main menu set by the constructor stays.
	 */
	public void startApp()
	{
		minimized = false;
		if (savedScreen != null)
			display.setCurrent(savedScreen);
	}
	
	public void pauseApp()
	{
		savedScreen = display.getCurrent();
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
	
	/**
	 * Global commands are tested first, whatever the state. After that the branch is chosen by
	 * currentState. Paths that return keep the new screen; paths that only break reach
	 * showStartScreen at the end, while exceptions are logged and skip it.
	 */
	public void commandAction(Command c, Displayable s)
	{
		try
		{
			minimized = false;
			// Snapshot taken before any branch runs, so forms opened below return to the screen
			// the command came from.
			savedScreen = display.getCurrent();
			previousState = currentState;
			
			// Always handle these commands first
			
			if (c == goOnlineCommand)
			{
				// Go ONline while already online only swaps the command. A successful connect is
				// not reflected here; onConnected does that.
				if (!session.online)
					session.connect();
				else
					showGoOfflineCommand();
				
				return;
			}
			
			if (c == goOfflineCommand)
			{
				if (session.online)
					session.disconnect();
				else
					showGoOnlineCommand();
				
				return;
			}
			
			if (c == minimizeCommand)
			{
				minimized = true;
				// In MIDP, setCurrent(null) asks the device to move the application to the
				// background.
				display.setCurrent(null);
				return;
			}
			
			if (c == aboutCommand)
			{
				Form form = new Form("About...");
				form.append(session.getAboutText());
	    		form.addCommand(Wextlet.backCommand);
        		form.setCommandListener(this);
        		display.setCurrent(form);
				return;
			}
			
			if (c == preferencesCommand)
			{
				PreferencesForm deleteForm = new PreferencesForm(this, session);
				display.setCurrent(deleteForm);
				currentState = State.PREFERENCES;
				return;
			}
			
			if (c == profileCommand)
			{
				SyncForm Forms = new SyncForm(display, this, session, false);
				display.setCurrent(Forms);
				currentState = State.SYNC;
				return;
			}
			//Change password command
			
			if (c == changePasswordCommand)
			{
				passwordForm = new PasswordForm(display, this, session,false);
				display.setCurrent(passwordForm);
				currentState = State.PASSWORD;
				return;
			}
			
			// Main menu, folder and setup menu actions
			
			if (currentState == State.MAIN_MENU)
			{
				// s is the main menu List, so the selected row decides the action.
				switch (((List)s).getSelectedIndex())
				{
    	        	case 0: // Connect
						
						display.setCurrent(new StatusForm(this, "Wext", "Connecting.  If Wext does not connect in 1 minute, please email help@support.example with your phone number and connection type (WAP, GPRS, 3G, etc.) we will send you a new Wext Application by SMS."));
						// The connecting status form becomes the saved screen, so later returns go
						// to it instead of the menu.
						savedScreen = display.getCurrent();;
						
						session.connect();
						
						((List)s).getString(((List)s).getSelectedIndex());
						
						return;
					
					// Only reachable on the unregistered two-row menu. After break, control falls
					// to showStartScreen, which for an unregistered session shows the folder menu
					// again with state FOLDERS, so the result is the same.
					case 1:	// Folders
							
						display.setCurrent(folderMenu);
						currentState = State.FOLDERS;
						break;
				}
			}
			else
			{
				if (currentState == State.SETUP)
				{
					switch(((List)s).getSelectedIndex())
					{
						case 0: // Setup Profile
							
							profileForm = new ProfileForm(this, session);
							display.setCurrent(profileForm);
							currentState = State.PROFILE;
							break;
							
						case 1: // Sign in
						
							signInForm = new SignInForm(this, session, null);
							display.setCurrent(signInForm);
							currentState = State.SIGN_IN;
							break;
					}
					
					return;
				}
				
				// Any command handled from here on removes a ticker the folder menu may be
				// showing.
				clearTicker();
				if (currentState == State.FOLDERS)
				{
					if (c == List.SELECT_COMMAND)
					{
						// Maps the row onto the mode-1 layout. Example in mode 0: the Inbox row is
						// index 2 and becomes case 3; row 0 stays 0 because New Wext never moves.
						int selected = ((List)s).getSelectedIndex();
						if (Session.getOutMode() == 0 &&
								selected > 0)
							selected++;
						
						switch (selected)
						{
							case 0: // New Wext
								// With stored contacts the user first picks recipients on a form
								// that starts with one empty phone-number field; with none,
								// compose opens directly.
								if (MessageStore.contacts.size()>0){
								recipientForm = new RecipientForm(display, this, session);
								TextField recipient = new TextField("To: (mobile #) ", "", 50, TextField.PHONENUMBER);
								recipientForm.append(recipient);
								recipientForm.recipients.addElement(recipient);
								recipientForm.build();
								display.setCurrent(recipientForm);
								currentState = State.RECIPIENTS;
								}
								else{
								composeForm = new ComposeForm(display, this, session, false);
								composeForm.build();
								display.setCurrent(composeForm);
								currentState = State.COMPOSE;
								}
								break;
													
							case 1: // New Wext Out
								composeForm = new ComposeForm(display, this, session, true);
								composeForm.build();
								display.setCurrent(composeForm);
								currentState = State.COMPOSE;
								break;
							
							case 2: // Drafts
								List list2 = (List)folderLists.get(MessageStore.draftBoxStore);
								if (list2.size() > 0)
								{
									// Want the SELECT_COMMAND to open item 0.
									list2.setSelectedIndex(0, true);
									display.setCurrent(list2);
									currentState = State.DRAFTS;
								}
								else
								{
									showNotice("No Wexts");
								}
								break;
							
							case 3: // Inbox
								List list = (List)folderLists.get(MessageStore.inboxStore);
								if (list.size() > 0)
								{
									// Want the SELECT_COMMAND to open item 0.
									list.setSelectedIndex(0, true);
									display.setCurrent(list);
									currentState = State.INBOX;
								}
								else
								{
									showNotice("No Wexts");
								}
								break;
							
							case 4: // Outbox
								List list3 = (List)folderLists.get(MessageStore.outboxStore);
								if (list3.size() > 0)
								{
									// Want the SELECT_COMMAND to open item 0
									list3.setSelectedIndex(0, true);
									display.setCurrent(list3);
									currentState = State.OUTBOX;
								}
								else
								{
									showNotice("No Unsent Wexts");
								}
								break;
								
							case 5: // Sent
								List list4 = (List)folderLists.get(MessageStore.sentBoxStore);
								
								if (list4.size() > 0)
								{
									// Want the SELECT_COMMAND to open item 0
									list4.setSelectedIndex(0, true);
									display.setCurrent(list4);
									currentState = State.SENT;
								}
								else
								{
									showNotice("No Sent Wexts");
								}
								break;
								
							case 6: // Add-a-Friend
								contactPicker = new ContactPicker(display, this, session);
								display.setCurrent(contactPicker);
								currentState = State.CONTACT_PICKER;
								break;
								
							default:
								break;
						}
						return;
					}
				}
				else if (currentState == State.INBOX ||
					currentState == State.SENT ||
					currentState == State.OUTBOX ||
					currentState == State.DRAFTS)
				{
					// In these states the source screen is one of the folder MessageLists.
					MessageList list = (MessageList)s;
					
					if (c == List.SELECT_COMMAND)
					{
						int index = list.getSelectedIndex();					
						Message msg;
						
						try
						{
							Object itemKey = list.getKey(index);
							
							msg = Session.getMessage((String)list.folder, itemKey);
							
							// For the inbox, a message whose unread flag is false is passed to
							// markMessageRead, and the title and unread row are then recounted.
							if ((((String)list.folder).compareTo(MessageStore.inboxStore) == 0) &&
								(msg.unread == false))
							{
								session.markMessageRead(
									(String)list.folder,
									itemKey);
								updateFolderTitle(list);
							}
							// Resets the return point to this folder list, so the form opened
							// below goes back to the list on close.
							previousState = currentState;
							savedScreen = display.getCurrent();
							
							// Chooses the form by kind and code. Kind 2 with code 1 or 2 opens a
							// draft in compose, but only from Drafts when there is no TR header;
							// otherwise it shows details. Kind 1 code 1 and kind 2 code 0 show
							// delivery, kind 1 code 124 shows application info, and anything else
							// shows the error form.
							if (msg.kind == 2 && (msg.code == 1 || msg.code == 2))
							{
								if (((String)list.folder).compareTo(MessageStore.draftBoxStore) == 0
									&& msg.headers.get("TR") == null)
								{
									// Open in Compose Form
									
									ComposeForm draftForm = new ComposeForm(display, this, session);
								
									draftForm.openDraft(msg, (String)itemKey);
									
									display.setCurrent(draftForm);
									currentState = State.COMPOSE;
								}
								else
								{
									// Show Message Details Form

									MessageDetailForm detailForm = new MessageDetailForm(msg, display, this, session);
									display.setCurrent(detailForm);
									currentState = State.DETAIL;
								}
							}
							else if ((msg.kind == 1 && msg.code == 1)
								|| (msg.kind == 2 && msg.code == 0))
							{
								// Show Delivery Form
								
								DeliveryForm deliveryForm = new DeliveryForm(msg, this,
									display, session);
								display.setCurrent(deliveryForm);
								currentState = State.DELIVERY;
							}
							else if (msg.kind == 1 &&
								msg.code == 124)
							{
								// Show application info form
								
								AppInfoForm infoForm = new AppInfoForm(msg, this, session);
								// currentState is left unchanged here, so later commands and
								// results are handled as for the folder list.
								display.setCurrent(infoForm);
							}
							else 
							{
								// ERROR!
								
								ErrorForm errorForm = new ErrorForm(msg, this, display);
								display.setCurrent(errorForm);
								currentState = State.ERROR;
							}
						}
						catch (Exception e)
						{	
							// A failure only logs; the selection is still recorded below.
							logError("Error showing message: " + e.toString());
						}
						
						selectedFolder = (String)list.folder;
						selectedMessageKey = (String)list.getSelectedKey();
						return;
					}
					else if (c == deleteCommand)
					{
						// The selected index is -1 on an empty list, so nothing is deleted then.
						if (list.getSelectedIndex() >= 0)
						{
							String folder = (String)list.folder;
							String id = (String)list.getSelectedKey();
							session.deleteMessage(folder, id);
						}
						return;
					}
					else if (c == deleteAllCommand)
					{
						int size = list.size();
						if (size > 0)
						{
							String ids[] = list.getAllKeys();

							session.deleteAllMessages(
								(String)list.folder, ids);
						}
						
						return;
					}
					else if (c == deleteReadCommand)
					{
						int size = list.size();
						if (size > 0)
						{
							// Inbox rows showing oldIcon are the ones this command removes; Delete
							// Delivered below removes Sent rows showing receivedIcon.
							deleteMessagesWithIcon(list, oldIcon);
						}
						return;
					}
					else if (c == deleteDeliveredCommand)
					{
						int size = list.size();
						if (size > 0)
						{
							deleteMessagesWithIcon(list, receivedIcon);
						}
						return;
					}
					else if (currentState == State.INBOX &&
						c == replyCommand)
					{
						Object itemKey =
							list.getKey(list.getSelectedIndex());
						
						Message msg;
						
						// The message is looked up with a null folder. Only kind 2 with code 1 or
						// 2 is answered, through the reply result of handleResult, whose INBOX
						// branch opens a compose form.
						msg = Session.getMessage(null, itemKey);
						
						if (msg.kind == 2 
							&& (msg.code == 1 || msg.code == 2))
						{
							handleResult(1, msg);
						}
						
						return;
					}
					
					// Return to folder menu
					
					display.setCurrent(folderMenu);
					currentState = State.FOLDERS;
					return;
				}
			}
		}
		catch (Exception e)
		{	
			// Errors are logged and the method returns, so the start screen is not reshown.
			logError("Error handling UI command (" + this.currentState + ") " + e.toString());
			return;
		}
		
		// Reset state
		
		showStartScreen();
	}
	
	/**
	 * Unregistered sessions go to the folder menu; registered sessions go to the setup menu when
	 * online and to the main menu when offline.
	 */
	private void showStartScreen()
	{
		if (session.registered == false)
		{
			display.setCurrent(folderMenu);
			currentState = State.FOLDERS;
		}
		else if (session.online)
		{
			display.setCurrent(setupMenu);
			currentState = State.SETUP;
		}
		else
		{
			display.setCurrent(mainMenu);
			currentState = State.MAIN_MENU;
		}		
	}
	public final void showNotice(String notice)
	{
		// The alert returns to whatever screen was current when the notice was raised.
		showAlert(notice, display.getCurrent());
	}
	
	private void showAlert(String notice, Displayable nextScreen)
	{
		Alert alert = new Alert(null, notice, null, AlertType.INFO);
		// Timeout is in milliseconds, so the notice stays up for three seconds.
		alert.setTimeout(3000);
		display.setCurrent(alert, nextScreen);
	}
	
	/**
	 * Builds a one-line label from the message kind and code and inserts it as the top row.
	 * Unknown kind and code pairs, and any exception while building the label, leave the list
	 * untouched. An inbox row given newIcon adds one to unreadCount.
	 */
	private void updateMessageItem(MessageList list, Message msg,
		Object key, Image image)
	{
		String scrollItem = null;
		
		try
		{
			if (msg.kind == 2 &&
				msg.code == 2)
			{
				// A non-empty SFN header labels the sender; otherwise the From header is used.
				Object list2 = msg.headers.get("SFN");
				if (list2 != null && ((String)list2).compareTo("") != 0){
				scrollItem = TextUtils.truncate(
					new String(msg.parts[0].data, ByteCodec.charset).trim(),
					10, "") + " (" + (String)list2 + ")";}
				else{
				scrollItem = TextUtils.truncate(
					new String(msg.parts[0].data, ByteCodec.charset).trim(),
					10, "") + " (" + msg.headers.get("From") + ")";	 }
						
			}
			else if (msg.kind == 1 &&
				msg.code == 10)
			{
				scrollItem = TextUtils.truncate(new String(msg.parts[0].data, ByteCodec.charset), 15, "");
			}
			else if (msg.kind == 1 &&
				msg.code == 9)
			{
				scrollItem = "Profile Info" + "Wext ";
			}
			else if (msg.kind == 2 && msg.code == 1)
			{
				String firstpart =  "";
				
				// A missing first part leaves the label text empty instead of throwing.
				if (msg.parts[0].data != null){
				
				  firstpart = new String(msg.parts[0].data, ByteCodec.charset).trim();
				 
				}

        		scrollItem = TextUtils.truncate(
				firstpart    ,
				10, "") + " ( " + msg.headers.get("Recipients") + ")";
				
							
			}
			else if (msg.kind == 2 &&
				msg.code == 4)
			{
				scrollItem = "RCPT: " +
					msg.headers.get("R");
			}
			else if (msg.kind == 1 &&
				msg.code == 0)
			{
				scrollItem = TextUtils.truncate("SYS ERROR: " + ((String)msg.headers.get("ErrorText")), 15, "");
			}
			else if (msg.kind == 2 &&
				msg.code == 0)
			{
				scrollItem = TextUtils.truncate("Send Error", 15, "");				
			}
			else if (msg.kind == 1 &&
				msg.code == 1)
			{
				scrollItem = TextUtils.truncate("Send Error", 15, "");				
			}
			else if (msg.kind == 1 &&
				msg.code == 124)
			{
				scrollItem = ((String)msg.headers.get("Application")) +
					" " +
					((String)msg.headers.get("Version"));				
			}
			else
			{
				return;
			}
		}
		catch (Exception e)
		{	
			logError("Error Parsing Message " + e.toString());
			return;
		}
		
		// Locks the list, as onMessageUpdated and onMessageDeleted do, so that row changes from
		// these callbacks do not interleave.
		synchronized (list)
		{
			list.insertItem(0, scrollItem, image, key);
		}
		
		if (((String)list.folder).compareTo(MessageStore.inboxStore) == 0 &&
			image == newIcon)
		{
			synchronized (this)
			{
				unreadCount++;
			}
		}		
	}
	
	private void showGoOfflineCommand()
	{
		folderMenu.removeCommand(goOnlineCommand);
		folderMenu.addCommand(goOfflineCommand);
	}
	
	private void showGoOnlineCommand()
	{
		folderMenu.removeCommand(goOfflineCommand);	
		folderMenu.addCommand(goOnlineCommand);
	}
	
	private void clearTicker()
	{
		if (folderMenu.getTicker() != null)
			folderMenu.setTicker(null);
	}
	
	/**
	 * Called by the session once connected. Besides the title and command, it acts only when the
	 * main menu is current: a registered session takes a server spec from the MIDlet-Description
	 * property and signs in with it, unless the property is missing, five characters or fewer, or
	 * equal to the fixed string tested here, in which case the setup menu is shown.
	 */
	public final void onConnected()
	{
		folderMenu.setTitle(Wextlet.onlineTitle);
		showGoOfflineCommand();
		
		clearTicker();
		
		if (this.session.registered == true &&
			this.currentState == State.MAIN_MENU)
		{
			String serverSpec = getAppProperty("MIDlet-Description");
			
			if (serverSpec == null || serverSpec.length() <= 5 ||  serverSpec.compareTo("XXXXXXXX") == 0)
			{
				display.setCurrent(setupMenu);
				currentState = State.SETUP;
			}
			else
			{
				// onServerResponse uses this flag to send the user to the start screen when the
				// sign-in answer arrives.
				pendingLogin = true;
				session.signIn(serverSpec);
			}
		}
		else if (this.session.registered == false &&
			this.currentState == State.MAIN_MENU)
		{
			display.setCurrent(folderMenu);
			currentState = State.FOLDERS;
		}
	}
	
	/**
	 * Only registered sessions are moved to the main menu; unregistered users stay on their
	 * current screen.
	 */
	public final void onDisconnected()
	{		
		showGoOnlineCommand();
		folderMenu.setTitle(Wextlet.offlineTitle);
		
		if (session.registered == true)
		{
			display.setCurrent(mainMenu);
			currentState = State.MAIN_MENU;
		}		
	}
	
	public final void showSyncForm()
	{
		syncForm = new SyncForm(display, this, session, true);
		display.setCurrent(syncForm);
		currentState = State.SYNC;
	}
	
	/**
	 * Called by the session for each message added to a store. The icon is picked per folder, the
	 * row is inserted and the title is recounted. An inbox message then raises the folder menu if
	 * minimized, and sounds a notification once ready is true. Any exception, including a null
	 * list for an unknown folder, is ignored.
	 */
	public final void onMessageReceived(String folder, Message msg, Object itemKey)
	{
		try
		{
			MessageList list = (MessageList)this.folderLists.get(folder);
			
			// Update the item list
			
			if (folder.compareTo(MessageStore.inboxStore) == 0)
			{
				// An inbox message whose unread flag is true is shown with oldIcon, otherwise with
				// newIcon; only newIcon rows count as unread.
				if (msg.unread)
				{
					updateMessageItem(list, msg, itemKey, oldIcon);
				}
				else
				{
					updateMessageItem(list, msg, itemKey, newIcon);
				}
			}
			else if (folder.compareTo(MessageStore.sentBoxStore) == 0)
			{
				// Status above 10 carries a count of status minus 10. Example: status 13 with
				// getDeliveredCount 3 gives 3 >= 3, so receivedIcon; with getDeliveredCount 5 it
				// gives partialIcon. Status 10 or below shows pendingIcon.
				if (msg.status > 10)
				{
					if ((msg.status - 10)
						>= msg.getDeliveredCount())
					{
						updateMessageItem(list, msg, itemKey, receivedIcon);
					}
					else
					{
						updateMessageItem(list, msg, itemKey, partialIcon);
					}
				}
				else
				{
					updateMessageItem(list, msg, itemKey, pendingIcon);
				}
			}
			else
			{
				updateMessageItem(list, msg, itemKey, null);
			}
			
			// Update the folder title
			
			updateFolderTitle(list);
			
			// Inform user of new inbox message
			
			boolean isInbox = false;
			if (folder.compareTo(MessageStore.inboxStore) == 0)
			{
				isInbox = true;
			}
			
			// If the application is minimized and an inbox message
			// is received, reset to folders menu
			
			if (isInbox && this.minimized)
			{
				display.setCurrent(folderMenu);
				currentState = State.FOLDERS;
				minimized = false;
			}
			
			if (ready && isInbox)
			{
				Notifier.play(Session.getNotificationSound());
				if (Session.isVibrateEnabled())
				{
					display.vibrate(1500);
				}
			}
		} catch (Exception e)
		{
		}
	}
	

	/**
	 * Splits the comma-separated List header into phone numbers and adds each number not already
	 * stored as a local contact. Example: "111,222,333" gives 111, 222 and 333. The last piece is
	 * kept only if it is longer than two characters, so "111,22" gives just 111. The header must
	 * be present, directory must have been loaded, and each number must be a key in
	 * directory.contacts; these lookups run outside the try below.
	 */
	public final void syncContacts(Message msg)
	{        
          String SList =(String)msg.headers.get("List"); 
		  Vector Friends = new Vector();
	      String delimiter = ","; 
    	  int it = SList.indexOf(delimiter);
	      while (it >= 0) 
		  { 
    		Friends.addElement(SList.substring(0,it)); 
		    SList = SList.substring(it+ delimiter.length()); 
    		it = SList.indexOf(delimiter); 
		  }
		  if(SList.length() > 2){
				Friends.addElement(SList); 
	      }
                 
		 Contact contactList[] = new Contact[Friends.size()];			 
			if (Friends.size()>0){
				for (int i = 0; i < Friends.size(); i++){
				String tempphone = (String)Friends.elementAt(i);
				String tempname = ((Contact)directory.contacts.get(tempphone)).getName();
				contactList[i]= new Contact(tempname , tempphone);
				}
			}
		 
			  Contact remoteContacts[] = contactList;
 	          			  
           try
           {                 				 
				for (int i = 0; i < remoteContacts.length; i++)
				{
					// Contacts already in MessageStore.contacts, keyed by phone, are skipped, so
					// repeating a sync adds nothing twice.
					if (MessageStore.contacts.containsKey(remoteContacts[i].getPhone()) == false){
  	                                        
		   				 // Add the remote contact to the local contact store
					   session.addContact(remoteContacts[i]);
					}
				}
           }
           catch(Exception e)
           {
           }
	}
	
	/**
	 * Called when a stored message gets a new key. The key is replaced in place in list.items,
	 * which keeps the row position. In the inbox, an unread message still showing newIcon switches
	 * to oldIcon and the unread count drops by one. In Sent, the icon is recomputed by the same
	 * status rule as onMessageReceived, but a status of 10 or below leaves it unchanged.
	 */
	public final void onMessageUpdated(String folder, Message msg, Object oldKey,
		Object newKey)
	{
		try
		{
			MessageList list = (MessageList)this.folderLists.get(folder);

			synchronized (list)
			{
				// Change the key in the item list
								
				int index = list.items.indexOf(oldKey);
				if (index >= 0)
				{
					list.items.setElementAt(newKey, index);
				}
				
				// Change the image too!
				
				if (folder.compareTo(MessageStore.inboxStore) == 0)
				{
					Image image = list.getItemImage(newKey);
					if (msg.unread && image == newIcon)
					{
						list.setItemImage(newKey, oldIcon);
						decrementUnread();
					}
				}
				else if (folder.compareTo(MessageStore.sentBoxStore) == 0)
				{
					if (msg.status > 10)
					{
						if ((msg.status - 10)
							>= msg.getDeliveredCount())
						{
							list.setItemImage(newKey, receivedIcon);
						}
						else
						{
							list.setItemImage(newKey, partialIcon);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			this.logError("Failed to update display on message update (" +
				folder + " " + e.toString());
		}
	}
	
	/**
	 * The row image is read before removeItem, because once the key is removed it no longer
	 * resolves. Removing an inbox row that held newIcon lowers the unread count.
	 */
	public final void onMessageDeleted(String folder, Object key)
	{
		try
		{
			MessageList list = (MessageList)this.folderLists.get(folder);

			synchronized (list)
			{
				Image image = list.getItemImage(key);
				list.removeItem(key);
				if (folder.compareTo(MessageStore.inboxStore) == 0 &&
					image == newIcon)
				{
					decrementUnread();
				}
				updateFolderTitle(list);	
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Rows are chosen by image reference. Their keys are joined with commas and split back into
	 * exactly count ids. Example: keys a, b, c where a and c match give "a,c," and then {"a","c"}.
	 * Keys must therefore contain no commas.
	 */
	private void deleteMessagesWithIcon(MessageList list, Image image)
	{
		int count = 0;
		int listSize = list.size();
		// listSize only sets the buffer's starting capacity; it grows as keys are appended.
		StringBuffer buffer = new StringBuffer(listSize);
		
		for (int i = 0; i < listSize; i++)
		{
			if (list.getImage(i) == image)
			{
				buffer.append(list.getKey(i) + ",");
				count++;
			}
		}
		
		if (count > 0)
		{
			String ids[] = TextUtils.split(
					new String(buffer), ',', count);
			
			session.deleteMessages(
				(String)list.folder, ids);
		}
	}
	
	/**
	 * Empties the list and, for the inbox, zeroes the unread count before the title and menu row
	 * are recounted, then returns to the folder menu.
	 */
	public final void clearFolder(String folder)
	{
		try
		{
			MessageList list = (MessageList)this.folderLists.get(folder);

			list.deleteAll();
			
			if (folder.compareTo(MessageStore.inboxStore) == 0)
			{
				resetUnread();
			}
			
			updateFolderTitle(list);				

			display.setCurrent(folderMenu);
			currentState = State.FOLDERS;
		}
		catch(Exception e)
		{
			logError("Failed to update display on store clear (" +
				folder + " " + e.toString());
		}
	}
	
	public final void reportError(String error)
	{
		this.logError(error);
	}
	
	/**
	 * Sends the error to the server only when the log mode is not 0, and swallows any failure, so
	 * callers can log from inside their own catch blocks.
	 */
	public final void logError(String error)
	{
		try
		{
			if (Session.getLogMode() != 0)
			{
				session.logToServer(error);
			}
		}
		catch(Exception e)
		{
		}
	}
	
    /**
     * Acts only while the password form is current: it shows the confirmation on that form and in
     * an alert that then leads to the folder menu. currentState stays PASSWORD.
     */
    public final void onPasswordChanged(){
      if (currentState == State.PASSWORD)
		{	
          passwordForm.showMessage("Password succesfully changed!");
		  showAlert("Password succesfully changed!", folderMenu);
		  return;
		}

    }
	
	/**
	 * message carries a numeric code as text and is reparsed for each comparison, so a non-numeric
	 * message throws NumberFormatException to the caller. The current form decides which texts
	 * apply; any code without its own text shows title on that form.
	 */
	public final void onServerResponse(String message, String title)
	{
		if (currentState == State.REGISTER)
		{	
			if (Integer.parseInt(message.trim()) == 6 )
			registerForm.showMessage("Please Register first to get your pass code. ");
			else if (Integer.parseInt(message.trim()) == 9 )
			registerForm.showMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to help@support.example.  If you have a password then press cancel and go to Step 2: Sign In");
			else if (Integer.parseInt(message.trim()) == 8 )
			registerForm.showMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to help@support.example.  If you have a password then press cancel and go to Step 2: Sign In");
			else if (Integer.parseInt(message.trim()) == 11 )
			registerForm.showMessage("Pass Code has been sent to you by SMS. Please open the SMS then Sign In with the Pass Code");
			else
			registerForm.showMessage(title);
		return;
		}
		else if (currentState == State.SIGN_IN)
		{	
			if (Integer.parseInt(message.trim()) == 6 )
			signInForm.showMessage("Please Register first to get your pass code. ");
			else if (Integer.parseInt(message.trim()) == 9 )
			signInForm.showMessage("Pass Code is wrong. Please Register and enter Pass Code sent to you by SMS here. ");
            else if (Integer.parseInt(message.trim()) == 8 )
			signInForm.showMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to help@support.example");
			else
			signInForm.showMessage(title);
		return;
		}

		else if (currentState == State.REGISTER)
		{	
			// This branch repeats the REGISTER test above, which always returns first and shows
			// code 11's message itself, so nothing reaches it.
			if (Integer.parseInt(message.trim()) == 11 )
			registerForm.showMessage("Pass Code has been sent to you by SMS. Please open the SMS then Sign In with the Pass Code");
		return;
		}
		
		else if (currentState == State.PASSWORD)
		{	
			if (Integer.parseInt(message.trim()) == 9 )
			passwordForm.showMessage("Wrong Old Password.");
			else		
			passwordForm.showMessage(title);
		return;
		}

		else if (pendingLogin)
		{
			pendingLogin = false;
			showStartScreen();
			return;
		}
		
		// A response that matches no open form or pending login is only logged.
		logError(title);
	}
	
	/**
	 * Forms call this with a result code and optional data when they finish; what each code means
	 * depends on currentState. Branches that do not return fall out of the if chain and leave the
	 * screen as it is. Any exception is logged.
	 */
	public final void handleResult(int result, Object data)
	{
		try
		{	
			if (currentState == State.MAIN_MENU)
			{
				display.setCurrent(mainMenu);
		        return;
			}
			else if (currentState == State.PROFILE)
			{
				// Result 2 opens registration for the string in data, result 0 returns to the
				// setup menu, and other results change nothing.
				if(result == 2)
				{
					registerForm = new RegisterForm(this, session, (String)data);
					display.setCurrent(registerForm);
					currentState = State.REGISTER;
					return;
				}
				else if (result == 0)
				{			
					display.setCurrent(setupMenu);
					currentState = State.SETUP;
					return;
				}
			}
			
			else if (currentState == State.SIGN_IN)
			{
				
					display.setCurrent(setupMenu);
					currentState = State.SETUP;
					return;
				
			} 
	
			else if (currentState == State.DETAIL ||
				currentState == State.INBOX)
			{
				// Results 1, 2 and 3 open compose to reply to, forward or edit the message in
				// data. Result 4 reopens a detail form for it with DETAIL as the return state.
				// Result 5 deletes the last selected message; other results go back.
				if (result == 1)
				{
					ComposeForm form = new ComposeForm(display, this, session);
					form.replyTo((Message)data);
					display.setCurrent(form);
					currentState = State.COMPOSE;
					return;
				}
				else if (result == 2)
				{
					ComposeForm form = new ComposeForm(display, this, session);
					form.forward((Message)data);
					display.setCurrent(form);
					currentState = State.COMPOSE;
					return;
				}
				else if (result == 3)
				{
					ComposeForm form = new ComposeForm(display, this, session);
					form.editDraft((Message)data);
					display.setCurrent(form);
					currentState = State.COMPOSE;
					return;
				}

				else if (result == 4)
				{
					savedScreen = display.getCurrent();
					previousState = State.DETAIL;
					
								MessageDetailForm detailForm = new MessageDetailForm((Message)data, display, this, session);
								display.setCurrent(detailForm);
												
					return;
				}


				else if (result == 5)
				{
				
					session.deleteMessage(selectedFolder, selectedMessageKey);
					// If the saved screen is still on display, there is no other screen to return
					// to, so the inbox list is shown instead.
					if (savedScreen == display.getCurrent())
					{
						display.setCurrent((List)this.folderLists.get(
						MessageStore.inboxStore));
						currentState = State.INBOX;

					}
					else
					{
						display.setCurrent(savedScreen);
						currentState = previousState;
					}
					return;
				}

				else
				{
					if (savedScreen == display.getCurrent())
					{
						display.setCurrent((List)this.folderLists.get(
						MessageStore.inboxStore));
						currentState = State.INBOX;

					}
					else
					{
						display.setCurrent(savedScreen);
						currentState = previousState;
					}
					return;
				}


			}
			else if (currentState == State.COMPOSE)
			{
				// Result 1 signs out, 2 waits for the send outcome, 3 and 4 set the session's
				// retained flag before going back, 5 reloads the contact directory and any other
				// code goes back.
				if (result == 1)
				{
					session.signOut();
					showStartScreen();
					return;
				}
				else if (result == 2)
				{
					// Wait for message sent or send error notices.
					
					currentState = State.WAITING;
					return;
				}
				else if (result == 3)
				{					
					session.setRetained(true);
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
				else if (result == 4)
				{
					session.setRetained(false);
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
				else if (result == 5)
				{
					loadDirectory();
					return;
				}

			else
			{
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
			}	
			else if (currentState == State.COMPOSE)
			{
				if (result == 1)
				{
					session.signOut();
					showStartScreen();
					return;
				}
				else if (result == 2)
				{
					currentState = State.WAITING;
					return;
				}
				else if (result == 3)
				{
					// Modify retained length and exit form
					
					session.setRetained(true);
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
				else if (result == 4)
				{
					// Modify retained length and exit form
					
					session.setRetained(false);
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
				else
				{
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
			}
			else if (currentState == State.RECIPIENTS)
		     {
				 if (result == 1)
				 {
						// data holds the chosen recipients; an empty array keeps the recipient
						// form open and shows a notice.
						int rcptCount = ((String[])data).length;
						if (rcptCount <= 0)
						{
							showNotice("Please select a contact or enter phone number. ");
							return;
						}
				
						ComposeForm form = new ComposeForm(display, this, session);
						form.addRecipients((String[])data);
						display.setCurrent(form);
						currentState = State.COMPOSE;
				 }
				 else if (result == 2)
				 {
					// A new ContactDirectory is built for the session; the notice tells the user
					// to reopen the form to see its contacts.
					loadDirectory();
					showNotice("Updating list will take a moment...Please close this screen and come back to see new contacts.");
					return;
				 }
				 else
				 {
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				 }
			} 
			else if (currentState == State.CONTACT_PICKER)
			{
				// Result 2 leaves the picker on screen; any other result returns to the saved
				// screen.
				if (result != 2)
				{
					display.setCurrent(savedScreen);
					currentState = previousState;
					return;
				}
			}
			else if (currentState == State.SYNC)
			{
				display.setCurrent(folderMenu);
				currentState = State.FOLDERS;
				
				// The directory is rebuilt after every sync form closes, whatever the result.
				loadDirectory();

				return;	
			}

			else if (currentState == State.PASSWORD)
			{
				display.setCurrent(folderMenu);
				currentState = State.FOLDERS;
				return;
			}
			
			else if (currentState == State.ERROR ||
				currentState == State.DELIVERY)
			{
				// Result 3 opens the failed message in compose for editing; anything else returns
				// to the list that opened the form.
				if (result == 3)
				{
					ComposeForm form = new ComposeForm(display, this, session);
					form.editDraft((Message)data);
					display.setCurrent(form);
					currentState = State.COMPOSE;
					return;
				}
				
				// Not a fix request
				
				display.setCurrent(savedScreen);
				currentState = previousState;
				return;
			}
			else if (currentState == State.CONFIRM)
			{
				if (result == 3)
				{
					ComposeForm form = new ComposeForm(display, this, session);
					form.editDraft((Message)data);
					display.setCurrent(form);
					currentState = State.COMPOSE;
					return;
				}
				
				// Not a fix request
				
				display.setCurrent(savedScreen);
				currentState = previousState;
				return;
			}
			else
			{
				showStartScreen();
			}
		}
		catch (Exception e)
		{	
			logError("Error occured: " + e.toString());
		}
	}	
	
		public final boolean openUrl(String resourceString)
	{
		// Returns 'true' if the MIDlet must exit before the request
		// can be handled.
		
		return platformRequest(resourceString);
	}
	
	/**
	 * Sets a list's title to its row count. For the inbox, it also relabels the folder menu row,
	 * using the same mode-dependent index as the constructor. Example: with unreadCount 4 in mode
	 * 0, row 2 reads " Inbox (4)", and with 0 it reads " Inbox".
	 */
	private void updateFolderTitle(MessageList list)
	{
		String listID = (String)list.folder;
		
		if (listID.compareTo(MessageStore.inboxStore) == 0)
		{
			list.setTitle("Inbox (" +
				(new Integer(list.size())).toString() + ")");
			
			synchronized (this)
			{
				int index = 2;
				if (Session.getOutMode() == 1)
					index = 3;					
				
				if (this.unreadCount > 0)
				{
					this.folderMenu.set(
						index,
						" Inbox ("
						+ (new Integer(this.unreadCount)).toString() + ")",
						this.inboxIcon);
				}
				else
				{
					this.folderMenu.set(index, " Inbox", this.inboxIcon);
				}
			}
		}
		else if (listID.compareTo(MessageStore.draftBoxStore) == 0)
		{
			list.setTitle("Draft (" +
				(new Integer(list.size())).toString() + ")");
		}
		else if (listID.compareTo(MessageStore.outboxStore) == 0)
		{
			list.setTitle("Outbox (" +
				(new Integer(list.size())).toString() + ")");
		}
		else if (listID.compareTo(MessageStore.sentBoxStore) == 0)
		{
			list.setTitle("Sent (" +
				(new Integer(list.size())).toString() + ")");
		}
	}
	
	/**
	 * Lets forms change the screen without changing currentState.
	 */
	public final void showScreen(Displayable s)
	{
		this.display.setCurrent(s);
	}
	
	/**
	 * Each call replaces the previous directory with a new one built for the current session.
	 */
	private void loadDirectory(){	
		directory = new ContactDirectory(session);
	}

}
