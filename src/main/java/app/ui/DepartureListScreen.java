/*
 * Shows the departures of one origin stop as a scrolling list, taken either from a timetable
 * cursor or from journeys parsed out of a realtime XML response. rebuildList turns whichever
 * source is active into TextCell rows, framed by optional button rows on touch devices. It runs
 * after every change of position, window, mode or screen size, and once a minute from a timer
 * started in showNotify. The journeys field is the mode switch: null means timetable entries from
 * firstRow on, and non-null means every realtime journey. fetchRealtime builds the request from
 * configuration and the cursor position, then hands the response to an XmlParser built on this
 * screen, whose startDocument, handleElement and endDocument callbacks fill journeys and messages
 * before the list is rebuilt.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own command listener, as the Runnable behind the realtime fetch and as the element
 * handler for the response parser. rebuildList can be reached from run() and onTimer as well as
 * from UI callbacks, which is why it is synchronized.
 */
public final class DepartureListScreen extends ListScreen implements ActionHandler, SelectionListener, Runnable, CommandListener {
    /**
     * Source of timetable entries. Its position, size, indexAt and seek methods decide which
     * departures exist, and its owner supplies origin, destination and the request filters.
     */
    private RouteCursor timetable;
    private Command saveTimeCommand;
    private Command newTimeCommand;
    private Command runsCommand;
    private Command liveInfoCommand;
    private Command timetableCommand;
    private Command singleListCommand;
    private Command doubleListCommand;
    private Command infoCommand;
    private Command trainCommand;
    private Displayable parentScreen;
    /**
     * Two header rows: the logo with the refresh time, and the origin name with the destination in
     * parentheses when one is named.
     */
    private TextCell[] headerCells;
    private Timer refreshTimer;
    /**
     * Maps lower-cased product keys, plus the keys fuss, transfer and unknown, to the numeric
     * index passed to Icon together with productImage. It is static and reloaded by every
     * constructor.
     */
    private static Hashtable productPics;
    private Image productImage;
    /**
     * Index 1 holds the time of the last refresh and is rewritten on each rebuildList.
     */
    private String[] headerTexts;
    private String[] columnAlign;
    private String[] rowLayoutDefault;
    /**
     * Used in realtime mode, where the second column carries the delay.
     */
    private String[] rowLayoutWithRt;
    /**
     * Replaces normalColors for realtime rows whose Codec.colorFor value matches this array's
     * middle value.
     */
    private int[] delayColors;
    private int[] normalColors;
    /**
     * Index of the first timetable entry in the window. rebuildList forces it to 0 while realtime
     * journeys are shown.
     */
    private int firstRow;
    /**
     * Added to the entry index to pick the alternating row style, and moved by one on each
     * successful seekPrevious or seekNext from the keys.
     */
    private int dayOffset;
    /**
     * Departure time kept for paging with the later button, and the cursor position saved in
     * startDocument and restored in endDocument.
     */
    private TimeValue selectedTime;
    /**
     * Number of rows that fit on screen. It caps the timetable window but not the realtime list.
     */
    private int visibleRows;
    private ProgressScreen progressScreen;
    /**
     * Row layout choice, 0 or 1, persisted in the DisplayModus store. Because it is static, every
     * instance shares it.
     */
    private static int displayMode;
    /**
     * Null in timetable mode. In realtime mode it holds the SelectionItem journeys of the last
     * parse, in response order.
     */
    private Vector journeys;
    /**
     * Global realtime messages keyed by header, so two messages with the same header keep only the
     * later text. Null when there are none.
     */
    private Hashtable messages;
    /**
     * Time of the last rebuild. showNotify compares its minute with the clock to decide whether to
     * rebuild.
     */
    private TimeValue lastRefreshTime;

