import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class ActionCommandListener implements ItemCommandListener {

    private final ActionForm team;

    /**
     * Creates a new instance of this class, bound to the given ActionForm
     */
    ActionCommandListener(ActionForm team) {
        this.team = team;
    }

    public final void commandAction(Command c, Item item) {
        if (item == team.primaryItem) {
            team.onPrimaryAction();
        } else if (item == team.secondaryItem) {
            team.onSecondaryAction(ActionForm.getInputText(team));
        }
    }
}
