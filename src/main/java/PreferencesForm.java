/*
 * Builds a settings screen whose choice groups are preset from WextClient's stored values and from
 * the settings object. On OK it writes the chosen values back through WextClient's static setters
 * and closes through the dialog listener, while Cancel only closes. Choosing the mid tone entry
 * opens an AttachFileForm, and its result comes back later as a commandAction call with a null
 * command and that editor as the displayable. Tone and message count choices act at once in
 * itemStateChanged. Every command or item event first stops any tone that is playing.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 *
 * Displays user preferences and settings
 */
public final class PreferencesForm extends Form implements CommandListener, ItemStateListener {

    /**
     * Receives the close, alert and error calls made from this form.
     */
    private MessengerListener dialogListener;
    /**
     * Read for the reconnection count and auto start time when presetting, and handed to the mid
     * tone editor; stored values are written through WextClient's static setters.
     */
    private WextClient settings;

    /**
     * Static, so one instance is shared by every form; commandAction still matches it by identity.
     */
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    private Display display;
    private ChoiceGroup connectionGroup; // internet or WAP
    private ChoiceGroup toneGroup; // silent, user midi, or beep
    private ChoiceGroup autoStartGroup;//start time
    private ChoiceGroup noNewWextGroup; // close wext action
    private ChoiceGroup autoAddGroup; // dynamic recipients
    private ChoiceGroup vibrationGroup;//vibration
    private ChoiceGroup speedGroup; // performance
    private ChoiceGroup saveMessagesGroup;// MSG records
    /**
     * Set when the tone group's third entry is chosen and cleared once its result is handled;
     * commandAction recognises that result by comparing the displayable with this field.
     */
    private AttachFileForm midToneEditor; // used to select midi

