// Stand-in for the phone's MMAPI GUIControl (javax.microedition.media.control), which
// MicroEmulator lacks: only the members MediaPlayerForm uses.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
