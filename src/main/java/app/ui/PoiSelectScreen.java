/*
 * Lets the user choose which kinds of places to look for around a target: a station check box plus
 * one check box per visible POIn configuration entry, all preselected. Continuing reads the ticked
 * boxes, turns them into a bit mask and a "|"-joined list of category codes, and opens a
 * MapResultScreen with them; with nothing ticked it shows a warning instead. Back returns to the
 * screen given at construction.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class PoiSelectScreen extends ListScreen implements CommandListener {

    private Displayable returnTo;

    private DirectionListener callback = null;

    private LocationItem target;

    private int stage;

    private Command continueCommand = new Command(LocalizedText.getText("CMD_CONTINUE"), Command.SCREEN, 1);

    /**
     * When true, the MapResultScreen opened next is marked pendingSelect.
     */
    boolean hasPrevious = false;

    private PoiSelectScreen(Displayable returnTo, DirectionListener callback, int stage, LocationItem target, boolean previous) {
        super();
        this.target = target;
        this.returnTo = returnTo;
        this.callback = callback;
        this.stage = stage;

        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.addCommand(continueCommand);

        this.setCommandListener(this);

        Vector footer = new Vector();
        TextCell fitem;
        // Row 0 of the list is this continue entry; its "ok" hint lets OK act like the continue
        // command.
        fitem = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CMD_CONTINUE"));
        fitem.setHint("ok");
        footer.addElement(fitem);
        // The station box is always row 1 and carries code "0".
        CheckBoxItem cbi = new CheckBoxItem(LocalizedText.getText("LOC_STATION"), "poi", "0");
        cbi.activate(true);
        footer.addElement(cbi);
        String[] conf;
        int i = 1;
        // one check box for every visible POIn category of the configuration
        while (Talnolor.config.containsKey("POI" + i)) {
            conf = Codec.split((String) Talnolor.config.get("POI" + i), ":");
            // A value such as "V:c:k" gives a box labelled with the text for key k and carrying
            // code c; entries not starting with V or with fewer than three parts get no box.
            if (conf.length >= 3 && conf[0].equals("V")) {
                cbi = new CheckBoxItem(LocalizedText.getText(conf[2]), "poi", conf[1]);
                cbi.activate(true);
                footer.addElement(cbi);
            }
            i++;
        }

        TextCell[] footerItems = new TextCell[footer.size()];
        footer.copyInto(footerItems);
        this.setItems(footerItems);
        this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("POI_FORM_TITLE")));
    }

    public PoiSelectScreen(Displayable returnTo, DirectionListener callback, int stage, LocationItem target) {
        this(returnTo, callback, stage, target, false);
    }

    public final void commandAction(Command c, Displayable s) {
        String poiCodes = "";
        TextCell item = getSelectedItem();
        boolean poi_stationAllowed = false;
        boolean poi_otherAllowed = false;

        if (c == backCommand) {
            Display.getDisplay(Talnolor.app).setCurrent(returnTo);
        } else if (c == continueCommand || (c == okCommand && item.getHint().equals("ok"))) {
            // Starts at 1 to skip the continue row; a row counts as ticked when its data array
            // holds "1" at index 1, and index 0 holds its code.
            for (int i = 1; i < this.getItemCount(); i++) {
                if (this.getItem(i).getData() != null && ((String[]) this.getItem(i).getData())[1].equals("1")) {
                    // Row 1 is the station box, so it only sets the flag and adds no code.
                    if (i == 1) {
                        poi_stationAllowed = true;
                    } else {
                        poi_otherAllowed = true;
                        if (!poiCodes.equals("")) {
                            poiCodes += "|";
                        }
                        poiCodes += ((String[]) this.getItem(i).getData())[0];
                    }
                }
            }

            if (!poi_stationAllowed && !poi_otherAllowed) {
                Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_WARN"), LocalizedText.getText("POI_FORM_WARN"), this));
                return;
            }

            // The mask is 2 for stations plus 4 for any other category: both give 6, stations only
            // 2, categories only 4; with codes a and b ticked poiCodes is "a|b".
            MapResultScreen mrs = new MapResultScreen(target, callback, stage, this, ((poi_stationAllowed) ? 2 : 0) + ((poi_otherAllowed) ? 4 : 0),
                    poiCodes);
            if (hasPrevious) {
                mrs.pendingSelect = true;
            }
            Talnolor.showScreen(mrs);
        }

    }

}