    public PreferencesForm( final MessengerListener dialogListener, final WextClient settings, final Display display)
    {
        super("Preferences");
        this.dialogListener = dialogListener;
        this.display = display;
        this.settings = settings;
        final Font myFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // A MULTIPLE group with a single entry, so flag 0 is simply on or off; autoAddGroup and
        // noNewWextGroup use the same pattern.
        vibrationGroup = new ChoiceGroup("Vibration", Choice.MULTIPLE,new String[] { "On" }, null);
	vibrationGroup.setFont(0, myFont);
	vibrationGroup.setSelectedIndex(0, WextClient.isNewWextVibrate());
	append(vibrationGroup);

        // Entry 2 stands for a user mid tone, and its label is replaced by the chosen file name.
        toneGroup = new ChoiceGroup("New Wext Tone",Choice.POPUP,new String[] { "Silent", "Beep", "Choose mid tone" }, null);
        // set tone if any
        byte[] userTone = WextClient.getNewUserTone();
        // A stored user tone takes precedence over the stored tone name, so entry 2 is selected
        // and shows the stored file name.
        if(userTone != null)
        {
            toneGroup.setSelectedIndex(2,true);
            toneGroup.set(2,WextClient.getNewUserToneName(),null);
        }else
        {
            int selected = 0;
            String tone = WextClient.getNewWextTone();
            // Only the first two labels are compared, so a stored name matching neither leaves
            // Silent (index 0) selected; for example a stored "Beep" selects index 1.
            for(int i=0; i < 2; i++)
            {
                toneGroup.setFont(i, myFont);
                if(toneGroup.getString(i).compareTo(tone) == 0)
                    selected = i;
            }
            toneGroup.setSelectedIndex(selected,true);
        }
        append(toneGroup);
        // The labels are numeric text, so itemStateChanged can parse the selected label directly
        // as the record count.
        saveMessagesGroup = new ChoiceGroup("Save Messages",Choice.POPUP,new String[] { "10", "50","100","1000" }, null);
        saveMessagesGroup.setFont(0, myFont);

        int msgNum = WextClient.getMsgRecordNum();
        // A stored count other than 10, 50, 100 or 1000 matches no case, and no selection is set
        // here.
        switch(msgNum)
        {
            case 10:
                saveMessagesGroup.setSelectedIndex(0,true);
                break;
            case 50:
                saveMessagesGroup.setSelectedIndex(1,true);
                break;
            case 100:
                saveMessagesGroup.setSelectedIndex(2,true);
                break;
            case 1000:
                saveMessagesGroup.setSelectedIndex(3,true);
                break;
        }
        append(saveMessagesGroup);
        
        speedGroup = new ChoiceGroup("Speed",Choice.POPUP,new String[] { "Fast", "Medium", "Slow" }, null);
        speedGroup.setFont(0, myFont);
        
        // Speed is derived from the reconnection count that OK writes: 100 gives Fast, 50 gives
        // Medium, and anything else, including the 30 written for Slow, gives Slow.
        int speed = settings.getReconnectionCount();
        if(speed == 100)
            speedGroup.setSelectedIndex(0,true);
        else if (speed == 50)
            speedGroup.setSelectedIndex(1,true);
        else
            speedGroup.setSelectedIndex(2,true);
        append(speedGroup);

        autoStartGroup = new ChoiceGroup("Auto Start",Choice.POPUP,new String[] { "1 minute", "5 minutes", "15 minutes","1 hour","12 hours","24 hours" }, null);
        autoStartGroup.setFont(0, myFont);
        
        // The stored time is in minutes, matching the labels: 60 selects index 3 ("1 hour") and
        // 1440 selects index 5 ("24 hours"). Any other value sets no selection.
        int auto = settings.getAutoStartTime();
        if(auto == 1)
        {
            autoStartGroup.setSelectedIndex(0,true);
        }
        else if (auto == 5)
        {
        autoStartGroup.setSelectedIndex(1,true);
        }
        else if(auto == 15)
        {
           autoStartGroup.setSelectedIndex(2,true);
        }
        else if (auto == 60)
        {
          autoStartGroup.setSelectedIndex(3,true);
        }
        else if(auto == 720)
        {
            autoStartGroup.setSelectedIndex(4,true);
        }
        else if(auto == 1440)
        {
            autoStartGroup.setSelectedIndex(5,true);
        }
        append(autoStartGroup);
        noNewWextGroup = new ChoiceGroup("If no new wexts",Choice.MULTIPLE,new String[] { "Close Wext" }, null);
        noNewWextGroup.setFont(0, myFont);
        noNewWextGroup.setSelectedIndex(0, WextClient.isCloseOnAutoRestart());
        append(noNewWextGroup);
        connectionGroup = new ChoiceGroup("Connection",Choice.POPUP,new String[] { "Internet", "WAP" }, null);
        connectionGroup.setFont(0, myFont);

           // Internet (index 0) is selected when the client uses TCP, otherwise WAP.
           if(WextClient.isTcp())
               connectionGroup.setSelectedIndex(0,true);
           else
              connectionGroup.setSelectedIndex(1,true);

    append(connectionGroup);
	autoAddGroup = new ChoiceGroup("Auto Add Recipients", Choice.MULTIPLE,new String[] { "On" }, null);
        autoAddGroup.setFont(0, myFont);
	autoAddGroup.setSelectedIndex(0,WextClient.isDynamicRecipients());
	append(autoAddGroup);

	addCommand(cancelCommand);
	addCommand(okCommand);
	setCommandListener(this);
	// The form listens both to its own commands and to item changes, and the two handlers split
	// the work between them.
	this.setItemStateListener(this);

    }

// responds to events from this form
    public final void commandAction(Command command, Displayable displayable)
    {
      try
      {
          // The stop is wrapped so that a failure to stop the tone cannot block the command.
          AppUtil.stopTone ();
      }
      catch(Exception ex)
      {
      }

	try
	{
	if (command == okCommand)
	{
            // read receipts are always switched off
            boolean[] array = new boolean[1];
            // The fresh array is all false, so array[0] is false here. The same array then
            // receives each one-option group's flag in turn.
            WextClient.setRequireReceipts(array[0]);

            // dynmic recipients and vibrations
            vibrationGroup.getSelectedFlags(array);
            WextClient.setNewWextVibrate(array[0]);

            autoAddGroup.getSelectedFlags(array);
            WextClient.setDynamicRecipients(array[0]); 
             //close on new Wext
             noNewWextGroup.getSelectedFlags(array);
             WextClient.setCloseOnAutoRestart(array[0]);
             // connection
             if (connectionGroup.getSelectedIndex() == 0)
              WextClient.setTcp(true);
             else if (connectionGroup.getSelectedIndex() == 1)
              WextClient.setTcp(false);
             // start time
             if (autoStartGroup.getSelectedIndex() == 0)
              WextClient.setAutoStartTime(1);
             else if (autoStartGroup.getSelectedIndex() == 1)
              WextClient.setAutoStartTime(5);
             else if (autoStartGroup.getSelectedIndex() == 2)
              WextClient.setAutoStartTime(15);
             else if (autoStartGroup.getSelectedIndex() == 3)
              WextClient.setAutoStartTime(60);
             else if (autoStartGroup.getSelectedIndex() == 4)
              WextClient.setAutoStartTime(720);
             else if (autoStartGroup.getSelectedIndex() == 5)
              WextClient.setAutoStartTime(1440);

             // tone

             WextClient.setNewWextTone(toneGroup.getString(toneGroup.getSelectedIndex()));
             // Silent or Beep drops a stored mid tone, which would otherwise still be read and played.
             if (toneGroup.getSelectedIndex() != 2) WextClient.setNewUserTone(null, "");
          
            // Each speed writes four linked values. Fast writes count 100, ping 15, ack 10 and
            // interval 10; Medium writes 50, 30, 10 and 30; Slow writes 30, 60, 20 and 60. The
            // constructor reads back only the count.
            if(speedGroup.getSelectedIndex() == 0)
            {
                WextClient.setReconnectionCount(100L);
                WextClient.setPingInterval(15L);
                WextClient.setAckTimeout(10);
                WextClient.setReconnectionInterval(10);
            }
            else if(speedGroup.getSelectedIndex() == 1)
            {
                WextClient.setReconnectionCount(50L);
                WextClient.setPingInterval(30L);
                WextClient.setAckTimeout(10);
                WextClient.setReconnectionInterval(30);
            }
            else {
               WextClient.setReconnectionCount(30L);
               WextClient.setPingInterval(60L);
               WextClient.setAckTimeout(20);
               WextClient.setReconnectionInterval(60);
            }
	    dialogListener.OnCloseDialog( 0, null);
	}
	else
	if (command == cancelCommand)
	{
	    // Cancel closes without writing, but a message count chosen earlier has already been
	    // stored by itemStateChanged.
	    dialogListener.OnCloseDialog( 0, null);
	}
        
            else if(command == null && displayable == midToneEditor )
            {
                System.out.println("closing ");
                // This branch handles the file editor's result, which arrives with a null command
                // and the editor itself as the displayable.
                byte[] mid;
                // The limit is 100*1024 = 102400 bytes. A larger file is refused and the stored
                // tone name falls back to "Beep", which the tone group then shows.
                if((mid = midToneEditor.fileData).length > (100*1024))
                {
                    dialogListener.ShowAlert("The mid tone must not be larger than 100KB");
                    // Only the tone name is reset here, and the fallback selection matches it.
                    WextClient.setNewWextTone("Beep");
                    toneGroup.setSelectedIndex(1, true);
                }
                else
                {
                // Relabels the selected tone entry, which is entry 2 when the editor was opened,
                // with the file name. It then plays the file as a preview and stores its bytes and
                // name together.
                toneGroup.set(toneGroup.getSelectedIndex(), midToneEditor.selectedFileName, null);
                byte[] toneData = midToneEditor.fileData;
                midToneEditor.getMimeType();
                AppUtil.playTone(toneData);
                WextClient.setNewUserTone(midToneEditor.fileData, midToneEditor.selectedFileName);
                }
                 // Both branches return to this form and drop the editor reference, so a later
                 // choice of entry 2 builds a new editor.
                 display.setCurrent(this);
                midToneEditor = null;
            }// editor tone action
     }
	catch(Exception ex)
	{
		// Any failure while storing is reported as error text, and the form stays open.
		dialogListener.OnError("Error on updating values..."+ex.toString());
	}
    }// commandAction

    /**
     * results of various items being selected. Only one is expected
     */
    public final void itemStateChanged(Item item)
    {
        try
      {
          // Stops the previous preview before another starts; failures are ignored.
          AppUtil.stopTone ();
      }
      catch(Exception ex)
      {
      }

        // tone is especial
        if(item == toneGroup)
        {
             if(toneGroup.getSelectedIndex() == 2)
                {
                    // The editor is given this form, the display, the listener and the settings;
                    // its result is handled later in commandAction.
                    midToneEditor = new AttachFileForm(display, dialogListener, settings, this);
                }
                // Plays the selected label as a preview: Silent, Beep or the current label of
                // entry 2.
                AppUtil.playTone(toneGroup.getString(toneGroup.getSelectedIndex()));
        }
        else if(item == saveMessagesGroup)
        {
            // The record limit is saved as soon as it is chosen rather than on OK; for example,
            // choosing "100" stores 100.
            WextClient.setMsgRecordNum(Integer.parseInt(saveMessagesGroup.getString(saveMessagesGroup.getSelectedIndex())));
        }


    }


}// PreferencesForm
