/*
 * Lists the floors of one location and opens a floor plan for the one chosen. The constructor
 * reads floor names from params, stopping at the first index with no entry, and stores each index
 * as the cell's hint. On OK the hint is parsed back into the floor number given to
 * MapCanvas.setupFloorPlan. If that returns false, a hint screen is shown instead. Back shows the
 * screen passed to the constructor.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ListSelectScreen extends ListScreen implements CommandListener {

    private LocationItem selectedLocation;
    private Displayable returnScreen;

    /**
     * Creates a new instance of ListSelectScreen
     */
    public ListSelectScreen(LocationItem location, Hashtable params, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        this.addCommand(ListScreen.okCommand);
        this.addCommand(super.backCommand);
        this.setCommandListener(this);
        this.selectedLocation = location;

        TextCell header = new TextCell(new Icon(Talnolor.logoImage),
                LocalizedText.getText("CMD_CHOOSE"));
        header.setMarked(true);
        header.setLineStyles(new String[]{
                    "BR"
                });
        this.setHeaderItem(header);
        Vector floors = new Vector();
        int cnt = 0;
        while (true) {
            // For location "X" and index 2 the key is X_2_ followed by the CNF_LANG_KEY2 text.
            // Indexes must run from 0 without gaps, since the first missing key ends the loop.
            String floorName = (String) params.get(selectedLocation.getName() + "_" + cnt + "_" + LocalizedText.getText("CNF_LANG_KEY2"));

            if (floorName == null) {
                break;
            }
            TextCell si = new TextCell(floorName);
            // The floor index is kept as text so that commandAction can parse it back with
            // Integer.parseInt.
            si.setHint(cnt + "");
            floors.addElement(si);
            cnt++;
        }
        TextCell[] floorCells = new TextCell[floors.size()];
        floors.copyInto(floorCells);
        this.setItems(floorCells);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == super.backCommand) {
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
        } else if (cmd == ListScreen.okCommand) {
            boolean planAvailable = false;
            TextCell selected = this.getSelectedItem();
            // The canvas is built before it is known whether a plan exists for the floor, and this
            // list screen is passed to it.
            MapCanvas p = new MapCanvas(selectedLocation, this);
            planAvailable = p.setupFloorPlan(Integer.parseInt(selected.getHint()));
            if (planAvailable) {
                Display.getDisplay(Talnolor.app).setCurrent(p);
            } else {
                // This list screen is the third argument, so the hint screen is tied back to the
                // floor list rather than to returnScreen.
                LinkScreen a = new LinkScreen(
                        LocalizedText.getText("CAP_HINT"),
                        LocalizedText.getText("LAGEPLAN_NOT_AVAIL"),
                        this);
                Display.getDisplay(Talnolor.app).setCurrent(a);
            }
        }
    }
}
