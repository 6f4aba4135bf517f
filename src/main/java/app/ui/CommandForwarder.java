/*
 * Lets one ListScreen serve as the command listener of any number of screens: commandAction relays
 * each Command and drops the Displayable argument, so the target never learns which screen raised
 * it.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Every command goes to target.handleCommand, whichever screen raised it.
 */
public final class CommandForwarder implements CommandListener {

    private ListScreen target;

    public CommandForwarder(ListScreen target) {
        this.target = target;
    }

    public final void commandAction(Command command, Displayable displayed) {
        target.handleCommand(command);
    }
}
