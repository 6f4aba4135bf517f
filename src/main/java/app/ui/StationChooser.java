/*
 * Shows stored locations as a sorted, type-filtered list that narrows as the user types, and hands
 * the chosen LocationItem, together with this screen's mode, to a DirectionListener. Locations
 * live in the record store "bhflist", keyed by name, which is filled from a bundled "station" text
 * whenever it is empty; "bhfalias" maps alternative names to those keys. Pseudo rows for search,
 * accept and current location are mixed into the list and told apart by identity in commandAction.
 * Deletion goes through a ConfirmScreen that calls back into onConfirm, which clears records,
 * aliases, relations and favorites, then rebuilds the cells.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class StationChooser extends MultiTapTextScreen implements SettingsListener, DirectionListener, CommandListener {

    /**
     * One line style array shared by every station cell.
     */
    private String[] rowStyles;
    private RecordCache stationStore;
    /**
     * Set by the delete command and read by onConfirm when the user agrees to confirmation type 1.
     */
    private LocationItem pendingDelete;
    private LocationItem currentStation;
    /**
     * Returned unchanged to the callback with each choice, and used to pick the search dialog
     * title.
     */
    private int mode;
    /**
     * Screen shown again when Back is pressed with an empty input.
     */
    private Displayable parent;
    private DirectionListener callback;
    private final Command searchCommand;
    private final Command deleteCommand;
    private final Command deleteAllCommand;
    private Command currentCommand;
    private TextCell searchItem;
    private TextCell acceptItem;
    private TextCell nearItem;
    /**
     * Every station cell in sorted order, rebuilt after deletions; visibleItems is the filtered
     * subset currently shown.
     */
    private TextCell[] allItems;
    private TextCell[] visibleItems;
    /**
     * Null means no type filter; otherwise a location is listed only if its type equals one of the
     * entries.
     */
    private int[] filterTypes;
    /**
     * Adds the Accept row, which takes the typed text as the location, above the matches of any
     * non-empty query.
     */
    private boolean showAccept;
    private boolean allowEdit;

    public StationChooser(String title, Displayable parentScreen, DirectionListener directionListener, int stationMode, LocationItem currentStationItem, int[] typeFilter, boolean allowEditing) {
        rowStyles = new String[]{"  "};
        pendingDelete = null;
        currentStation = null;
        callback = null;
        searchCommand = new Command(LocalizedText.getText("SE_TITLE"), Command.SCREEN, 4);
        deleteCommand = new Command(LocalizedText.getText("CMD_DELETE"), Command.SCREEN, 5);
        deleteAllCommand = new Command(LocalizedText.getText("CMD_DELETEALL"), Command.SCREEN, 5);
        currentCommand = new Command(LocalizedText.getText("SL_CURRENT"), Command.SCREEN, 6);
        nearItem = null;
        filterTypes = null;
        showAccept = false;
        allowEdit = true;
        allowEdit = allowEditing;
        super.helpVisible = true;
        callback = directionListener;
        mode = stationMode;
        parent = parentScreen;
        filterTypes = typeFilter;
        currentStation = currentStationItem;
        showKeypad(true);
        addCommand(backCommand);
        addCommand(okCommand);
        if (Talnolor.hasLocationServer()) {
            addCommand(searchCommand);
        }
        addCommand(deleteCommand);
        addCommand(deleteAllCommand);
        setCommandListener(this);
        stationStore = RecordCache.getStore("bhflist");
        // Only an empty store is filled from the bundled text, so later changes to the store are
        // not overwritten by the import.
        if (stationStore.isEmpty()) {
            importStations();
        }
        TextCell headerCell = new TextCell(new Icon(Talnolor.logoImage), title);
        headerCell.setMarked(true);
        headerCell.setLineStyles(new String[]{"B"});
        setHeaderItem(headerCell);
        searchItem = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("SE_TITLE"));
        searchItem.setStyle(LayoutStyles.buttonType2Key);
        searchItem.setLabel("");
        searchItem.setHint("");
        acceptItem = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("ACCEPT"));
        acceptItem.setStyle(LayoutStyles.buttonType2Key);
        acceptItem.setLabel("");
        acceptItem.setHint("");
        // A filter of exactly one type 1 gets the near-current row; otherwise the current-location
        // row appears only when editing is allowed.
        if (typeFilter != null && typeFilter.length == 1 && typeFilter[0] == 1) {
            nearItem = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("SL_NEARCURRENT"));
            currentCommand = new Command(LocalizedText.getText("SL_NEARCURRENT"), Command.SCREEN, 6);
        } else if (allowEditing) {
            nearItem = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("SL_CURRENT"));
        }
        if (nearItem != null) {
            nearItem.setStyle(LayoutStyles.buttonType2Key);
            nearItem.setLabel("");
            nearItem.setHint("");
        }
        if (allowEditing && (typeFilter == null || typeFilter.length != 1 || typeFilter[0] != 1)) {
            addCommand(currentCommand);
        }
        // This must come after filterTypes and stationStore are set. filterItems must come last
        // because it reads nearItem, searchItem and showAccept.
        allItems = buildStationCells();
        // When opened from ConnectionRequestForm in any mode but 6, or from DepartureScreen, the
        // list offers to accept free text.
        if (parentScreen instanceof ConnectionRequestForm && stationMode != 6) {
            showAccept = true;
        }
        if (parentScreen instanceof DepartureScreen) {
            showAccept = true;
        }
        filterItems("");
    }

    public StationChooser(String title, Displayable parentScreen, DirectionListener directionListener, int stationMode, LocationItem currentStationItem, int[] typeFilter) {
        this(title, parentScreen, directionListener, stationMode, currentStationItem, typeFilter, true);
    }

    public StationChooser(String title, Displayable parentScreen, DirectionListener directionListener, int stationMode, LocationItem currentStationItem) {
        this(title, parentScreen, directionListener, stationMode, currentStationItem, null, true);
    }

    public StationChooser(Displayable parentScreen, DirectionListener directionListener, int stationMode, LocationItem currentStationItem) {
        this(LocalizedText.getText("SL_CHOOSESTATION"), parentScreen, directionListener, stationMode, currentStationItem, null, true);
    }

    public StationChooser(Displayable parentScreen, DirectionListener directionListener, int stationMode, LocationItem currentStationItem, int[] typeFilter) {
        this(LocalizedText.getText("SL_CHOOSESTATION"), parentScreen, directionListener, stationMode, currentStationItem, typeFilter, true);
    }

    // Parses the bundled "station" text: one "key§value" entry per line; a µ in the key separates an alias.
    private void importStations() {
        String rawData;
        if ((rawData = LocalizedText.loadPropertiesText("station")) != null) {
            Hashtable parsedData = new Hashtable<>();
            String currentKey = "";
            String currentValue = null;
            StringBuffer buffer = new StringBuffer(50);
            int index = 0;

            // The end of the text counts as one more line break, so a last line without one is kept.
            while (index <= rawData.length()) {
                char ch;
                // 167 is '§'. Only the first § of a line ends the key; later ones stay in the
                // buffer and become line breaks in the value.
                if ((ch = index < rawData.length() ? rawData.charAt(index) : '\n') == 167 && currentKey.equals("")) {
                    currentKey = buffer.toString().trim();
                    buffer.setLength(0);
                } else
                if (ch == 10) {
                    currentValue = buffer.toString().trim().replace('§', '\n');
                    buffer.setLength(0);
                    if (currentKey.length() > 0 && currentValue.length() > 0) {
                        int microIndex;
                        // 181 is 'µ'. Example: the line "FooµBar§a§b" stores "Bar" -> "Foo" in
                        // bhfalias and "Foo" -> "a\nb" in the station table.
                        if ((microIndex = currentKey.indexOf(181)) != -1) {
                            String alias = currentKey.substring(microIndex + 1);
                            currentKey = currentKey.substring(0, microIndex);
                            RecordCache aliasStore;
                            (aliasStore = RecordCache.getStore("bhfalias")).putString(alias, currentKey);
                        }
                        // A repeated key overwrites the value of the earlier line.
                        parsedData.put(currentKey, currentValue);
                    }
                    currentKey = "";
                } else {
                    buffer.append(ch);
                }
                ++index;
            }
            // The whole table is written in one populate call after parsing; if the text cannot be
            // loaded, nothing is imported.
            stationStore.populate(parsedData);
        }
    }

    private static void insertSorted(Vector list, TextCell cell) {
        int insertIndex = 0;
        String label;
        int index = 0;
        label = cell.getLabel();

        // Scans to the first label that sorts after the new one and inserts there, so equal labels
        // keep insertion order, and reaching list.size() appends at the end. Example: with labels
        // a, c and new b, a compares >= 0 and is passed, c does not, so b goes to index 1.
        while (index <= list.size()) {
            if (index != list.size() && compareNames(label, ((TextCell)list.elementAt(index)).getLabel()) >= 0) {
                ++index;
                continue;
            }
            insertIndex = index;
            break;
        }
        list.insertElementAt(cell, insertIndex);
    }

    public static int compareNames(String nameA, String nameB) {
        // Case is folded by lowercasing both names, and compareTo then orders by UTF-16 code
        // units, not by locale rules.
        return nameA.toLowerCase().compareTo(nameB.toLowerCase());
    }

    private TextCell[] buildStationCells() {
        Icon arrowIcon = null;
        Icon favoriteIcon = null;
        // Frames 8 and 10 of menu.png mark stations; if the image fails to load, both stay null
        // and no cell gets these markers.
        try {
            Image iconImage = Image.createImage("/menu.png");
            arrowIcon = new Icon(iconImage, 8);
            favoriteIcon = new Icon(iconImage, 10);
        } catch (Exception e) {
            // icons not available
        }
        Vector sortedCells = new Vector<>();
        Enumeration keys = stationStore.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String serialized = stationStore.getString(key);
            LocationItem item;
            item = LocationItem.deserialize(key, serialized);
            // A location passes when its type equals any filter entry; all entries are checked
            // even after a hit.
            if (filterTypes != null) {
                boolean allow = false;
                int j = 0;
                while (j < filterTypes.length) {
                    if (item.getType() == filterTypes[j]) {
                        allow = true;
                    }
                    ++j;
                }
                if (!allow) {
                    continue;
                }
            }
            Icon typeIcon = null;
            int type = item.getType();
            String iconKey = "UNKNOWN";
            // Types 1, 2 and 3 map to the map sheet's STATION, ADDRESS and POI entries, and any
            // other type maps to UNKNOWN; a failed icon load leaves the cell without one.
            if (type == 1) {
                iconKey = "STATION";
            } else if (type == 2) {
                iconKey = "ADDRESS";
            } else if (type == 3) {
                iconKey = "POI";
            }
            try {
                typeIcon = new Icon("map", iconKey);
            } catch (Exception e) {
                // type icon not available
            }
            String name = item.getName();
            String nameCopy = item.getName();
            TextCell cell;
            (cell = new TextCell(typeIcon, name)).setLineStyles(rowStyles);
            Icon[] overlayIcons = null;
            // The arrow marks a station RelationListScreen reports as marked, and the second icon
            // marks one MapCanvas has a floor plan for; with both the arrow comes first, and with
            // neither overlayIcons stays null.
            boolean isMarked = arrowIcon != null && RelationListScreen.isMarkedStation(item);
            boolean isOnMap = favoriteIcon != null && MapCanvas.hasFloorPlan(item);
            if (isMarked && isOnMap) {
                overlayIcons = new Icon[]{arrowIcon, favoriteIcon};
            } else if (isOnMap) {
                overlayIcons = new Icon[]{favoriteIcon};
            } else if (isMarked) {
                overlayIcons = new Icon[]{arrowIcon};
            }
            cell.addRightElements(overlayIcons);
            // The hint keeps the name, which commandAction later uses as the store key and
            // filterItems uses to find the current station.
            cell.setHint(nameCopy);
            cell.setLabel(name);
            insertSorted(sortedCells, cell);
        }
        TextCell[] result = new TextCell[sortedCells.size()];
        sortedCells.copyInto(result);
        MapCanvas.hasFloorPlan(null);
        return result;
    }

    public final void commandAction(Command command, Displayable displayable) {
        TextCell selectedCell = getSelectedItem();
        // Everything except Back raised on this screen is handled inside this block; Back falls
        // through to the end of the method.
        if (command != backCommand || displayable != this) {
            if (command == MultiTapTextScreen.confirmCommand) {
                filterItems(getInputText());
                return;
            }
            if (command == searchCommand) {
                String dialogTitle = "";
                // Mode 3 takes the SE_TITLE_S title, modes 2, 4 and 6 take SE_TITLE_T, and any
                // other mode gets an empty title.
                if (mode == 3) {
                    dialogTitle = LocalizedText.getText("SE_TITLE_S");
                } else if (mode == 4 || mode == 6 || mode == 2) {
                    dialogTitle = LocalizedText.getText("SE_TITLE_T");
                }
                // The typed text goes to StationChooser2 as its starting text, with this screen as
                // both parent and listener.
                Display.getDisplay(Talnolor.app).setCurrent(new StationChooser2(dialogTitle, getInputText(), this, 1, this, filterTypes, allowEdit));
                return;
            }
            if (command == deleteCommand) {
                // Pseudo rows are not stations, so delete ignores them.
                if (selectedCell == null || selectedCell == searchItem || selectedCell == acceptItem || selectedCell == nearItem) {
                    return;
                }
                StationChooser chooser = this;
                TextCell cell = selectedCell;
                if (cell == null) {
                    return;
                }
                String stationKey = cell.getHint();
                LocationItem stationToDelete = new LocationItem(stationKey);
                chooser.pendingDelete = stationToDelete;
                // The question gains SL_ASK_DELETEDEP when hasRelationWith reports the station for
                // argument 0 or 1; type 1 tells onConfirm to delete only pendingDelete.
                if (RelationListScreen.hasRelationWith(stationToDelete, 0) || RelationListScreen.hasRelationWith(stationToDelete, 1)) {
                    Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(chooser, LocalizedText.getText("SL_ASK_DELETE1") + stationKey + LocalizedText.getText("SL_ASK_DELETE2") + " " + LocalizedText.getText("SL_ASK_DELETEDEP"), 1));
                    return;
                }
                Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(chooser, LocalizedText.getText("SL_ASK_DELETE1") + stationKey + LocalizedText.getText("SL_ASK_DELETE2"), 1));
                return;
            }
            if (command == deleteAllCommand) {
                StationChooser chooser = this;
                TextCell cell;
                // Delete all asks for confirmation only when some row is selected; type 2 makes
                // onConfirm clear every station.
                if ((cell = getSelectedItem()) == null) {
                    return;
                }
                Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(chooser, LocalizedText.getText("ASK_DELETE_ALL_STATIONS"), 2));
                return;
            }
            // && binds tighter than ||, so this branch runs for the current-location command, or
            // for OK while the near row is selected.
            if (command == currentCommand || command == okCommand && nearItem != null && selectedCell == nearItem) {
                // With a stations-only filter, a type 98 location is resolved by
                // LocationInfoScreen first; a null result ends here, otherwise onDirectionChosen
                // with action 0 opens MapResultScreen for it.
                if (filterTypes != null && filterTypes.length == 1 && filterTypes[0] == 1) {
                    LocationItem currentLocation;
                    (currentLocation = new LocationItem()).setType(98);
                    LocationItem resolvedLocation;
                    if ((resolvedLocation = LocationInfoScreen.resolveLocation(currentLocation, this, this, 0)) == null) {
                        return;
                    }
                    onDirectionChosen(resolvedLocation, 0);
                    return;
                }
                // Without that filter, the unresolved type 98 location goes straight to the
                // callback.
                LocationItem currentLocation = new LocationItem();
                currentLocation.setType(98);
                callback.onDirectionChosen(currentLocation, mode);
                return;
            }
            if (command == okCommand && displayable == this) {
                // OK with no selection, or on the search row, opens the search dialog just as the
                // search command does.
                if (selectedCell == null || selectedCell == searchItem) {
                    String dialogTitle = "";
                    if (mode == 3) {
                        dialogTitle = LocalizedText.getText("SE_TITLE_S");
                    } else if (mode == 4 || mode == 6 || mode == 2) {
                        dialogTitle = LocalizedText.getText("SE_TITLE_T");
                    }
                    Talnolor.showScreen(new StationChooser2(dialogTitle, getInputText(), this, 1, this, filterTypes, allowEdit));
                    return;
                }
                if (selectedCell == acceptItem) {
                    LocationItem enteredLocation;
                    (enteredLocation = new LocationItem(getInputText())).setSelected(true);
                    callback.onDirectionChosen(enteredLocation, mode);
                    return;
                }
                String stationKey = selectedCell.getHint();
                // Any other row is a station: its hint is the store key, so the stored record is
                // passed on rather than the cell.
                LocationItem selectedLocation = LocationItem.deserialize(stationKey, stationStore.getString(stationKey));
                callback.onDirectionChosen(selectedLocation, mode);
                return;
            }
            // Remaining commands, including OK raised on another screen, are ignored.
            return;
        }
        // Back with typed text sends a key press and release with code Integer.MAX_VALUE to the
        // input handling and stays on this screen; only with empty input does it return to parent.
        if (getInputText().length() > 0) {
            keyPressed(Integer.MAX_VALUE);
            keyReleased(Integer.MAX_VALUE);
            return;
        }
        Display.getDisplay(Talnolor.app).setCurrent(parent);
    }

    public static LocationItem findStation(String stationKey) {
        RecordCache cache = RecordCache.getStore("bhflist");
        String serialized;
        // A miss in bhflist is retried once through bhfalias, and the record is deserialized with
        // the requested key, so findStation("Bar") with alias Bar -> Foo yields Foo's data under
        // "Bar". With no match, null reaches deserialize.
        if ((serialized = cache.getString(stationKey)) == null) {
            String alias = null;
            RecordCache aliasCache;
            if ((alias = (aliasCache = RecordCache.getStore("bhfalias")).getString(stationKey)) != null) {
                serialized = cache.getString(alias);
            }
        }
        return LocationItem.deserialize(stationKey, serialized);
    }

    public final void onDirectionChosen(LocationItem location, int actionType) {
        // Action 0 opens MapResultScreen for the location; action 1 stores it and passes it on
        // with this chooser's mode; other actions are ignored.
        if (actionType == 0) {
            Talnolor.showScreen(new MapResultScreen(location, this, 1, this, 2, ""));
        } else if (actionType == 1) {
            saveStation(location);
            callback.onDirectionChosen(location, mode);
        }
    }

    public static void saveStation(LocationItem location) {
        RecordCache stationCache = RecordCache.getStore("bhflist");
        RecordCache aliasCache = RecordCache.getStore("bhfalias");
        String subtitle;
        String aliased;
        // A name that is itself an alias is replaced by its main key, so the record updates the
        // existing entry instead of adding a second one under the alias.
        if ((aliased = aliasCache.getString(location.getName())) != null) {
            location.setName(aliased);
        }
        // The subtitle is recorded as an alias of that main key, so findStation resolves it.
        if ((subtitle = location.getSubtitle()) != null) {
            aliasCache.putString(subtitle, location.getName());
        }
        stationCache.putString(location.getName(), location.serialize());
    }

    public final void onConfirm(boolean userResponse, int confirmType) {
        if (confirmType == 1 && userResponse) {
            // Everything tied to the name goes before the record itself: relations, favorites, and
            // every alias whose target is that name.
            if (pendingDelete != null) {
                RelationListScreen.deleteRelationsOf(pendingDelete);
                FavoritesScreen.removeFavoritesOf(pendingDelete);
                RecordCache aliasCache;
                Enumeration aliasKeys = (aliasCache = RecordCache.getStore("bhfalias")).keys();
                while (aliasKeys.hasMoreElements()) {
                    String aliasKey = (String) aliasKeys.nextElement();
                    if (aliasCache.getString(aliasKey).equals(pendingDelete.getName())) {
                        aliasCache.remove(aliasKey);
                    }
                }
                stationStore.remove(pendingDelete.getName());
                // Cells are rebuilt so the deleted station disappears, and the input is cleared.
                allItems = buildStationCells();
                setText("");
            }
        } else if (confirmType == 2 && userResponse) {
            String stationKey = null;
            LocationItem station = null;
            RecordCache aliasCache = RecordCache.getStore("bhfalias");
            Enumeration stationKeys = stationStore.keys();
            while (stationKeys.hasMoreElements()) {
                stationKey = (String) stationKeys.nextElement();
                station = LocationItem.deserialize(stationKey, stationStore.getString(stationKey));
                // Relations are removed only where some exist, while favorites and aliases are
                // cleared for every station.
                if (RelationListScreen.hasRelationWith(station, 0) || RelationListScreen.hasRelationWith(station, 1)) {
                    RelationListScreen.deleteRelationsOf(station);
                }
                FavoritesScreen.removeFavoritesOf(station);
                Enumeration aliasKeys = aliasCache.keys();
                while (aliasKeys.hasMoreElements()) {
                    String aliasKey = (String) aliasKeys.nextElement();
                    if (aliasCache.getString(aliasKey).equals(station.getName())) {
                        aliasCache.remove(aliasKey);
                    }
                }
                stationStore.remove(station.getName());
            }
            allItems = buildStationCells();
            setText("");
        }
        // Whatever the answer or type, the display returns to this chooser.
        Display.getDisplay(Talnolor.app).setCurrent(this);
    }

    private void filterItems(String query) {
        Vector selected = new Vector<>();
        int k;
        // An empty query lists, in order: the current station's cell, found by comparing hints
        // with its name; the near row when Talnolor.hasP2wOrTalnolorServer holds; the search row;
        // and then every station, so the current one appears again in its sorted place.
        if (query.length() == 0) {
            int i = 0;
            if (currentStation != null) {
                for (i = 0; i < allItems.length; ++i) {
                    if (allItems[i].getHint().equals(currentStation.getName())) {
                        selected.addElement(allItems[i]);
                        break;
                    }
                }
            }
            if (nearItem != null && Talnolor.hasP2wOrTalnolorServer()) {
                selected.addElement(nearItem);
            }
            selected.addElement(searchItem);
        } else if (showAccept) {
            selected.addElement(acceptItem);
        }
        Vector tokenMatches = new Vector<>();
        String[] tokens = Codec.split(query, " ");
        int i = 0;
        while (i < allItems.length) {
            TextCell cell = allItems[i];
            if (query.length() == 0) {
                selected.addElement(cell);
            } else if (cell.getLabel().toUpperCase().startsWith(query.toUpperCase())) {
                selected.addElement(cell);
            } else {
                boolean allMatch = true;
                int j = 0;
                while (j < tokens.length) {
                    if (cell.getLabel().toUpperCase().indexOf(tokens[j].toUpperCase()) == -1) {
                        allMatch = false;
                    }
                    ++j;
                }
                if (allMatch) {
                    tokenMatches.addElement(cell);
                }
            }
            ++i;
        }
        // Token matches follow all prefix matches, and a non-empty query ends with the search row.
        for (k = 0; k < tokenMatches.size(); ++k) {
            selected.addElement(tokenMatches.elementAt(k));
        }
        if (query.length() != 0) {
            selected.addElement(searchItem);
        }
        visibleItems = new TextCell[selected.size()];
        selected.copyInto(visibleItems);
        setItems(visibleItems);
        setSelectedIndex(0);
    }
}
