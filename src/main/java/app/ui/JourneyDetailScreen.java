/*
 * Builds and runs the detail screen for one journey: a list of cells for every leg (trip, footpath
 * or transfer), the service messages, and action buttons, colored by realtime delay state.
 * rebuildList turns the ListModel into TextCells and tags each with a hint string and data
 * (usually an Integer leg index); commandAction reads those hints and data to decide where a
 * selection leads. Slow work (syncing requests, fetching footpath data, loading stopovers) is
 * deferred: commandAction sets pendingAction and shows a ProgressScreen, and run() performs that
 * work and then re-enters commandAction or redisplays this screen. A one-shot Timer created in
 * showNotify and onTimer rebuilds the list at each full minute so the header clock and the "now"
 * marker stay current.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// ==================================================================
// DETAILANSICHT EINER VERBINDUNG
// Zeigt alle Infos mit Realtime-Daten und Zwischenstation-Verwaltung
// ==================================================================
public final class JourneyDetailScreen extends ListScreen
        implements DirectionListener, SelectionListener, Runnable, CommandListener {

    // ---------- Commands ----------
    private Command saveTimeCommand = new Command(LocalizedText.getText("CMD_SAVETIME"), Command.SCREEN, 7);    // Zeit speichern
    /**
     * Never added to the menu in the constructor; okCommand forwards station-type cells (hints
     * "so…", "dep", "arr") here through commandAction.
     */
    private Command locationCommand = new Command(LocalizedText.getText("DET_LOCATION"), Command.SCREEN, 8);    // Haltestelle anzeigen
    private Command wapCommand = new Command(LocalizedText.getText("CMD_WAP"), Command.SCREEN, 5);              // Ticket bestellen
    private Command runsCommand = new Command(LocalizedText.getText("CMD_RUNS"), Command.SCREEN, 9);            // Verkehrstage anzeigen
    private Command realtimeCommand = new Command(LocalizedText.getText("CMD_ECHTINF"), Command.SCREEN, 4);     // Echtzeit-Info aktualisieren
    private Command calendarCommand = new Command(LocalizedText.getText("CMD_SAVE_CALEN"), Command.SCREEN, 6);  // In Kalender speichern
    /**
     * Neither stopover command is added to the menu; both are reached only through the "ein"/"aus"
     * list buttons via okCommand.
     */
    private Command stopoverOnCommand = new Command(LocalizedText.getText("CMD_STOPOVER_EIN"), Command.SCREEN, 7);  // Alle Zwischenstationen anzeigen
    private Command stopoverOffCommand = new Command(LocalizedText.getText("CMD_STOPOVER_AUS"), Command.SCREEN, 7); // Zwischen-Stationen wieder ausblenden
    private Command trainCommand = new Command(LocalizedText.getText("TRAIN_EIN"), Command.SCREEN, 8);          // Zuginformationen anzeigen
    /**
     * Swaps the owner's origin and destination on the start screen to ask for a return journey.
     */
    private Command backConnectionCommand = new Command(LocalizedText.getText("CMD_CR_BACKCON"), Command.SCREEN, 10); // Rückverbindung

    // ---------- Datenobjekte ----------
    private ListModel journey;          // Hauptmodell der Verbindung
    /**
     * Owner of the request; supplies origin, destination, the primary reader and findMatching for
     * footpath routes.
     */
    private RouteCursor context;        // Kontext für Navigation
    /**
     * Target of the back command and key; also passed to TimeDialog and SyncScreen, and checked
     * for ConnectionOverview before realtime and save-time actions.
     */
    private Displayable parentDisplayable; // Übergeordneter Screen (zum Zurückgehen)

    // ---------- UI-Elemente ----------
    private TextCell[] headerCells;          // Header-Zellen
    /**
     * A cancelled java.util.Timer cannot schedule again, so showNotify and onTimer always create a
     * fresh one.
     */
    private Timer refreshTimer = null;  // Timer für Refresh alle Minuten

    // ---------- Grafiken ----------
    private Hashtable productPictures = null;
    /**
     * Strip image cut into product icons; productPictures maps a lowercase product name or
     * category, or "fuss", "transfer", "unknown", to a string index parsed as an int.
     */
    private Image productsImage = null;
    /**
     * realtimePictures maps a service-message icon key to an index into realtimeImage; a missing
     * key or image leaves that message without an icon.
     */
    private Hashtable realtimePictures = null;
    private Image realtimeImage = null;

    // ---------- Layout-Vorlagen ----------
    private String[] headerTexts = {LocalizedText.getText("DET_SHORT"), ""};
    /**
     * One alignment per header text: the localized title and the clock string in headerTexts[1].
     */
    private String[] alignments = {"BL", "BR"};
    /**
     * Three-column layout for departure and arrival rows: time, a blank delay column and the stop
     * name.
     */
    private String[] timeFormats = {" R00:00", "  ", "  "};      // Zeit, Verspätung, Info rechts
    /**
     * Used instead of timeFormats when realtime data is present, so the second column shows the
     * delay text.
     */
    private String[] delayFormats = {" R00:00", "BR+00", "  "};  // Mit Verspätungsspalte
    /**
     * Single left-aligned column used by leg header, summary and transfer cells.
     */
    private String[] sideLabels = {" L"};

    // ---------- Farben für Verspätungen ----------
    private int[] delayGreenColors = {0, 43520, 0};
    /**
     * Each color array has one entry per column of delayFormats; only the middle (delay) entry
     * differs between the green, red and yellow sets, and the Alt arrays serve as the focused-row
     * colors.
     */
    private int[] delayRedColors = {0, 16711680, 0};
    private int[] delayYellowColors = {0, 16768256, 0};      // Keine Echtzeitangabe
    private int[] delayYellowColorsAlt = {0, 16768256, 0};
    /**
     * One entry, applied to single-column cells of a cancelled trip and its replacement notice.
     */
    private int[] cancelLineColors = {16711680};             // Rot - Fahrt entfällt
    private int[] delayGreenColorsAlt = {0, 43520, 0};
    private int[] delayRedColorsAlt = {0, 16711680, 0};

    // ---------- Navigation & Status ----------
    private boolean replaceReady;       // Anfragen bereits synchronisiert?
    /**
     * Set by run() after a footpath fetch attempt so the re-entered okCommand does not start
     * another fetch; cleared once the footpath is shown.
     */
    private boolean footpathLoaded;     // Fußwegdaten bereits geladen?
    /**
     * When true, rebuildList lists every intermediate stop instead of departure and arrival rows;
     * forced back to false while the journey is incomplete.
     */
    private boolean stopoverExpanded;   // Alle Zwischenstationen angezeigt?
    /**
     * Selects the work run() does: 1 syncs requests, 2 loads stopovers, 3 loads footpath data, and
     * 0 (the initial value) opens the ticket URL.
     */
    private int pendingAction;          // Was soll nach Synchronisation passieren?
    /**
     * Progress display handed to the loaders in run() so they can report segments.
     */
    private ProgressScreen progressScreen; // Wartebildschirm

    /** Konstruktor - erstellt den Screen und zeigt die Verbindung an */
    public JourneyDetailScreen(ListModel journey, RouteCursor context, Displayable parent) {
        // The list stays empty until showNotify calls rebuildList.
        this.replaceReady = false;
        this.footpathLoaded = false;
        this.stopoverExpanded = false;
        this.parentDisplayable = parent;
        this.journey = journey;
        this.context = context;

        // Commands hinzufügen
        addCommand(okCommand);
        addCommand(backCommand);
        addCommand(this.saveTimeCommand);

        // Train-Info nur wenn Server vorhanden
        if (Talnolor.hasTrServer()) {
            addCommand(this.trainCommand);
        }

        addCommand(this.backConnectionCommand);

        // Echtzeit-Info wie der Button in der Liste
        if (Talnolor.hasRealtimeServer() || Talnolor.hasTalnolorServer()) {
            addCommand(this.realtimeCommand);
        }

        // Ticket - nur wenn Server vorhanden
        if (Talnolor.hasWapServer()) {
            addCommand(this.wapCommand);
        }

        addCommand(this.runsCommand);

        // Kalender nur wenn PIM-API vorhanden
        if (System.getProperty("microedition.pim.version") != null) {
            // The calendar command is offered only when the JSR-75 PIM system property is present.
            addCommand(this.calendarCommand);
        }

        setCommandListener(this);
        // Turns off the base list's row styling and wrap-around; rows get explicit styles in
        // rebuildList.
        this.styleRows = false;
        this.wrapAround = false;

        // Grafiken laden
        this.productsImage = null;
        // A failed image load leaves the field null; createProductIcon then throws and rebuildList
        // shows the leg without an icon.
        try {
            this.productsImage = Image.createImage("/products.png");
        } catch (Exception e) {}
        this.productPictures = LocalizedText.loadProperties("productpics");

        this.realtimeImage = null;
        try {
            this.realtimeImage = Image.createImage("/rt.png");
        } catch (Exception e2) {}
        this.realtimePictures = LocalizedText.loadProperties("rt");

        // Header-Zelle mit Zeit erstellen
        this.headerCells = new TextCell[1];
        Icon[] headerIcons = {new Icon(Talnolor.logoImage)};
        this.headerCells[0] = new TextCell(headerIcons, this.headerTexts, this.alignments);
        this.headerCells[0].setBottomLineColor(16711680); // Roter Strich unten
        this.headerTexts[1] = LocalizedText.formatTimeOf(new TimeValue());
        setHeaderItems(this.headerCells);
        // Empty placeholder; the select command replaces it with date and platform details of the
        // chosen row.
        setFooterItem(new TextCell(""));
    }

    /** Erstellt alle Listenelemente neu - die Hauptlogik des Screens */
    private synchronized void rebuildList() {
        // A journey of one non-trip leg (for example a pure walk) hides trip-only commands and the
        // stopover button.
        boolean singleLeg = false;
        // Front-of-list position for replacement-service notices, so they appear above all legs in
        // leg order.
        int insertPos = 0;

        // Wenn nur ein Abschnitt ohne Fahrt, Commands entfernen
        if (this.journey.getCount() == 1 && this.journey.getItemType(0) != 2) {
            // These commands are never added back, so once hidden they stay hidden for this
            // screen.
            singleLeg = true;
            removeCommand(this.wapCommand);
            removeCommand(this.saveTimeCommand);
            removeCommand(this.realtimeCommand);
            removeCommand(this.runsCommand);
            removeCommand(this.calendarCommand);
        }

        // Prüfen ob Zwischenstationen überhaupt verfügbar
        if (this.stopoverExpanded && !this.journey.isComplete()) {
            // Stopovers can only be expanded while the model reports complete data, e.g. after
            // journey.reset() they fall back to the collapsed view.
            this.stopoverExpanded = false;
        }

        // Remembered so setItemsAt can restore the cursor after the list is replaced.
        int oldIndex = this.getSelectedIndex();
        Vector cells = new Vector();
        // Reference time for the red "now" line; the first item whose time is not before this
        // minute gets it.
        TimeValue now = new TimeValue(); // Aktuelle Zeit für Farbcodierung
        this.headerTexts[1] = LocalizedText.formatTimeOf(now);
        // Ensures at most one item in the whole list gets the "now" marker.
        boolean nowFlag = false;

        // ========== HAUPTSCHLEIFE: Alle Elemente der Verbindung durchgehen ==========
        for (int leg = 0; leg < this.journey.getCount(); leg++) {
            int type = this.journey.getItemType(leg);
            Icon[] icons = null;
            try {
                // Any failure building the icon leaves icons null, and the cells below are built
                // without one.
                icons = new Icon[]{createProductIcon(leg)};
            } catch (Exception e3) {}

            // Type 2 is a public-transport trip; types 1, 3 and 4 are footpaths and transfers
            // handled further down.
            if (type == 2) {
                // ========== NORMALE ÖPNV-FAHRT ==========
                boolean cancelled = false;

                // Gleisnummern formatieren
                String depPlatform = this.journey.getDeparturePlatform(leg);
                // "---" marks a missing value throughout the model; only real platforms get the
                // localized prefix.
                if (!depPlatform.equals("---")) {
                    depPlatform = new StringBuffer().append(LocalizedText.getText("PLATF")).append(" ").append(depPlatform).toString();
                }
                String arrPlatform = this.journey.getArrivalPlatform(leg);
                if (!arrPlatform.equals("---")) {
                    arrPlatform = new StringBuffer().append(LocalizedText.getText("PLATF")).append(" ").append(arrPlatform).toString();
                }

                // Echtzeit-Status abfragen
                int statusDep = RealtimeLoader.getStatus(this.journey, leg, true);
                int statusArr = RealtimeLoader.getStatus(this.journey, leg, false);
                // Departure and arrival realtime states are merged; -2 means the trip is cancelled
                // and -3 is treated as no realtime data, which suppresses the delay column below.
                int statusOverall = RealtimeLoader.mergeStatus(statusDep, statusArr);

                if (statusOverall == -2) {
                    cancelled = true; // Fahrt entfällt!
                }

                // Beschreibung der Fahrt aufbauen
                String direction = this.journey.getDirection(leg);
                String compactName = this.journey.getCompactText(leg);
                StringBuffer mainLabel = new StringBuffer();
                // Labels use a small HTML-like markup (<b>, <br>) and become the detail text shown
                // when the row is opened.
                mainLabel.append("<b>").append(compactName).append("</b><br><br>");
                if (!direction.equals("---")) {
                    mainLabel.append(new StringBuffer().append(LocalizedText.getText("TO")).append(" ").append(direction).toString()).append("<br><br>");
                }
                if (cancelled) {
                    // A cancelled trip gets a notice cell only when the realtime loader names a
                    // replacement product; opening it (hint "replace") shows the trip in compact
                    // mode.
                    String replacement = RealtimeLoader.getProductName(this.journey, leg);
                    if (replacement != null) {
                        // Hinweis auf Ersatzverkehr
                        String msg = LocalizedText.format("REPLACE", new String[]{compactName, replacement, this.journey.getDepartureStop(leg), this.journey.getArrivalStop(leg)});
                        TextCell replaceCell = new TextCell(msg);
                        replaceCell.setLabel(msg);
                        replaceCell.setStyle("TA_LIST_BUTTON", leg % 2 == 0);
                        replaceCell.setHint("replace");
                        replaceCell.setData(new Integer(leg));
                        replaceCell.setLineColors(cancelLineColors);
                        replaceCell.setFocusLineColors(cancelLineColors);
                        // Inserted instead of appended so every replacement notice collects at the
                        // top; with two cancelled legs the notices land at positions 0 and 1.
                        cells.insertElementAt(replaceCell, insertPos);
                        insertPos++;
                    }
                    mainLabel.append("<b>").append(LocalizedText.getText("RT_CANCEL")).append("<br><br>");
                }

                // Einträge zur Fahrt auflisten
                int stopCount = this.journey.getAttributeCount(leg);
                String stopList = "";
                // Each attribute string must have at least two characters: the first two are a
                // code, collected into stopList and shown bold, the rest is its text.
                for (int j = 0; j < stopCount; j++) {
                    String stopLabel = this.journey.getAttribute(leg, j);
                    stopList = new StringBuffer().append(stopList).append(stopLabel.substring(0, 2)).append(" ").toString();
                    mainLabel.append(new StringBuffer().append("<b>").append(stopLabel.substring(0, 2)).append("</b>").append(stopLabel.substring(2)).append("<br>").toString());
                }

                // Leg header row with the product icon; hint "info" opens the trip's stopover
                // screen.
                TextCell cell2 = new TextCell(icons, new String[]{compactName}, this.sideLabels);
                cell2.setStyle("TA_GROUP_DETAIL_TOP", leg % 2 == 0);
                cell2.setHint("info");

                // Erste noch nicht vergangene Position markieren
                if (!nowFlag && !this.stopoverExpanded && LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(leg)).getMinutes() >= now.getMinutes()) {
                    // Only in the collapsed view does the header compete for the marker, by the
                    // leg's departure time; in expanded view the stopover rows take it.
                    nowFlag = true;
                    cell2.setTopLineColor(16711680);
                }
                // The label is captured now, before mainLabel is reused for the departure and
                // arrival rows.
                cell2.setLabel(mainLabel.toString());
                cell2.setData(new Integer(leg));
                cells.addElement(cell2);

                // Zweite Zeile: Richtung oder Einträge
                String[] stopStr = {""};
                // Second row shows the direction if known, otherwise the attribute codes, or the
                // cancel text for a cancelled trip.
                String destination = this.journey.getDirection(leg);
                if (!destination.equals("---")) {
                    stopStr[0] = new StringBuffer().append(LocalizedText.getText("TO")).append(" ").append(destination).toString();
                } else {
                    stopStr[0] = stopList;
                }
                if (cancelled) {
                    stopStr[0] = LocalizedText.getText("RT_CANCEL");
                }
                TextCell summaryCell = new TextCell(icons, stopStr, this.sideLabels);
                summaryCell.setStyle(LayoutStyles.groupMemberKey, leg % 2 == 0);
                if (cancelled) {
                    summaryCell.setLineColors(this.cancelLineColors);
                    summaryCell.setFocusLineColors(this.cancelLineColors);
                }
                // The summary row is kept when it has text, or when the icon is taller than the
                // row so the icon still has room.
                if (!stopStr[0].equals("") || icons != null && icons[0].getImageHeight() > summaryCell.getHeight()) {
                    summaryCell.setHint("top");
                    summaryCell.setLabel(mainLabel.toString());
                    summaryCell.setShifted(true);
                    summaryCell.setData(new Integer(leg));
                    cells.addElement(summaryCell);
                }

                // Detailansicht mit Zwischenstationen (wenn expandiert)
                if (this.stopoverExpanded) {
                    // Stopover rows are the model's stored TextCells, reused across rebuilds
                    // rather than created here.
                    Vector stopovers = this.journey.getItemList(leg);
                    if (stopovers != null) {
                        int idx = this.journey.getFirstIndex(leg);
                        // Walks only the leg's slice from getFirstIndex to getLastIndex; -1 as
                        // first index means the leg has no stored stops.
                        while (idx != -1 && idx <= this.journey.getLastIndex(leg)) {
                            TextCell stopCell = (TextCell) stopovers.elementAt(idx);
                            // Stopover data is a Vector of station name, stop id Integer and
                            // time. The time at element 2 is needed for the "now" mark.
                            if (!nowFlag && stopCell.getData() != null && ((Vector) stopCell.getData()).size() >= 3 && ((TimeValue) ((Vector) stopCell.getData()).elementAt(2)).getMinutes() >= now.getMinutes()) {
                                // The first stop at or after now gets the marker, except the very
                                // first stored stop (index 0).
                                nowFlag = true;
                                if (idx > 0) {
                                    stopCell.setTopLineColor(16711680);
                                }
                            } else {
                                // Clears a marker left on a reused cell by an earlier rebuild,
                                // since the current time may have moved on.
                                stopCell.setTopLineColor(-1);
                            }
                            // The last stop of the leg closes the group visually; the third
                            // argument is passed as false for every stopover row.
                            if (idx == this.journey.getLastIndex(leg)) {
                                stopCell.setStyle(LayoutStyles.groupLastKey, leg % 2 == 0, false);
                            } else {
                                stopCell.setStyle(LayoutStyles.groupMemberKey, leg % 2 == 0, false);
                            }
                            cells.addElement(stopCell);
                            idx++;
                        }
                    }
                } else {
                    // ========== ABFAHRT-ZELLE ==========
                    String[] depTexts = {LocalizedText.formatTime(this.journey.getDepartureTime(leg)), "", this.journey.getDepartureStop(leg)};
                    // Departure row of a collapsed trip; hint "dep" makes select show date and
                    // platform and ok open the station.
                    TextCell departureCell = new TextCell(null, depTexts, this.timeFormats);
                    departureCell.setStyle(LayoutStyles.groupMemberKey, leg % 2 == 0);
                    // Per-end status picks the color of this row, while statusOverall only decides
                    // whether the delay column is shown.
                    int depStatus = RealtimeLoader.getStatus(this.journey, leg, true);
                    int arrStatus = RealtimeLoader.getStatus(this.journey, leg, false);

                    // Verspätungsfarben setzen
                    if (statusOverall != -3 && !cancelled) {
                        // The delay text goes into depTexts[1], the column the delay layout adds
                        // between time and stop.
                        departureCell.setLineStyles(this.delayFormats);
                        depTexts[1] = RealtimeLoader.getStatusText(this.journey, leg, true);
                        // -1 gets the yellow set, shown when there is no realtime value for this
                        // end.
                        if (depStatus == -1) {
                            departureCell.setLineColors(this.delayYellowColors);
                            departureCell.setFocusLineColors(this.delayYellowColorsAlt);
                        } else if (Codec.colorFor(depStatus) == 16711680) {
                            departureCell.setLineColors(this.delayRedColors);
                            departureCell.setFocusLineColors(this.delayRedColorsAlt);
                        } else {
                            departureCell.setLineColors(this.delayGreenColors);
                            departureCell.setFocusLineColors(this.delayGreenColorsAlt);
                        }
                    }
                    departureCell.setHint("dep");
                    // mainLabel is reset and rebuilt as the departure detail: time, delay text,
                    // date, remark, platform and realtime stand.
                    mainLabel.setLength(0);
                    mainLabel.append(LocalizedText.formatTime(this.journey.getDepartureTime(leg))).append(" ");
                    mainLabel.append(RealtimeLoader.getStatusText(this.journey, leg, true)).append(" ");
                    mainLabel.append(LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(leg))));
                    if (!RealtimeLoader.getRemark(this.journey, leg, true).equals("")) {
                        mainLabel.append("<br>").append(RealtimeLoader.getRemark(this.journey, leg, true));
                    }
                    // A realtime platform replaces the timetable one and is prefixed with the
                    // CAL_HEUTE text to mark it as current.
                    String depDetail = RealtimeLoader.getPlatform(this.journey, leg, true);
                    if (!depDetail.equals("---")) {
                        depPlatform = new StringBuffer().append(LocalizedText.getText("CAL_HEUTE")).append(" ").append(LocalizedText.getText("PLATF")).append(" ").append(depDetail).toString();
                    }
                    if (!depPlatform.equals("---")) {
                        mainLabel.append("<br><br>").append(depPlatform);
                    }
                    // Adds the realtime stand time only when the journey has realtime data.
                    mainLabel.append(getRealtimeStandText());
                    departureCell.setLabel(mainLabel.toString());
                    departureCell.setData(new Integer(leg));
                    cells.addElement(departureCell);

                    // ========== ANKUNFT-ZELLE ==========
                    String[] arrTexts = {LocalizedText.formatTime(this.journey.getArrivalTime(leg)), "", this.journey.getArrivalStop(leg)};
                    // Arrival row mirrors the departure row but closes the leg group with
                    // groupLastKey.
                    TextCell arrivalCell = new TextCell(null, arrTexts, this.timeFormats);
                    arrivalCell.setStyle(LayoutStyles.groupLastKey, leg % 2 == 0);
                    if (statusOverall != -3 && !cancelled) {
                        arrivalCell.setLineStyles(this.delayFormats);
                        arrTexts[1] = RealtimeLoader.getStatusText(this.journey, leg, false);
                        if (arrStatus == -1) {
                            arrivalCell.setLineColors(this.delayYellowColors);
                            arrivalCell.setFocusLineColors(this.delayYellowColorsAlt);
                        } else if (Codec.colorFor(arrStatus) == 16711680) {
                            arrivalCell.setLineColors(this.delayRedColors);
                            arrivalCell.setFocusLineColors(this.delayRedColorsAlt);
                        } else {
                            arrivalCell.setLineColors(this.delayGreenColors);
                            arrivalCell.setFocusLineColors(this.delayGreenColorsAlt);
                        }
                    }
                    arrivalCell.setHint("arr");
                    // In collapsed view the arrival can take the marker when the departure time
                    // was already past, e.g. a ride still under way.
                    if (!nowFlag && LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getArrivalTime(leg)).getMinutes() >= now.getMinutes()) {
                        nowFlag = true;
                        arrivalCell.setTopLineColor(16711680);
                    }
                    mainLabel.setLength(0);
                    mainLabel.append(LocalizedText.formatTime(this.journey.getArrivalTime(leg))).append(" ");
                    mainLabel.append(RealtimeLoader.getStatusText(this.journey, leg, false)).append(" ");
                    mainLabel.append(LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getArrivalTime(leg))));
                    if (!RealtimeLoader.getRemark(this.journey, leg, false).equals("")) {
                        mainLabel.append("<br>").append(RealtimeLoader.getRemark(this.journey, leg, false));
                    }
                    String arrDetail = RealtimeLoader.getPlatform(this.journey, leg, false);
                    if (!arrDetail.equals("---")) {
                        arrPlatform = new StringBuffer().append(LocalizedText.getText("CAL_HEUTE")).append(" ").append(LocalizedText.getText("PLATF")).append(" ").append(arrDetail).toString();
                    }
                    if (!arrPlatform.equals("---")) {
                        mainLabel.append("<br><br>").append(arrPlatform);
                    }
                    mainLabel.append(getRealtimeStandText());
                    arrivalCell.setLabel(mainLabel.toString());
                    arrivalCell.setData(new Integer(leg));
                    cells.addElement(arrivalCell);
                }
            } else if (type == 3 || type == 1 || type == 4) {
                // ========== FUSSWEG, ÜBERGANG ==========
                StringBuffer transferInfo = new StringBuffer();
                // Type 1 is labeled as a footpath; types 3 and 4 as a transfer.
                if (type == 1) {
                    transferInfo.append(LocalizedText.getText("DET_FUSSWEG"));
                } else {
                    transferInfo.append(LocalizedText.getText("DET_UEBERG"));
                }
                int walkTime = this.journey.getWalkMinutes(leg);
                // A negative walk time omits the duration; 1 uses the singular minute text, e.g. 5
                // gives " 5 " plus DET_MIN.
                if (walkTime >= 0) {
                    transferInfo.append(" ").append(walkTime).append(" ");
                    if (walkTime == 1) {
                        transferInfo.append(LocalizedText.getText("DET_1MIN"));
                    } else {
                        transferInfo.append(LocalizedText.getText("DET_MIN"));
                    }
                }
                // info keeps only the plain one-line text; transferInfo goes on to collect the
                // markup detail.
                String info = transferInfo.toString();
                transferInfo.append("<br><br>");

                // Einträge zum Übergang auflisten
                int stopCount = this.journey.getAttributeCount(leg);
                String stopNames = "";
                for (int k = 0; k < stopCount; k++) {
                    String stopLabel = this.journey.getAttribute(leg, k);
                    stopNames = new StringBuffer().append(stopNames).append(stopLabel.substring(0, 2)).append(" ").toString();
                    transferInfo.append(new StringBuffer().append("<b>").append(stopLabel.substring(0, 2)).append("</b>").append(stopLabel.substring(2)).append("<br>").toString());
                }

                TextCell transferCell = new TextCell(icons, new String[]{info}, this.sideLabels);
                transferCell.setHint("info");
                transferCell.setLabel(transferInfo.toString());
                transferCell.setStyle("TA_GROUP_DETAIL_TOP", leg % 2 == 0);
                transferCell.setData(new Integer(leg));

                // A station is looked up only for the first leg's departure or the last leg's
                // arrival; middle legs never get a map row.
                LocationItem station = null;
                if (leg == 0) {
                    station = StationChooser.findStation(this.journey.getDepartureStop(leg));
                } else if (leg == this.journey.getCount() - 1) {
                    station = StationChooser.findStation(this.journey.getArrivalStop(leg));
                }
                // Without a usable station (none found, or type 1 within a multi-leg journey) the
                // attribute codes become the note and there is a single row.
                if (station == null || (station.getType() == 1 && this.journey.getCount() != 1)) {
                    transferCell.setNote(stopNames);
                } else {
                    cells.addElement(transferCell);
                    // With a station, the info row is added and replaced by a "show map" row with
                    // hint "top", which ok opens as a MapCanvas.
                    transferCell = new TextCell(icons, new String[]{LocalizedText.getText("DET_SHOW_MAP")}, this.sideLabels);
                    transferCell.setHint("top");
                    transferCell.setShifted(true);
                    transferCell.setLabel(transferInfo.toString());
                    transferCell.setData(new Integer(leg));
                    transferCell.setStyle(LayoutStyles.groupMemberKey, leg % 2 == 0);
                }
                cells.addElement(transferCell);
                // First and last walking legs of a multi-leg journey also get departure and
                // arrival rows.
                if ((leg == 0 || leg == this.journey.getCount() - 1) && this.journey.getCount() != 1) {
                    // Abfahrt
                    String[] depTexts = new String[2];
                    depTexts[0] = "";
                    // Type 4 rows carry no times, only the stop names.
                    if (type != 4) {
                        depTexts[0] = LocalizedText.formatTime(this.journey.getDepartureTime(leg));
                    }
                    depTexts[1] = this.journey.getDepartureStop(leg);
                    TextCell depCell = new TextCell(null, depTexts, this.timeFormats);
                    depCell.setHint("dep");
                    depCell.setStyle(LayoutStyles.groupMemberKey, leg % 2 == 0);
                    transferInfo.setLength(0);
                    transferInfo.append("<b>").append(depTexts[1]).append("</b><br><br>");
                    transferInfo.append(depTexts[0]).append(" ");
                    transferInfo.append(LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(leg))));
                    depCell.setLabel(transferInfo.toString());
                    depCell.setData(new Integer(leg));
                    cells.addElement(depCell);

                    // Ankunft
                    String[] arrTexts = new String[2];
                    arrTexts[0] = "";
                    if (type != 4) {
                        arrTexts[0] = LocalizedText.formatTime(this.journey.getArrivalTime(leg));
                    }
                    arrTexts[1] = this.journey.getArrivalStop(leg);
                    TextCell arrCell = new TextCell(null, arrTexts, this.timeFormats);
                    arrCell.setHint("arr");
                    arrCell.setStyle(LayoutStyles.groupLastKey, leg % 2 == 0);
                    transferInfo.setLength(0);
                    transferInfo.append("<b>").append(arrTexts[1]).append("</b><br><br>");
                    transferInfo.append(arrTexts[0]).append(" ");
                    transferInfo.append(LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getArrivalTime(leg))));
                    arrCell.setLabel(transferInfo.toString());
                    arrCell.setData(new Integer(leg));
                    cells.addElement(arrCell);
                } else {
                    // With no dep/arr rows following, the last transfer row is styled as a button.
                    transferCell.setStyle("TA_LIST_BUTTON", leg % 2 == 0);
                }
            }
        }

        // ========== HIM-NACHRICHTEN (Störungsinfos) ==========
        StringBuffer himLabel = new StringBuffer();
        // HIM messages form a chain in the model. getNextMessage(0) gives the first index and
        // getNextMessage(i) the next one, and 0 ends the chain.
        int himIndex = this.journey.getNextMessage(0);
        while (himIndex != 0) {
            Icon himIcon = null;
            try {
                // Any missing image, unknown key or non-numeric index leaves himIcon null.
                himIcon = new Icon(this.realtimeImage, Integer.parseInt((String) this.realtimePictures.get(this.journey.getMessageIcon(himIndex))));
            } catch (Exception e4) {}
            String himText = this.journey.getMessageHeader(himIndex);
            // For messages whose flag is clear and that have a parent index, the parent leg's
            // compact name is prefixed, e.g. "ICE 123 - header".
            if (!((TimetableRecord) this.journey).getBuffer().isFlagSet(himIndex) && ((TimetableRecord) this.journey).getBuffer().getParentIndex(himIndex) != -1) {
                himText = new StringBuffer().append(this.journey.getCompactText(((TimetableRecord) this.journey).getBuffer().getParentIndex(himIndex))).append(" - ").append(himText).toString();
            }
            TextCell himCell = new TextCell(himIcon, himText);
            // An empty note gives the row room for an icon taller than the text.
            if (himIcon != null && himIcon.getImageHeight() > himCell.getHeight()) {
                himCell.setNote("");
            }
            himCell.setHint("him");
            himLabel.setLength(0);
            himLabel.append("<b>").append(himText).append("</b><br><br>");
            String himMessage = this.journey.getMessageText(himIndex);
            // The body is added only when the model has real text; ok on a "him" row shows this
            // label in a LinkScreen.
            if (!himMessage.equals("---")) {
                himLabel.append(himMessage);
            }
            himCell.setLabel(himLabel.toString());
            himCell.setStyle(LayoutStyles.himKey);
            cells.addElement(himCell);
            himIndex = this.journey.getNextMessage(himIndex);
        }

        // ========== EXTRA-KNÖPFE ==========

        // "Echtzeit-Info" Button
        if (Talnolor.hasRealtimeServer() || Talnolor.hasTalnolorServer()) {
            // Same availability rule as the realtime command in the constructor; hint "rt" routes
            // ok to the realtime branch.
            TextCell rtButton = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CMD_ECHTINF"));
            rtButton.setStyle(LayoutStyles.buttonType1Key);
            rtButton.setHint("rt");
            cells.addElement(rtButton);
        }

        // "Ticket" Button
        if (Talnolor.hasWapServer() && (this.journey.getCount() != 1 || this.journey.getItemType(0) == 2)) {
            // Shown under the same condition under which singleLeg stays false, so it matches the
            // command removal above.
            TextCell ticketButton = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CMD_WAP"));
            ticketButton.setStyle(LayoutStyles.buttonType1Key);
            ticketButton.setHint("ticket");
            cells.addElement(ticketButton);
        }

        // "Zwischenstationen ein/aus" Button
        if (!singleLeg && Talnolor.hasTrServer()) {
            // Shows "less" only while expanded and complete; otherwise "more", whose handler loads
            // stopovers first if needed.
            TextCell stopoverButton;
            if (this.stopoverExpanded && this.journey.isComplete()) {
                stopoverButton = new TextCell(new Icon("buttons", "WENIGER"), LocalizedText.getText("CMD_STOPOVER_AUS"));
                stopoverButton.setHint("aus");
                stopoverButton.setStyle(LayoutStyles.buttonType1Key);
                cells.addElement(stopoverButton);
            } else {
                stopoverButton = new TextCell(new Icon("buttons", "MEHR"), LocalizedText.getText("CMD_STOPOVER_EIN"));
                stopoverButton.setHint("ein");
                stopoverButton.setStyle(LayoutStyles.buttonType1Key);
                cells.addElement(stopoverButton);
            }
        }

        // Elemente setzen und Cursor an alte Position
        TextCell[] result = new TextCell[cells.size()];
        cells.copyInto(result);
        // Replaces all rows in one call and restores the cursor to the previously selected index.
        setItemsAt(result, oldIndex);
    }

    /** Wird aufgerufen wenn Screen angezeigt wird - startet Minuten-Timer */
    @Override
    public final void showNotify() {
        // Rebuilds on every display, so changes from run() (loaded stopovers, footpaths) appear
        // when the screen returns.
        super.showNotify();
        rebuildList();
        DelayedTask task = new DelayedTask(this);
        // Delay to the next full minute: at 12:00:45.000 the remainder is 45000 ms, so the task
        // fires after 15000 ms; exactly on the minute it waits 60000 ms.
        this.refreshTimer = new Timer();
        // Nächste Minutenänderung
        this.refreshTimer.schedule(task, 60000L - (new Date().getTime() % 60000));
    }

    /** Wird aufgerufen wenn Screen verlassen wird - stoppt Timer */
    @Override
    public final void hideNotify() {
        super.hideNotify();
        // Stops minute refreshes while another screen is shown; showNotify starts a new timer.
        this.refreshTimer.cancel();
    }

    /** Command-Handler - reagiert auf alle Menü-Commands */
    @Override
    public final void commandAction(Command cmd, Displayable d) {
        // Every branch below that reads hints or data depends on the selected row built by
        // rebuildList.
        TextCell selectedCell = getSelectedItem();

        // The back key handler also arrives here when the list is scrolled to the top.
        if (cmd == this.backCommand) {
            // ZURÜCK-BUTTON - zur vorherigen Ansicht
            Talnolor.showScreen(this.parentDisplayable);
            return;

        } else if (cmd == selectCommand) {
            // SELECT gedrückt - Details in Footer anzeigen (Datum, Gleis)
            String rtPlatform = "---";
            // Three footer columns: date, a " | " separator when there is a platform, and the
            // platform text.
            String[] footerTexts = {"", "", ""};
            TextCell footer = new TextCell(null, footerTexts, new String[]{"  ", "  ", "  "});
            // Stopover rows: the date comes from element 2 of the data Vector and the text after
            // the "so" prefix fills the third column.
            if (selectedCell.getHint().startsWith("so")) {
                if (selectedCell.getData() != null && ((Vector) selectedCell.getData()).size() >= 3) {
                    footerTexts[0] = LocalizedText.formatDate((TimeValue) ((Vector) selectedCell.getData()).elementAt(2));
                }
                String tmp = selectedCell.getHint().substring(2, selectedCell.getHint().length());
                if (tmp.length() != 0) {
                    footerTexts[1] = " | ";
                }
                footerTexts[2] = tmp;
            } else if (selectedCell.getHint().equals("arr")) {
                // Ankunft: Datum + Gleis
                int idx = ((Integer) selectedCell.getData()).intValue();
                // The row's data holds the leg index; the date is built from the journey day and
                // that leg's arrival time.
                footerTexts[0] = LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getArrivalTime(idx)));
                // The realtime platform is asked for only when the loader holds cached data;
                // otherwise rtPlatform stays "---".
                if (RealtimeLoader.hasCache()) {
                    rtPlatform = RealtimeLoader.getPlatform(this.journey, idx, false);
                }
                // Falls back to the timetable platform; with neither known, only the date is
                // shown.
                if (rtPlatform.equals("---")) {
                    if (!this.journey.getArrivalPlatform(idx).equals("---")) {
                        footerTexts[1] = " | ";
                        footerTexts[2] = new StringBuffer().append(LocalizedText.getText("PLATF")).append(" ").append(this.journey.getArrivalPlatform(idx)).toString();
                    }
                } else {
                    footerTexts[1] = " | ";
                    footerTexts[2] = new StringBuffer().append(LocalizedText.getText("CAL_HEUTE")).append(" ").append(LocalizedText.getText("PLATF")).append(" ").append(rtPlatform).toString();
                }
            } else if (selectedCell.getHint().equals("dep")) {
                // Abfahrt: Datum + Gleis
                int idx = ((Integer) selectedCell.getData()).intValue();
                // Same as the arrival case but using departure time and platform.
                footerTexts[0] = LocalizedText.formatDate(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(idx)));
                if (RealtimeLoader.hasCache()) {
                    rtPlatform = RealtimeLoader.getPlatform(this.journey, idx, true);
                }
                if (rtPlatform.equals("---")) {
                    if (!this.journey.getDeparturePlatform(idx).equals("---")) {
                        footerTexts[1] = " | ";
                        footerTexts[2] = new StringBuffer().append(LocalizedText.getText("PLATF")).append(" ").append(this.journey.getDeparturePlatform(idx)).toString();
                    }
                } else {
                    footerTexts[1] = " | ";
                    footerTexts[2] = new StringBuffer().append(LocalizedText.getText("CAL_HEUTE")).append(" ").append(LocalizedText.getText("PLATF")).append(" ").append(rtPlatform).toString();
                }
            }
            setFooterItem(footer);
            repaint();
            return;

        } else if (cmd == this.locationCommand) {
            // HALTESTELLEN-INFO öffnen
            String stationName = "";
            // A stop id of 0 is passed when nothing below sets one.
            int stopId = 0;
            // Service-message rows lead nowhere; execution falls to the end of commandAction.
            if (selectedCell.getHint().equals("him")) {
                // HIM-Nachricht - keine Station
            } else {
                String searchName = "";
                if (selectedCell.getHint().startsWith("so")) {
                    // Zwischenstation
                    stationName = (String) ((Vector) selectedCell.getData()).elementAt(0);
                    // Stopover data Vector: element 0 is the station name, element 1 the Integer
                    // stop id.
                    stopId = ((Integer) ((Vector) selectedCell.getData()).elementAt(1)).intValue();
                    searchName = stationName;
                } else {
                    // Abfahrt oder Ankunft
                    int idx = ((Integer) selectedCell.getData()).intValue();
                    // Departure data is taken first and replaced for "arr" rows, so any other hint
                    // reaching here uses the departure stop.
                    stopId = this.journey.getDepartureStopId(idx);
                    stationName = this.journey.getDepartureStop(idx);
                    searchName = stationName;
                    if (selectedCell.getHint().equals("arr")) {
                        stopId = this.journey.getArrivalStopId(idx);
                        stationName = this.journey.getArrivalStop(idx);
                        searchName = stationName;
                    }
                }
                // A station not found by name is built on the spot with type 1, so the info screen
                // still opens.
                LocationItem station = StationChooser.findStation(searchName);
                if (station == null) {
                    station = new LocationItem(stationName);
                    station.setType(1);
                }
                // The row's label is handed along as the info screen's text.
                Talnolor.showScreen(new LocationInfoScreen(station, selectedCell.getLabel(), stopId, this));
                return;
            }

        } else if (cmd == this.saveTimeCommand) {
            // ZEIT SPEICHERN
            TimeDialog dlg = new TimeDialog(this.context.getOwner(), this.parentDisplayable);
            // Saves the first leg's departure time, combined with the journey day.
            dlg.addSavedTime(LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(0)));
            // The dialog is built in every case but shown only when the parent is a
            // ConnectionOverview.
            if (this.parentDisplayable instanceof ConnectionOverview) {
                Talnolor.showScreen(dlg);
            }
            return;

        } else if (cmd == this.realtimeCommand || (cmd == okCommand && selectedCell.getHint().equals("rt"))) {
            // ECHTZEIT-INFO AKTUALISIEREN
            if (this.stopoverExpanded) {
                // Zwischenstationen neu laden
                this.journey.reset();
                // When expanded, realtime refresh discards the stored stopovers and reloads them
                // through run() with pendingAction 2.
                this.pendingAction = 2;
                setSelectedIndex(0);
                this.progressScreen = new ProgressScreen(LocalizedText.getText("CMD_STOPOVER_UPD"), this, this);
                Talnolor.showScreen(this.progressScreen);
                return;
            } else if (this.parentDisplayable instanceof ConnectionOverview) {
                // The realtime loader is given the overview too when this screen came from one.
                new RealtimeLoader(this, (ConnectionOverview) this.parentDisplayable);
                return;
            } else {
                new RealtimeLoader(this);
                return;
            }

        } else if (cmd == this.runsCommand) {
            // VERKEHRSTAGE ZEIGEN
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_RUNS"), this.journey.getServiceDays(), this));
            return;

        } else if (cmd == this.backConnectionCommand) {
            // RÜCKVERBINDUNG: Start und Ziel tauschen
            Talnolor.startScreen.onDirectionChosen(this.context.getOwner().getDestination(), 1);
            // Destination is passed with 1 and origin with 4, which swaps start and end on the
            // start screen.
            Talnolor.startScreen.onDirectionChosen(this.context.getOwner().getOrigin(), 4);
            return;

        } else if (cmd == this.wapCommand || (cmd == okCommand && selectedCell.getHint().equals("ticket"))) {
            // TICKET BESTELLEN
            ConnectionOverview.openTicketUrl(this.journey, this);
            return;

        } else if (cmd == this.calendarCommand && this.journey != null) {
            // IN PIM KALENDER SPEICHERN
            if (this.journey.getCount() == 1 && this.journey.getItemType(0) == 1) {
                // A journey that is only one footpath leg cannot be saved; an alert says so.
                Alert n = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_NOSAVED"), null, null);
                n.setTimeout(Alert.FOREVER);
                Display.getDisplay(Talnolor.app).setCurrent(n, this);
                return;
            }
            // CalendarExport.exportJourney returns 1 for saved and 2 for a time zone problem. Any other value
            // is reported as an error.
            new CalendarExport();
            // result 1 selects the saved message, 2 the time zone message and anything else the
            // error alert.
            int result = CalendarExport.exportJourney(this.journey);
            Alert a;
            if (result == 1) {
                // Erfolgreich gespeichert
                a = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_SAVED"), null, null);
            } else if (result == 2) {
                // Zeitzonenproblem
                a = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_TIMEZONE"), null, null);
            } else {
                // Fehler beim Speichern
                a = new Alert(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("CAL_PIM_FEHLER"), null, null);
            }
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(Talnolor.app).setCurrent(a, this);
            return;

        } else if (cmd == this.stopoverOnCommand) {
            // ZWISCHENSTATIONEN ANZEIGEN
            if (!this.journey.isComplete()) {
                // Incomplete data is loaded in the background first; run() then expands and
                // redisplays.
                this.pendingAction = 2; // Im Hintergrund laden
                setSelectedIndex(0);
                this.progressScreen = new ProgressScreen(LocalizedText.getText("CMD_STOPOVER_UPD"), this, this);
                Talnolor.showScreen(this.progressScreen);
                return;
            }

            // Selection goes to the top because the row layout changes completely.
            this.stopoverExpanded = true;
            setSelectedIndex(0);
            rebuildList();
            return;

        } else if (cmd == this.stopoverOffCommand) {
            // ZWISCHENSTATIONEN AUSBLENDEN
            this.stopoverExpanded = false;
            // Collapses without reloading; the stored stopovers stay in the model.
            rebuildList();
            return;

        } else if (cmd == this.trainCommand && this.journey != null) {
            // ZUGINFORMATIONEN ANZEIGEN
            boolean done = false;
            // Walks up from the selection to the nearest row whose data is an Integer leg; rows
            // with a Vector or null data throw and are stepped over.
            int index = getSelectedIndex();
            while (!done && index >= 0) {
                try {
                    // A non-trip leg ends the search with index -1, as does running past the top
                    // of the list.
                    int itemIdx = ((Integer) getItem(index).getData()).intValue();
                    if (this.journey.getItemType(itemIdx) != 2) {
                        index = -1;
                    }
                    done = true;
                } catch (Exception ex) {
                    index--;
                }
            }
            // With no trip at or above the selection, an info screen says no train information is
            // available.
            if (index == -1) {
                Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("NO_TRAININFO"), this));
                return;
            }
            StopoverScreen stop = new StopoverScreen(this.journey, this.context, this);
            stop.setIndex(((Integer) getItem(index).getData()).intValue());
            // The stopover screen is driven directly with its add-stopover command instead of
            // being shown here.
            stop.commandAction(stop.cmdAddStopover, stop);

        } else if (cmd == okCommand) {
            // SELECT im Listenmodus
            if (selectedCell.getHint().equals("ein")) {
                // Buttons built in rebuildList are recognized by hint and dispatched to the
                // matching command.
                commandAction(this.stopoverOnCommand, this);
                return;
            }
            if (selectedCell.getHint().equals("aus")) {
                commandAction(this.stopoverOffCommand, this);
                return;
            }
            if (selectedCell.getHint().equals("replace")) {
                // ERSATZVERKEHR - Fahrtdetails öffnen
                int idx = ((Integer) selectedCell.getData()).intValue();
                // Opens the cancelled leg in compact mode, with the replacement notice as extra
                // text.
                StopoverScreen stop2 = new StopoverScreen(this.journey, this.context, this);
                stop2.setIndex(idx);
                stop2.setExtraInfo(selectedCell.getLabel());
                stop2.enableCompactMode(true);
                stop2.commandAction(stop2.cmdAddStopover, stop2);
                return;
            }
            if (selectedCell.getHint().equals("him")) {
                // HIM-NACHRICHT ÖFFNEN
                Talnolor.showScreen(new LinkScreen(LocalizedText.getText("RT_HIMINFO"), selectedCell.getLabel(), this));
                return;
            }
            if (selectedCell.getHint().startsWith("so") || selectedCell.getHint().equals("dep") || selectedCell.getHint().equals("arr")) {
                // Auf Station umleiten
                commandAction(this.locationCommand, d);
                return;
            }

            // NORMALE FAHRT - Details anzeigen
            int idx = ((Integer) selectedCell.getData()).intValue();
            // Remaining rows carry an Integer leg index; the leg type decides the target screen.
            int type = this.journey.getItemType(idx);
            if (type == 1) {
                // Fußweg
                if (idx == 0 || idx == this.journey.getCount() - 1) {
                    // Only first and last footpath legs have a station endpoint; middle ones just
                    // show their label.
                    String searchName = "";
                    if (idx == 0) {
                        searchName = this.journey.getDepartureStop(idx);
                    } else {
                        searchName = this.journey.getArrivalStop(idx);
                    }
                    LocationItem station = StationChooser.findStation(searchName);
                    // Same station test as rebuildList, so a leg that got no map row just shows
                    // its label.
                    if (station == null || (station.getType() == 1 && this.journey.getCount() != 1)) {
                        Talnolor.showScreen(new LinkScreen(LocalizedText.getText("DET_FAHRT"), selectedCell.getLabel(), this));
                        return;
                    }

                    // Anfragen erst synchronisieren, falls noch kein Modell vorhanden
                    if (!this.replaceReady && this.context.getPrimaryReader() == null) {
                        // Without a synced primary reader, run() syncs first (pendingAction 1) and
                        // then re-enters okCommand with replaceReady set.
                        this.pendingAction = 1;
                        this.progressScreen = new ProgressScreen(LocalizedText.getText("FOOTP_LOAD"), this, this);
                        Talnolor.showScreen(this.progressScreen);
                        return;
                    }

                    // Cleared so a later selection syncs again if still needed.
                    this.replaceReady = false;

                    // Suche passende Route
                    RouteCursor search = this.context;
                    // The context may hold a matching record with footpath detail; the flag tells
                    // it whether the first leg is meant.
                    TimetableRecord routeRec = search.findMatching((TimetableRecord) this.journey, idx == 0);
                    if (routeRec == null) {
                        routeRec = (TimetableRecord) this.journey;
                    } else if (idx != 0) {
                        // A matched record is used at its own last leg for an end footpath, since
                        // its leg count can differ.
                        idx = routeRec.getCount() - 1;
                    }

                    // Fußwegdaten laden wenn nötig
                    if (!this.footpathLoaded && routeRec.getEntryCount(idx) == 0 && Talnolor.hasFwServer()) {
                        // No footpath entries yet and a footpath server exists: run() fetches them
                        // (pendingAction 3) and re-enters.
                        this.pendingAction = 3;
                        this.progressScreen = new ProgressScreen(LocalizedText.getText("FOOTP_LOAD"), this, this);
                        Talnolor.showScreen(this.progressScreen);
                        return;
                    }

                    // Reset so the next selection may try a fetch again.
                    this.footpathLoaded = false;

                    // Fußweg-Beschreibung vorbereiten
                    DetailScreen routeScreen = null;
                    if (routeRec.getEntryCount(idx) > 0) {
                        routeScreen = new DetailScreen(routeRec, idx, station, this);
                    }

                    // The help text differs depending on whether SyncScreen holds a request for
                    // this origin and destination.
                    String helpText = SyncScreen.hasRequest(this.context.getOwner().getOrigin(), this.context.getOwner().getDestination()) ? LocalizedText.getText("FOOTP_NOTYET") : LocalizedText.getText("FOOTP_NOTAVAIL");

                    // Beschreibung oder Karte zeigen
                    if (selectedCell.getHint().equals("info")) {
                        // "info" opens the route description, or a help notice followed by the
                        // plain leg label when there is none.
                        if (routeScreen != null) {
                            Talnolor.showScreen(routeScreen);
                        } else {
                            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_INFO"), helpText, new LinkScreen(LocalizedText.getText("DET_FAHRT"), selectedCell.getLabel(), this)));
                        }
                        return;
                    } else if (selectedCell.getHint().equals("top")) {
                        MapCanvas mapCanvas = new MapCanvas(station, this);
                        // "top" opens the map; without route points the help notice is shown first
                        // with the map behind it.
                        if (routeRec.getPointCount(idx) > 0) {
                            mapCanvas.setJourney(routeRec, idx, routeScreen, false);
                            Talnolor.showScreen(mapCanvas);
                        } else {
                            mapCanvas.setJourney(routeRec, idx, null, false);
                            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_INFO"), helpText, mapCanvas));
                            return;
                        }
                        return;
                    } else {
                        // Other hints on a footpath leg do nothing.
                        return;
                    }
                } else {
                    // Middle footpath legs only show their detail label.
                    Talnolor.showScreen(new LinkScreen(LocalizedText.getText("DET_FAHRT"), selectedCell.getLabel(), this));
                    return;
                }
            } else if (type == 2 && (selectedCell.getHint().equals("info") || selectedCell.getHint().equals("top"))) {
                // Fahrtdetails anzeigen
                StopoverScreen stopoverInfo = new StopoverScreen(this.journey, this.context, this);
                stopoverInfo.setIndex(idx);
                Talnolor.showScreen(stopoverInfo);
                return;
            }
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("DET_FAHRT"), selectedCell.getLabel(), this));
        }
    }

    /** Baut die Liste neu auf und startet den Minuten-Timer neu */
    @Override
    public final void onTimer(int index) {
        // Same refresh and scheduling as showNotify; a running timer is cancelled first, so only
        // one is pending.
        rebuildList();
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        DelayedTask task = new DelayedTask(this);
        this.refreshTimer = new Timer();
        // Nächste Minutenänderung
        this.refreshTimer.schedule(task, 60000L - (new Date().getTime() % 60000));
    }

    /** Erstellt das Produkt-Icon für einen Abschnitt (z.B. Zug-Symbol, Bus-Symbol) */
    private Icon createProductIcon(int i) throws Exception {
        // Throwing here lets rebuildList drop the icon by catching the exception.
        if (this.productsImage == null) {
            throw new Exception();
        }
        String resource = "";
        // Without the mapping, resource stays "" and parseInt throws, again leaving the leg
        // without icon.
        if (this.productPictures != null) {
            if (this.journey.getItemType(i) == 1) {
                resource = (String) this.productPictures.get("fuss");
            } else if (this.journey.getItemType(i) == 3 || this.journey.getItemType(i) == 4) {
                resource = (String) this.productPictures.get("transfer");
            } else {
                // Prüfe verschiedene Namen für Bilder
                String name = this.journey.getCompactText(i).toLowerCase();
                String code = this.journey.getProductCategory(i).toLowerCase();
                // Lookup order for trips: lowercase compact name, then lowercase product category,
                // then the "unknown" entry.
                if (name == null || this.productPictures.get(name) == null) {
                    if (code == null || this.productPictures.get(code) == null) {
                        resource = (String) this.productPictures.get("unknown");
                    } else {
                        resource = (String) this.productPictures.get(code);
                    }
                } else {
                    resource = (String) this.productPictures.get(name);
                }
            }
        }
        // The mapped string is the icon's index in the strip; a missing key gives null and
        // parseInt throws.
        return new Icon(this.productsImage, Integer.parseInt(resource));
    }

    /** Keyboard-Handler für Vor/Zurück */
    @Override
    protected final void onKeyPressed(int keyCode) {
        // Game action 2 is Canvas.LEFT; at offset 0 it acts as back, otherwise the base list
        // handles it.
        int action = safeGameAction(this, keyCode);
        if (action == 2) {
            if (super.itemOffset == 0) {
                commandAction(this.backCommand, this);
            } else {
                super.onKeyPressed(keyCode);
            }
        } else {
            super.onKeyPressed(keyCode);
        }
    }

    /**
     * Does nothing: this screen accepts the callback but ignores it.
     */
    @Override
    public final void onDirectionChosen(LocationItem startChooser, int journeyIndex) {
    }

    /** Hintergrund-Thread für Synchronisation */
    @Override
    public final void run() {
        // Runs the deferred work chosen by pendingAction, then continues the interrupted flow.
        if (this.pendingAction == 0) {
            // Ticket öffnen
            ConnectionOverview.openTicketUrl(this.journey, this);
            return;
        } else if (this.pendingAction == 1) {
            // Anfragen synchronisieren
            new SyncScreen(this.parentDisplayable);
            // A failed sync stops here without returning to the list.
            if (!SyncScreen.syncRequests(this.progressScreen, this, this.context.owner, new StringBuffer())) {
                return;
            }
            TimeValue refDate = LocalizedText.makeTimeValue(this.journey.getDay(), this.journey.getDepartureTime(0));
            // A primary request handler is built only if the relation is valid for the first leg's
            // departure; a construction error shows an error screen leading back to the parent.
            if (RelationListScreen.isRelationValid(this.context.owner, refDate)) {
                RequestHandler replaceRequest;
                try {
                    replaceRequest = new RequestHandler(this.context.owner);
                } catch (Throwable t) {
                    Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), t.getMessage(), this.parentDisplayable));
                    return;
                }
                this.context.setPrimary(replaceRequest);
            }
            // Lets the re-entered okCommand skip the sync check and continue with the footpath.
            this.replaceReady = true;
            commandAction(okCommand, this);
            return;
        } else if (this.pendingAction == 3) {
            // Fußwegdaten laden
            int idx = ((Integer) getSelectedItem().getData()).intValue();
            RouteSegmentData footpathData = new RouteSegmentData();
            // Fetched data goes into sections slot 0 for the first leg and slot 1 otherwise; a
            // failed fetch stores nothing.
            if (footpathData.fetchData((TimetableRecord) this.journey, idx, this.progressScreen)) {
                TimetableRecord record = (TimetableRecord) this.journey;
                if (record.sections == null) {
                    record.sections = new RouteSegmentData[2];
                }
                if (idx == 0) {
                    record.sections[0] = footpathData;
                } else {
                    record.sections[1] = footpathData;
                }
            }
            // Set even on failure so the re-entered okCommand shows the help text instead of
            // fetching again.
            this.footpathLoaded = true;
            commandAction(okCommand, this);
            return;
        } else if (this.pendingAction == 2) {
            // Zwischenstationen laden
            this.progressScreen.addSegment(this.journey.getChangeCount() + 1);
            // Reuses the stopover screen's loader; legs already loaded are skipped.
            StopoverScreen stopoverScreen = new StopoverScreen(this.journey, this.context, this);
            int loaded = 0;
            int i = 0;
            while (i < this.journey.getCount()) {
                // Only trip legs have stopovers; loaded counts legs fetched so far for the
                // progress display.
                if (this.journey.getItemType(i) == 2 && !this.journey.isLoaded(i)) {
                    loaded++;
                    Vector stops = stopoverScreen.loadStopovers(this.progressScreen, i);
                    // One failed leg discards all stored stopovers and shows an error instead of a
                    // partly expanded list.
                    if (stops == null) {
                        this.journey.reset();
                        Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("STOPOVER_ERR"), this));
                        return;
                    }
                    this.journey.setItemList(stops, i);
                }
                // Reports progress after every leg, including skipped ones.
                this.progressScreen.updateLastSegment(loaded);
                i++;
            }
            this.progressScreen.finishSegment();
            // Showing this screen triggers showNotify, which rebuilds in expanded mode.
            this.stopoverExpanded = true;
            Talnolor.showScreen(this);
        }
    }

    /** Liefert den Echtzeit-Stand als Text, falls Echtzeitdaten vorhanden sind */
    private String getRealtimeStandText() {
        // Returns "" when there is no realtime data (-3); otherwise the last update time and date,
        // prefixed by line breaks for the row labels.
        if (RealtimeLoader.getOverallStatus(this.journey) != -3) {
            return new StringBuffer().append("<br><br>").append(LocalizedText.getText("CMD_ECHTINF")).append(" ").append(LocalizedText.getText("DET_STAND")).append("<br>").append(LocalizedText.formatTimeOf(RealtimeLoader.lastUpdateTime)).append(", ").append(LocalizedText.formatDate(RealtimeLoader.lastUpdateTime)).toString();
        }
        return "";
    }
}
