package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Lists the numbered entries stored in params for the given location and opens the matching site
 * plan on OK.
 */
public final class ListSelectScreen extends BaseMenu implements CommandListener {

    private LocationItem selectedLocation;
    private Displayable returnScreen;

    /**
     * Creates a new instance of ListSelectScreen
     */
    public ListSelectScreen(LocationItem location, Hashtable params, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        this.addCommand(BaseMenu.okCommand);
        this.addCommand(super.backCommand);
        this.setCommandListener(this);
        this.selectedLocation = location;

        ListItem header = new ListItem(new ImageLoader(Talnolor.logoImage),
                Resources.getText("CMD_CHOOSE"));
        header.setMarked(true);
        header.setLineStyles(new String[]{
                    "BR"
                });
        this.setHeaderItem(header);
        // Keys are the name, "_", an index and "_" followed by the CNF_LANG_KEY2 text, read from
        // index 0 upward. The first missing index ends the list, so entries after a gap are never
        // shown.
        Vector stations = new Vector();
        int cnt = 0;
        while (true) {
            String station = (String) params.get(selectedLocation.getName() + "_" + cnt + "_" + Resources.getText("CNF_LANG_KEY2"));

            if (station == null) {
                break;
            }
            ListItem si = new ListItem(station);
            // The hint holds the index as text; commandAction parses it back to choose the plan.
            si.setHint(cnt + "");
            stations.addElement(si);
            cnt++;
        }
        ListItem[] pages = new ListItem[stations.size()];
        stations.copyInto(pages);
        this.setFooterItems(pages);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == super.backCommand) {
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
        } else if (cmd == BaseMenu.okCommand) {
            boolean downLoading = false;
            ListItem selected = this.getSelectedItem();
            SitePlan p = new SitePlan(selectedLocation, this);
            // On true the plan screen is shown; otherwise an alert is shown that returns to this
            // list.
            downLoading = p.loadPlan(Integer.parseInt(selected.getHint()));
            if (downLoading) {
                Display.getDisplay(Talnolor.app).setCurrent(p);
            } else {
                Alert2 a = new Alert2(
                        Resources.getText("CAP_HINT"),
                        Resources.getText("LAGEPLAN_NOT_AVAIL"),
                        this);
                Display.getDisplay(Talnolor.app).setCurrent(a);
            }
        }
    }
}
