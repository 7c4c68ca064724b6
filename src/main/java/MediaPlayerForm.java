/*
 * Plays an in-memory voice or video message on a form. The constructor builds an MMAPI Player over
 * the byte array, adds a video area when the content type is video, and starts looping playback.
 * Stop, Pause and Start commands drive the player, and Pause and Start are swapped so only one of
 * them is offered at a time. Stopping, or the player reporting CLOSED, releases the player and
 * forwards the stop command to the outer CommandListener, which decides what comes next.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;

/**
 * MediaPlayerForm - Represents a media player
 *
 * The MediaPlayerForm creates a Player and adds media to itself
 * Controlling the player based on user input is done by this form
 */
public final class MediaPlayerForm extends Form implements CommandListener, PlayerListener {
    private Command stopCommand;
    private Command pauseCommand;
    private Command startCommand;
    private Player player;
    private String mimeType;
    private CommandListener listener;
    private byte[] data;
    private WextListener dialogHost;

    public MediaPlayerForm(byte[] data, CommandListener listener, WextListener dialogHost, String contentType) {
        super( "Voice Message" );
        mimeType = contentType;
        this.listener = listener;
        this.dialogHost = dialogHost;
        stopCommand = new Command("Stop", Command.STOP, 1);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
        startCommand = new Command("Start", Command.SCREEN, 1);
        addCommand(stopCommand);
        addCommand(pauseCommand);
        setCommandListener(this);
        this.data = data;
        try {
        	System.out.println("hi bro");
        	// The type "video/mp4" is passed on as "video/mpeg4", and other types go to
        	// Manager.createPlayer unchanged.
        	if (mimeType.toLowerCase().compareTo("video/mp4") == 0) {
        		mimeType = "video/mpeg4";
        	}
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data),mimeType);
            if (mimeType.toLowerCase().startsWith("video")) {
                GUIControl gc = (GUIControl)player.getControl("javax.microedition.media.control.GUIControl");
                if (gc == null)
                    throw new Exception("No GUIControl!!");
                // With USE_GUI_PRIMITIVE and a null argument, the control returns an Item. It is
                // inserted at index 0 so the video sits above the status text.
                insert(0,(Item) gc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE,null));
            }
            player.addPlayerListener(this);
            // A loop count of -1 repeats playback indefinitely until Stop or Pause.
            player.setLoopCount(-1);
            player.prefetch();
            player.realize();
            append("Playing voice message...");
            player.start();
        } catch (Exception e) {
        	this.dialogHost.Trace("Error playing message" + e.toString());
            append("Error playing message\n\n");
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        try {
            if (cmd == stopCommand) {
                releasePlayer();
                listener.commandAction(cmd, displayable);
            } else if (cmd == pauseCommand) {
                player.stop();
                removeCommand(pauseCommand);
                addCommand(startCommand);
            } else if (cmd == startCommand) {
                player.start();
                removeCommand(startCommand);
                addCommand(pauseCommand);
            }
        } catch (Exception e) {
        	dialogHost.Trace("Error in media player "+ e.toString());
            append("Error handling Player UI command\n\n");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // stop is best-effort here, so deallocate and close still run when it throws.
                player.stop();
            } catch (Exception e) {
                // Ignore exceptions here
            }
            // The listener goes first, so the close below reports no CLOSED event back here.
            player.removePlayerListener(this);
            player.deallocate();
            player.close();
            // Clearing the reference makes repeated release calls do nothing.
            player = null;
        }
    }

    public final void playerUpdate(Player c, String event, Object eventData) {
        if (event.equals(PlayerListener.STARTED) &&
              (new Long(0)).equals((Long) eventData)) {
            // Nothing to do when playback starts
        } else if (event.equals(PlayerListener.CLOSED) ){
            // Player is done
            deleteAll();
            releasePlayer();
            listener.commandAction(stopCommand, this);
        }
    }

}