    /**
     * Builds the commands, headers, an empty footer and a not-found placeholder. Departure rows
     * appear only once rebuildList runs, from showNotify or setTime.
     */
    public DepartureListScreen(RouteCursor timetable, Displayable parentScreen) {
        this.headerTexts = new String[]{LocalizedText.getText("OV_SHORT"), ""};
        this.columnAlign = new String[]{"BL", "BR"};
        this.rowLayoutDefault = new String[]{"BR00:00", "  ", "B ", "  "};
        this.rowLayoutWithRt = new String[]{"BR00:00", " R+00", "B ", "  "};
        this.delayColors = new int[]{0, 16711680, 0};
        this.normalColors = new int[]{0, 43520, 0};
        this.firstRow = 0;
        this.dayOffset = 0;
        this.selectedTime = null;
        this.journeys = null;
        this.messages = null;
        this.saveTimeCommand = new Command(LocalizedText.getText("CMD_SAVETIME"), Command.SCREEN, 5);
        this.newTimeCommand = new Command(LocalizedText.getText("CMD_NEWTIME"), Command.SCREEN, 6);
        this.runsCommand = new Command(LocalizedText.getText("CMD_RUNS"), Command.SCREEN, 11);
        this.liveInfoCommand = new Command(LocalizedText.getText("CMD_ECHTINF"), Command.SCREEN, 4);
        this.timetableCommand = new Command(LocalizedText.getText("CMD_FAHRPLAN"), Command.SCREEN, 7);
        this.singleListCommand = new Command(LocalizedText.getText("CMD_SINGLE_LISTE"), Command.SCREEN, 8);
        this.doubleListCommand = new Command(LocalizedText.getText("CMD_DOUBLE_LISTE"), Command.SCREEN, 8);
        this.infoCommand = new Command(LocalizedText.getText("CAP_INFO"), Command.SCREEN, 9);
        this.trainCommand = new Command(LocalizedText.getText("TRAIN_EIN"), Command.SCREEN, 10);
        this.parentScreen = parentScreen;
        this.timetable = timetable;
        this.addCommand(ListScreen.okCommand);
        this.addCommand(super.backCommand);
        // A list opened from a stopover screen gets no commands for saving or changing the time.
        if (!(this.parentScreen instanceof StopoverScreen)) {
            this.addCommand(this.saveTimeCommand);
            this.addCommand(this.newTimeCommand);
        }
        this.addCommand(this.infoCommand);
        this.addCommand(this.runsCommand);
        if (Talnolor.hasTrServer()) {
            this.addCommand(this.trainCommand);
        }
        this.setCommandListener(this);
        super.styleRows = false;
        super.wrapAround = false;
        // Devices without pointer events get this command and scroll arrows. Touch devices get an
        // rt button row instead, built in rebuildList.
        if (!this.hasPointerEvents()) {
            this.addCommand(this.liveInfoCommand);
            super.scrollArrows = true;
        }
        final RecordCache store = RecordCache.getStore("DisplayModus");
        final String storedMode;
        int displayMode;
        // An absent record is written back as 0 through saveDisplayMode, so later screens find a
        // stored mode.
        if ((storedMode = store.getString("modus")) != null) {
            displayMode = Integer.parseInt(storedMode);
        } else {
            saveDisplayMode(displayMode = 0);
        }
        DepartureListScreen.displayMode = displayMode;
        this.productImage = null;
        try {
            // If the image cannot be loaded it stays null, and every row is then built without a
            // product icon.
            this.productImage = Image.createImage("/products.png");
        } catch (Exception ignored) {}
        DepartureListScreen.productPics = LocalizedText.loadProperties("productpics");
        this.headerCells = new TextCell[2];
        final String[] columnAlign = this.columnAlign;
        final Icon[] logoIcons;
        (logoIcons = new Icon[1])[0] = new Icon(Talnolor.logoImage);
        (this.headerCells[0] = new TextCell(logoIcons, this.headerTexts, columnAlign)).setBottomLineColor(16711680);
        this.headerTexts[1] = LocalizedText.formatTimeOf(new TimeValue());
        final StringBuffer sb;
        (sb = new StringBuffer()).append(this.timetable.owner.origin.getName());
        if (this.timetable.owner.destination != null && this.timetable.owner.destination.getName() != null) {
            sb.append(" (");
            sb.append(this.timetable.owner.destination.getName());
            sb.append(')');
        }
        (this.headerCells[1] = new TextCell(sb.toString())).setBottomLineColor(16711680);
        this.setHeaderItems(this.headerCells);
        this.setFooterItem(new TextCell(""));
        // Placeholder shown until rebuildList supplies rows.
        this.setContentItem(new TextCell(LocalizedText.getText("OV_NOFOUND")));
        // With a screen height of 320 and a cell height of 20 this gives 1 + 16 = 17 rows.
        this.visibleRows = 1 + this.getHeight() / new TextCell("").getHeight();
    }

    /**
     * Moves the cursor to a new time and selects the departure found there, with the window reset
     * to the top.
     */
    public final void setTime(final TimeValue position) {
        this.timetable.setPosition(position);
        // When entries exist and seekPrevious succeeds, the position is applied again if the last
        // entry present after that step departs before the requested minutes.
        if (this.timetable.size() > 0 && this.timetable.seekPrevious()) {
            final ListModel item;
            if (LocalizedText.makeTimeValue((item = this.timetable.getItem(this.timetable.size() - 1)).getDay(), item.getDepartureTime(0)).getMinutes() < position.getMinutes()) {
                this.timetable.setPosition(position);
            }
        }
        this.firstRow = 0;
        this.rebuildList();
        // indexAt gives the entry index for the time. With firstRow 0 it is also the departure's
        // place in the window.
        this.selectDeparture(this.timetable.indexAt(position));
    }

    /**
     * Selects the n-th departure row, counting from 0. Button rows carry a hint and departure rows
     * none, so the "rt" and "time" buttons ahead of the departures do not shift the count.
     */
    private void selectDeparture(int n) {
        int row = 0;
        while (row < this.getItemCount() && this.getItem(row).getHint() != null) {
            ++row;
        }
        // With the rt and time rows above the departures, row ends at 2, so departure 5 becomes
        // list item 7.
        this.setSelectedIndex(row + n);
    }

