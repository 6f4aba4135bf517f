package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Every command goes to target.insertCommandSorted, whichever screen raised it.
 */
public final class CommandForwarder implements CommandListener {

    private BaseMenu target;

    public CommandForwarder(BaseMenu target) {
        this.target = target;
    }

    public final void commandAction(Command command, Displayable displayed) {
        target.insertCommandSorted(command);
    }
}
