/*
 * Builds and shows the list of contacts who use the service, read from MessageStore.contacts, with
 * a fixed support entry always at the top. Refresh, Back and selecting a contact are each passed
 * to the host as OnCloseDialog codes 2, 0 and 1. When no contacts exist, a help line is shown
 * instead, and on first run a refresh is requested automatically.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class FriendsForm extends Form implements CommandListener,
		ItemStateListener {
	private Display display;
	private WextListener host;
	private WextClient settings;
	private Ticker refreshingTicker;
	private Command refreshCommand;
	private Command backCommand;
	public List friendsList;
	private boolean pending;
	/**
	 * True while the list holds only the support entry and the help line. commandAction uses it to
	 * recognize a selection of the help line.
	 */
	boolean noFriendsShown;

	public FriendsForm(Display display, WextListener host, WextClient settings) {
		super("Wexters");
		this.refreshingTicker = new Ticker("Refeshing Wexters... Please Wait...");
		this.refreshCommand = new Command("Refresh Wexters", Command.BACK, 3);
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.noFriendsShown = false;
		this.host = host;
		this.display = display;
		this.settings = settings;
		this.pending =  false;
		
		try {
			Vector attachments = new Vector();		
		} catch (Exception e) {
			this.host.OnError("error during message composer init "+ e.toString());
		} 		
	}

	public final void buildFriendsList() {
		
		// Both arrays have one extra slot, because index 0 holds the support entry.
		String[] names = new String[ MessageStore.contacts.size() + 1];
		Image[] icons = new Image[ MessageStore.contacts.size() + 1 ];
		// The leading space sorts this entry ahead of names that start with letters or digits,
		// since a space has a lower char code.
		names[0] = " Wext Support (611)";
		Image defaultImage = null;
		try {
			// If the image cannot be loaded, defaultImage stays null and entries show without an
			// icon.
			defaultImage = Image.createImage("/user.png");
			icons[0] = defaultImage;
		} catch (Exception e) {
			//nothing to do.
		}
		int i = 1;
		Enumeration e = MessageStore.contacts.elements();
		while (e.hasMoreElements() ) {
			ContactInfo rec = (ContactInfo) e.nextElement();
			names[i] = rec.getFirstName() + " " + rec.getLastName() + " (" + rec.getAddress() + ")";
			icons[i] = defaultImage;
			i++;
		}
		try {
		  // Only names are sorted. This does not break the name-icon pairing, because every slot
		  // holds the same defaultImage.
		  sortStrings(names);
		} catch (Exception exx) { }
		// i counts the filled entries including the support entry, so i >= 2 means at least one
		// contact exists.
		if (i >= 2) {
			// The list is IMPLICIT, so selecting an entry fires List.SELECT_COMMAND.
			friendsList = new List("Friends who Wext ("+ MessageStore.contacts.size() +")", List.IMPLICIT, names, icons);
			friendsList.setCommandListener(this);
			friendsList.addCommand(backCommand);
			friendsList.addCommand(refreshCommand);
			noFriendsShown = false;
		}
		else if (i==1) {
			friendsList = new List("No Wexters friends found", List.IMPLICIT, names, icons);
			friendsList.setCommandListener(this);
			friendsList.addCommand(backCommand);
			friendsList.addCommand(refreshCommand);
			friendsList.append("Help: You have no friends on Wext, use Tell-a-Friend to invite contacts to download Wext.", null);
			noFriendsShown = true;
			try {
				if (WextClient.isFirstTime()) {
					// Runs the same path as a user refresh, which shows the ticker and sends code
					// 2 to the host; the first-time flag is then cleared so this happens only
					// once.
					commandAction(refreshCommand, this);
					WextClient.setFirstTime(false);
				}
			}
			catch (Exception e1) { }
		}
	}

	/**
	 * Bubble sort using String.compareTo, which orders by char code, so uppercase letters come
	 * before lowercase. It stops early after a pass with no swaps.
	 */
	private static void sortStrings (String[] array)  //a simple bubble sorting 
	{
		int n = array.length - 1;
		for (int m = n; m >= 0; m--) {
			boolean swapped = false;
			for (int i = 0; i < m; i++) {
				if (array[i].compareTo(array[i+1]) > 0)  {
					//swap the two elements
					String tmp = array[i];					
					array[i]   = array[i+1];					
					array[i+1] = tmp;					
					swapped = true;
				}
			}
			if (!swapped) break;  //if we made a pass through the array without swapping anything, the array is sorted.
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		try {
			if (c == this.refreshCommand) {
				this.friendsList.setTicker(this.refreshingTicker);
				host.OnCloseDialog(2,null);
			} else if (c == this.backCommand) {
				host.OnCloseDialog(0,null);
			} else if (c == List.SELECT_COMMAND) {
				int index = this.friendsList.getSelectedIndex();
				String temp = this.friendsList.getString(index);

				if (this.noFriendsShown && temp.startsWith("Help:")) {
					host.ShowAlert("You have no friends on Wext, use Tell-a-Friend to invite contacts to download Wext.");
					return;
				}
				
				// The alias is the text between the last '(' and the final character. For example,
				// "Ann Lee (12345)" gives "12345", and the support entry gives "611".
				String ccAlias = temp.substring(temp.lastIndexOf('(') + 1, temp.length() - 1);
				host.OnCloseDialog(1,new String[] {ccAlias} );
			} else {
				// Any other command shows the list again and re-attaches its listener and
				// commands.
				display.setCurrent(this.friendsList);
				this.friendsList.setCommandListener(this);
				this.friendsList.addCommand(backCommand);
				this.friendsList.addCommand(refreshCommand);				
			}
		} catch (Exception e) {
			this.host.OnError("Error in composer:" + e.toString());
		}
	}

	public final void itemStateChanged(Item arg0) {

}
	
}