    /**
     * Rebuilds all rows from the active source, adjusting the mode commands and header time on the
     * way.
     */
    private synchronized void rebuildList() {
        // Realtime mode always starts its window at the first journey and offers the timetable
        // command as the way back.
        if (this.journeys != null) {
            this.firstRow = 0;
            this.addCommand(this.timetableCommand);
        } else {
            this.removeCommand(this.timetableCommand);
        }
        // Each mode offers only the command for switching to the other one. commandAction saves
        // mode 0 for the double list command and mode 1 for the single list command.
        if (DepartureListScreen.displayMode == 0) {
            this.addCommand(this.singleListCommand);
            this.removeCommand(this.doubleListCommand);
        } else if (DepartureListScreen.displayMode == 1) {
            this.addCommand(this.doubleListCommand);
            this.removeCommand(this.singleListCommand);
        }
        // The old selection index is passed to setItemsAt along with the new rows.
        final int selectedIndex = this.getSelectedIndex();
        final Vector vector = new Vector();
        // Taking the refresh time once here makes the header time and the now marker below agree.
        this.lastRefreshTime = new TimeValue();
        this.headerTexts[1] = LocalizedText.formatTimeOf(this.lastRefreshTime);
        // set once the first entry at or after the current time has been reached
        boolean nowMarked = false;
        int index = this.firstRow;
        int count;
        if (this.journeys == null) {
            // count is assigned even on devices without pointer events, so the departure loop
            // still runs there.
            if ((count = this.timetable.size()) != 0 && this.hasPointerEvents()) {
                final TextCell liveButton;
                (liveButton = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CMD_ECHTINF"))).setHint("rt");
                liveButton.setStyle(LayoutStyles.buttonType1Key);
                vector.addElement(liveButton);
            }
        } else {
            count = this.journeys.size();
        }
        // Touch devices also get a time button, unless the list was opened from a stopover screen.
        if (count != 0 && this.hasPointerEvents() && !(this.parentScreen instanceof StopoverScreen)) {
            final TextCell timeButton;
            (timeButton = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CMD_NEWTIME"))).setHint("time");
            timeButton.setStyle(LayoutStyles.buttonType1Key);
            vector.addElement(timeButton);
        }
        // Timetable mode shows visibleRows entries starting at firstRow. Realtime mode shows
        // every journey.
        int visibleRows = this.visibleRows;
        if (this.journeys != null) {
            visibleRows = count;
        }
        // With firstRow 10 and 17 visible rows, entries 10 to 26 are built, or fewer if count ends
        // sooner.
        while (index < count && index - this.firstRow < visibleRows) {
            ListModel listModel;
            if (this.journeys == null) {
                listModel = this.timetable.getItem(index);
            } else {
                listModel = (ListModel) this.journeys.elementAt(index);
            }
            Icon[] productIcons;
            if (DepartureListScreen.displayMode == 1) {
                productIcons = null;
            } else {
                // pick the product icon; any failure leaves the row without one
                try {
                    productIcons = new Icon[1];
                    // Throwing here sends a missing image to the catch below, which leaves the row
                    // without an icon.
                    if (this.productImage == null) {
                        throw new Exception();
                    }
                    String picIndex = "";
                    // Without productPics, picIndex stays empty and parseInt fails. A key with no
                    // entry fails the same way, so either case yields no icon.
                    if (DepartureListScreen.productPics != null) {
                        // Item types 1 and 3 use fixed keys. Any other type tries the compact text
                        // first, then the product category, then unknown.
                        if (listModel.getItemType(0) == 1) {
                            picIndex = (String) DepartureListScreen.productPics.get("fuss");
                        } else if (listModel.getItemType(0) == 3) {
                            picIndex = (String) DepartureListScreen.productPics.get("transfer");
                        } else {
                            final String compactKey = listModel.getCompactText(0).toLowerCase();
                            final String codeKey = listModel.getProductCategory(0).toLowerCase();
                            if (compactKey != null && DepartureListScreen.productPics.get(compactKey) != null) {
                                picIndex = (String) DepartureListScreen.productPics.get(compactKey);
                            } else if (codeKey != null && DepartureListScreen.productPics.get(codeKey) != null) {
                                picIndex = (String) DepartureListScreen.productPics.get(codeKey);
                            } else {
                                picIndex = (String) DepartureListScreen.productPics.get("unknown");
                            }
                        }
                    }
                    productIcons[0] = new Icon(this.productImage, Integer.parseInt(picIndex));
                } catch (Exception ex) {
                    productIcons = null;
                }
            }
            final String itemText = listModel.getDirection(0);
            final String compactText = listModel.getCompactText(0);
            final String formatTime = LocalizedText.formatTime(listModel.getDepartureTime(0));
            // The columns are the time, the delay or cancel mark, the compact text, and a free
            // text that gains the start stop, platform and direction below.
            final String[] columns = new String[]{formatTime, "", compactText, ""};
            final StringBuffer sb;
            (sb = new StringBuffer()).append(LocalizedText.formatTime(listModel.getDepartureTime(0)));
            int[] colors = this.normalColors;
            String[] layout = this.rowLayoutDefault;
            if (this.journeys != null) {
                layout = this.rowLayoutWithRt;
                if (Codec.colorFor(listModel.getDelay()) == 16711680) {
                    colors = this.delayColors;
                }
                // A cancelled journey shows the cancel text and uses a layout without the delay
                // slot.
                if (listModel.getRealtimeState() == -2) {
                    columns[1] = LocalizedText.getText("RT_CANCEL");
                    layout = new String[]{"BR00:00", "  ", "B ", "  "};
                }
                final int delay;
                // Only non-negative delays are shown: 3 becomes +3 in both the column and the
                // label. parseJourney stores -1 when no delay was given.
                if ((delay = Codec.identity(listModel.getDelay())) >= 0) {
                    columns[1] = "+" + delay;
                    sb.append(" ").append("+" + delay);
                }
            }
            // The column names the start stop only when it differs from the origin, but the label
            // always names it.
            if (listModel.getDepartureStop(0).length() != 0 && !listModel.getDepartureStop(0).equals(this.timetable.owner.origin.getName())) {
                columns[3] = columns[3] + LocalizedText.getText("FROM") + " " + listModel.getDepartureStop(0);
            }
            sb.append(" ").append(LocalizedText.getText("FROM") + " " + listModel.getDepartureStop(0)).append("<br>");
            final Vector icons = new Vector();
            final Vector iconTypes = new Vector();
            if (this.journeys != null) {
                // a single realtime tooltip shared by all parts, otherwise "0"
                String tooltip = null;
                // Message icons A, A give A, while A, B give 0. With no message parts, tooltip
                // stays null and no realtime icon is added.
                for (int part = listModel.getNextMessage(0); part != 0; part = listModel.getNextMessage(part)) {
                    if (tooltip != null && !tooltip.equals(listModel.getMessageIcon(part))) {
                        tooltip = "0";
                        break;
                    }
                    tooltip = listModel.getMessageIcon(part);
                }
                if (tooltip != null) {
                    // An icon that cannot be made for the name is skipped without failing the row.
                    try {
                        icons.addElement(new Icon("rt", tooltip));
                        iconTypes.addElement(new Integer(2));
                    } catch (Exception ignored) {}
                }
            }
            // In realtime mode the realtime platform is used unless it is ---. Otherwise the
            // scheduled platform is used unless it is ---, and --- in both means no platform text.
            if (this.journeys != null && !listModel.getRealtimePlatform(0, true).equals("---")) {
                columns[3] = columns[3] + "(" + LocalizedText.getText("CAL_HEUTE") + " " + LocalizedText.getText("PLATF") + " " + listModel.getRealtimePlatform(0, true).trim() + ")";
                sb.append(LocalizedText.getText("CAL_HEUTE") + " " + LocalizedText.getText("PLATF") + " " + listModel.getRealtimePlatform(0, true).trim() + "<br>");
            } else if (!listModel.getDeparturePlatform(0).equals("---")) {
                columns[3] = columns[3] + "(" + LocalizedText.getText("PLATF") + " " + listModel.getDeparturePlatform(0) + ")";
                sb.append(LocalizedText.getText("PLATF") + " " + listModel.getDeparturePlatform(0) + "<br>");
            }
            if (listModel.getDelayReason() != null && !listModel.getDelayReason().equals("---")) {
                sb.append(listModel.getDelayReason()).append("<br>");
            }
            sb.append("<br>");
            final TextCell cell;
            (cell = new TextCell(null, columns, layout)).setLabel(sb.toString());
            // Mode 0 puts the direction in a note, and mode 1 puts it in front of the free column.
            // When the direction is --- the arrival stop is used instead.
            if (!itemText.equals("---")) {
                if (DepartureListScreen.displayMode == 0) {
                    cell.setNote(LocalizedText.getText("TO") + " " + itemText);
                } else {
                    columns[3] = LocalizedText.getText("TO") + " " + itemText + " " + columns[3];
                }
            } else if (DepartureListScreen.displayMode == 0) {
                cell.setNote(LocalizedText.getText("TO") + " " + listModel.getArrivalStop(0));
            } else {
                columns[3] = LocalizedText.getText("TO") + " " + listModel.getArrivalStop(0) + " " + columns[3];
            }
            // Only the first entry at or after the refresh minute is marked with a top line, and
            // not when it is the first entry of the window.
            if (!nowMarked && LocalizedText.makeTimeValue(listModel.getDay(), listModel.getDepartureTime(0)).getMinutes() >= this.lastRefreshTime.getMinutes()) {
                nowMarked = true;
                if (index > this.firstRow) {
                    cell.setTopLineColor(16711680);
                }
            }
            // With dayOffset -1, even indexes give a remainder of -1, which is still not 0, so the
            // stripes keep alternating.
            cell.setStyle(LayoutStyles.anabKey, (this.dayOffset + index) % 2 == 0);
            cell.setLineColors(colors);
            cell.setFocusLineColors(colors);
            // The model stored here is what commandAction reads back as data. Button rows get
            // none.
            cell.setData(listModel);
            // The product icon goes first with type 0, ahead of any realtime icon of type 2.
            if (productIcons != null) {
                icons.insertElementAt(productIcons[0], 0);
                iconTypes.insertElementAt(new Integer(0), 0);
            }
            if (icons.size() != 0) {
                final Icon[] iconArray = new Icon[icons.size()];
                icons.copyInto(iconArray);
                final int[] types = new int[iconTypes.size()];
                for (int i = 0; i < types.length; ++i) {
                    types[i] = (Integer) iconTypes.elementAt(i);
                }
                cell.setElements(iconArray, null, types);
            }
            vector.addElement(cell);
            ++index;
        }
        // The later button, which commandAction treats by its after hint, closes the list on touch
        // devices.
        if (count != 0 && this.hasPointerEvents()) {
            final TextCell laterButton;
            (laterButton = new TextCell(new Icon("buttons", "LATER"), LocalizedText.getText("ANAB_AFTER"))).setHint("after");
            laterButton.setStyle(LayoutStyles.buttonType1Key);
            vector.addElement(laterButton);
        }
        final TextCell[] cells = new TextCell[vector.size()];
        vector.copyInto(cells);
        this.setItemsAt(cells, selectedIndex);
    }

    /**
     * Rebuilds only when the list was never built or was last built in a different minute, then
     * starts a timer for the next full minute.
     */
    public final void showNotify() {
        super.showNotify();
        if (this.lastRefreshTime == null || this.lastRefreshTime.getMinutes() != new TimeValue().getMinutes()) {
            this.rebuildList();
        }
        final DelayedTask delayedTask = new DelayedTask(this);
        this.refreshTimer = new Timer();
        // fire at the start of the next full minute
        this.refreshTimer.schedule(delayedTask, 60000L - new Date().getTime() % 60000L);
    }

    /**
     * Assumes showNotify ran first, since only it and onTimer set refreshTimer.
     */
    public final void hideNotify() {
        super.hideNotify();
        this.refreshTimer.cancel();
    }

    /**
     * Tests the commands in a fixed order and returns after the first match. data is the model of
     * the selected departure row, so it is null on button rows or when nothing is selected.
     */
    public final void commandAction(final Command obj, final Displayable displayable) {
        final TextCell selectedItem = this.getSelectedItem();
        ListModel data = null;
        if (selectedItem != null) {
            data = (ListModel) selectedItem.getData();
        }
        if (obj == super.backCommand) {
            Display.getDisplay(Talnolor.app).setCurrent(this.parentScreen);
            return;
        }
        // Offers the departure time of the selected entry as a time to save.
        if (obj == this.saveTimeCommand && data != null) {
            final TimeDialog timeDialog;
            (timeDialog = new TimeDialog(this.timetable.owner, this)).addSavedTime(LocalizedText.makeTimeValue(data.getDay(), data.getDepartureTime(0)));
            Talnolor.showScreen(timeDialog);
            return;
        }
        // The time button row does the same as the new time command.
        if (obj == this.newTimeCommand || (obj == ListScreen.okCommand && selectedItem != null && selectedItem.getHint() != null && selectedItem.getHint().equals("time"))) {
            Talnolor.showScreen(new TimeDialog(this.timetable.owner, this));
            return;
        }
        if (obj == this.runsCommand && data != null) {
            // Shows the service days text of the selected entry.
            Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_RUNS"), data.getServiceDays(), this));
            return;
        }
        // Selection shows the day of the selected entry in the footer, or clears the footer on
        // rows without data.
        if (obj == ListScreen.selectCommand) {
            if (data != null) {
                this.setFooterItem(new TextCell(LocalizedText.formatDate(LocalizedText.dateFromDays(data.getDay()))));
            } else {
                this.setFooterItem(new TextCell(""));
            }
            this.repaint();
            return;
        }
        // Opens a progress screen for the fetch. It is stored in a field because run() passes it
        // to fetchRealtime.
        if (obj == this.liveInfoCommand || (obj == ListScreen.okCommand && selectedItem != null && selectedItem.getHint() != null && selectedItem.getHint().equals("rt"))) {
            this.progressScreen = new ProgressScreen(LocalizedText.getText("CMD_ECHTINF"), this, this);
            Display.getDisplay(Talnolor.app).setCurrent(this.progressScreen);
            return;
        }
        // Dropping journeys and messages returns to the timetable. Realtime rebuilds have reset
        // firstRow to 0, so the timetable window restarts at its first entry.
        if (obj == this.timetableCommand) {
            this.journeys = null;
            this.messages = null;
            this.rebuildList();
            return;
        }
        // The double list command selects mode 0 and the single list command mode 1, and both
        // rebuild right away.
        if (obj == this.doubleListCommand) {
            saveDisplayMode(0);
            this.rebuildList();
            return;
        }
        if (obj == this.singleListCommand) {
            saveDisplayMode(1);
            this.rebuildList();
            return;
        }
        // Builds the stopover screen and runs its add stopover command at once.
        if (obj == this.trainCommand && data != null) {
            final StopoverScreen stopoverScreen;
            (stopoverScreen = new StopoverScreen(data, this.timetable, this)).setExtraInfo(selectedItem.getLabel());
            stopoverScreen.commandAction(stopoverScreen.cmdAddStopover, stopoverScreen);
            return;
        }
        // Acts only when the owner has a named destination; otherwise this command has no effect.
        if (obj == this.infoCommand && this.timetable.owner.destination != null && this.timetable.owner.destination.getName() != null) {
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("AN_AB_ABFAHRTEN"), this.timetable.owner.destination.getName(), this));
            return;
        }
        if (obj == ListScreen.okCommand) {
            // Ok on a departure opens its stopover screen. Ok on the rt and time rows was handled
            // above, so only the after button goes past this point.
            if (selectedItem == null || selectedItem.getHint() == null || !selectedItem.getHint().equals("after")) {
                if (data != null) {
                    final StopoverScreen stopoverScreen;
                    (stopoverScreen = new StopoverScreen(data, this.timetable, this)).setExtraInfo(selectedItem.getLabel());
                    Talnolor.showScreen(stopoverScreen);
                }
                return;
            }
            ListModel listModel;
            if (this.journeys != null) {
                listModel = (ListModel) this.journeys.elementAt(this.journeys.size() - 1);
            } else {
                // Takes the last entry of the window, clamped to the last entry: firstRow 30 with
                // 17 rows and 40 entries picks entry 39, not 46.
                listModel = this.timetable.getItem(Math.min(this.firstRow + this.visibleRows - 1, this.timetable.size() - 1));
            }
            this.selectedTime = LocalizedText.makeTimeValue(listModel.getDay(), listModel.getDepartureTime(0));
            // In realtime mode the request repeats from the last journey's time, and run() reads
            // progressScreen.
            if (this.journeys != null) {
                this.timetable.setPosition(this.selectedTime);
                this.progressScreen = new ProgressScreen(LocalizedText.getText("CMD_ECHTINF"), this, this);
                this.progressScreen.addLine(LocalizedText.getText("CONN_REQ_HINT_P2W"));
                Display.getDisplay(Talnolor.app).setCurrent(this.progressScreen);
            } else {
                // reload starting twelve hours before the last shown entry
                final TimeValue timeValue = new TimeValue();
                final long halfDayMillis = 43200000L;
                // For a last shown entry at 18:40, the position becomes 06:40 of that day.
                timeValue.setMillis(this.selectedTime.getMillis() - halfDayMillis);
                this.timetable.setPosition(timeValue);
                final int indexAt = this.timetable.indexAt(this.selectedTime);
                // This centres the last shown entry in the window. With indexAt 30 and 17 visible
                // rows, firstRow becomes 22 and the selection departure 8 of the window. Near
                // the start the offset stays 0.
                this.firstRow = Math.max(0, indexAt - this.visibleRows / 2);
                this.rebuildList();
                this.selectDeparture(indexAt - this.firstRow);
            }
        }
    }

