package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * This screen shows information about a location.
 *
 */
public final class LocationInfoScreen extends ListScreen implements DirectionListener, CommandListener {
    private LocationItem location;           // the location (station or poi)

    private TextCell mapItem = new TextCell(LocalizedText.getText("LINFO_MAP"), LocalizedText.getText("LINFO_MAP_HELP"));
    private TextCell departuresItem = new TextCell(LocalizedText.getText("ANAB_TITLE"), LocalizedText.getText("ANAB_LOC_HELP"));
    private TextCell planItem = new TextCell(LocalizedText.getText("LINFO_PLAN"), LocalizedText.getText("LINFO_PLAN_HELP"));
    private Hashtable planCache = null;   // cache for plan information
    private TextCell nearItem = new TextCell(LocalizedText.getText("GPS_NEAR"), LocalizedText.getText("GPS_NEAR_HELP"));
    private TextCell startItem = new TextCell(LocalizedText.getText("LINFO_START"), LocalizedText.getText("LINFO_SE_HELP"));
    private TextCell endItem = new TextCell(LocalizedText.getText("LINFO_END"), LocalizedText.getText("LINFO_SE_HELP"));
    private TextCell nearMapItem = new TextCell(LocalizedText.getText("GPS_MAP_NEAR"), LocalizedText.getText("GPS_MAP_NEAR_HELP"));

    private int mode;                     // search mode
    private TextCell backItem = Talnolor.createBackItem();  // default command "back"
    private Displayable returnScreen;            // the screen to return to
    private TextCell stationItem = null;  // the station-item

    /**
     * Creates a new LocationInfoScreen object.
     *
     * @param l  the location to show info about
     * @param returnScreen the screen to return to
     */
    public LocationInfoScreen(LocationItem l, Displayable returnScreen) {
        this(l, null, 0, returnScreen);
    }

    /**
     * Creates a new LocationInfoScreen object.
     *
     * @param l         the location to show information about
     * @param links     the links to add
     * @param mode      the search mode for the next request or 0
     * @param returnScreen the screen to return to
     */
    public LocationInfoScreen(LocationItem l, String links, int mode, Displayable returnScreen) {
        this.returnScreen = returnScreen;

        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);

        location = l;
        this.mode = mode;

        TextCell[] headerItems;         // the header items
        Vector v = new Vector();        // temporal vector for the footer items

        // With links, the location name goes in a second header line. Without them, it appears in
        // a station item that opens the map chooser.
        if (links != null) {
            headerItems = new TextCell[2];
            headerItems[0] = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("REQ_LOCAL"));
            headerItems[0].setMarked(true);
            headerItems[0].setLineStyles(new String[]{"B"});
            headerItems[1] = new TextCell(location.getName());
            headerItems[1].setMarked(true);
            headerItems[1].setBottomLineColor(0xFF0000);

            v.addElement(backItem);

            //Append the links
            Vector v2 = LinkScreen.parseLinks(links);
            for (int i = 0; i < v2.size(); i++) {
                v.addElement((TextCell) v2.elementAt(i));
            }

