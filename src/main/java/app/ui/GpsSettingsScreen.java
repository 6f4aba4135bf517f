package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * UI for choosing a GPS receiver device type and querying its parameters so that they
 * can be stored for later use. The device types supported by the module are (currently)
 * the javax.microedition.location API, an arbitrary Bluetooth GPS receiver, and a serial/USB GPS
 * device.
 */
public final class GpsSettingsScreen extends ListScreen implements SettingsListener, DirectionListener, CommandListener {
    
    private final TextCell locationItem = new TextCell(LocalizedText.getText("GPS_LOC"));
    private final TextCell bluetoothItem = new TextCell(LocalizedText.getText("GPS_BT"));
    private final TextCell comItem = new TextCell(LocalizedText.getText("GPS_COM"));
    
    private Displayable returnScreen;

    private DirectionListener listener = null;

    private int mode;

    /**
     * Computed from the stored type when the screen is built; showNotify() refreshes both labels.
     */
    private String[] labels = {LocalizedText.getText(typeLabelKey()), ""};
    private String[] lineStyles = {"  ", "  "};

    // passed on to the position screen
    private boolean allowNone;
    
    /**
     * Constructs a GPS setting screen. This screen allows the user to choose among
     * different GPS receiver types supported by this module.
     * @param   normal  the screen to return to when the user chooses cancel.
     * @param   listener     the listener to notify when the user has specified the position.
     * @param   mode         the mode of the position to be passed to the listener.
     * @param   allowNone    passed on to the position screen.
     */
    public GpsSettingsScreen(Displayable normal, DirectionListener listener, int mode, boolean allowNone) {
        super();
        returnScreen = normal;
        this.listener = listener;
        this.mode = mode;
        this.allowNone = allowNone;
        
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        
        Vector menuitems = new Vector();
        menuitems.addElement(locationItem);
        menuitems.addElement(bluetoothItem);
        menuitems.addElement(comItem);
        TextCell[] screntries = new TextCell[menuitems.size()];
        menuitems.copyInto(screntries);
        setItems(screntries);
        TextCell[] theaderItems = new TextCell[2];
        theaderItems[0] = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("CNF_GPS"));
        theaderItems[0].setMarked(true);
        
        theaderItems[1] = new TextCell(null, labels, lineStyles);
        theaderItems[1].setMarked(true);
        theaderItems[1].setBottomLineColor(0xff0000);
        
        if (!getGpsName().equals("")) {
            labels[1] = ": " + getGpsName();
        }
        
        setHeaderItems(theaderItems);
        
    }

    public final void showNotify() {
        super.showNotify();
        // Refreshed on every show because the position screen may have saved new settings while
        // this screen was hidden.
        labels[0] = LocalizedText.getText(typeLabelKey());
        if (!getGpsName().equals("")) {
            labels[1] = ": " + getGpsName();
        } else {
            labels[1] = "";
        }
        repaint();
    }

    /**
     * Returns 0 when nothing is stored or the stored text is not a number; otherwise the value
     * saved by saveGpsSettings().
     */
    public static int getGpsType() {
        RecordCache store = RecordCache.getStore("GPS_Settings");
        if (store.getString("GPStype") != null) {
            try {
                return Integer.parseInt(store.getString("GPStype"));
            } catch (Exception e) { /* an unreadable type counts as unknown */ }
        }
        return 0;
    }
    
    // 1 once the location API has been detected
    public static int gpsDetected = 0;

    /**
     * Checks if a GPS receiver is available.
     */
    public static int detectGps() {
        // for Bluetooth and serial GPS we just assume that it would have been configured
        // if present
        if (getGpsType() == 0) {
            // javax.microedition.location
            
            if (gpsDetected == 1) {
                return 1;
            }
            // check whether current location provider responds
            GpsReceiver rec = GpsReceiver.getInstance(1, null);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 2000) {// if it does not respond in 2s
                if (rec.getState() != 0 
                        && rec.getState() != 3) {
                    // Only success is remembered; a failed probe is repeated, with its 2-second
                    // wait, on every call.
                    gpsDetected = 1;
                    return 1;
                }
                Thread.yield();// Yield to avoid polling spin lock
            }
            return 0;
        } else {
            return getGpsType();
        }
    }

    public static void saveGpsSettings(int type, String selectedName, String selectedAddress) {
        RecordCache store = RecordCache.getStore("GPS_Settings");
        store.putString("GPStype", Integer.toString(type));
        store.putString("GPSname", selectedName);
        store.putString("GPSaddresse", selectedAddress);
    }
    
    public static String getGpsName() {
        RecordCache store = RecordCache.getStore("GPS_Settings");
        if (store.getString("GPSname") != null) {
            try {
                return store.getString("GPSname");
            } catch (Exception e) { /* device name should be disregarded */ }
        }
        // Never null, so callers can compare with "" directly.
        return "";
    }
    
    public static String getGpsAddress() {
        RecordCache store = RecordCache.getStore("GPS_Settings");
        if (store.getString("GPSaddresse") != null) {
            try {
                return store.getString("GPSaddresse");
            } catch (Exception e) { /* device address should be disregarded */ }
        }
        return "";
    }
    
    private int itemToType(TextCell item) {
        if (item == locationItem) {
            return 1;
        } else if (item == bluetoothItem) {
            return 2;
        } else if (item == comItem) {
            return 3;
        } else {
            // 0 for any cell other than the three receiver items.
            return 0;
        }     
    }
    
    private static String typeLabelKey() {
        switch (getGpsType()) {
            case 1: return "GPS_LOC";
            case 2: return "GPS_BT";
            case 3: return "GPS_COM";
            case 0: return "GPS_UNK";
            // A stored type outside 0 to 3 gets an empty label key.
            default: return "";
        }
    }
    
    public final void onDirectionChosen(LocationItem location, int mode) {
        // onConfirm() passes mode 0 when this screen is its own listener; the choice then just
        // returns to the previous screen.
        if (mode == 0) {
            Talnolor.showScreen(returnScreen);
        }
    }
    
    // Once confirmed, the stored receiver settings are deleted and the position
    // screen for the selected receiver type is opened
    public final void onConfirm(boolean confirm, int id) {
        if (!confirm) {
            Talnolor.showScreen(this);
        } else {
            // Deleting first means getGpsType() reports 0 until the position screen saves a
            // receiver again.
            RecordCache.deleteStore("GPS_Settings");
            if (listener == null)
                Talnolor.showScreen(new ErrorScreen(this, this, 0, itemToType(getSelectedItem()), allowNone));
            else Talnolor.showScreen(new ErrorScreen(this, listener, mode, itemToType(getSelectedItem()), allowNone));
        }
    }
    
    public final void commandAction(final Command cmd, final Displayable source) {
        // Commands from other displayables are ignored.
        if (cmd == backCommand && source == this) {
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
        } else if (cmd == okCommand && source == this) {
            // With nothing stored, there is nothing to lose, so the confirmation is skipped.
            if (getGpsType() == 0) { 
                onConfirm(true, 0);
            } else {
                Talnolor.showScreen(new ConfirmScreen(this, LocalizedText.getText("GPS_EINST_DEL"), 0));
            }
        }
    }
    
}