    /**
     * Pages past the ends of the window on keypad devices when the cursor has a primary reader.
     * Every other key goes to ListScreen.
     */
    protected final void onKeyPressed(final int keyCode) {
        final int safeGameAction = ListScreen.safeGameAction(this, keyCode);
        // Key paging happens only on devices without pointer events, at the first or last row.
        if (this.timetable.getPrimaryReader() != null && safeGameAction == Canvas.UP && this.getSelectedIndex() == 0 && !this.hasPointerEvents()) {
            // At the top of the window, timetable mode steps back via seekPrevious, and if that
            // fails it shows the primary reader's message. Realtime mode only rebuilds.
            if (this.firstRow == 0) {
                if (this.journeys == null && this.timetable.seekPrevious()) {
                    --this.dayOffset;
                } else {
                    if (this.journeys == null) {
                        final StringBuffer sb;
                        (sb = new StringBuffer()).append(LocalizedText.getText("OV_NOFOUND"));
                        sb.append("\n\n");
                        sb.append(this.timetable.getPrimaryReader().getName());
                        Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), sb.toString(), this));
                        return;
                    }
                }
            } else {
                // Moving the window up one entry keeps selection index 0, which rebuildList passes
                // on, so the top row now shows the previous entry.
                --this.firstRow;
            }
            this.rebuildList();
            return;
        }
        if (this.timetable.getPrimaryReader() != null && safeGameAction == Canvas.DOWN && this.getSelectedIndex() == this.getItemCount() - 1 && !this.hasPointerEvents()) {
            int total;
            if (this.journeys == null) {
                total = this.timetable.size();
            } else {
                total = this.journeys.size();
            }
            // Comparing firstRow plus the selected index with the last entry assumes no
            // button rows sit above the entries. That holds here because this branch runs only
            // without pointer events, where no buttons are added.
            if (this.firstRow + this.getSelectedIndex() == total - 1) {
                if (this.journeys == null && this.timetable.seekNext()) {
                    ++this.dayOffset;
                    // After loading the next range, the window shows its last visibleRows entries:
                    // 40 entries and 17 rows give firstRow 23.
                    this.firstRow = Math.max(0, this.timetable.size() - this.visibleRows);
                } else {
                    if (this.journeys == null) {
                        final StringBuffer sb;
                        (sb = new StringBuffer()).append(LocalizedText.getText("OV_NOFOUND"));
                        sb.append("\n\n");
                        sb.append(this.timetable.getPrimaryReader().getName());
                        Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), sb.toString(), this));
                        return;
                    }
                }
            } else {
                // In realtime mode rebuildList resets firstRow to 0, so this step only moves the
                // window in timetable mode.
                ++this.firstRow;
            }
            this.rebuildList();
            // The selection returns to the bottom row, so further presses keep paging.
            this.setSelectedIndex(this.getItemCount() - 1);
            return;
        }
        super.onKeyPressed(keyCode);
    }

    /**
     * Refreshes the list once a minute so the header time and the now marker stay current.
     */
    public final void onTimer(final int selection) {
        this.rebuildList();
        final DelayedTask delayedTask = new DelayedTask(this);
        // The timer whose task has just run is cancelled, so its thread ends.
        this.refreshTimer.cancel();
        this.refreshTimer = new Timer();
        // At 12500 ms past a minute, the delay is 60000 - 12500 = 47500 ms, so the next refresh
        // also lands on a minute boundary.
        this.refreshTimer.schedule(delayedTask, 60000L - new Date().getTime() % 60000L);
    }

    /**
     * Recomputes the window size from the new height, for example 1 + 300 / 20 = 16, and rebuilds
     * only when the size changed.
     */
    protected final void sizeChanged(final int width, final int height) {
        final int rows = 1 + height / new TextCell("").getHeight();
        if (this.visibleRows != rows) {
            this.visibleRows = rows;
            this.rebuildList();
        }
        super.sizeChanged(width, height);
    }

    /**
     * Sends the realtime request for the cursor position, then shows the rebuilt list, a message
     * screen or an error screen.
     */
    public final void fetchRealtime(final ProgressScreen progress) {
        // Three progress steps: URL built, response received, response parsed.
        progress.addSegment(3);
        // Global messages of an earlier fetch are dropped, so only this response's are shown.
        this.messages = null;
        final UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_EZ_SERVER"), (String) Talnolor.config.get("URL_EZ_DOCUMENT"));
        Talnolor.addClientHeaders(urlBuilder);
        // Extra fixed parameters come in pairs URL_EZ_KEY_n and URL_EZ_VAL_n, read from 0 up to
        // the first missing key.
        for (int i = 0; Talnolor.config.containsKey("URL_EZ_KEY_" + i); ++i) {
            urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_" + i), (String) Talnolor.config.get("URL_EZ_VAL_" + i));
        }
        // hhmmOf packs hours and minutes, so 1905 is sent as 19:05. Hours pass through % 24, so
        // 2530 is sent as 01:30.
        final int hhmmOf = LocalizedText.hhmmOf(this.timetable.position);
        final StringBuffer sb;
        (sb = new StringBuffer()).append(hhmmOf / 100 % 24 < 10 ? "0" : "").append(hhmmOf / 100 % 24).append(":").append(hhmmOf % 100 < 10 ? "0" : "").append(hhmmOf % 100);
        urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_TIME"), sb.toString());
        final StringBuffer dateBuffer = new StringBuffer();
        final int day;
        // Day 7 with month index 2 gives 07.03. followed by the year. Calendar counts months from
        // 0, hence the +1.
        if ((day = this.timetable.position.getField(Calendar.DATE)) < 10) {
            dateBuffer.append("0");
        }
        dateBuffer.append(day).append(".");
        final int month;
        if ((month = this.timetable.position.getField(Calendar.MONTH) + 1) < 10) {
            dateBuffer.append("0");
        }
        dateBuffer.append(month).append(".").append(this.timetable.position.getField(Calendar.YEAR));
        urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_DATE"), dateBuffer.toString());
        urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_STATION"), this.timetable.owner.origin.getInfo());
        // The owner's remark is sent as the product filter when it is not empty. Otherwise a fixed
        // default filter is sent.
        if (!this.timetable.owner.remark.equals("")) {
            urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), this.timetable.owner.remark);
        } else {
            urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), "11111111111111");
        }
        if (this.timetable.owner.label != null) {
            urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_TEXTF"), this.timetable.owner.label);
        }
        // Only the first intermediate stop filters the request. parseInt also normalises a numeric
        // id, so 00123 is sent as 123.
        if (this.timetable.owner.intermediates != null) {
            // numeric ids go as station id, anything else as triple id
            try {
                urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_LOCF_STID"), "" + Integer.parseInt(this.timetable.owner.intermediates[0].getInfo()));
            } catch (Exception ex) {
                urlBuilder.setParameter((String) Talnolor.config.get("URL_EZ_KEY_LOCF_TRIPLEID"), this.timetable.owner.intermediates[0].getInfo());
            }
        }
        progress.updateLastSegment(1);
        // After a cancelled request or a failed parse the code still falls through and rebuilds
        // the list. A parse failure clears journeys, so the timetable view returns. A failed
        // request leaves its error screen current, which returns to this list.
        request: {
            final byte[] response;
            try {
                // A failure that is not an abort shows the error screen and returns without
                // rebuilding. An abort leaves the block and rebuilds.
                response = HttpClient.fetch(LocalizedText.substituteLang(urlBuilder.toUrl()), progress);
            } catch (InetException ex) {
                if (!progress.isAborted()) {
                    Talnolor.showScreen(ex.toErrorScreen(this));
                    return;
                }
                break request;
            }
            progress.updateLastSegment(2);
            final XmlParser parser = new XmlParser(this);
            try {
                // Parsing replaces journeys through startDocument. A failure clears journeys, so
                // the list falls back to timetable rows.
                parser.parse(response);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.journeys = null;
                break request;
            }
            progress.updateLastSegment(3);
            progress.finishSegment();
        }
        this.rebuildList();
        // The selection moves to the first departure row, past any button rows.
        this.selectDeparture(0);
        // Global messages are shown in a LinkScreen ahead of the list, joined with blank lines in
        // Hashtable enumeration order, which is unspecified.
        if (this.messages != null) {
            String text = "";
            final Enumeration elements = this.messages.elements();
            while (elements.hasMoreElements()) {
                text = text + elements.nextElement() + "\n\n";
            }
            Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CMD_ECHTINF"), text, this));
            return;
        }
        Display.getDisplay(Talnolor.app).setCurrent(this);
    }

    /**
     * Uses progressScreen, which commandAction sets just before showing it.
     */
    public final void run() {
        this.fetchRealtime(this.progressScreen);
    }

    public final void startDocument() {
        // Starts a fresh realtime result. journeys must be non-null before any "Journey" element
        // reaches handleElement, since both it and parseJourney use the vector. The position is
        // kept as selectedTime for endDocument.
        this.journeys = new Vector();
        this.selectedTime = this.timetable.position;
    }

    /**
     * Handles one parsed element and its attributes: a journey, a message, or an error that
     * discards the result. It returns false for every element.
     */
    public final boolean handleElement(final String element, final Hashtable hashtable) {
        if (element.equals("Journey")) {
            final ListModel journey;
            if ((journey = this.parseJourney(hashtable)) != null) {
                this.journeys.addElement(journey);
            }
        } else if (element.equals("HIMMessage")) {
            // The presence of a global key marks the message as global, whatever its value.
            boolean global = false;
            String header = "";
            String lead = "";
            String display = "";
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final String value = (String) hashtable.get(key);
                if (key.equals("header")) {
                    header = value;
                } else if (key.equals("lead")) {
                    lead = value;
                } else if (key.equals("display")) {
                    display = value;
                } else if (key.equals("global")) {
                    global = true;
                }
            }
            final StringBuffer sb;
            (sb = new StringBuffer()).append("<b>").append(header).append("</b><br>").append(lead);
            final String text = sb.toString();
            if (global) {
                if (this.messages == null) {
                    this.messages = new Hashtable();
                }
                this.messages.put(header, text);
            } else if (this.journeys != null && this.journeys.size() >= 1) {
                // attach the message to the journey parsed last
                final SelectionItem selectionItem = (SelectionItem) this.journeys.lastElement();
                final String[] entry = {header, lead, display};
                if (selectionItem.messages == null) {
                    selectionItem.messages = new Vector();
                }
                selectionItem.messages.addElement(entry);
            }
        } else if (element.equals("Err")) {
            // An Err element drops every journey read so far. Its attribute values go only to
            // standard output.
            this.journeys = null;
            final Enumeration elements = hashtable.elements();
            while (elements.hasMoreElements()) {
                System.out.println(elements.nextElement());
            }
        }
        return false;
    }

    /**
     * Restores the cursor to the position saved in startDocument, undoing the move parseJourney
     * makes for the first journey.
     */
    public final void endDocument() {
        if (this.selectedTime != null) {
            this.timetable.setPosition(this.selectedTime);
        }
    }

    /**
     * Turns one Journey element's attributes into a SelectionItem with defaults for missing
     * fields. It returns null when the time or date cannot be parsed, and handleElement then skips
     * the journey.
     */
    private ListModel parseJourney(final Hashtable hashtable) {
        final TimeValue timeValue = new TimeValue();
        String newPlatform = "---";
        String platform = "---";
        String target = "---";
        String product = "";
        String delayReason = "---";
        String info = LocalizedText.getText("NO_VT_INFO");
        String depStation = this.timetable.owner.origin.getName();
        int delay = -1;
        int time = 0;
        int day = LocalizedText.dayNumber(timeValue);
        if (hashtable.get("fpTime") != null) {
            try {
                final String[] parts = Codec.split((String) hashtable.get("fpTime"), ":");
                // 07:05 gives time 705 and sets hour 7 and minute 5 on timeValue. A missing fpTime
                // keeps time 0.
                time = Integer.parseInt(parts[0] + parts[1]);
                timeValue.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                timeValue.setField(Calendar.MINUTE, Integer.parseInt(parts[1]));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        if (hashtable.get("fpDate") != null) {
            try {
                final String[] parts = Codec.split((String) hashtable.get("fpDate"), ".");
                timeValue.setField(Calendar.DATE, Integer.parseInt(parts[0]));
                timeValue.setField(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
                int year;
                // two-digit years are taken as 20xx
                if ((year = Integer.parseInt(parts[2])) < 2000) {
                    year += 2000;
                }
                timeValue.setField(Calendar.YEAR, year);
                // day is recomputed from the parsed date. Without fpDate it stays the day of the
                // fresh TimeValue.
                day = LocalizedText.dayNumber(timeValue);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        String delayText = null;
        // e_delay is preferred over delay. cancel becomes -2, a missing or empty value leaves -1,
        // and anything else goes through parseIntOrCode.
        if (hashtable.get("e_delay") != null) {
            delayText = (String) hashtable.get("e_delay");
        } else if (hashtable.get("delay") != null) {
            delayText = (String) hashtable.get("delay");
        }
        if (delayText != null && delayText.length() != 0) {
            if (delayText.equals("cancel")) {
                delay = -2;
            } else {
                delay = Codec.parseIntOrCode(delayText);
            }
        }
        if (hashtable.get("newpl") != null) {
            newPlatform = (String) hashtable.get("newpl");
        }
        if (hashtable.get("platform") != null) {
            platform = (String) hashtable.get("platform");
        }
        if (hashtable.get("targetLoc") != null) {
            target = (String) hashtable.get("targetLoc");
        }
        if (hashtable.get("delayReason") != null) {
            delayReason = (String) hashtable.get("delayReason");
        }
        if (hashtable.get("depStation") != null) {
            depStation = (String) hashtable.get("depStation");
        }
        if (hashtable.get("prod") != null) {
            product = (String) hashtable.get("prod");
        }
        // The first journey moves the cursor to its time, so the lookup below searches the range
        // around it. endDocument later restores the saved position.
        if (this.journeys.size() == 0) {
            this.timetable.setPosition(timeValue);
        }
        // take title and labels from the matching timetable entry
        String[] labels = null;
        boolean found = false;
        // Scans forward from the entry at that time and takes the first one with the same trimmed
        // product and departure time. Without a match, info keeps its default text and labels
        // stays null.
        for (int index = this.timetable.indexAt(timeValue); !found && index < this.timetable.size(); ++index) {
            final ListModel listModel;
            if ((listModel = this.timetable.getItem(index)).getPaddedProduct(0).trim().equals(product) && listModel.getDepartureTime(0) == time) {
                found = true;
                info = listModel.getServiceDays();
                labels = new String[listModel.getAttributeCount(0)];
                for (int i = 0; i < listModel.getAttributeCount(0); ++i) {
                    labels[i] = listModel.getAttribute(0, i);
                }
            }
        }
        return new SelectionItem(depStation, target, product, platform, day, time, newPlatform, delay, delayReason, info, labels);
    }

    /**
     * Writes the mode to the DisplayModus store and updates the shared static, so the next rebuild
     * and every new screen use it.
     */
    private static void saveDisplayMode(final int mode) {
        RecordCache.getStore("DisplayModus").putString("modus", "" + mode);
        DepartureListScreen.displayMode = mode;
    }

    /**
     * True while realtime journeys, rather than timetable entries, back the list.
     */
    public final boolean isRealtimeView() {
        return this.journeys != null;
    }
}
