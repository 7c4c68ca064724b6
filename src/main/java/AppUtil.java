import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound helper for new-wext alerts and the tone preview in Preferences. A tone is named as the
 * Preferences choice names it: "Silent" plays nothing, "Beep" plays a short tone, and the name
 * kept with WextClient.setNewUserTone plays that stored MIDI tone from its bytes. One player at a
 * time: starting a tone closes the one before. Failures to play are dropped, so a missing sound
 * never stops the caller.
 */
public final class AppUtil
{
    private static Player player;

    /**
     * A quiet sound plays at half volume; Wextlet asks for it when the wext arrives in the
     * conversation that is open.
     */
    public static void playSound(String tone, boolean quiet)
    {
        int volume = quiet ? 50 : 100;
        if (tone == null || tone.compareTo("Silent") == 0)
            return;
        if (tone.compareTo("Beep") == 0)
        {
            try
            {
                // Note 72 is the C above middle C, played for 300 ms.
                Manager.playTone(72, 300, volume);
            }
            catch (Exception ex)
            {
            }
            return;
        }
        // Any other name is a stored tone; a name that is not the stored one plays nothing.
        if (tone.compareTo(WextClient.getNewUserToneName()) == 0)
            play(WextClient.getNewUserTone(), volume);
    }

    public static void playAlert(String tone)
    {
        playSound(tone, false);
    }

    public static void playAlert(byte[] tone)
    {
        play(tone, 100);
    }

    /**
     * Preview of a Preferences choice by its name.
     */
    public static void playTone(String name)
    {
        playSound(name, false);
    }

    /**
     * Preview of a MIDI file just picked in Preferences, before it is stored.
     */
    public static void playTone(byte[] tone)
    {
        play(tone, 100);
    }

    public static void stopSound()
    {
        stop();
    }

    public static void stopTone()
    {
        stop();
    }

    /**
     * Called on user commands: any key activity silences a playing alert.
     */
    public static void notifyActivity()
    {
        stopSound();
    }

    public static synchronized void stop()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    private static synchronized void play(byte[] tone, int volume)
    {
        stop();
        if (tone == null)
            return;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(tone), "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume);
            player.start();
        }
        catch (Exception ex)
        {
            stop();
        }
    }
}
