/*
 * Lists the entries RelationListScreen holds for one station, followed by a last row that opens a
 * DepartureAnnouncementScreen for that station. Items are loaded on the first showNotify only.
 * Moving the selection adds delete, info and update commands on real entries and takes them away
 * on the last row. OK opens the selected entry's route, and delete goes through a ConfirmScreen
 * whose answer arrives in onConfirm. After creating or deleting, a fresh ResultListScreen replaces
 * this one so the list is loaded again.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ResultListScreen extends ListScreen implements SettingsListener, CommandListener {

    private LocationItem station;

    private Displayable back;


    private Command deleteCommand = new Command(LocalizedText.getText("CMD_DELETE"), Command.SCREEN, 3);

    private Command infoCommand = new Command(LocalizedText.getText("CMD_INFO"), Command.SCREEN, 4);

    private Command updateCommand = new Command(LocalizedText.getText("CMD_CR_UPDATE"), Command.SCREEN, 5);

    /**
     * Set after the first load so later showings keep the list and its selection.
     */
    private boolean loaded = false;

    public ResultListScreen(LocationItem station, Displayable back) {
        this.station = station;
        this.back = back;

        this.addCommand(okCommand);
        this.addCommand(backCommand);

        this.setCommandListener(this);

        TextCell[] header = new TextCell[2];
        header[0] = new TextCell(LocalizedText.getText("ANAB_TITLE1"));
        header[0].setMarked(true);
        header[0].setLeftElement(new Icon(Talnolor.logoImage));
        header[0].setLineStyles(new String[] { "B" });
        header[1] = new TextCell(station.getName());
        // The station name row is underlined in red.
        header[1].setBottomLineColor(0xff0000);

        this.setHeaderItems(header);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.equals(backCommand)) {
            Display.getDisplay(Talnolor.app).setCurrent(back);

        } else if (c.equals(okCommand)) {
            // Before the first load the list is empty and OK does nothing.
            if (this.getItemCount() == 0) {
                ;
            } else if (this.getSelectedIndex() == this.getItemCount() - 1) {
                // the last entry creates a new board
                Display.getDisplay(Talnolor.app).setCurrent(new DepartureAnnouncementScreen(station, new ResultListScreen(station, back)));
            } else {
                RelationListScreen.openRouteFor(getSelectedItem(), this);
            }
        } else if (c.equals(deleteCommand)) {
            // onConfirm acts on the item selected when the answer arrives and does not use the
            // index passed here.
            ConfirmScreen confirm = new ConfirmScreen(this, LocalizedText.getText("AN_AB_WIRKLICH_LOESCHEN"), this.getSelectedIndex() - 1);
            Display.getDisplay(Talnolor.app).setCurrent(confirm);
        } else if (c.equals(infoCommand)) {
            RelationListScreen.showInfoFor(getSelectedItem(), this);
        } else if (c.equals(updateCommand)) {
            RelationListScreen.searchSelected(getSelectedItem(), this);
        }

    }

    public final void showNotify() {
        super.showNotify();
        if (loaded) {
            return;
        }
        Vector items = RelationListScreen.listRelationsOf(station);

        // The appended row is always last, which is how commandAction and setSelectedIndex
        // recognise it.
        items.addElement(new TextCell("<< " + LocalizedText.getText("AN_AB_NEW_TAFEL") + " >>", LocalizedText.getText("AN_AB_NEW_TAFEL_HELP")));

        TextCell[] lines = new TextCell[items.size()];
        items.copyInto(lines);
        setItems(lines);
        loaded = true;
    }

    protected final void setSelectedIndex(int index) {
        super.setSelectedIndex(index);
        // Removing first keeps the commands from being added twice when the selection moves
        // between entries.
        removeCommand(deleteCommand);
        removeCommand(infoCommand);
        removeCommand(updateCommand);
        // Only rows before the last one are real entries, so only they get these commands.
        if (getSelectedIndex() < getItemCount() - 1) {
            addCommand(deleteCommand);
            addCommand(infoCommand);
            addCommand(updateCommand);
        }
    }

    public final void onConfirm(boolean yes, int itemIndex) {
        // Only an item with a hint is deleted, and only on yes; either way a new screen is built
        // so the list reloads.
        if (yes && getSelectedItem().getHint() != null) {
            RelationListScreen.deleteItem(getSelectedItem());
        }
        Display.getDisplay(Talnolor.app).setCurrent(new ResultListScreen(station, back));
    }

}