            // The "no select" spacer is added only when there is at least one link, separating the
            // links from the items below.
            if (v2.size() != 0) {
                TextCell dummy = new TextCell(" ");
                dummy.setHint("no select");
                v.addElement(dummy);
            }
        } else {
            headerItems = new TextCell[1];
            headerItems[0] = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("REQ_LOCAL"));
            headerItems[0].setMarked(true);
            headerItems[0].setLineStyles(new String[]{"B"});

            stationItem = new TextCell(new Icon("buttons", "LISTE"), LocalizedText.getText("SL_CHOOSESTATION"), l.getName());
            stationItem.setStyle(LayoutStyles.listMemberKey);
            v.addElement(stationItem);
        }

        // add the poi-item if poiServer is available
        if (Talnolor.hasPoiServer()) {
            v.addElement(nearItem);
            v.addElement(nearMapItem);
        }

        // add map item
        v.addElement(mapItem);
        // add start/end item
        v.addElement(startItem);
        v.addElement(endItem);

        // The departures item needs a type 1 location and at least one of the two servers. The
        // site plan item additionally needs MapCanvas.hasFloorPlan.
        if (location.getType() == 1
                && (Talnolor.hasEzServer() || Talnolor.hasAbfahrtstafelServer())) {
            v.addElement(departuresItem);
            // add siteplan item if available
            if (MapCanvas.hasFloorPlan(l))
                v.addElement(planItem);
            MapCanvas.hasFloorPlan(null);
        }

        // create the footer items
        TextCell[] footerItems = new TextCell[v.size()];
        // Footer order is: back and links, or the station item; near and near on map, if there is
        // a POI server; map; start; end; then the optional departures and plan items.
        v.copyInto(footerItems);

        // set the items
        setItems(footerItems);
        setHeaderItems(headerItems);
    }

    /**
     * Handles user input.
     *
     * @param c  the command that was pressed
     * @param d  the displayable the command was pressed
     */
    public final void commandAction(Command c, Displayable d) {
        // handle "back" button
        if (c == backCommand) {
            // Back sets the return screen directly on the display instead of going through
            // Talnolor.showScreen.
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
            return;
        }

        if (c == okCommand) {
            TextCell item = getSelectedItem();

            // if this is a link, the platform opens it
            if (LinkScreen.handlePlatformRequest(item)) return;

            if (item == stationItem) {
                StationChooser mapmain = new StationChooser(this, this, 7, location);
                Talnolor.showScreen(mapmain);
            } else if (item == endItem) {
                // Only a location with info and both coordinates nonzero is remembered. A zero on
                // either axis skips it.
                if (location.getInfo() != null && location.getOriginX() != 0 && location.getOriginY() != 0)
                    StationChooser.saveStation(location);
                ConnectionRequestForm locate = new ConnectionRequestForm();
                // Same as the start branch, but passes 4 instead of 3.
                locate.onDirectionChosen(location, 4);
            } else if (item == startItem) {
                if (location.getInfo() != null && location.getOriginX() != 0 && location.getOriginY() != 0)
                    StationChooser.saveStation(location);
                ConnectionRequestForm locate = new ConnectionRequestForm();
                locate.onDirectionChosen(location, 3);
            } else if (item == nearItem) {
                openLocation(location, 1);
            } else if (item == nearMapItem) {
                openLocation(location, 2);
            } else if (item == mapItem) {
                openLocation(location, 3);
            } else if (item == departuresItem) {
                if (location.getInfo() != null && location.getOriginX() != 0
                        && location.getOriginY() != 0) {
                    StationChooser.saveStation(location);
                }

                MainMenuScreen s = new MainMenuScreen();

                // create and display new search location screen
                DepartureScreen searchLocation = new DepartureScreen(s);
                // Mode 1 here is DepartureScreen's own mode, not this screen's search mode.
                searchLocation.onDirectionChosen(location, 1);

            } else if (item == planItem) {
                // initialise the cache of site plans if necessary
                if (planCache == null) planCache = LocalizedText.loadProperties("lageplan");

                // The key only checks page 0 in the current language. A name "Central" with
                // language key "en" looks up "Central_0_en".
                boolean haveImage = (planCache != null && planCache.get(location.getName() + "_0_" +
                        LocalizedText.getText("CNF_LANG_KEY2")) != null);

                // there is already a site plan
                if (haveImage)
                    Talnolor.showScreen(new ListSelectScreen(location, planCache, this));

                    // we have to download it
                else {
                    MapCanvas sitePlan = new MapCanvas(location, this);
                    // An unready plan shows a hint that returns to this screen, rather than an
                    // empty plan view.
                    if (!sitePlan.setupDefaultFloorPlan())
                        Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_HINT"), LocalizedText.getText("LAGEPLAN_NOT_AVAIL"), this));
                    else
                        Display.getDisplay(Talnolor.app).setCurrent(sitePlan);
                }
            } else {
                // Any other item, including the back item and the spacer, returns to the previous
                // screen. Links were already handled above.
                Talnolor.showScreen(returnScreen);
            }
        }
    }

    /**
     * Resolves the given location if necessary and starts a search
     * using the given mode.
     *
     * @param location  the location to start the search at
     * @param mode      the mode of the search to perform
     */

    private void openLocation(LocationItem location, int mode) {
        // resolve the location
        if ((location.getInfo() != null || mode == 3 || mode == 1 || mode == 2) &&
                location.getOriginX() != 0 && location.getOriginY() != 0) {
            // station or poi is already resolved
        } else {
            // resolve location
            location = resolveLocation(location, this, this, mode);
            // Null means a position or error screen has already been shown. Stop here and let that
            // screen drive the next step.
            if (location == null) return;

            // handle ambiguous locations
            if (location.getInfo() == null && Talnolor.hasLocationServer()) {
                // Info still missing after resolving counts as ambiguous. The user picks the
                // station from a list that reports back to this screen.
                MapResultScreen l = new MapResultScreen(location, this, mode, this);
                // A nonzero search mode given to the constructor overrides the list's own mode.
                // Zero keeps the list's default.
                if (this.mode != 0) l.selectedId = this.mode;
                Display.getDisplay(Talnolor.app).setCurrent(l);

                return;
            }
        }

        // execute the search
        onDirectionChosen(location, mode);
    }

    /**
     * Handles the mode chosen by the user.
     *
     * @param l      the location to start the search at (direction param)
     * @param mode   the mode to use
     */
    public final void onDirectionChosen(LocationItem l, int mode) {
        // show the info screen for the chosen location
        if (mode == 7) {
            // Mode 7 opens a fresh info screen with the same return screen, so its back command
            // skips this one.
            LocationInfoScreen locationInfo = new LocationInfoScreen(l, returnScreen);
            Talnolor.showScreen(locationInfo);
            return;
        }

        // set the new location
        this.location = l;

        // create and show next screen
        Displayable screen = null;
        // Both list variants pass mode 7, so picking an entry comes back through the mode 7 branch
        // above.
        if (mode == 1) {
            // choose which server to use
            if (Talnolor.config.containsKey("POI1")) {
                PoiSelectScreen list = new PoiSelectScreen(this, this, 7, location);
                Talnolor.showScreen(list);
            }
            else {
                MapResultScreen list = new MapResultScreen(l, this, 7, this, 2, "");
                Talnolor.showScreen(list);
            }
        } else if (mode == 2) {
            // choose which server to use
            if (Talnolor.config.containsKey("POI1")) {
                PoiSelectScreen list = new PoiSelectScreen(this, this, 7, location);
                screen = list;
                {
                    // Set before the screen is shown below, unlike mode 1, which shows its list at
                    // once.
                    list.hasPrevious = true;
                }
            }
            else {
                MapResultScreen list = new MapResultScreen(l, this, 7, this, 2, "");
                screen = list;
                {
                    list.pendingSelect = true;
                }
            }

            Talnolor.showScreen(screen);
        } else if (mode == 3) {
            Displayable displayable = new MapCanvas(location, this);
            Talnolor.showScreen(displayable);
        }


    }

    /**
     * Replaces an unresolved current location by one built from the
     * position service.
     * @param location the location to search
     * @param callback the display to return to
     * @param listener the display listener
     * @param mode     current mode
     * @return null if unknown (calling code needs to wait for reply)
     */
    public static LocationItem resolveLocation(LocationItem location,
                                           Displayable callback, DirectionListener listener, int mode) {
        // Only a type 98 location without info is replaced. Every other location is returned
        // unchanged, so this can be called on any location.
        if (location.getType() == 98 && location.getInfo() == null) {
            if (GpsSettingsScreen.detectGps() == 0) {
                // position service not started
                Talnolor.showScreen(new GpsSettingsScreen(callback, listener, mode, false));
                return null;
            } else {
                // set coordinates to be used
                GpsReceiver gps = GpsReceiver.getInstance(GpsSettingsScreen.detectGps(), callback);
                // An invalid fix shows the error screen instead and yields null, as when no
                // provider is running.
                if (!gps.hasFix()) {
                    Talnolor.showScreen(new ErrorScreen(callback, listener, mode, GpsSettingsScreen.detectGps(), false));
                    return null;
                }

                TimeValue now = new TimeValue();

                 String orte = LocalizedText.getText("ORTUNG") + " " + LocalizedText.formatDate(now) + " " + LocalizedText.formatTimeOf(now);
                 // The location is rebuilt from the fix. With coordinates 1000 and 2000 the data
                 // string ends in "@X=1000@Y=2000".
                 location = new LocationItem(orte, "A=16@O=" + orte + "@X=" + gps.getLongitude() + "@Y=" + gps.getLatitude());
                location.setOriginX(gps.getLongitude());
                location.setOriginY(gps.getLatitude());
                // Type 3 no longer matches the type 98 check, so a later call returns this
                // location unchanged.
                location.setType(3);
            }
        }
        return location;
    }


    /**
     * Called when the screen is made visible.
     */
    public final void showNotify() {
        super.showNotify();
    }
}
