/*
 * Runs the Wext messaging client as a MIDlet: it builds the lists and forms, routes soft-key
 * commands through commandAction by the currentScreen code, and handles listener callbacks such as
 * OnMessage, OnUpdateMessage and OnRemoveMessage that keep the lists in step with the message
 * stores, plus OnCloseDialog, which picks the next screen from a button code. Conversations live
 * in four structures kept in step by position: conversationsList rows, the TaggedLists in
 * wexterLists, the counts in unreadCounts, and wextIndexes, which maps conversation keys to row
 * numbers. Code that inserts, moves or deletes a conversation must update all four. A row's state
 * is the Image object it shows, compared by reference.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Wextlet extends MIDlet implements MessengerListener, CommandListener
{
   /**
    * Keys are conversation addresses or "wext info"; values are row positions in conversationsList
    * as decimal Strings, read back with Integer.parseInt. Every place that moves or removes a
    * conversation row shifts these positions by hand.
    */
   private Hashtable wextIndexes;
   /**
    * Replaced by myCountry with the country name from the HTTP reply, or with "error" when that
    * name contains "?"; keeps " OTHER" until myCountry succeeds.
    */
   private String ipCountry = " OTHER";
   /**
    * Set on conversationsList by refreshMainTitle and the delete paths when the Wext Info row is
    * the only row left, and removed once two or more rows exist.
    */
   private Ticker hintTicker = new Ticker("To start a conversation with contacts who have wext go to Wexters");
   private ContactLoader   contactLoader;
   /**
    * Title of menuList while disconnected; OnConnect switches to onlineTitle, with " WAP" appended
    * when the connection is not TCP.
    */
   private static String   offlineTitle   = "Wext  (OFFline)";
   private static String   onlineTitle    = "Wext  (ONline)";
   /**
    * Created in initialize with this MIDlet passed in; its connected and needsRegistration flags
    * choose between the conversations, setup and connect screens.
    */
   private WextClient     processor;
   /**
    * Runs smsReceiver; Setup step 1 starts a new one only when this is null or has ended.
    */
   private Thread             receiverThread;
   private UsernameForm  usernameForm;
   private ProfileForm   profileForm;
   private SmsReceiver        smsReceiver;
   private ConversationForm     conversationForm;
   private ProfileViewForm profileView;
   public Display theDisplay;
   private boolean     exiting                         = false;
   /**
    * Set by the Minimize command and cleared by startApp and by every other command; while set, a
    * new conversation message brings conversationsList back to the front.
    */
   private boolean minimized        = false;
   private boolean registrationPending             = false;
   public List  connectList;
   public List  menuList;
   public List  registrationList;
   private String registrationPhone;
   /**
    * ProtocolConstants screen code that commandAction and OnCloseDialog branch on. It must change
    * together with theDisplay.setCurrent, or the next command is handled by the branch of the
    * wrong screen.
    */
   short         currentScreen;
   /**
    * Copied from currentScreen at the start of each command and by openMessage; OnCloseDialog
    * restores it together with returnDisplayable when going back.
    */
   private short previousScreen;
   private Command privacyCommand;
   private Alert confirmAlert;
   private StringItem privacyItem;
   /**
    * The screen to return to. pauseApp, commandAction, openMessage and onGetPoint store it;
    * startApp and OnCloseDialog show it again.
    */
   private Displayable returnDisplayable;
   /**
    * False while initialize opens the stores and true afterwards; OnMessage plays the new-message
    * sound only when it is true, so messages loaded at start-up make no sound.
    */
   private boolean loaded;
   /**
    * True for the "Connect (Internet)" choice and false for "Connect (WAP)"; passed to
    * processor.connect.
    */
   private boolean useInternet;
   /**
    * Made anew by each "cmd_clear" confirmation; commandAction matches the alert's answers by
    * reference against these two fields.
    */
   private Command noCommand;
   private Command yesCommand;
   private Image alertIcon;
   private Image replyIcon;
   private MessageViewer attachmentForm;
   /**
    * Row markers, by how the code assigns them: unreadImage and readImage are received text
    * messages before and after reading, paperclipIcon and attachmentPlaceholder the same for a
    * non-text second payload, pendingImage any other status up to 10, and partialDeliveryImage and
    * allDeliveredImage statuses above 10. attachmentPlaceholder also stands in for a preview that
    * cannot be decoded.
    */
   private Image readImage;
   private Image unreadImage;
   private Image pendingImage;
   private Image allDeliveredImage;
   private Image partialDeliveryImage;
   private Image paperclipIcon;
   private Image attachmentPlaceholder;
   private Image wextInfoImage;
   /**
    * Commands are compared by reference in commandAction, so a handler only fires for these exact
    * instances; the priority numbers set the order in which the platform offers them.
    */
   private static final Command newWextCommand= new Command("New Wext", Command.OK, 2);
   private static final Command wextersCommand = new Command("Wexters", Command.BACK, 3);
   private static final Command viewProfileCommand = new Command("View Profile", Command.ITEM, 3);
   private static final Command flashCallCommand = new Command("Flash/Call ", Command.ITEM, 4);
   private static final Command tellFriendCommand = new Command("Tell a Friend", Command.BACK, 4);
   private static final Command moreCommand= new Command("More..", Command.BACK, 6);
   private static final Command backCommand= new Command("Back", Command.BACK, 1);
   private static final Command startWextCommand= new Command("Start Wext", Command.BACK, 2);
   private static final Command deleteCommand= new Command("Delete", Command.ITEM, 5);
   private static final Command deleteReadCommand= new Command("Delete Read", Command.ITEM, 4);
   private static final Command deleteDeliveredCommand= new Command("Delete Delivered",Command.ITEM, 4);
   private static final Command replyCommand= new Command("Reply",Command.ITEM, 1);
   private static final Command minimizeCommand= new Command("Minimize", Command.EXIT, 3);
   private static final Command exitCommand= new Command("Exit", Command.EXIT, 3);
   private MainScreen     registerForm;
   private SignInForm     signInForm;
   private ChangePasswordForm     changePasswordForm;
   private ComposerForm     wextersForm;
   private MessageComposer composeForm;
   private InviteForm   tellFriendForm;
   private ProfileForm    registrationProfileForm;
   /**
    * Position in unreadCounts that OnCloseDialog's button 112 path resets to 0; it starts at 0.
    */
   int            selectedConversation            = 0;
   /**
    * Lists of the Contacts, Drafts and Outbox stores, keyed by store name; OnMessage,
    * OnUpdateMessage and OnRemoveMessage look non-conversation stores up here.
    */
   private Hashtable      storeLists;
   /**
    * Set when OnConnect sends the token from the MIDlet-Description property; an OnWextError that
    * arrives while it is set clears it and returns to the start screen.
    */
   private boolean        awaitingConnect;
   /**
    * Total of unread rows across conversations, shown on the menu's Conversations row.
    * decrementUnread, addMessageRow and refreshMainTitle touch it under this object's monitor.
    */
   private int            unreadCount;
   private Image          inboxImage;
   /**
    * One TaggedList per conversationsList row, at the same position; element 0 at start-up is the
    * Wext Info list.
    */
   private Vector         wexterLists;
   /**
    * ContactInfo entries appended by OnMessage when a sender's address matches a stored contact.
    */
   private Vector          contactsSeen;
   /**
    * Integer unread count for each conversation, at the same position as in wexterLists;
    * updateListTitle and OnMessage show it in the row text as " (n)".
    */
   private Vector         unreadCounts;
   /**
    * Top-level conversations screen; row i shows the conversation held in wexterLists element i.
    */
   private TaggedList     conversationsList;
   /**
    * Store tag and record id of the message last opened from a conversation, draft or outbox list;
    * OnCloseDialog button 5 deletes that record.
    */
   private String         selectedAlias;
   private String         selectedTitle;
   public ItemCommandListener privacyLinkListener;

   public void testWexters(WextMessage msg)
   {
   }

   public String getIPCountry()
   {
       return ipCountry;
   }

   /**
    * Guards the decrement with this object's monitor, the same lock addMessageRow and
    * refreshMainTitle take for unreadCount.
    */
   private void decrementUnread()
   {
     synchronized(this)
     {
         unreadCount--;
     }
   }

   public SmsReceiver getSMSReceiver()
   {
       return smsReceiver;
   }

   public short getCurrentScreen()
   {
       return currentScreen;
   }
   public void setCurrentScreen(short code)
   {
       this.currentScreen=code;
   }

   public Thread getThrReceiver()
   {
      return receiverThread;
   }

   /**
    * Handles the reply to an add-by-PIN request using the FN, LN, PIN and TEXT headers. "Added"
    * equal to "1" stores the contact if its address is new and shows a rebuilt Wexters list; "0"
    * opens AddByPinForm with the name, PIN and text filled in; any other value does nothing.
    */
   public void onAddWexterByPin (WextMessage message)
   {
      String added = (String) message.headers.get("Added");
      String fn = (String) message.headers.get("FN");
      String ln = (String) message.headers.get("LN");
      String pin = (String) message.headers.get("PIN");
      if (added.compareTo("1")==0)
      {
         ContactInfo suggested = new ContactInfo (fn + " " + ln, "", pin);
         try
         {
            // MessageStore.contacts is keyed by the value getAddress returns, so this check keeps one
            // entry per key.
            if (!MessageStore.contacts.containsKey(suggested.getAddress()))
            {
               processor.addContact(suggested);
            }

            wextersForm = new ComposerForm(theDisplay, this, processor);
            wextersForm.refreshList();

            theDisplay.setCurrent(wextersForm.list);
            currentScreen = ProtocolConstants.SCREEN_WEXTERS;
         }
         catch (Exception e)
         {
            // A failure in addContact or in building the list is printed and the current screen
            // stays.
            e.printStackTrace();
            return;
         }
      }
      else if (added.compareTo("0")==0)
      {
         AddByPinForm addByPinForm = new AddByPinForm (theDisplay, this, processor);
         theDisplay.setCurrent(addByPinForm);
         currentScreen = ProtocolConstants.SCREEN_ADD_WEXTER;

         String text = (String) message.headers.get("TEXT");
         addByPinForm.firstNameField.setString(fn);
         addByPinForm.lastNameField.setString(ln);
         addByPinForm.pinField.setString(pin);
         addByPinForm.messageItem.setText(text);
      }
   }

   /**
    * All setup runs here through initialize, so the loading and start screens are chosen before
    * startApp, which then only restores returnDisplayable (null on first start).
    */
   public Wextlet()
   {
      super();

      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      privacyLinkListener = new PrivacyLinkListener(this);
      initialize(false);
   }

   /**
    * Builds all lists and images, asks processor to open each message store, then shows the start
    * screen and loads contacts. Any exception is sent to Trace and shown as an alert, and the
    * fields set before the failure stay as they are.
    */
   private void initialize(boolean resetIndexes)
   {
      try
      {
         wextIndexes = new Hashtable();
         synchronized(this)
         {
            unreadCount = 0;
         }
         awaitingConnect = false;

         theDisplay = Display.getDisplay(Wextlet.this);
         // A progress form covers the screen while the rest of this method loads images and opens
         // the stores.
         theDisplay.setCurrent(new ProgressForm(this, "Wext", "Loading..."));

         // processor must exist before the stores are opened below, because refreshConversation
         // calls processor.openStore.
         processor = new WextClient(this);
         processor.initialize();
         String[] connectItems = {"Connect (Internet)", "Connect (WAP)"};
         connectList = new List("Wext", List.IMPLICIT, connectItems, null);
         connectList.addCommand(exitCommand);
         connectList.setCommandListener(this);

         String[] registrationItems = {"Step 1: Register", "Step 2: Sign In"};
         registrationList = new List("Wext Setup", List.IMPLICIT, registrationItems, null);
         registrationList.addCommand(exitCommand);
         registrationList.setCommandListener(this);

         menuList = new List(offlineTitle, List.IMPLICIT);
         inboxImage = Image.createImage("/inbox.png");
         alertIcon = Image.createImage("/logo.png");
         replyIcon = Image.createImage("/logo.png");

         // Row order here is what the SCREEN_MENU branch of commandAction relies on: 0
         // Conversations, 1 Tell-a-Friend, 2 Wexters, 3 More.
         menuList.append(" Conversations", inboxImage);
         menuList.append(" Tell-a-Friend", Image.createImage("/add_friend.png"));
         menuList.append(" Wexters", Image.createImage("/user.png"));
         menuList.append(" More..", Image.createImage("/settings.png"));
         // Minimize is offered only when microedition.platform contains "s60" in any letter case;
         // a missing property throws here and is ignored. Exit is removed inside the try and added
         // again after it.
         try
         {
            String platform;
            platform = System.getProperty("microedition.platform");
            if (platform.toLowerCase().indexOf("s60") != -1)
            {
               menuList.addCommand(minimizeCommand);
            }
            menuList.removeCommand(exitCommand);
         }
         catch(Exception ex)
         {
         }

         menuList.addCommand(exitCommand);
         menuList.setCommandListener(this);

         // Status images are compared by reference (==) throughout, never by content. Each
         // createImage call returns its own Image, so unreadImage, readImage and partialDeliveryImage
         // stay distinct markers even though they load the same file. Sharing one object between
         // two of these fields would merge their meanings.
         unreadImage = Image.createImage("/message.png");
         readImage = Image.createImage("/message.png");
         wextInfoImage = Image.createImage("/user.png");
         paperclipIcon = Image.createImage("/paperclip.png");
         attachmentPlaceholder = Image.createImage("/paperclip.png");
         allDeliveredImage = Image.createImage("/paperclip.png");
         pendingImage = Image.createImage("/user.png");
         partialDeliveryImage = Image.createImage("/message.png");

         storeLists = new Hashtable();
         loaded = false;
         useInternet = false;

         // The Wext Info row is placed at position 0 with key "wext info" mapped to "0", matching
         // the Wext Info list added to wexterLists and its 0 count in unreadCounts just below.
         conversationsList = new TaggedList("Conversations", List.IMPLICIT);
         conversationsList.append("Wext Info", wextInfoImage);
         wextIndexes.put("wext info", "0");
         conversationsList.addCommand(newWextCommand);
         conversationsList.addCommand(wextersCommand);
         conversationsList.addCommand(viewProfileCommand);
         conversationsList.addCommand(flashCallCommand);
         conversationsList.addCommand(tellFriendCommand);
         conversationsList.addCommand(moreCommand);
         conversationsList.addCommand(backCommand);
         conversationsList.addCommand(deleteCommand);
         conversationsList.setCommandListener(this);

         wexterLists = new Vector();
         unreadCounts = new Vector();
         contactsSeen = new Vector();

         // The Wext Info list is tagged with the conversation store name, which is how
         // updateListTitle and the callbacks tell conversation lists from the other stores.
         TaggedList list = new TaggedList("Wext Info", List.IMPLICIT, MessageStore.convboxStoreName);
         list.addCommand(backCommand);
         list.addCommand(deleteCommand);
         list.setCommandListener(this);
         wexterLists.addElement(list);
         unreadCounts.addElement(new Integer(0));
         refreshConversation(MessageStore.convboxStoreName);

         updateListTitle(list);
         refreshMainTitle();

         // Only the Contacts, Drafts and Outbox stores get a list; any other store name returned
         // here is skipped.
         String[] stores = MessageStore.getMessageStoreNames();
         for (int i=0;i<stores.length;i++)
         {
            TaggedList wlist = null;
            boolean valid = true;

            if (stores[i].compareTo(MessageStore.contactsStoreName) == 0)
               wlist = new TaggedList("Contacts", List.IMPLICIT, stores[i]);
            else if (stores[i].compareTo(MessageStore.draftboxStoreName) == 0)
               wlist = new TaggedList("Drafts", List.IMPLICIT, stores[i]);
            else if (stores[i].compareTo(MessageStore.outboxStoreName) == 0)
               wlist = new TaggedList("Outbox", List.IMPLICIT, stores[i]);
            else
               valid = false;

            if (valid)
            {
               wlist.addCommand(backCommand);
               wlist.addCommand(deleteCommand);
               wlist.setCommandListener(this);

               // The list is registered in storeLists before its store is opened, so OnMessage can
               // find it by store name when rows for that store arrive.
               storeLists.put(stores[i], wlist);
               refreshConversation(stores[i]);
               updateListTitle(wlist);
            }
         }

         // Set only after the stores were opened, so OnMessage treats the messages loaded above as
         // old and plays no sound for them.
         loaded = true;

         // A registered client goes straight to Conversations and connects with the transport
         // WextClient.isTcp reports; an unregistered one starts at the Internet/WAP choice.
         if (!processor.needsRegistration)
         {
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            showTicker("Connecting");
            if (!processor.connected)
               processor.connect(WextClient.isTcp());
         }
         else
         {
            theDisplay.setCurrent(connectList);
            currentScreen = ProtocolConstants.SCREEN_CONNECT;
         }

         MessageStore.loadContacts();
      }
      catch(Exception ex)
      {
         // Both the trace and the alert are wrapped so that a second failure while reporting is
         // ignored.
         try
         {
            Trace(ex.toString());
            ShowAlert("A critical error has occured during initialiation... Restart application and try again");
         }
         catch(Exception ex2){}
      }
   }

   /**
    * On first start returnDisplayable is still null, so the screen chosen in initialize stays;
    * after a pause the screen saved by pauseApp or commandAction comes back.
    */
   public void startApp()
   {
      minimized = false;
      if (returnDisplayable != null)
         theDisplay.setCurrent(returnDisplayable);
   }

   /**
    * Remembers the visible screen so startApp can restore it on resume.
    */
   public void pauseApp()
   {
      returnDisplayable = theDisplay.getCurrent();
   }

   /**
    * Registers the wake-up alarm, whether the in-app exit or the platform destroys the MIDlet.
    */
   public void destroyApp(boolean unconditional)
   {
      theDisplay = Display.getDisplay(Wextlet.this);
      // A farewell text box is shown while the alarm is registered.
      TextBox alert = new TextBox("Closing Wext", "Bye bye!", 256, 0);
      theDisplay.setCurrent(alert);
      // PushRegistry.registerAlarm takes the class name of the MIDlet to launch, here this class.
      String listener = this.getClass().getName();
      Date date = new Date();
      long timeExited = date.getTime();
      try
      {
         // Wext.AutoStartTime is a number of minutes, default 60; times 60000 gives milliseconds,
         // so 60 schedules the alarm 3,600,000 ms after the exit time saved here.
         long autoStartDelay = MessageStore.getInt("Wext.AutoStartTime", 60) * 60000;
         MessageStore.putLong("Wext.TimeExited", timeExited);
         // wake the application again after the configured delay
         PushRegistry.registerAlarm(listener, timeExited + autoStartDelay);
      }
      catch(Exception ex)
      {
      }
   }

   /**
    * Handles every command from this MIDlet's own screens and from the exit confirmation. It stops
    * any playing sound, records where it came from, handles Minimize, Yes, No, Exit and Start Wext
    * on any screen, then branches on currentScreen. Branches that end without returning fall
    * through to showStartScreen; an exception goes to OnError and skips it.
    */
   public void commandAction(Command command, Displayable displayable)
   {
      try
      {
         try
         {
            AppUtil.stopSound();
         }
         catch(Exception ex){}

         minimized = false;
         // Saved before any branch changes the display, so OnCloseDialog can go back to this
         // screen and screen code.
         returnDisplayable = theDisplay.getCurrent();
         previousScreen = currentScreen;

         if (command == minimizeCommand)
         {
            minimized = true;
            // In MIDP, setCurrent(null) asks the platform to move the MIDlet to the background;
            // nothing else changes, and the next command clears minimized.
            theDisplay.setCurrent(null);
            return;
         }

         if (command == yesCommand)
         {
            exiting = true;
            // destroyApp is called by hand because notifyDestroyed does not call it; the wake-up
            // alarm is registered there.
            destroyApp(true);
            notifyDestroyed();
         }
         else if (command == noCommand)
         {
            // No goes to the start screen for the current registration and connection state, not
            // back to the screen the alert covered.
            showStartScreen();
            return;
         }
         else
         {
            // ShowConfirmAlert with type "cmd_clear" shows the Yes/No alert; its answers come back
            // here as yesCommand and noCommand.
            if (command == exitCommand)
            {
               ShowConfirmAlert("Exit", "Are you sure you want to exit?", theDisplay.getCurrent(), "cmd_clear");
               return;
            }
            if (command == startWextCommand)
            {
               // Rebuilds every list and screen from scratch; wextIndexes, the counts and the
               // images are replaced, not reused.
               initialize(false);
               return;
            }
         }

         if (currentScreen == ProtocolConstants.SCREEN_POINTS)
         {
            // Back from the points form returns to returnDisplayable and marks the menu as
            // current.
            if (command == backCommand)
            {
               currentScreen = ProtocolConstants.SCREEN_MENU;
               theDisplay.setCurrent(returnDisplayable);
            }
         }
         else if (currentScreen == ProtocolConstants.SCREEN_CONNECT)
         {
            // Acts only while registration is needed. Row 0 connects over the Internet and row 1
            // over WAP, each behind a progress form that becomes returnDisplayable; myCountry then
            // fetches the country over HTTP and waits for the reply before this returns.
            if (processor.needsRegistration)
            {
               switch((((List) displayable).getSelectedIndex()))
               {
                  case 0:
                  {
                     theDisplay.setCurrent(new ProgressForm(this, "Wext", "Connecting...  This may take 2 minutes.  If Wext does not connect, try connecting with WAP option."));
                     returnDisplayable = theDisplay.getCurrent();
                     useInternet = true;
                     processor.connect(useInternet);
                     myCountry();
                     return;
                  }
                  case 1:
                  {
                     theDisplay.setCurrent(new ProgressForm(this, "Wext", "Connecting via WAP.  This may take 2 minutes.  If Wext does not connect, please try again later.  Connection Signal may be low."));
                     returnDisplayable = theDisplay.getCurrent();
                     useInternet = false;
                     processor.connect(useInternet);
                     myCountry();
                     return;
                  }
                  default:
                     break;
               }
            }
         }
         else if (currentScreen == ProtocolConstants.SCREEN_MORE)
         {
            // Only SELECT is handled here, so Back on the More list, or on the About form opened
            // from it, ends at showStartScreen.
            if (command == List.SELECT_COMMAND)
            {
               // Rows match the order appended when the More list is built: 0 Preferences, 1 About
               // Me, 2 Wext Mail, 3 Profile, 4 Username, 5 Change Password, 6 Go ONline or Go
               // OFFline, 7 About, 8 Help.
               int i = (((List) displayable).getSelectedIndex());

               if (i == 0)
               {
                  PreferencesForm preferencesForm = new PreferencesForm(this, processor, theDisplay);
                  theDisplay.setCurrent(preferencesForm);
                  currentScreen = ProtocolConstants.SCREEN_PREFERENCES;
                  return;
               }
               if (i == 1)
               {
                  profileForm = new ProfileForm(theDisplay, this, processor, false);
                  theDisplay.setCurrent(profileForm);
                  currentScreen = ProtocolConstants.SCREEN_PROFILE;
                  return;
               }
               if (i == 2)
               {
                  WextMailForm profileForm2 = new WextMailForm (theDisplay, this, processor, false);
                  theDisplay.setCurrent(profileForm2);
                  currentScreen = ProtocolConstants.SCREEN_WEXT_MAIL;
                  return;
               }
               if (i == 3)
               {
                  ProfilePictureForm profileForm3 = new ProfilePictureForm (theDisplay, this, processor, false);
                  theDisplay.setCurrent(profileForm3);
                  currentScreen = ProtocolConstants.SCREEN_PROFILE_DETAILS;
                  return;
               }
               if (i == 4)
               {
                  usernameForm = new UsernameForm(theDisplay, this, processor);
                  theDisplay.setCurrent(usernameForm);
                  currentScreen = ProtocolConstants.SCREEN_USERNAME;
                  return;
               }
               if (i == 5)
               {
                  changePasswordForm = new ChangePasswordForm(theDisplay, this, processor, false);
                  theDisplay.setCurrent(changePasswordForm);
                  currentScreen = ProtocolConstants.SCREEN_CHANGE_PASSWORD;
                  return;
               }
               if (i == 6)
               {
                  // Go ONline shows Conversations and starts a connection with the transport from
                  // WextClient.isTcp.
                  if (!processor.connected)
                  {
                     theDisplay.setCurrent(conversationsList);
                     currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
                     if (!processor.connected)
                        processor.connect(WextClient.isTcp());
                     return;
                  }
                  // Go OFFline disconnects and does not return, so the method ends at
                  // showStartScreen.
                  if (processor.connected)
                  {
                     processor.disconnect();
                  }
               }
               else if (i == 7)
               {
                  // About screen: device information plus a Privacy Policy hyperlink whose default
                  // command goes to privacyLinkListener; currentScreen stays SCREEN_MORE while it
                  // shows.
                  Form infoForm = new Form("About...");
                  infoForm.append(processor.getDeviceInfo());
                  privacyCommand = new Command("Privacy Policy", Command.EXIT, 1);
                  privacyItem = new StringItem("", "Privacy Policy", Item.HYPERLINK);
                  privacyItem.setDefaultCommand(privacyCommand);
                  privacyItem.setItemCommandListener(privacyLinkListener);
                  infoForm.append(privacyItem);
                  infoForm.addCommand(backCommand);
                  infoForm.setCommandListener(this);
                  theDisplay.setCurrent(infoForm);
                  return;
               }
               else if (i == 8)
               {
                  // Help opens a composer already addressed to alias 611, the alias OnMessage
                  // shows as Wext Support, with the text field labelled for a question.
                  composeForm = new MessageComposer(theDisplay, this, processor, false);
                  WextMessage msg = new WextMessage();
                  String [] wext={"611"};
                  composeForm.addAliases(wext);
                  composeForm.messageField.setLabel("Your question:");
                  theDisplay.setCurrent(composeForm);
                  currentScreen = ProtocolConstants.SCREEN_COMPOSE;
                  return;
               }
            }
         }
         else
         {
            // Setup step 0 starts an SmsReceiver on its own thread before showing the register
            // form, unless the one started before still listens on the SMS port.
            if (currentScreen == ProtocolConstants.SCREEN_SETUP)
            {
               int i = (((List) displayable).getSelectedIndex());
               if (i == 0)
               {
                  if (receiverThread == null || !receiverThread.isAlive())
                  {
                     smsReceiver = new SmsReceiver();
                     receiverThread = new Thread(smsReceiver);
                     receiverThread.start();
                  }

                  registerForm = new MainScreen(this, processor, theDisplay);
                  theDisplay.setCurrent(registerForm);
                  currentScreen = ProtocolConstants.SCREEN_REGISTER;
                  return;
               }
               else if (i == 1)
               {
                  // Sign In is prefilled with registrationPhone, which stays null until
                  // OnConfirmRegistrationRequest stores the number from the register form.
                  signInForm = new SignInForm(this, processor, registrationPhone);
                  theDisplay.setCurrent(signInForm);
                  currentScreen = ProtocolConstants.SCREEN_SIGN_IN;
                  return;
               }
               return;
            }

            // Any command on the remaining screens clears the menu's connection ticker first.
            clearMenuTicker();
            if (currentScreen == ProtocolConstants.SCREEN_MENU)
            {
               if (command == List.SELECT_COMMAND)
               {
                  // SELECT on the main menu; any other command on it ends at showStartScreen.
                  int i = ((List) displayable).getSelectedIndex();

                  if (i == 0)
                  {
                     theDisplay.setCurrent(conversationsList);
                     currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
                     return;
                  }
                  else if (i == 1)
                  {
                     tellFriendForm = new InviteForm(theDisplay, this, processor);
                     theDisplay.setCurrent(tellFriendForm);
                     currentScreen = ProtocolConstants.SCREEN_TELL_FRIEND;
                     return;
                  }
                  else if (i == 2)
                  {
                     wextersForm = new ComposerForm(theDisplay, this, processor);
                     currentScreen = ProtocolConstants.SCREEN_WEXTERS;
                     wextersForm.refreshList();
                     theDisplay.setCurrent(wextersForm.list);
                     return;
                  }
                  else if (i == 3)
                  {
                     // The More list is built anew each time so row 6 reads Go OFFline or Go
                     // ONline for the current connection; its rows must keep the order the
                     // SCREEN_MORE branch expects.
                     List moreList = new List(" More..", List.IMPLICIT);
                     moreList.append("Preferences", null);
                     moreList.append("About Me", null);
                     moreList.append("Wext Mail", null);
                     moreList.append("Profile", null);
                     moreList.append("Username", null);
                     moreList.append("Change Password", null);
                     if (processor.connected)
                        moreList.append("Go OFFline", null);
                     else
                        moreList.append("Go ONline", null);

                     moreList.append("About", null);
                     moreList.append("Help", null);
                     moreList.setCommandListener(this);
                     moreList.addCommand(backCommand);
                     currentScreen = ProtocolConstants.SCREEN_MORE;
                     theDisplay.setCurrent(moreList);
                     return;
                  }
                  return;
               }
            }
            else if (currentScreen == ProtocolConstants.SCREEN_CONVERSATIONS)
            {
               if (command == newWextCommand)
               {
                  composeForm = new MessageComposer(theDisplay, this, processor, false);
                  composeForm.initForm();
                  theDisplay.setCurrent(composeForm);
                  currentScreen = ProtocolConstants.SCREEN_COMPOSE;
                  return;
               }

               if (command == viewProfileCommand )
               {
                  // Finds the key whose stored position equals the selected row by scanning
                  // wextIndexes; when none matches, the profile is requested for "".
                  String wexter1 ="";
                  int sel1= ( conversationsList.getSelectedIndex());
                  Enumeration keyIndex = wextIndexes.keys();
                  while (keyIndex.hasMoreElements())
                  {
                     String key = (String)keyIndex.nextElement();
                     String tempIndex = (String)wextIndexes.get(key);
                     int index = Integer.parseInt(tempIndex);
                     if (index == sel1)
                     {
                        wexter1 = key;
                        break;
                     }
                  }

                  profileView = new ProfileViewForm(theDisplay, this, processor, wexter1);
                  profileView.requestAlias(wexter1);
                  theDisplay.setCurrent(profileView);
                  currentScreen = ProtocolConstants.SCREEN_VIEW_PROFILE;
                  return;
               }

               if (command == flashCallCommand)
               {
                  // Starts from a fixed tel: URL that stays in use when no key maps to the
                  // selected row; otherwise the URL is "tel:" plus the row's key.
                  String wext = "tel:+15555550100";
                  int ph= ( conversationsList.getSelectedIndex());
                  Enumeration keyIndex1 = wextIndexes.keys();
                  while (keyIndex1.hasMoreElements())
                  {
                     String key = (String)keyIndex1.nextElement();
                     String tempIndex = (String)wextIndexes.get(key);
                     int index = Integer.parseInt(tempIndex);
                     if (index == ph)
                     {
                        wext = "tel:" + key;
                        break;
                     }
                  }
                  try
                  {
                     // Only a URL containing "Wext Info" is refused with an alert; a
                     // ConnectionNotFoundException from the platform is printed and ignored.
                     if(wext.indexOf("Wext Info") == -1)
                     {
                        platformRequest(wext);
                        return;
                     }
                     ShowAlert("Sorry you cannot Flash/Call Wext Info");
                     return;
                  }
                  catch ( ConnectionNotFoundException e)
                  {
                     e.printStackTrace();
                     return;
                  }
               }

               if (command == wextersCommand)
               {
                  wextersForm = new ComposerForm(theDisplay, this, processor);
                  currentScreen = ProtocolConstants.SCREEN_WEXTERS;
                  wextersForm.refreshList();
                  theDisplay.setCurrent(wextersForm.list);
                  return;
               }

               if (command == tellFriendCommand)
               {
                  tellFriendForm = new InviteForm(theDisplay, this, processor);
                  theDisplay.setCurrent(tellFriendForm);
                  currentScreen = ProtocolConstants.SCREEN_TELL_FRIEND;
                  return;
               }

               if (command == moreCommand)
               {
                  List moreList = new List(" More..", List.IMPLICIT);
                  moreList.append("Preferences", null);
                  moreList.append("About Me", null);
                  moreList.append("Wext Mail", null);
                  moreList.append("Profile", null);
                  moreList.append("Username", null);
                  moreList.append("Change Password", null);
                  if (processor.connected)
                     moreList.append("Go OFFline", null);
                  else
                     moreList.append("Go ONline", null);

                  moreList.append("About", null);
                  moreList.append("Help", null);
                  moreList.setCommandListener(this);
                  moreList.addCommand(backCommand);
                  currentScreen = ProtocolConstants.SCREEN_MORE;
                  theDisplay.setCurrent(moreList);
                  return;
               }

               // Reached for SELECT, Delete and Back on a conversation row. restlt holds the row
               // text, and "Wext Info" in it marks the Wext Info conversation, which has no reply
               // row and is shown as a plain list.
               List wlist = (List)displayable;
               String restlt = "";
               int sel = wlist.getSelectedIndex();
               try
               {
                  restlt = wlist.getString(sel);
               }
               catch (Exception e)
               {
                  System.out.println("hone el-error geting string from list");
               }

               TaggedList list = null;
               int conversationsSize = conversationsList.size();
               int wexterSize = wexterLists.size();
               // Acts only when conversationsList and wexterLists have the same length and the
               // selection is in range, so row sel really belongs to wexterLists element sel.
               if (conversationsSize == wexterSize && sel >= 0 && sel < wexterSize)
               {
                  try
                  {
                     list = (TaggedList)wexterLists.elementAt(sel);
                  }
                  catch (Exception ex)
                  {
                     System.out.println("hone kamen fee exption elementAt(sekIndex)");
                  }
                  int size = list.size();
                  if (command == List.SELECT_COMMAND)
                  {
                     if (size > 0)
                     {
                        WextMessage message;
                        // In a chat list row 0 is the "***Reply***" row, so row 1 holds the newest
                        // stored record; Wext Info has no reply row, so its row 0 is used.
                        if(restlt.indexOf("Wext Info") == -1)
                           message = WextClient.loadMessage(null, list.getItem(1));
                        else
                           message = WextClient.loadMessage(null, list.getItem(0));
                        // The contact shown in the form is the sender for incoming messages
                        // (action 2) and the recipient for outgoing ones (action 1); an XFrom
                        // header replaces either.
                        String contactInfo ="";
                        if (message.domain == 2 && message.action == 2)
                        {
                           contactInfo = message.getFrom();
                        }
                        else if (message.domain == 2 && message.action == 1)
                        {
                           // Recipients are put in international form: "611" is shown as Wext
                           // Support, a number under 10 characters gets the country code from
                           // CountryList, and a longer one without "+" loses its leading zeros and
                           // gains "+", so "0012345678901" becomes "+12345678901". A group alias
                           // with '&' is left as is.
                           contactInfo = message.getRecipients();
                           if (contactInfo.compareTo("611") == 0)
                           {
                              contactInfo = "Wext Support";
                           }
                           else if (contactInfo.length() < 10 && contactInfo.indexOf('&') == -1)
                           {
                              CountryList cl = new CountryList();
                              contactInfo = cl.toInternational(WextClient.getCountry(), contactInfo);
                           }
                           else if (contactInfo.length() >= 10 && !contactInfo.startsWith("+") && contactInfo.indexOf('&') == -1)
                           {
                              while (contactInfo.startsWith("0"))
                                 contactInfo = contactInfo.substring(1);
                              contactInfo = "+" + contactInfo;
                           }
                        }

                        if (message.headers.containsKey("XFrom"))
                           contactInfo = (String)message.headers.get("XFrom");

                        if (restlt.indexOf("Wext Info") == -1)
                           conversationForm = new ConversationForm(this, contactInfo, false, list, theDisplay, processor, wlist);
                        else
                           conversationForm = new ConversationForm(this, contactInfo, true, list, theDisplay, processor, wlist);

                        // index is 1 for chats, whose stored messages start after the reply row,
                        // and 0 for Wext Info, which is shown as its own list instead of a form.
                        int index=1;
                        if(restlt.indexOf("Wext Info") != -1)
                           index = 0;

                        if(index == 1)
                        {
                           // The list keeps the newest message at row 1 and each item is inserted
                           // at position 0 of the form, so walking down the list leaves the oldest
                           // message at the top of the form and the newest at the bottom.
                           for(int i=1;i<list.size();i++)
                           {
                              boolean sent = false;
                              // Whether a row was sent is read from its marker. allDeliveredImage,
                              // partialDeliveryImage and pendingImage are set only for messages with a
                              // non-zero status.
                              if (list.getImage(i) == allDeliveredImage || list.getImage(i) == partialDeliveryImage || list.getImage(i) == pendingImage)
                                 sent = true;

                              WextMessage stored = WextClient.loadMessage((String)list.getTag(), list.getItem(i));
                              MessageItem item;
                              // A row becomes a text item when its marker is not an attachment
                              // marker and the message has at most one payload; otherwise payload
                              // 1 is decoded as a preview image.
                              if (list.getImage(i) != paperclipIcon && list.getImage(i) != attachmentPlaceholder && stored.payloads.length <= 1)
                              {
                                 WextMessage msg = WextClient.loadMessage((String)list.getTag(), list.getItem(i));
                                 item = new MessageItem(this, processor, conversationForm, list.getString(i), list.getImage(i), list.getItem(i), msg, sent);
                                 if (list.getImage(i) == allDeliveredImage)
                                    item.setStatusImage(list.getImage(i));
                              }
                              else
                              {
                                 WextMessage msg = WextClient.loadMessage((String)list.getTag(), list.getItem(i));
                                 Image preview;
                                 try
                                 {
                                    // Payloads of 20000 bytes or more are not decoded and show
                                    // attachmentPlaceholder, as does any decoding failure.
                                    if (msg.payloads[1].payload.length < 20000)
                                       preview = Image.createImage(msg.payloads[1].payload, 0, msg.payloads[1].payload.length);
                                    else
                                       preview = attachmentPlaceholder;
                                 }
                                 catch(Exception ex)
                                 {
                                    preview = attachmentPlaceholder;
                                 }
                                 item = new MessageItem(this, processor, conversationForm, list.getString(i), list.getImage(i), list.getItem(i), preview, msg, sent);
                                 if (list.getImage(i) == allDeliveredImage)
                                    item.setStatusImage(list.getImage(i));
                              }

                              conversationForm.insert(0, item);
                           }

                           if(list.getTitle().indexOf("Wext Info") == -1)
                           {
                              theDisplay.setCurrent(conversationForm);
                              theDisplay.setCurrentItem(conversationForm.messageField);
                           }
                        }
                        else
                        {
                           theDisplay.setCurrent(list);
                        }

                        unreadCounts.elementAt(sel);
                        list.setSelectedIndex(0, true);
                        // Row 0's marker is kept before the read-marking loop below changes
                        // markers, because it decides which delete command the list gets.
                        Image tempImage = list.getImage(0);
                        // Opening a conversation marks all its unread rows read. paperclipIcon
                        // becomes attachmentPlaceholder and unreadImage becomes readImage. The
                        // store is updated and the total drops by one per row. Afterwards the
                        // per-conversation count is reset to 0 rather than decremented.
                        for (int i=0;i<size;i++)
                        {
                           Image image = list.getImage(i);
                           if (image == unreadImage || image == paperclipIcon)
                           {
                              if (image == paperclipIcon)
                                 list.setItemImage(list.getItem(i), attachmentPlaceholder);
                              else
                                 list.setItemImage(list.getItem(i), readImage);

                              Object item = list.getItem(i);
                              String alias = (String)list.getTag();
                              processor.updateMessageStatus(alias, item);
                              decrementUnread();
                           }
                        }

                        unreadCounts.setElementAt(new Integer(0), sel);
                        updateListTitle(list);
                        refreshMainTitle();

                        // After these add and remove steps, Reply and Delete Read are removed in
                        // every case, and Delete Delivered stays only when row 0 had a sent-status
                        // marker and the row text does not start with "Wext Info".
                        list.removeCommand(deleteDeliveredCommand);
                        list.addCommand(deleteReadCommand);
                        if(restlt.indexOf("Wext Info") == -1)
                           list.addCommand(replyCommand);

                        if (tempImage != allDeliveredImage && tempImage != pendingImage && tempImage != partialDeliveryImage)
                        {
                           list.removeCommand(deleteReadCommand);
                           list.removeCommand(deleteDeliveredCommand);
                           list.removeCommand(replyCommand);
                        }
                        else
                        {
                           list.removeCommand(deleteReadCommand);
                           list.addCommand(deleteDeliveredCommand);
                           list.removeCommand(replyCommand);
                        }
                        if(restlt.startsWith("Wext Info"))
                        {
                           list.removeCommand(deleteReadCommand);
                           list.removeCommand(deleteDeliveredCommand);
                           list.removeCommand(replyCommand);
                        }

                        currentScreen = ProtocolConstants.SCREEN_CONVERSATION;
                        return;
                     }
                     ShowAlert("No Wexts");
                     return;
                  }
                  if (command == deleteCommand)
                  {
                     if (size > 0)
                     {
                        ClearList(list);
                     }
                     // The three position-based structures are cut at the same index so later rows
                     // stay aligned; wextIndexes is fixed next.
                     wexterLists.removeElementAt(sel);
                     unreadCounts.removeElementAt(sel);
                     conversationsList.delete(sel);
                     try
                     {
                        refreshMainTitle();
                     }
                     catch (Exception e)
                     {
                        System.out.println("error on setting main title");
                     }

                     // shift the stored positions of the conversations below the removed one
                     Enumeration keyIndex = wextIndexes.keys();
                     // Example: keys a, b, c at "0", "1", "2" and row 1 deleted: b is removed and
                     // c becomes "1", while a keeps "0".
                     while (keyIndex.hasMoreElements())
                     {
                        String key = (String)keyIndex.nextElement();
                        String tempIndex = (String)wextIndexes.get(key);
                        int index = Integer.parseInt(tempIndex);
                        if (index == sel)
                        {
                           wextIndexes.remove(key);
                           continue;
                        }
                        if (index > sel)
                        {
                           String data = String.valueOf(index - 1);
                           wextIndexes.remove(key);
                           wextIndexes.put(key, data);
                        }
                     }

                     // Two or more rows clear the hint ticker, a single remaining Wext Info row
                     // gets it, and an empty list keeps whatever ticker it had.
                     if (conversationsList.size() != 0 && conversationsList.size() != 1)
                     {
                        if (conversationsList.getTicker() != null)
                           conversationsList.setTicker(null);
                        return;
                     }
                     if (conversationsList.size() == 1 && conversationsList.getString(0).indexOf("Wext Info") != -1)
                     {
                        conversationsList.setTicker(hintTicker);
                        return;
                     }
                     return;
                  }
                  // Any other command on a valid row, such as Back, returns to the main menu.
                  theDisplay.setCurrent(menuList);
                  currentScreen = ProtocolConstants.SCREEN_MENU;
                  return;
               }
               // The same happens when the row and list counts disagree or nothing is selected.
               theDisplay.setCurrent(menuList);
               currentScreen = ProtocolConstants.SCREEN_MENU;
               return;
            }
            else if (currentScreen == ProtocolConstants.SCREEN_CONVERSATION)
            {
               // displayable is the open conversation's TaggedList, tagged with the conversation
               // store name.
               TaggedList wlist = (TaggedList)displayable;
               int size = wlist.size();
               int index = wlist.getSelectedIndex();
               if (command == List.SELECT_COMMAND)
               {
                  if (index >= 0 && index < size)
                  {
                     openMessage(wlist, index);
                     // Remembered so that a later Delete from the message screen (OnCloseDialog
                     // button 5) can remove this record; getSelectedItem gives the record id.
                     selectedAlias = (String)wlist.getTag();
                     selectedTitle = (String)wlist.getSelectedItem();
                  }
                  return;
               }
               if (command == backCommand)
               {
                  theDisplay.setCurrent(conversationsList);
                  currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
                  return;
               }
               if (command == replyCommand)
               {
                  WextMessage msg;
                  // Reply works only for a chat message (domain 2, action 1 or 2) at a valid row;
                  // OnCloseDialog with button 1 on this screen opens a composer with loadDraft.
                  if (index >= 0 && index < size
                        && (msg = WextClient.loadMessage(null, wlist.getItem(index))).domain == 2 && (msg.action == 1 || msg.action == 2))
                  {
                     OnCloseDialog(1, msg);
                  }
                  return;
               }
               if (command == deleteCommand)
               {
                  if (index >= 0 && index < size)
                  {
                     String alias = (String)wlist.getTag();
                     String func = (String)wlist.getSelectedItem();
                     // Only asks processor to delete the record; this branch does not remove the
                     // row itself.
                     processor.removeMessage(alias, func);
                  }
               }
               else if (command == deleteReadCommand)
               {
                  if (size > 0)
                  {
                     // Asks for removal of every row that still shows readImage, matched by
                     // reference.
                     ClearListByImageType(wlist, readImage);
                  }
               }
               else if (command == deleteDeliveredCommand && size > 0)
               {
                  ClearListByImageType(wlist, allDeliveredImage);
               }

               // Recomputes the list and row titles after any of the commands above.
               updateListTitle(wlist);

               // An emptied conversation is dropped from the parallel structures at its own
               // position in wexterLists, and wextIndexes is shifted as in the Delete branch.
               if (wlist.size() == 0)
               {
                  // The list's own position is looked up, because conversations may have moved
                  // since the list was opened.
                  int selectedIndex = wexterLists.indexOf(wlist);
                  wexterLists.removeElementAt(selectedIndex);
                  unreadCounts.removeElementAt(selectedIndex);
                  conversationsList.delete(selectedIndex);
                  Enumeration keyIndex = wextIndexes.keys();
                  while (keyIndex.hasMoreElements())
                  {
                     String key = (String)keyIndex.nextElement();
                     int position = Integer.parseInt((String)wextIndexes.get(key));
                     if (position == selectedIndex)
                        wextIndexes.remove(key);
                     else if (position > selectedIndex)
                        wextIndexes.put(key, String.valueOf(position - 1));
                  }
                  // An empty conversationsList or a lone Wext Info row gets the hint ticker;
                  // otherwise it is removed.
                  if (conversationsList.size() == 0)
                  {
                     conversationsList.setTicker(hintTicker);
                  }
                  else if (conversationsList.size() == 1 && conversationsList.getString(0).indexOf("Wext Info") != -1)
                  {
                     conversationsList.setTicker(hintTicker);
                  }
                  else
                  {
                     if (conversationsList.getTicker() != null)
                        conversationsList.setTicker(null);
                  }
                  theDisplay.setCurrent(conversationsList);
                  currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
               }

               refreshMainTitle();
               return;
            }
            else if (currentScreen == ProtocolConstants.SCREEN_DRAFTS || currentScreen == ProtocolConstants.SCREEN_OUTBOX)
            {
               // Drafts and Outbox lists: SELECT opens the message, Delete removes the selected
               // record, and any other command returns to the menu.
               TaggedList wlist = (TaggedList)displayable;
               if (command == List.SELECT_COMMAND)
               {
                  openMessage(wlist, wlist.getSelectedIndex());
                  selectedAlias = (String)wlist.getTag();
                  selectedTitle = (String)wlist.getSelectedItem();
                  return;
               }
               if (command == deleteCommand)
               {
                  if (wlist.getSelectedIndex() >= 0)
                  {
                     String alias = (String)wlist.getTag();
                     String func = (String)wlist.getSelectedItem();
                     processor.removeMessage(alias, func);
                  }
                  return;
               }
               theDisplay.setCurrent(menuList);
               currentScreen = ProtocolConstants.SCREEN_MENU;
               return;
            }
         }
      }
      catch (Exception ex)
      {
         OnError("Error handling UI command (" + currentScreen + ") " + ex.toString());
         return;
      }

      // Reached when a branch neither returned nor threw, for example Go OFFline, or Back on the
      // More list or the About form.
      showStartScreen();
   }

   /**
    * Registered users see Conversations; unregistered users see the setup steps once connected and
    * the connect choice while offline.
    */
   private void showStartScreen()
   {
      if (!processor.needsRegistration)
      {
         theDisplay.setCurrent(conversationsList);
         currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
      }
      else
      {
         if (processor.connected)
         {
            theDisplay.setCurrent(registrationList);
            currentScreen = ProtocolConstants.SCREEN_SETUP;
         }
         else
         {
            theDisplay.setCurrent(connectList);
            currentScreen = ProtocolConstants.SCREEN_CONNECT;
         }
      }
   }

   public void ShowAlert(String text)
   {
      ShowAlert(text, theDisplay.getCurrent());
   }

   /**
    * An info alert closes after 3000 ms and then shows returnTo.
    */
   public void ShowAlert(String text, Displayable returnTo)
   {
      Alert alert = new Alert(null, text, null, AlertType.INFO);
      alert.setTimeout(3000);
      theDisplay.setCurrent(alert, returnTo);
   }

   /**
    * Type "exit" closes the MIDlet at once without showing the alert, "cmd_clear" shows a Yes/No
    * confirmation, and any other type shows nothing.
    */
   public void ShowConfirmAlert(String title, String text, Displayable returnTo, String type)
   {
      Alert alert = new Alert(title, text, alertIcon, AlertType.CONFIRMATION);
      if (type.compareTo("exit") == 0)
      {
         exiting = true;
         destroyApp(true);
         notifyDestroyed();
      }
      else if (type.compareTo("cmd_clear") == 0)
      {
         this.noCommand = new Command("No", Command.CANCEL, 1);
         this.yesCommand = new Command("Yes", Command.OK, 1);
         this.confirmAlert = new Alert(title, text, alertIcon, AlertType.CONFIRMATION);

         confirmAlert.addCommand(noCommand);
         confirmAlert.addCommand(yesCommand);
         confirmAlert.setCommandListener(this);
         // Alert.FOREVER keeps the confirmation up until Yes or No is chosen; both reach
         // commandAction through the listener set here.
         confirmAlert.setTimeout(Alert.FOREVER);
         theDisplay.setCurrent(confirmAlert, returnTo);
      }
   }

   /**
    * Opens the screen that matches a stored message. A selected "***Reply***" row opens a composer
    * loaded from the row below it. Unread inbound messages in the conversation store are marked
    * read first. Type 2 subtype 1 or 2 opens MessageViewer, except drafts without a "TR" header,
    * which reopen in the composer. Type 1 subtype 1 and type 2 subtype 0 open AlertViewer.
    * Type 1 subtype 124 opens InstallConfirmForm without changing currentScreen. Anything else
    * opens NotificationViewForm.
    */
   private void openMessage(TaggedList list, int index)
   {
      try
      {
         if (list.getString(index).compareTo("***Reply***") == 0)
         {
            Object item = list.getItem(index + 1);
            WextMessage message = WextClient.loadMessage((String)list.getTag(), item);
            MessageComposer msg = new MessageComposer(theDisplay, this, processor);
            msg.loadDraft(message);
            theDisplay.setCurrent(msg);
            theDisplay.setCurrentItem(null);

            currentScreen = ProtocolConstants.SCREEN_COMPOSE;
            return;
         }

         Object item = list.getItem(index);
         WextMessage message = WextClient.loadMessage((String)list.getTag(), item);

         String listName = (String)list.getTag();
         if (listName.compareTo(MessageStore.convboxStoreName) == 0 && message.status == WextMessage.STATUS_RECEIVED && !message.read)
         {
            processor.updateMessageStatus(listName, item);
            updateListTitle(list);
            refreshMainTitle();
         }

         // Saved so OnCloseDialog can return from the viewer to this list and its screen code.
         previousScreen = currentScreen;
         returnDisplayable = theDisplay.getCurrent();
         if (message.domain == 2 && (message.action == 1 || message.action == 2))
         {
            // The record id goes along to loadMessage with the draft.
            if (listName.compareTo(MessageStore.draftboxStoreName) == 0 && message.headers.get("TR") == null)
            {
               MessageComposer msg = new MessageComposer(theDisplay, this, processor);
               msg.loadMessage(message, (String)item);
               theDisplay.setCurrent(msg);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }

            attachmentForm = new MessageViewer(message, theDisplay, this, processor);
            theDisplay.setCurrent(attachmentForm);
            currentScreen = ProtocolConstants.SCREEN_MESSAGE_ACTIONS;
            return;
         }
         if ((message.domain == 1 && message.action == 1) || (message.domain == 2 && message.action == 0))
         {
            AlertViewer richMessageForm = new AlertViewer(message, this, theDisplay, processor);
            theDisplay.setCurrent(richMessageForm);
            currentScreen = ProtocolConstants.SCREEN_RICH_MESSAGE;
            return;
         }
         // Because currentScreen is left as it was, commands and OnCloseDialog calls while the
         // install form shows are handled for the list's screen.
         if (message.domain == 1 && message.action == 124)
         {
            InstallConfirmForm confirmForm = new InstallConfirmForm(message, this, processor);
            theDisplay.setCurrent(confirmForm);
            return;
         }
         NotificationViewForm notificationViewForm = new NotificationViewForm(message, this, theDisplay);
         theDisplay.setCurrent(notificationViewForm);
         currentScreen = ProtocolConstants.SCREEN_NOTIFICATION;
      }
      catch(Exception ex)
      {
         OnError("Error showing message: " + ex.toString());
      }
   }

   /**
    * Adds one row for a stored message at the top of list, mirrors it into the open
    * ConversationForm when that form shows this list, keeps a "***Reply***" row on top of chat
    * lists, and counts unread rows. Messages of a kind with no row text are skipped without a row.
    */
   private void addMessageRow(TaggedList list, WextMessage message, Object value, Image image) throws Exception
   {
      String text ="";
      try
      {
         // Row text by kind: domain 2 actions 1 and 2 and domain 1 action 10 use payload 0 decoded
         // with ByteWrapper.CHARSET; receipts show the R header; system and send errors get labels
         // cut to 15 characters by truncateFirstLine.
         if (message.domain == 2 && (message.action == 1 || message.action == 2))
         {
            if(message.payloads[0].payload != null)
               text = new String(message.payloads[0].payload, ByteWrapper.CHARSET);
         }
         else if (message.domain == 1 && message.action == 10)
         {
            if(message.payloads[0].payload != null)
               text = new String(message.payloads[0].payload, ByteWrapper.CHARSET);
         }
         else if (message.domain == 1 && message.action == 9)
         {
            text = "Profile InfoWext ";
         }
         else if (message.domain == 2 && message.action == 4)
            text = "RCPT: " + message.headers.get("R");
         else if (message.domain == 1 && message.action == 0)
            text = AttachmentSaver.truncateFirstLine("SYS ERROR: " + (String) message.headers.get("ErrorText"), 15, "");
         else if (message.domain == 2 && message.action == 0)
            text = AttachmentSaver.truncateFirstLine("Send Error", 15, "");
         else if (message.domain == 1 && message.action == 1)
            text = AttachmentSaver.truncateFirstLine("Send Error", 15, "");
         else
         {
            // Only domain 1 action 124 gets a row from here, showing the Application and Version
            // headers; every other remaining kind returns without a row.
            if (message.domain != 1 || message.action != 124)
               return;
            text = (String) message.headers.get("Application") + " " + (String) message.headers.get("Version");
         }
      }
      catch(Exception ex)
      {
         OnError("Error Parsing Message " + ex.toString());
         return;
      }

      // Taken on the list so the insert, trim and reply-row steps do not interleave with
      // OnUpdateMessage or OnRemoveMessage, which lock the same list.
      synchronized(list)
      {
         // When the list already holds more rows than WextClient.getMsgRecordNum, the record of
         // the bottom, oldest row is removed from the store; with a limit of 50 and 51 rows, row
         // 50 goes.
         if (list.size() > WextClient.getMsgRecordNum())
         {
            String alias = (String)list.getTag();
            String func = (String)list.getItem(list.size() - 1);
            processor.removeMessage(alias, func);
         }

         // The new row goes to the top, so rows are ordered newest first.
         list.insertItem(0, text, image, value);

         // The row is also added to the open ConversationForm if it shows this same list, before
         // the form's last item, the place onLiveWext also uses, so it appears as the newest
         // message. A failure here is ignored and the list row stays.
         if (conversationForm != null && conversationForm.contactData == list)
         {
            boolean sent = false;
            if (image == allDeliveredImage || image == partialDeliveryImage || image == pendingImage)
               sent = true;

            MessageItem item;
            try
            {
               // Unlike the form builder in commandAction, no size limit is applied to the preview
               // here, and a failed decode shows paperclipIcon.
               if (image != attachmentPlaceholder && image != paperclipIcon)
                  item = new MessageItem(this, processor, conversationForm, text, image, value, message, sent);
               else
               {
                  Image preview;
                  try
                  {
                     preview = Image.createImage(message.payloads[1].payload, 0, message.payloads[1].payload.length);
                  }
                  catch(Exception ex)
                  {
                     preview = paperclipIcon;
                  }
                  item = new MessageItem(this, processor, conversationForm, text, image, value, preview, message, sent);
               }

               conversationForm.insert(conversationForm.size() - 1, item);
            }
            catch (Exception ex)
            {
            }
         }

         // Chat lists keep one "***Reply***" row at the top whose value is the newest message.
         // With [reply, m1] and a new m2 the insert gives [m2, reply, m1]; the old reply row at 1
         // is removed and a new one inserted, giving [reply, m2, m1]. A list holding only the new
         // row gets its first reply row.
         if (!list.getTitle().startsWith("Wext Info") && !list.getTitle().startsWith("Draft") && !list.getTitle().startsWith("Outbox"))
         {
            if (list.size() > 0 && list.size() < 2)
            {
               list.insertItem(0, "***Reply***", replyIcon, message);
            }
            else if (list.size() > 2)
            {
               list.removeItem(list.getItem(1));
               list.insertItem(0, "***Reply***", replyIcon, message);
            }
         }
      }

      String alias = (String)list.getTag();
      // && binds tighter than ||, so an unreadImage row counts only in the conversation store,
      // while a paperclipIcon row counts in any list.
      if (alias.compareTo(MessageStore.convboxStoreName) == 0 && image == unreadImage || image == paperclipIcon)
      {
         synchronized(this)
         {
            this.unreadCount++;
         }
      }
   }

   /**
    * Asks processor to open the named store; rows reach the lists through OnMessage.
    */
   private void refreshConversation(String listName)
   {
      processor.openStore(listName);
   }

   private void clearMenuTicker()
   {
      if (menuList.getTicker() != null)
         menuList.setTicker(null);
   }

   private void showTicker(String text)
   {
      Ticker ticker = new Ticker(text);
      menuList.setTicker(ticker);
   }

   /**
    * Sets the menu title for the transport, then, on the connect screen, either shows
    * Conversations for a registered client or starts registration.
    */
   public void OnConnect(boolean useTcp)
   {
      if (useTcp)
         menuList.setTitle(onlineTitle);
      else
         menuList.setTitle(onlineTitle + " WAP");

      clearMenuTicker();

      if (processor.needsRegistration && currentScreen == ProtocolConstants.SCREEN_CONNECT)
      {
         String appProperty;
         appProperty = getAppProperty("MIDlet-Description");
         // A MIDlet-Description value longer than 5 characters that is not "XXXXXXXX" is sent to
         // processor.confirmToken; otherwise the setup steps are shown.
         if (appProperty == null || appProperty.length() <= 5 || appProperty.compareTo("XXXXXXXX") == 0)
         {
            theDisplay.setCurrent(registrationList);
            currentScreen = ProtocolConstants.SCREEN_SETUP;
            return;
         }
         awaitingConnect = true;
         processor.confirmToken(appProperty);
      }
      else if (!processor.needsRegistration && currentScreen == ProtocolConstants.SCREEN_CONNECT)
      {
         // A registered client that connected from the connect screen moves on to Conversations.
         theDisplay.setCurrent(conversationsList);
         currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
      }
   }

   public void OnStartConnect()
   {
      showTicker("Connecting...");
   }

   /**
    * Only an unregistered client is sent back to the connect choice; others keep their screen with
    * the offline title.
    */
   public void OnDisconnect()
   {
      menuList.setTitle(offlineTitle);
      if (processor.needsRegistration)
      {
         theDisplay.setCurrent(connectList);
         currentScreen = ProtocolConstants.SCREEN_CONNECT;
      }
   }

   /**
    * After Sign In the user goes to Conversations. After Register, registerForm's gauge moves to
    * 100 and a profile form for a new user opens, so registerForm must have been created by Setup
    * step 1.
    */
   public void OnRegistered()
   {
      if (currentScreen == ProtocolConstants.SCREEN_SIGN_IN)
      {
         theDisplay.setCurrent(conversationsList);
         currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
         return;
      }
      registerForm.progressGauge.setValue(80);
      registrationProfileForm = new ProfileForm(theDisplay, this, processor, true);
      registerForm.progressGauge.setValue(100);
      theDisplay.setCurrent(registrationProfileForm);
      currentScreen = ProtocolConstants.SCREEN_PROFILE;
   }

   public void View_Profile (String alias)
   {
      profileView = new ProfileViewForm(theDisplay, this, processor,alias);
      profileView.requestAlias(alias);
      theDisplay.setCurrent(profileView);
      currentScreen = ProtocolConstants.SCREEN_VIEW_PROFILE;
   }

   /**
    * Places one stored message. For the conversation store it works out the address and display
    * name, finds the conversation through wextIndexes or creates it, moves it to the top, adds the
    * row with its status marker and rewrites the row title with the unread count. Other stores get
    * a plain row in their storeLists list. Sounds and alerts follow for new incoming chats and for
    * domain 1 action 10. Any exception is swallowed.
    */
   public void OnMessage(String listName, WextMessage message, Object objectName)
   {
      try
      {
         String symbol = "+";
         TaggedList list;

         if (listName.compareTo(MessageStore.convboxStoreName) == 0)
         {
            String displayName = "";
            String address = "";
            String contact = (String) message.headers.get("Recipients");
            // Group aliases, which contain '&', are compared in lower case.
            if (contact != null && contact.indexOf('&') != -1)
               contact = contact.toLowerCase();

            boolean wextInfo = false;
            // Domain 1 action 10 messages belong to the Wext Info conversation under the key "wext
            // info".
            if (message.domain == 1 && message.action == 10)
            {
               message.headers.put("From", "wext info");
               wextInfo = true;
            }

            // XFrom is lowercased in the headers and also written to From, so the lookups below
            // find the same key whichever header they read.
            if (message.headers.containsKey("XFrom"))
            {
               String xfrom = (String) message.headers.get("XFrom");
               message.headers.put("XFrom", xfrom.toLowerCase());
               contact = (String) message.headers.get("XFrom");
               message.headers.put("From", contact.toLowerCase());
               displayName = contact;
            }

            // Wext Info, and anything that is not type 2 subtype 1 or 2, goes to the Wext Info row
            // under that name, unless it is type 2 with status STATUS_QUEUED. && binds tighter
            // than ||, so every other type 1 message lands here.
            if (wextInfo || message.domain != 2 || message.action != 1 && message.action != 2 && message.status != WextMessage.STATUS_QUEUED)
            {
               contact = "Wext Info";
               displayName = "Wext Info";
               address = "wext info";
            }
            else
            {
               // Outgoing (action 1): the recipient is normalised as in commandAction; for 10 or
               // more characters a leading "00" or "0" is dropped and "+" added, so "0612345678"
               // becomes "+612345678".
               if (message.action == 1)
               {
                  if (contact.indexOf('&') == -1)
                  {
                     if (contact.compareTo("611") == 0)
                        contact = "Wext Support";
                     else if (contact.length() < 10 && contact.indexOf('&') == -1)
                     {
                        CountryList cl = new CountryList();
                        contact = cl.toInternational(WextClient.getCountry(), contact);
                     }
                     else if (contact.length() >= 10 && contact.indexOf('&') == -1)
                     {
                        if (contact.startsWith("00"))
                           contact = contact.substring(2);
                        if (contact.startsWith("0"))
                           contact = contact.substring(1);
                        if (!contact.startsWith("+"))
                           contact = "+" + contact;
                     }
                  }
               }
               else
               {
                  // Incoming (action 2): the sender comes from From, replaced by XFrom when
                  // present, which also becomes the display name.
                  if (message.headers.containsKey("From"))
                     contact = (String) message.headers.get("From");
                  if (message.headers.containsKey("XFrom"))
                  {
                     contact = (String) message.headers.get("XFrom");
                     displayName = contact;
                  }
               }
               address = contact;

               String knownContacts = "";
               try
               {
                  // The contacts are reloaded and each address, with short ones made
                  // international, is compared with the normalised contact; a match gives the
                  // display name "first last".
                  CountryList cl = new CountryList();
                  MessageStore.loadContacts();
                  Enumeration contacts = MessageStore.contacts.elements();
                  while (contacts.hasMoreElements())
                  {
                     ContactInfo info = (ContactInfo) contacts.nextElement();
                     String number = info.getAddress();
                     if (number.length() < 10 && contact.indexOf('&') == -1)
                        number = cl.toInternational(WextClient.getCountry(), number);
                     if (number.compareTo(contact) == 0)
                     {
                        displayName = info.getFirstName() + " " + info.getLastName();
                        break;
                     }
                     knownContacts = knownContacts + info.getFirstName() + " " + info.getLastName() + " (" + info.getAddress() + ")";
                  }
               }
               catch (Exception e)
               {
                  System.out.println(e.toString() + "hehehehheheheheh :P :P hehehehheheheheh :P :P hehehehheheheheh :P :P hehehehheheheheh :P :P");
               }

               // With no matching contact the address itself is shown.
               if (displayName.compareTo("") == 0)
               {
                  if (displayName.compareTo("") == 0)
                     displayName = contact;
               }
               else
               {
                  for (int i = 0; i < contactsSeen.size(); i++)
                  {
                     if (((ContactInfo) contactsSeen.elementAt(i)).getAddress().compareTo(address) == 0)
                        contactsSeen.elementAt(i);
                  }
                  contactsSeen.addElement(new ContactInfo(displayName, contact));
               }
            }

            // index stays -1 when no existing conversation matches, which makes the code below
            // create one. The lookup order is the Wext Info key, then XFrom, From for incoming
            // messages, From or Recipients for incoming chats, and finally address.
            int index = -1;
            String listedName = "";
            // find the conversation that already holds this sender or recipient
            lookup:
            {
               if (message.domain == 1 && message.action == 10)
               {
                  String key = "wext info";
                  if (wextIndexes.containsKey(key))
                  {
                     index = Integer.parseInt((String) wextIndexes.get(key));
                     break lookup;
                  }
               }

               boolean outgoing = message.domain == 2 && message.action == 1;
               try
               {
                  if (message.headers.containsKey("WexterID"))
                     message.headers.get("WexterID");
                  // XFrom was lowercased above, so it matches keys stored in lower case.
                  if (message.headers.containsKey("XFrom"))
                  {
                     String key = (String) message.headers.get("XFrom");
                     address = key;
                     if (wextIndexes.containsKey(key.toLowerCase()))
                     {
                        index = Integer.parseInt((String) wextIndexes.get(key));
                        contact = key;
                        break lookup;
                     }
                  }
               }
               catch (Exception e) {}

               if (!outgoing)
               {
                  try
                  {
                     if (message.headers.containsKey("From"))
                     {
                        String key = (String) message.headers.get("From");
                        if (wextIndexes.containsKey(key))
                        {
                           index = Integer.parseInt((String) wextIndexes.get(key));
                           break lookup;
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     index = Integer.parseInt((String) wextIndexes.get("Wext Info"));
                     break lookup;
                  }
               }
               else
               {
                  message.getRecipients();
               }

               if (message.domain == 2 && message.action == 2)
               {
                  message.getRecipients().indexOf(" ");
                  new CountryList();
                  if (wextIndexes != null)
                  {
                     if (wextIndexes.containsKey(message.getFrom()))
                     {
                        index = Integer.parseInt((String) wextIndexes.get(message.getFrom()));
                        break lookup;
                     }
                     if (wextIndexes.containsKey(message.getRecipients()))
                     {
                        index = Integer.parseInt((String) wextIndexes.get(message.getRecipients()));
                        break lookup;
                     }
                  }
               }

               // The normalised address is the last key tried; for outgoing chats it is the
               // recipient.
               if (wextIndexes != null && wextIndexes.containsKey(address))
                  index = Integer.parseInt((String) wextIndexes.get(address));
            }

            // The preview starts with "<" for incoming chats, ">" for outgoing ones and "+" for
            // anything else, followed by at most 10 characters of the text: "Hello there" gives
            // "<Hello ther".
            if (message.action == 2 && message.domain == 2)
               symbol = "<";
            else if (message.action == 1 && message.domain == 2)
               symbol = ">";

            String preview;
            if (message.getText().length() > 10)
               preview = symbol + message.getText().substring(0, 10);
            else
               preview = symbol + message.getText();

            if (index != -1)
            {
               // A found conversation is rotated to the top: rows 0 to index-1 each move down one
               // in conversationsList, wexterLists and unreadCounts, and the found one takes row
               // 0. With [A, B, C] and C found at 2 the result is [C, A, B].
               TaggedList found = (TaggedList) wexterLists.elementAt(index);
               Object foundUnread = unreadCounts.elementAt(index);
               // move the conversations above it down by one so it can go to the top
               for (int i = index - 1; i >= 0; i--)
               {
                  if (i >= 0)
                  {
                     TaggedList above = (TaggedList) wexterLists.elementAt(i);
                     unreadCounts.elementAt(i);
                     String pictureKey = address;
                     if (address.length() < 10 && contact.indexOf('&') == -1)
                     {
                        CountryList cl = new CountryList();
                        cl.toInternational(WextClient.getCountry(), address);
                     }
                     try
                     {
                        // The moved row keeps its picture and takes its list's title as text; if
                        // reading the image fails the Wext Info image is used.
                        Image image = conversationsList.getImage(i);
                        conversationsList.set(i + 1, above.getTitle(), image);
                     }
                     catch (Exception e)
                     {
                        conversationsList.set(i + 1, above.getTitle(), wextInfoImage);
                     }
                     unreadCounts.elementAt(i);
                     if (i + 1 > wexterLists.size())
                        wexterLists.insertElementAt(above, i + 1);
                     else
                        wexterLists.setElementAt(above, i + 1);
                     if (i + 1 > unreadCounts.size())
                        unreadCounts.insertElementAt(unreadCounts.elementAt(i), i + 1);
                     else
                        unreadCounts.setElementAt(unreadCounts.elementAt(i), i + 1);
                  }
               }
               unreadCounts.setElementAt(foundUnread, 0);
               wexterLists.setElementAt(found, 0);

               // The picture is stored under "Wext.Picture." plus the address, made international
               // when shorter than 10 characters; without one the row uses wextInfoImage.
               String pictureKey = address;
               if (address.length() < 10 && contact.indexOf('&') == -1)
               {
                  CountryList cl = new CountryList();
                  pictureKey = cl.toInternational(WextClient.getCountry(), address);
               }
               try
               {
                  byte[] picture = WextClient.getBytes("Wext.Picture." + pictureKey);
                  Image image = Image.createImage(picture, 0, picture.length);
                  conversationsList.set(0, found.getTitle(), image);
               }
               catch (Exception e)
               {
                  conversationsList.set(0, found.getTitle(), wextInfoImage);
               }

               // Keys positioned above the found row move down by one and the conversation's own
               // key is set to "0"; in the example above A goes to "1", B to "2" and C's key
               // becomes "0".
               Enumeration keys = wextIndexes.keys();
               while (keys.hasMoreElements())
               {
                  String key = (String) keys.nextElement();
                  int position = Integer.parseInt((String) wextIndexes.get(key));
                  if (position < index)
                     wextIndexes.put(key, String.valueOf(position + 1));
               }
               if (address.compareTo("") != 0)
                  wextIndexes.put(address, "0");

               list = (TaggedList) wexterLists.elementAt(0);
               // A conversation whose name differs from its address is retitled: the old " (n)"
               // count is kept and the new preview appended, as in "Ann (3) <hi". Otherwise the
               // title is left for the title step further down.
               if (displayName.compareTo(contact) != 0)
               {
                  String current = conversationsList.getString(0);
                  int open = current.indexOf("(");
                  int close = current.indexOf(")");
                  if (open != -1)
                  {
                     // count runs from the space before "(" to ")", so "Ann (3) >hey" yields "
                     // (3)".
                     String count = current.substring(open - 1, close + 1);
                     if (listedName.compareTo("") != 0)
                        displayName = listedName;
                     // '+', '>' and '<' in the name become '-', because the title code below looks
                     // for " >" and " <" to find the preview and would otherwise split inside the
                     // name.
                     if (address.compareTo("") != 0)
                        displayName = displayName.replace('+', '-').replace('>', '-').replace('<', '-');
                     try
                     {
                        byte[] picture = WextClient.getBytes("Wext.Picture." + pictureKey);
                        Image image = Image.createImage(picture, 0, picture.length);
                        conversationsList.set(0, displayName + count + " " + preview, image);
                     }
                     catch (Exception e)
                     {
                        conversationsList.set(0, displayName + count + " " + preview, wextInfoImage);
                     }
                     list.setTitle(displayName + count + " " + preview);
                  }
                  else
                  {
                     String cleaned = listedName.replace('+', '-').replace('>', '-').replace('<', '-');
                     if (cleaned.compareTo("") != 0)
                        displayName = cleaned + " " + preview;
                     try
                     {
                        byte[] picture = WextClient.getBytes("Wext.Picture." + address);
                        Image image = Image.createImage(picture, 0, picture.length);
                        conversationsList.set(0, displayName, image);
                     }
                     catch (Exception e)
                     {
                        conversationsList.set(0, displayName, wextInfoImage);
                     }
                     list.setTitle(displayName);
                  }
               }
            }
            else
            {
               // For group aliases only the part from the first '&' on is kept in the address,
               // name and contact.
               if (address.indexOf('&') != -1)
                  address = address.substring(address.indexOf('&'));
               if (displayName.indexOf('&') != -1)
                  displayName = displayName.substring(displayName.indexOf('&'));
               if (contact.indexOf('&') != -1)
                  contact = contact.substring(contact.indexOf('&'));

               // A named contact's row shows "name preview"; every stored position moves down one
               // and the lowercased address takes "0".
               if (displayName.compareTo(contact) != 0)
               {
                  try
                  {
                     byte[] picture = WextClient.getBytes("Wext.Picture." + address);
                     Image image = Image.createImage(picture, 0, picture.length);
                     conversationsList.insert(0, displayName + " " + preview, image);
                  }
                  catch (Exception e)
                  {
                     conversationsList.insert(0, displayName + " " + preview, wextInfoImage);
                  }
                  list = new TaggedList(displayName + " " + preview, List.IMPLICIT, MessageStore.convboxStoreName);
                  conversationsList.size();
                  Enumeration keys = wextIndexes.keys();
                  while (keys.hasMoreElements())
                  {
                     String key = (String) keys.nextElement();
                     int position = Integer.parseInt((String) wextIndexes.get(key));
                     wextIndexes.put(key, String.valueOf(position + 1));
                  }
                  if (address.compareTo("") != 0)
                     wextIndexes.put(address.toLowerCase(), "0");
               }
               else
               {
                  // An unnamed contact shows the address alone in the row, with the preview only
                  // in the list title.
                  try
                  {
                     byte[] picture = WextClient.getBytes("Wext.Picture." + address);
                     Image image = Image.createImage(picture, 0, picture.length);
                     conversationsList.insert(0, contact, image);
                  }
                  catch (Exception e)
                  {
                     conversationsList.insert(0, contact, wextInfoImage);
                  }
                  list = new TaggedList(contact + " " + preview, List.IMPLICIT, MessageStore.convboxStoreName);
                  conversationsList.size();
                  Enumeration keys = wextIndexes.keys();
                  while (keys.hasMoreElements())
                  {
                     String key = (String) keys.nextElement();
                     int position = Integer.parseInt((String) wextIndexes.get(key));
                     wextIndexes.put(key, String.valueOf(position + 1));
                  }
                  if (contact.compareTo("") != 0)
                     wextIndexes.put(contact.toLowerCase(), "0");
               }
               list.addCommand(backCommand);
               list.addCommand(deleteCommand);
               list.setCommandListener(this);
               // The new list and a zero count are inserted at position 0, matching the row just
               // inserted into conversationsList.
               wexterLists.insertElementAt(list, 0);
               unreadCounts.insertElementAt(new Integer(0), 0);
            }

            // Status image rules. A status above 10 is compared as status - 10 against the
            // recipient count: 13 with 3 recipients gets allDeliveredImage, 12 gets partialDeliveryImage.
            // Status 0 is inbound and split by read flag and by whether payload 1 is non-text; a
            // missing payload 1 counts as text. Any other status gets pendingImage.
            if (message.status > 10)
            {
               if (message.status - 10 >= message.countRecipients())
                  addMessageRow(list, message, objectName, allDeliveredImage);
               else
                  addMessageRow(list, message, objectName, partialDeliveryImage);
            }
            else if (message.status == WextMessage.STATUS_RECEIVED)
            {
               // Received messages: read ones get readImage or attachmentPlaceholder and unread
               // ones unreadImage or paperclipIcon, depending on whether payload 1 is text.
               if (message.read)
               {
                  try
                  {
                     if (!message.payloads[1].isText)
                        addMessageRow(list, message, objectName, attachmentPlaceholder);
                     else
                        addMessageRow(list, message, objectName, readImage);
                  }
                  catch (Exception e)
                  {
                     addMessageRow(list, message, objectName, readImage);
                  }
               }
               else
               {
                  try
                  {
                     if (!message.payloads[1].isText)
                        addMessageRow(list, message, objectName, paperclipIcon);
                     else
                        addMessageRow(list, message, objectName, unreadImage);
                  }
                  catch (Exception e)
                  {
                     addMessageRow(list, message, objectName, unreadImage);
                  }
                  // The conversation sits at position 0 after either branch above, so its count is
                  // the first element of unreadCounts.
                  int unread = ((Integer) unreadCounts.elementAt(0)).intValue() + 1;
                  unreadCounts.setElementAt(new Integer(unread), 0);
               }
            }
            else
            {
               addMessageRow(list, message, objectName, pendingImage);
            }
         }
         else
         {
            // Contacts, Drafts and Outbox rows get no marker image.
            list = (TaggedList) storeLists.get(listName);
            addMessageRow(list, message, objectName, null);
         }

         refreshMainTitle();

         int found = 0;
         String listTag = (String) list.getTag();
         if (listTag.compareTo(MessageStore.convboxStoreName) == 0)
         {
            System.out.println("line 268 set list title  is " + list.getTitle());
            System.out.println("ya3ni el-found is " + found);
            String splitText = "";
            String title = list.getTitle();
            System.out.println("the fucking symbol is " + symbol);
            String titlePhone = "";
            // The direction marker in the title is switched to this message's direction. Example:
            // with title "Ann <hello" and 2 unread, the steps below give "Ann (2) <hello" for both
            // the list title and the row.
            if (symbol.compareTo(">") == 0)
               title = title.replace('<', '>');
            else if (symbol.compareTo("<") == 0)
               title = title.replace('>', '<');

            // inb is where the preview marker starts and in2 where the count starts; when both
            // exist the part from the marker on is kept as titlePhone and the title is cut before
            // " (".
            int inb = title.indexOf(" >");
            if (inb == -1)
               inb = title.indexOf(" <");
            int in2 = title.indexOf("(");
            if (inb != -1 && in2 != -1)
               titlePhone = title.substring(inb);
            if (in2 != -1)
               title = title.substring(0, in2 - 1);

            String title1 = title + " (" + new Integer(list.size()).toString() + ")";
            String title2 = title;
            int unread = ((Integer) unreadCounts.elementAt(0)).intValue();
            if (unread != 0)
               title2 = title2 + " (" + new Integer(unread).toString() + ")";

            // A title with a marker but no count yet is split here: titlePhone takes the marker
            // and preview, splitText the new " (n)", and title2 the name before the marker.
            if (titlePhone.compareTo("") == 0 && inb != -1)
            {
               int in3 = title2.indexOf("(");
               if (in3 >= 0)
               {
                  titlePhone = title2.substring(inb, in3 - 1);
                  splitText = " " + title2.substring(in3);
               }
               title2 = title2.substring(0, inb);
               title1 = title2 + " (" + new Integer(list.size()).toString() + ")";
            }
            list.setTitle(title2 + splitText + titlePhone);
            Image image = conversationsList.getImage(0);
            conversationsList.set(0, title2 + splitText + titlePhone, image);
            System.out.println("lol title 2 is " + title2);
            System.out.println("lol title 1 is " + title1);
            System.out.println("lol splitText  is " + splitText);
            System.out.println("lol titlePhone  is " + titlePhone);
         }
         else if (listTag.compareTo(MessageStore.draftboxStoreName) == 0)
         {
            // Draft and Outbox titles show the total row count, as in "Draft (4)".
            list.setTitle("Draft (" + new Integer(list.size()).toString() + ")");
         }
         else if (listTag.compareTo(MessageStore.outboxStoreName) == 0)
         {
            list.setTitle("Outbox (" + new Integer(list.size()).toString() + ")");
         }

         boolean conversation = listName.compareTo(MessageStore.convboxStoreName) == 0;
         // A conversation message that arrives while minimized brings conversationsList back.
         if (conversation && minimized)
         {
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            minimized = false;
         }

         // Sound is played only after start-up loading and only for incoming chats.
         if (loaded && conversation && message.domain == 2 && message.action == 2)
         {
            String fromMsg = "";
            if (message.headers.containsKey("XFrom"))
               fromMsg = (String) message.headers.get("XFrom");
            else if (message.headers.containsKey("From"))
               fromMsg = (String) message.headers.get("From");

            // When the open conversation belongs to the sender, the new-wext tone plays through
            // playSound with a 1000 ms vibration if enabled; otherwise playAlert uses the user
            // tone, or the new-wext tone when none is set, with a 1500 ms vibration.
            if (conversationForm != null && theDisplay.getCurrent() == conversationForm && currentScreen == ProtocolConstants.SCREEN_CONVERSATION && fromMsg.compareTo(conversationForm.contactAddress) == 0)
            {
               AppUtil.playSound(WextClient.getNewWextTone(), true);
               if (WextClient.isNewWextVibrate())
                  theDisplay.vibrate(1000);
            }
            else
            {
               if (WextClient.getNewUserTone() == null)
                  AppUtil.playAlert(WextClient.getNewWextTone());
               else
                  AppUtil.playAlert(WextClient.getNewUserTone());
               if (WextClient.isNewWextVibrate())
                  theDisplay.vibrate(1500);
            }
         }

         if (message.domain == 1 && message.action == 10)
         {
            // A Wext Info message with a RawNumber header names a contact to add; the Wexters
            // list, if built, gets the new name and an updated count.
            if (message.headers.containsKey("RawNumber"))
            {
               String firstName = (String) message.headers.get("FirstName");
               String lastName = (String) message.headers.get("LastName");
               String rawNumber = (String) message.headers.get("RawNumber");
               ContactInfo contactInfo = new ContactInfo(firstName, lastName, rawNumber);
               processor.addContact(contactInfo);
               if (wextersForm != null)
               {
                  Image image = null;
                  try
                  {
                     image = Image.createImage("/user.png");
                  }
                  catch (Exception e) {}
                  wextersForm.list.setTitle("Friends who Wext (" + MessageStore.contacts.size() + ")");
                  wextersForm.list.append(firstName + " " + lastName, image);
                  wextersForm.emptyList = false;
               }
               ShowAlert(message.getText() + " start wexting with today! ");
            }
            ShowAlert(message.getText());
         }
      }
      catch (Exception ex)
      {
      }
   }

   public void OnNewContactAdded( String alias, ContactInfo contact )
   {
   }

   public void OnNewNonWextContactAdded( String alias, ContactInfo contact )
   {
   }

   /**
    * Handles a contacts reply. A "List" header equal to "Profile" fills the open profile view and
    * stops. Otherwise each payload's status and picture are saved under the payload's Alias, new
    * '&' aliases are added as contacts, the List header is parsed into contacts, and a rebuilt
    * Wexters list is shown.
    */
   public void OnRecieveWexterContacts( WextMessage message )
   {
      System.out.println("OnRecieveWexterContacts");
      if (message.headers != null)
      {
         System.out.println("line 2553");
         if (message.headers.containsKey("List"))
         {
            System.out.println("line 2556");

            String list = (String) message.headers.get("List");

            if (list.compareTo("Profile") == 0)
            {
               // The profile view is filled only while it is the current screen; otherwise the
               // reply is dropped.
               if (profileView != null && currentScreen == ProtocolConstants.SCREEN_VIEW_PROFILE)
               {
                  // The view is cleared and rebuilt in a fixed order: picture or the default user
                  // image, a View Full item only when a picture came with the reply, then status,
                  // interests, birthday and gender.
                  profileView.deleteAll();
                  byte[] picture = null;
                  try
                  {
                     picture = message.payloads[0].payload;
                     if (picture != null)
                        profileView.profileImage = Image.createImage(picture, 0, picture.length);
                  }
                  catch(Exception ex) {System.out.println("honn ma fi pic ya 7aram");}

                  if (message.payloads[0].values.containsKey("A_" + ProtocolConstants.STATUS_ATTRIBUTE))
                     profileView.statusItem.setText((String) message.payloads[0].values.get("A_" + ProtocolConstants.STATUS_ATTRIBUTE));
                  if (message.payloads[0].values.containsKey("A_" + ProtocolConstants.INTERESTS_ATTRIBUTE))
                     profileView.interestsItem.setText((String) message.payloads[0].values.get("A_" + ProtocolConstants.INTERESTS_ATTRIBUTE));
                  if (message.payloads[0].values.containsKey("A_" + ProtocolConstants.BIRTH_DATE_ATTRIBUTE))
                     profileView.birthdayItem.setText((String) message.payloads[0].values.get("A_" + ProtocolConstants.BIRTH_DATE_ATTRIBUTE));
                  if (message.payloads[0].values.containsKey("A_" + ProtocolConstants.GENDER_ATTRIBUTE))
                  {
                     String gender = "Male";
                     // Gender "F" shows Female; any other value shows Male.
                     if (((String) message.payloads[0].values.get("A_" + ProtocolConstants.GENDER_ATTRIBUTE)).compareTo("F") == 0)
                        gender = "Female";
                     profileView.genderItem.setText(gender);
                  }

                  if (profileView.profileImage == null)
                  {
                     try
                     {
                        profileView.append(Image.createImage("/user.png"));
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                     }
                  }
                  else
                  {
                     profileView.append(profileView.profileImage);
                     if (picture != null)
                     {
                        profileView.append(profileView.viewFullItem);
                     }
                  }
                  // An empty status is shown as "Unknown".
                  if (profileView.statusItem.getText().compareTo("") == 0)
                  {
                     profileView.statusItem.setText("Unknown");
                  }
                  profileView.append(profileView.statusItem);
                  profileView.append(profileView.interestsItem);
                  profileView.append(profileView.birthdayItem);
                  profileView.append(profileView.genderItem);
                  profileView.setTicker(null);
               }
               return;
            }
         }
      }

      System.out.println("line 2961");

      if (message.payloads != null)
      {
         System.out.println("payload is not null ");

         for (int personCount=0;personCount<message.payloads.length;personCount++)
         {
            System.out.println("PayloadData.length" +message.payloads.length);
            String alias = (String) message.payloads[personCount].values.get("Alias");
            // Only aliases starting with '&' that are not already in MessageStore.contacts are
            // added, named by the payload's "Name" value or an empty name.
            if(alias.indexOf('&') == 0)
            {
               System.out.println("yaya" +alias.indexOf('&'));

               if (!MessageStore.contacts.containsKey(alias))
               {
                  String name = "";
                  if (message.payloads[personCount].values.containsKey("Name"))
                     name = (String) message.payloads[personCount].values.get("Name");

                  name = name.trim();
                  ContactInfo contact = new ContactInfo(name, alias);

                  try
                  {
                     processor.addContact(contact);
                  }
                  catch ( Exception e)
                  {
                     e.printStackTrace();
                  }
               }
            }
            System.out.println("line 2986");

            try
            {
               // Status and picture are saved per alias; a payload without a picture stores null
               // under its key.
               if (message.payloads[personCount].values.containsKey("A_" + ProtocolConstants.STATUS_ATTRIBUTE))
               {
                  String status = (String) message.payloads[personCount].values.get("A_" + ProtocolConstants.STATUS_ATTRIBUTE);
                  WextClient.setSetting("Wext.Status." + alias, status);
               }
            }
            catch(Exception ex)
            {
            }
            byte[] picture = message.payloads[personCount].payload;

            try
            {
               System.out.println("ON RCV Wexters Wext.Picture." + alias);
               if(picture!=null)
               {
                  WextClient.setBytes("Wext.Picture." + alias, picture);
               }
               else
               {
                  WextClient.setBytes("Wext.Picture." + alias, (byte[]) null);
               }
            }
            catch ( Exception e)
            {
               e.printStackTrace();
            }
         }
      }

      // If the List header is missing or parseAliases throws, contactArray stays null; the loop
      // below then fails inside its try, the error is printed and the Wexters screen is not shown.
      String list = (String) message.headers.get("List");

      ContactInfo[] contactArray = null;

      try
      {
         System.out.println("line 30005");
         contactArray = parseAliases(list);
      }
      catch (Exception e)
      {
      }
      try
      {
         // Contacts already present by address are skipped.
         for (int personCount=0;personCount<contactArray.length;personCount++)
         {
            if (!MessageStore.contacts.containsKey(contactArray[personCount].getAddress()))
            {
               processor.addContact(contactArray[personCount]);
            }
         }
         System.out.println("on rcv line 2486");
         wextersForm = new ComposerForm(theDisplay, this, processor);
         wextersForm.refreshList();

         theDisplay.setCurrent(wextersForm.list);
         currentScreen = ProtocolConstants.SCREEN_WEXTERS;
      }
      catch(Exception ex) {System.out.println("the error is " + ex.toString());}
   }

   /**
    * Splits a comma-separated list of numbers and names each from contactLoader.contacts. Pieces
    * before a comma are kept even when empty, while the last piece is kept only if longer than 2
    * characters: "12,34" gives one entry, "12,345" gives two. A number missing from
    * contactLoader.contacts makes the name lookup throw to the caller, and contactLoader is set
    * only by refreshContacts.
    */
   private ContactInfo[] parseAliases(String list)
   {
      Vector values = new Vector();
      String delimiter = ",";
      int total=list.indexOf(delimiter);
      while(total>=0)
      {
         String valueString = list.substring(0,total);
         values.addElement(valueString);
         list = list.substring(total+delimiter.length());
         total = list.indexOf(delimiter);
      }
      if(list.length()>2) values.addElement(list);
      ContactInfo[] listArray = new ContactInfo[values.size()];
      if(values.size()>0)
      {
         for(int i=0; i<values.size(); i++)
         {
            String number = (String) values.elementAt(i);
            String one = ((ContactInfo)contactLoader.contacts.get(number)).getFirstName();
            String two = ((ContactInfo)contactLoader.contacts.get(number)).getLastName();
            listArray[i] = new ContactInfo(one ,two, number);
         }
      }

      return listArray;
   }

   /**
    * Replaces a stored record's value in place. For conversations, the owning list is found by
    * scanning every list for oldData. Status 0 with the read flag clears the unread marker and
    * lowers both counters. A status above 10 picks the delivery image by the same status - 10 rule
    * as OnMessage and updates the open form. STATUS_SENT marks matching items in the open form.
    */
   public void OnUpdateMessage(String listName, WextMessage message, Object oldData, Object newData)
   {
      try
      {
         TaggedList list = null;
         if (listName.compareTo(MessageStore.convboxStoreName) == 0)
         {
            int selectedListIndex = -1;
            // selectedListIndex is the owning list's position, used for its entry in unreadCounts.
            for (int i=0;i<wexterLists.size();i++)
            {
               TaggedList wlist = (TaggedList)wexterLists.elementAt(i);
               Object[] values = wlist.getItems();
               for (int h =0;h<values.length;h++)
               {
                  if (values[h].equals(oldData))
                  {
                     list = wlist;
                     selectedListIndex = i;
                     break;
                  }
               }

               if (selectedListIndex != -1)
                  break;
            }

            if (list != null)
            {
               synchronized(list)
               {
                  list.replaceItem(oldData, newData);
                  if (message.status == WextMessage.STATUS_RECEIVED)
                  {
                     Image img = list.getItemImage(newData);
                     // && binds tighter than ||: an unreadImage row changes only when the message
                     // is marked read, while a paperclipIcon row changes whenever this runs. Both
                     // lower the total and this conversation's count by one.
                     if ((message.read && img == unreadImage || img == paperclipIcon))
                     {
                        if (img == paperclipIcon)
                           list.setItemImage(newData, attachmentPlaceholder);
                        else
                           list.setItemImage(newData, readImage);

                        decrementUnread();
                        Integer count = (Integer)unreadCounts.elementAt(selectedListIndex);
                        int i = count.intValue();
                        i--;
                        unreadCounts.setElementAt(new Integer(i), selectedListIndex);
                     }
                  }
                  else if (message.status > 10)
                  {
                     // Example: status 12 with 2 recipients gives 12 - 10 = 2 >= 2, so the row and
                     // the matching open-form items get allDeliveredImage; status 11 with 2
                     // recipients gives partialDeliveryImage.
                     if (message.status - 10 >= message.countRecipients())
                     {
                        try
                        {
                           if (conversationForm != null)
                           {
                              // Only items still showing pendingImage are upgraded, so an item
                              // already marked is not changed again.
                              for (int i=0;i<conversationForm.size();i++)
                              {
                                 if (((MessageItem)conversationForm.get(i)).message.requestId.compareTo(message.requestId) == 0 && ((MessageItem)conversationForm.get(i)).statusImage == pendingImage)
                                    ((MessageItem)conversationForm.get(i)).setStatusImage(allDeliveredImage);
                              }
                           }
                        }
                        catch(Exception ex){}
                        list.setItemImage(newData, allDeliveredImage);
                     }
                     else
                        list.setItemImage(newData, partialDeliveryImage);
                  }
                  else if (message.status == WextMessage.STATUS_SENT && conversationForm != null)
                  {
                     // STATUS_SENT: items in the open form with the same requestId that still show
                     // pendingImage get markUrgent; the list row keeps its image.
                     for (int i=0;i<conversationForm.size();i++)
                     {
                        try
                        {
                           if (((MessageItem)conversationForm.get(i)).message.requestId.compareTo(message.requestId) == 0 && ((MessageItem)conversationForm.get(i)).statusImage == pendingImage)
                           {
                              ((MessageItem)conversationForm.get(i)).markUrgent();
                           }
                        }
                        catch(Exception ex){}
                     }
                  }
                  return;
               }
            }
            // A record that no conversation list holds is ignored.
            return;
         }

         // Every non-conversation store has exactly one list, kept in storeLists.
         TaggedList wlist = (TaggedList)storeLists.get(listName);
         synchronized(wlist)
         {
            wlist.replaceItem(oldData, newData);
         }
      }
      catch (Exception ex)
      {
         System.out.println("the error is : " + ex.toString());
         OnError("Failed to update display on message update (" + listName + " " + ex.toString());
      }
   }

   /**
    * Removes a record's row. In a conversation, removing an unreadImage or paperclipIcon row lowers
    * the total and that conversation's count.
    */
   public void OnRemoveMessage(String listName, Object value)
   {
      try
      {
         TaggedList list = null;
         if (listName.compareTo(MessageStore.convboxStoreName) == 0)
         {
            int selectedListIndex = -1;
            for (int i=0;i<wexterLists.size();i++)
            {
               TaggedList wlist = (TaggedList)wexterLists.elementAt(i);
               Object[] values = wlist.getItems();
               for (int h =0;h<values.length;h++)
               {
                  if (values[h].equals(value))
                  {
                     list = wlist;
                     selectedListIndex = i;
                     break;
                  }
               }

               if (selectedListIndex != -1)
                  break;
            }

            if (list != null)
            {
               synchronized(list)
               {
                  // The marker must be read before removeItem, because it decides whether the
                  // unread counters drop.
                  Image image = list.getItemImage(value);
                  list.removeItem(value);
                  if (image == unreadImage || image == paperclipIcon)
                  {
                     decrementUnread();
                     Integer count = (Integer)unreadCounts.elementAt(selectedListIndex);
                     int i = count.intValue();
                     i--;
                     unreadCounts.setElementAt(new Integer(i), selectedListIndex);
                  }
                  return;
               }
            }
            return;
         }

         // Other stores only lose the row; they have no unread counters.
         TaggedList wlist = (TaggedList)storeLists.get(listName);
         synchronized(wlist)
         {
            wlist.getItemImage(value);
            wlist.removeItem(value);
         }
      }
      catch (Exception ex){}
   }

   /**
    * Removes every stored message of a conversation. A chat's reply row at 0 is taken out before
    * collecting values, because the cast below expects every remaining value to be a String record
    * id. Wext Info has no reply row, so its row 0, a record id, stays and is cleared too.
    */
   public void ClearList(TaggedList list) throws Exception
   {
      if (!(list.getItem(0) instanceof String))
         list.removeItem(list.getItem(0));
      String alias = (String)list.getTag();

      TaggedList wlist = list;
      Enumeration e = wlist.items.elements();

      String[] messages = new String[wlist.items.size()];
      int j = 0;

      while(e.hasMoreElements())
      {
         messages[j++] = (String) e.nextElement();
      }

      // processor.clearMessages receives the list, its store tag and all collected record ids.
      processor.clearMessages(list, alias, messages);

      for (int i=1;i<list.size();i++)
      {
         list.removeItem(list.getItem(i));
      }
   }

   /**
    * Asks processor to delete every row whose marker is exactly image, compared by reference. With
    * matching ids r1 and r2 the buffer holds "r1,r2," and a split with a count of 2 gives {"r1",
    * "r2"}. Nothing is sent when no row matches, and this method does not remove rows itself.
    */
   public void ClearListByImageType(TaggedList list, Image image)
   {
      int size = list.size();
      StringBuffer buf = new StringBuffer(size);

      int items = 0;
      for (int i=0;i<size;i++)
      {
         try
         {
            if (list.getImage(i) == image)
            {
               buf.append(list.getItem(i) + ",");
               items++;
            }
         }
         catch(Exception ex)
         {
            System.out.println("the o is " + ex.toString());
         }
      }

      if (items > 0)
      {
         String[] itemsArr = AttachmentSaver.split(buf.toString(), ',', items);
         processor.removeMessages((String)list.getTag(), itemsArr);
      }
   }

   /**
    * For a conversation list, subtracts its unread count from the total before emptying its rows;
    * lists of other stores are only emptied, and a null list is skipped.
    */
   public void OnClearStore(String listName, TaggedList list)
   {
      try
      {
         if (listName.compareTo(MessageStore.convboxStoreName) == 0)
         {
            int selectedListIndex = -1;
            for (int i=0;i<wexterLists.size();i++)
            {
               TaggedList wlist = (TaggedList)wexterLists.elementAt(i);
               if (wlist.equals(list))
               {
                  selectedListIndex = i;
                  break;
               }
            }

            if (selectedListIndex != -1)
            {
               Integer count = (Integer)unreadCounts.elementAt(selectedListIndex);
               unreadCount -= count.intValue();
            }
         }

         if (list != null)
         {
            list.deleteAll();
         }
      }
      catch (Exception ex)
      {
         OnError("Failed to update display on store clear (" + listName + " " + ex.toString());
      }
   }

   /**
    * Errors are passed to Trace and not shown to the user.
    */
   public void OnError(String message)
   {
      Trace(message);
   }

   /**
    * The text is sent to support through processor only when WextClient.getDebugEnabled is
    * non-zero; otherwise it is dropped. A failure while sending is printed.
    */
   public void Trace(String message)
   {
      try
      {
         if (WextClient.getDebugEnabled() != 0)
         {
            processor.sendSupportMessage(message);
         }
      }
      catch(Exception ex)
      {
         System.out.println("THE TRACE ERROR" + ex.toString());
      }
   }

   public void OnProfileUpdated()
   {
   }

   /**
    * Only acts while the change-password form is current: it saves changePasswordForm.newPassword,
    * shows success, and returns to menuList after the alert.
    */
   public void OnPasswordChanged()
   {
      if (currentScreen == ProtocolConstants.SCREEN_CHANGE_PASSWORD)
      {
         try
         {
            WextClient.setPassword(changePasswordForm.newPassword);
            changePasswordForm.setStatus("Password succesfully changed!");
            ShowAlert("Password succesfully changed!", menuList);
            currentScreen = ProtocolConstants.SCREEN_MENU;
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
            return;
         }
      }
   }

   /**
    * Maps error codes to messages for the register, sign-in and change-password screens; there
    * error is trimmed and parsed as an int, so a non-numeric code throws out of this method.
    * Outside those screens the code is not parsed.
    */
   public void OnWextError(String error, String description, WextMessage message)
   {
      if (currentScreen == ProtocolConstants.SCREEN_REGISTER)
      {
         theDisplay.setCurrent(registerForm);
         // Register: codes 6, 9, 8 and 11 get fixed texts; any other code shows description.
         if (Integer.parseInt(error.trim()) == 6)
         {
            registerForm.setMessage("Please enter your phone number in INTERNATIONAL format ");
            return;
         }
         if (Integer.parseInt(error.trim()) == 9)
         {
            registerForm.setMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to support@messenger.example  If you have a password then press cancel and go to Step 2: Sign In");
            return;
         }
         if (Integer.parseInt(error.trim()) == 8)
         {
            registerForm.setMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to support@messenger.example  If you have a password then press cancel and go to Step 2: Sign In.  If you forgot your password go to www.messenger.example and use Forgot Password and your password will be sent to you by email or sms.");
            return;
         }
         if (Integer.parseInt(error.trim()) == 11)
         {
            registerForm.setMessage("Password has been sent to you by SMS. Please open the SMS then Sign In with the Password");
            return;
         }
         registerForm.setMessage(description);
         return;
      }
      // Sign In: codes 6, 9 and 8 get fixed texts; other codes show description.
      if (currentScreen == ProtocolConstants.SCREEN_SIGN_IN)
      {
         if (Integer.parseInt(error.trim()) == 6)
         {
            signInForm.setMessage("This phone number does not exist.  Please Register first. ");
            return;
         }
         if (Integer.parseInt(error.trim()) == 9)
         {
            signInForm.setMessage("Password is wrong. Please Register and enter Password sent to you by SMS here. ");
            return;
         }
         if (Integer.parseInt(error.trim()) == 8)
         {
            signInForm.setMessage("Someone has already registered with this phone number.  Is it yours? If so send an email to support@messenger.example     If you forgot your password go to www.messenger.example and use Forgot Password and your password will be sent to you by email or sms.");
            return;
         }
         signInForm.setMessage(description);
         return;
      }
      // Change Password: code 9 reports a wrong old password; other codes show description.
      if (currentScreen == ProtocolConstants.SCREEN_CHANGE_PASSWORD)
      {
         if (Integer.parseInt(error.trim()) == 9)
         {
            changePasswordForm.setStatus("Wrong Old Password.");
            return;
         }
         changePasswordForm.setStatus(description);
         return;
      }

      // An error that answers the token sent from OnConnect returns to the start screen; any other
      // error goes to OnError.
      if (awaitingConnect)
      {
         awaitingConnect = false;
         showStartScreen();
         return;
      }

      OnError(description);
   }

   /**
    * attachmentForm must already exist, which means a message was opened in MessageViewer first.
    */
   public void OnLoadingGetAttachment(int percent, String title)
   {
      attachmentForm.progressGauge.setValue(percent);
   }

   /**
    * Sets the download gauge to 100 and removes the item at position 2, ignoring any failure. The
    * attachment form itself shows the data; on any other screen the data is wrapped in an
    * AttachmentSaver.
    */
   public void OnGetAttachment(byte[] data, WextMessage message)
   {
      try
      {
         try
         {
            attachmentForm.progressGauge.setValue(100);
            attachmentForm.delete(2);
         }
         catch(Exception ex){}

         if (theDisplay.getCurrent() == conversationForm)
         {
            new AttachmentSaver(data, "", "hi.png");
         }
         else if (theDisplay.getCurrent() == attachmentForm)
            attachmentForm.showAttachment(data);
         else
         {
            new AttachmentSaver(data, "", "hi.png");
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Shows payload 0 of the reply as a picture, passing profileView to PictureViewForm; does
    * nothing before a profile view exists.
    */
   public void onViewFullWexterPicture(WextMessage message)
   {
      if (this.profileView != null)
      {
         try
         {
            theDisplay.setCurrent(new PictureViewForm(message.payloads[0].payload, this.profileView));
         }
         catch (Exception ex) {ex.printStackTrace();}
      }
   }

   /**
    * Picks the next screen when a form closes. buttonType means different things per screen, and
    * the branches below decide from currentScreen and that code. A screen with no branch goes to
    * showStartScreen; any exception goes to OnError.
    */
   public void OnCloseDialog(int buttonType, Object msg)
   {
      try
      {
         // Button 2 on the menu refreshes contacts; the method then continues and reaches the
         // final else, which shows the start screen.
         if (currentScreen == ProtocolConstants.SCREEN_MENU && buttonType == 2)
         {
            refreshContacts();
            ShowAlert("Refreshing Wexters");
         }

         if (currentScreen == ProtocolConstants.SCREEN_CONVERSATION)
         {
            // Button 0 selects row 0 of Conversations and shows it when rows exist; currentScreen
            // is then no longer SCREEN_CONVERSATION, so the chain below ends at showStartScreen.
            if (buttonType == 0)
            {
               List wlist = conversationsList;
               if (wlist.size() > 0)
               {
                  wlist.setSelectedIndex(0,true);
                  theDisplay.setCurrent(wlist);
                  currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
               }
            }
            else if (buttonType == 112)
            {
               // Button 112 marks every unread row of the given list as read, as opening a
               // conversation does, and resets the count at selectedConversation. currentScreen
               // stays SCREEN_CONVERSATION, so the shared branch below then goes back.
               TaggedList wlist = (TaggedList)msg;

               unreadCounts.elementAt(selectedConversation);
               wlist.setSelectedIndex(0, true);
               wlist.getImage(0);
               for (int i=0;i<wlist.size();i++)
               {
                  Image image = wlist.getImage(i);
                  if (image == unreadImage || image == paperclipIcon)
                  {
                     if (image == paperclipIcon)
                        wlist.setItemImage(wlist.getItem(i), attachmentPlaceholder);
                     else
                        wlist.setItemImage(wlist.getItem(i), readImage);

                     Object item = wlist.getItem(i);
                     String alias = (String)wlist.getTag();
                     processor.updateMessageStatus(alias, item);
                     decrementUnread();
                  }
               }

               unreadCounts.setElementAt(new Integer(0), selectedConversation);

               try
               {
                  updateListTitle(wlist);
                  refreshMainTitle();
               }
               catch(Exception e)
               {
                  System.out.println("hehe la2tak ya ppppp");
               }
            }
         }

         // The connect screen is shown again without other changes.
         if (currentScreen == ProtocolConstants.SCREEN_CONNECT)
         {
            theDisplay.setCurrent(connectList);
            return;
         }

         if (currentScreen == ProtocolConstants.SCREEN_REGISTER)
         {
            if (buttonType == 0)
            {
               theDisplay.setCurrent(registrationList);
               currentScreen = ProtocolConstants.SCREEN_SETUP;
               return;
            }
         }
         else if (currentScreen == ProtocolConstants.SCREEN_SIGN_IN)
         {
            theDisplay.setCurrent(registrationList);
            currentScreen = ProtocolConstants.SCREEN_SETUP;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_MESSAGE_ACTIONS || currentScreen == ProtocolConstants.SCREEN_CONVERSATION)
         {
            // Message screens: 1 opens a composer with loadDraft, 2 with loadContact, 3 with
            // loadReply, 4 reopens the message in MessageViewer, and 5 deletes the record saved in
            // selectedAlias and selectedTitle.
            if (buttonType == 1)
            {
               MessageComposer msgComposer = new MessageComposer(theDisplay, this, processor);
               msgComposer.loadDraft((WextMessage)msg);
               theDisplay.setCurrent(msgComposer);
               theDisplay.setCurrentItem(null);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }

            if (buttonType == 2)
            {
               MessageComposer msgComposer = new MessageComposer(theDisplay, this, processor);
               msgComposer.loadContact((WextMessage)msg);
               theDisplay.setCurrent(msgComposer);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }

            if (buttonType == 3)
            {
               MessageComposer msgComposer = new MessageComposer(theDisplay, this, processor);
               msgComposer.loadReply((WextMessage)msg);
               theDisplay.setCurrent(msgComposer);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }
            if (buttonType == 4)
            {
               returnDisplayable = theDisplay.getCurrent();
               previousScreen = ProtocolConstants.SCREEN_MESSAGE_ACTIONS;
               attachmentForm = new MessageViewer((WextMessage)msg, theDisplay, this, processor);
               theDisplay.setCurrent(attachmentForm);
               return;
            }
            if (buttonType == 5)
            {
               processor.removeMessage(selectedAlias, selectedTitle);
               if (returnDisplayable == theDisplay.getCurrent())
               {
                  theDisplay.setCurrent(conversationsList);
                  currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
                  return;
               }
               theDisplay.setCurrent(returnDisplayable);
               currentScreen = previousScreen;
               return;
            }

            // Going back: if returnDisplayable is the screen already showing, Conversations is
            // shown instead; otherwise returnDisplayable and previousScreen are restored.
            if (returnDisplayable == theDisplay.getCurrent())
            {
               theDisplay.setCurrent(conversationsList);
               currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
               return;
            }
            theDisplay.setCurrent(returnDisplayable);
            currentScreen = previousScreen;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_COMPOSE)
         {
            // Composer: 1 resets the client and shows the start screen, 2 only marks the screen as
            // sending, 3 and 4 call dumpState with true or false and go back, 5 refreshes
            // contacts, anything else shows Conversations.
            if (buttonType == 1)
            {
               processor.resetClient();
               showStartScreen();
               return;
            }
            if (buttonType == 2)
            {
               currentScreen = ProtocolConstants.SCREEN_SENDING;
               return;
            }
            if (buttonType == 3)
            {
               processor.dumpState(true);
               theDisplay.setCurrent(returnDisplayable);
               currentScreen = previousScreen;
               return;
            }
            if (buttonType == 4)
            {
               processor.dumpState(false);
               theDisplay.setCurrent(returnDisplayable);
               currentScreen = previousScreen;
               return;
            }
            if (buttonType == 5)
            {
               refreshContacts();
               return;
            }
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_WEXTERS)
         {
            // Wexters: 1 carries the chosen aliases and opens a composer addressed to them, with
            // an alert for an empty array; 2 refreshes contacts; 112 stays; any other code goes
            // back.
            if (buttonType == 1)
            {
               String aliases[] = (String[])msg;
               int size = aliases.length;
               if (size <= 0)
               {
                  ShowAlert("Please select a contact or enter phone number. ");
                  return;
               }
               MessageComposer io = new MessageComposer(theDisplay, this, processor);
               io.addAliases(aliases);
               theDisplay.setCurrent(io);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
            }
            else if (buttonType == 2)
            {
               refreshContacts();
               ShowAlert("Refreshing Wexters");
               return;
            }
            else if (buttonType != 112)
            {
               theDisplay.setCurrent(returnDisplayable);
               currentScreen = previousScreen;
               return;
            }
         }
         else if (currentScreen == ProtocolConstants.SCREEN_TELL_FRIEND)
         {
            // Tell-a-Friend: 2 keeps the form; any other code goes back.
            if (buttonType != 2)
            {
               theDisplay.setCurrent(returnDisplayable);
               currentScreen = previousScreen;
               return;
            }
         }
         else if (currentScreen == ProtocolConstants.SCREEN_PROFILE)
         {
            // Profile, Wext Mail, profile details, Username and View Profile each return to
            // Conversations when closed.
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_WEXT_MAIL)
         {
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_PROFILE_DETAILS)
         {
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_USERNAME)
         {
            System.out.println("closing wexter pin");
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            System.out.println("closes");
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_ADD_WEXTER)
         {
            System.out.println("closing Addwexter");
            // Closing Add Wexter shows a rebuilt Wexters list.
            wextersForm = new ComposerForm(theDisplay, this, processor);
            currentScreen = ProtocolConstants.SCREEN_WEXTERS;
            wextersForm.refreshList();
            theDisplay.setCurrent(wextersForm.list);
            System.out.println("ok good " );
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_VIEW_PROFILE)
         {
            System.out.println("line 2519");
            theDisplay.setCurrent(conversationsList);
            currentScreen = ProtocolConstants.SCREEN_CONVERSATIONS;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_CHANGE_PASSWORD)
         {
            // Change Password returns to the main menu.
            theDisplay.setCurrent(menuList);
            currentScreen = ProtocolConstants.SCREEN_MENU;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_NOTIFICATION || currentScreen == ProtocolConstants.SCREEN_RICH_MESSAGE)
         {
            // Notification, rich message and message view: 3 opens a reply composer; anything else
            // goes back to returnDisplayable and previousScreen.
            if (buttonType == 3)
            {
               MessageComposer msgComposer = new MessageComposer(theDisplay, this, processor);
               msgComposer.loadReply((WextMessage)msg);
               theDisplay.setCurrent(msgComposer);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }

            theDisplay.setCurrent(returnDisplayable);
            currentScreen = previousScreen;
            return;
         }
         else if (currentScreen == ProtocolConstants.SCREEN_MESSAGE_VIEW)
         {
            if (buttonType == 3)
            {
               MessageComposer msgComposer = new MessageComposer(theDisplay, this, processor);
               msgComposer.loadReply((WextMessage)msg);
               theDisplay.setCurrent(msgComposer);
               currentScreen = ProtocolConstants.SCREEN_COMPOSE;
               return;
            }

            theDisplay.setCurrent(returnDisplayable);
            currentScreen = previousScreen;
            return;
         }
         else
         {
            showStartScreen();
         }
      }
      catch (Exception ex)
      {
         OnError("Error occured: " + ex.toString());
      }
   }

   /**
    * Returns platformRequest's result, which in MIDP is true when the MIDlet must exit before the
    * request can be carried out; returns false when the platform has no handler for the URL.
    */
   public boolean PlatformInvoke(String url)
   {
      try
      {
         return platformRequest(url);
      }
      catch (ConnectionNotFoundException ex) {return false;}
   }

   public void OnConfirmRegistrationRequest(String alias)
   {
      if (currentScreen == ProtocolConstants.SCREEN_REGISTER)
      {
         // The phone number entered on the register form is kept for the Sign In form, including
         // one opened later from Setup step 2.
         registrationPhone  = registerForm.phoneNumber;

         try
         {
            signInForm = new SignInForm(this, processor, registrationPhone);
            theDisplay.setCurrent(signInForm);
            currentScreen = ProtocolConstants.SCREEN_SIGN_IN;
         }
         catch ( Exception e )
         {
            System.out.println("Error opening confirm password form" );
         }
      }
   }

   /**
    * Updates the hint ticker, the unread total on the menu's Conversations row and the row count
    * in the Conversations title. With 4 unread the menu row reads " Conversations (4)"; with 0 the
    * count is left off. The Wext Info row counts toward the title.
    */
   private void refreshMainTitle()
   {
      if (conversationsList.size() == 0 || conversationsList.size() == 1)
      {
         if (conversationsList.size() == 1 && conversationsList.getString(0).indexOf("Wext Info") != -1)
            conversationsList.setTicker(hintTicker);
      }
      else
      {
         if (conversationsList.getTicker() != null)
            conversationsList.setTicker(null);
      }

      // Read under the same monitor that guards the unreadCount changes.
      synchronized(this)
      {
         if (unreadCount > 0)
         {
            menuList.set(0, " Conversations (" + new Integer(unreadCount).toString() + ")", inboxImage);
         }
         else
         {
            menuList.set(0, " Conversations", inboxImage);
         }

         conversationsList.setTitle(" Conversations (" + new Integer(conversationsList.size()).toString() + ")");
      }
   }

   /**
    * Rewrites a list's title from its current text and count. A conversation list keeps its name
    * and preview and gets its unread count: "Ann <hello" with 2 unread keeps list title "Ann
    * <hello" and gets row text "Ann (2) <hello". Draft and Outbox lists show their row count. A
    * conversation list not in wexterLists is left unchanged.
    */
   private void updateListTitle(TaggedList list)
   {
      String listName = (String)list.getTag();
      if (listName.compareTo(MessageStore.convboxStoreName) == 0)
      {
         int selectedListIndex = -1;
         for (int i=0;i<wexterLists.size();i++)
         {
            TaggedList wlist = (TaggedList)wexterLists.elementAt(i);
            if (wlist.equals(list))
            {
               selectedListIndex = i;
               break;
            }
         }

         if (selectedListIndex != -1)
         {
            String splitText = "";
            String title = list.getTitle();
            String titlePhone = "";
            int inb = title.indexOf(" >");
            if (inb < 0)
               inb = title.indexOf(" <");
            int in2 = title.indexOf("(");
            if (inb >= 0 && in2 >= 0)
               titlePhone= title.substring(inb);

            if (in2 >= 0)
               title = title.substring(0, in2-1);

            String title2 = title;
            Integer count = (Integer)unreadCounts.elementAt(selectedListIndex);
            int unreadCount = count.intValue();
            if (unreadCount != 0)
               title2 += " (" + new Integer(unreadCount).toString() + ")";

            if (titlePhone.compareTo("") == 0 && inb >= 0)
            {
               in2 = title2.indexOf("(");
               if (in2 >= 0)
               {
                  titlePhone = title2.substring(inb, in2-1);
                  splitText = " " + title2.substring(in2);
               }
               title2 = title2.substring(0, inb);
            }

            list.setTitle(title2 + titlePhone);
            Image img = conversationsList.getImage(selectedListIndex);
            conversationsList.set(selectedListIndex, title2 + splitText + titlePhone, img);
         }
      }
      else if (listName.compareTo(MessageStore.draftboxStoreName) == 0)
      {
         list.setTitle("Draft (" + new Integer(list.size()).toString() + ")");
      }
      else if (listName.compareTo(MessageStore.outboxStoreName) == 0)
      {
         list.setTitle("Outbox (" + new Integer(list.size()).toString() + ")");
      }
   }

   /**
    * Opens a URL through the platform; failures are printed and otherwise ignored.
    */
   public void GoToUrl(String url)
   {
      try
      {
         platformRequest(url);
      }
      catch (Exception ex) {System.out.println("Error: " + ex.getMessage());}
   }

   public void SetDisplayable(Displayable d)
   {
      theDisplay.setCurrent(d);
   }

   public WextClient getProcessor()
   {
      return processor;
   }

   /**
    * Handles profile data. Once profileForm exists, as after More then About Me, each call fills
    * it, clears its ticker and records that the profile is no longer first-time, whatever screen
    * is current. Otherwise the Username screen gets a fresh form, and the Profile screen gets a
    * filled form unless the registration profile form is showing.
    */
   public void OnGetProfile(String firstName, String lastName, String email, String receiveEmails)
   {
      if (profileForm != null)
      {
         profileForm.fillFields(firstName, lastName, email, receiveEmails);
         Ticker ticker = profileForm.getTicker();
         if (ticker != null)
            profileForm.setTicker(null);

         try
         {
            WextClient.setProfileFirstTime(false);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         return;
      }
      if (currentScreen == ProtocolConstants.SCREEN_USERNAME)
      {
         usernameForm = new UsernameForm(theDisplay, this, processor);
         theDisplay.setCurrent(usernameForm);
         return;
      }
      if (theDisplay.getCurrent() != registrationProfileForm && currentScreen == ProtocolConstants.SCREEN_PROFILE)
      {
         profileForm = new ProfileForm(theDisplay, this, processor, false);
         profileForm.fillFields(firstName, lastName, email, receiveEmails);

         theDisplay.setCurrent(profileForm);
      }
   }

   /**
    * Builds a points form from processor's point strings; each StringItem's "0 Points" is replaced
    * at once by setText. returnDisplayable and SCREEN_POINTS are set for the Back handling in
    * commandAction.
    */
   public void onGetPoint()
   {
      StringItem switchPointsStrItem = new StringItem("Send & Delivered: ", "0 Points");
      StringItem redeemedPointsStrItem = new StringItem("Receiving wexts: ", "0 Points");
      StringItem tafPointsStrItem = new StringItem("Tell-a-Friend: ", "0 Points");
      StringItem tawPointsStrItem = new StringItem("Friend Joins Wext: ", "0 Points");
      StringItem c10PointsStrItem = new StringItem("10 mins connected: ", "0 Points");
      StringItem c30PointsStrItem = new StringItem("30 mins connected: ", "0 Points");
      StringItem c60PointsStrItem = new StringItem("60 mins connected: ", "0 Points");
      StringItem dpPointsStrItem = new StringItem("Each Day Wexting: ","0 Points");
      StringItem totalPointsStrItem = new StringItem("Total: ", "0 Points");

      Form pointsForm = new Form("Points");
      switchPointsStrItem.setText(processor.switchPoints);
      redeemedPointsStrItem.setText(processor.redeemedPoints);
      tafPointsStrItem.setText(processor.tafPoints);
      tawPointsStrItem.setText(processor.tawPoints);
      c10PointsStrItem.setText(processor.c10Points);
      c30PointsStrItem.setText(processor.c30Points);
      c60PointsStrItem.setText(processor.c60Points);
      dpPointsStrItem.setText(processor.dpPoints);
      totalPointsStrItem.setText(processor.totalPoints);
      pointsForm.append(switchPointsStrItem);
      pointsForm.append(redeemedPointsStrItem);
      pointsForm.append(tafPointsStrItem);
      pointsForm.append(tawPointsStrItem);
      pointsForm.append(c10PointsStrItem);
      pointsForm.append(c30PointsStrItem);
      pointsForm.append(c60PointsStrItem);
      pointsForm.append(dpPointsStrItem);
      pointsForm.append(totalPointsStrItem);

      pointsForm.addCommand(backCommand);
      pointsForm.setCommandListener(this);
      returnDisplayable = theDisplay.getCurrent();
      currentScreen = ProtocolConstants.SCREEN_POINTS;
      theDisplay.setCurrent(pointsForm);
   }

   /**
    * Fetches a country name over HTTP from a fixed host and stores it in ipCountry. At most 800
    * characters are read, one byte per char, and the text between <countryName> and </countryName>
    * is taken: "<countryName>CHILE</countryName>" gives "CHILE". An IOException returns "error"
    * and leaves ipCountry unchanged; a reply without both tags makes substring throw.
    */
   public String myCountry()
   {
      System.out.println("getting country.......................");
      HttpConnection hc = null;
      InputStream in = null;
      StringBuffer st = new StringBuffer();

      try
      {
         hc = (HttpConnection) Connector.open("http://api.hostip.info:80");
         hc.setRequestMethod(HttpConnection.GET);
         in = hc.openInputStream();
         int ch;

         for (int i=0;i < 800 && ((ch = in.read()) != -1);i++)
         {
            st.append((char)ch);
         }
      }
      catch (IOException e)
      {
         return "error";
      }
      finally
      {
         try
         {
            if (in != null)
               in.close();
            if (hc != null)
               hc.close();
         }
         catch(IOException e)
         {
            return "error";
         }
      }

      String ipinfo = st.toString();
      int index2 = ipinfo.indexOf("<countryName>");
      ipinfo = ipinfo.substring(index2, ipinfo.indexOf("</countryName>"));
      ipinfo = ipinfo.substring(ipinfo.indexOf('>') + 1);
      ipCountry = ipinfo;
      // A name containing "?" sets ipCountry to "error", though the method still returns the name.
      if (ipinfo.indexOf("?") != -1)
         ipCountry = "error";
      return ipinfo;
   }

   /**
    * Calls platformRequest with address unless it contains "Wext Info", which gets an alert
    * instead.
    */
   public void Call(String address)
   {
      try
      {
         if(address.indexOf("Wext Info") == -1)
         {
            platformRequest(address);
            return;
         }
         ShowAlert("Sorry you cannot Flash/Call Wext Info");
      }
      catch (ConnectionNotFoundException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Replaces the ContactLoader whose contacts map parseAliases reads.
    */
   private void refreshContacts()
   {
      contactLoader = new ContactLoader(processor, this);
   }

   /**
    * Shows the message text followed by "..." as a provisional item in the open conversation, with
    * no record value, when the message comes from that conversation's address. deleteLiveWext
    * first removes earlier items that have no record id.
    */
   public void onLiveWext(WextMessage message)
   {
      if (conversationForm != null && currentScreen == ProtocolConstants.SCREEN_CONVERSATION)
      {
         String fromMsg = "";
         if (message.headers.containsKey("XFrom"))
            fromMsg = (String)message.headers.get("XFrom");
         else if (message.headers.containsKey("From"))
            fromMsg = (String)message.headers.get("From");

         // Only a message whose XFrom, or else From, equals the open conversation's address is
         // shown.
         if (fromMsg.compareTo("") != 0 && conversationForm.contactAddress.compareTo(fromMsg) == 0)
         {
            deleteLiveWext(message);
            MessageItem msg = new MessageItem(this, processor, conversationForm, message.getText() + "...", readImage, null, message, false);
            conversationForm.insert(conversationForm.size() - 1, msg);
            theDisplay.setCurrent(conversationForm);
         }
      }
   }

   public void deleteLiveWext(WextMessage message)
   {
      try
      {
         if (conversationForm != null && currentScreen == ProtocolConstants.SCREEN_CONVERSATION)
         {
            String fromMsg = "";
            if (message.headers.containsKey("XFrom"))
               fromMsg = (String)message.headers.get("XFrom");
            else if (message.headers.containsKey("From"))
               fromMsg = (String)message.headers.get("From");

            if (fromMsg.compareTo("") != 0 && conversationForm.contactAddress.compareTo(fromMsg) == 0)
            {
               // Walks from the second-to-last item down to item 1, so the first and last items of
               // the form are never removed; items that are not MessageItems are skipped.
               for (int i=conversationForm.size() - 2;i > 0;i--)
               {
                  MessageItem msgItem;
                  try
                  {
                     msgItem = (MessageItem)conversationForm.get(i);
                  }
                  catch(Exception ex)
                  {
                     System.out.println("haydi textbox sha555kla");
                     continue;
                  }
                  // live previews have no stored record behind them
                  if (msgItem.recordId == null)
                     conversationForm.delete(i);
               }
            }
         }
      }
      catch (Exception e)
      {
         System.out.println("ERERERERE deleting live wexts");
      }
   }

   /**
    * Puts the Status header in the open conversation's title when its Alias header matches that
    * conversation's address.
    */
   public void onStatusUpdated(WextMessage message)
   {
      if (currentScreen == ProtocolConstants.SCREEN_CONVERSATION && conversationForm != null)
      {
         String alias = "";
         String statusString = "";
         if (message.headers.containsKey("Alias"))
            alias = (String)message.headers.get("Alias");
         if (message.headers.containsKey("Status"))
            statusString = (String)message.headers.get("Status");

         if (conversationForm.contactAddress.compareTo(alias) == 0)
            conversationForm.setTitle(statusString);
      }
   }

   /**
    * Shows the TEXT header on the Username form; AV equal to "1" then closes the form through
    * OnCloseDialog, which returns to Conversations.
    */
   public void onPinAVResponse(WextMessage message)
   {
      if (currentScreen == ProtocolConstants.SCREEN_USERNAME && (usernameForm != null))
      {
         String text = (String) message.headers.get("TEXT");
         usernameForm.resultItem.setText(text);
         String a = (String) message.headers.get("AV");
         if (a.compareTo("1") == 0)
         {
            OnCloseDialog(1,"SKIP");
         }
      }
   }

   /**
    * Gives other classes the Privacy Policy command of the About screen; it is null until that
    * screen has been opened once.
    */
   static Command getPrivacyCommand(Wextlet wextlet)
   {
      return wextlet.privacyCommand;
   }
}
