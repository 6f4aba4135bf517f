/*
 * Lets the user pick a date and time from now, a stored list of saved times, today, tomorrow or a
 * free entry form, and then applies the choice. When opened for a DateTimeInput, selectTime writes
 * the value into that field and returns to its parent screen. When opened for a JourneyKey, it
 * reruns the current departure board or connection search at the new time. Saved times are kept as
 * a run of 8-byte millisecond values under "savedtimes" in the "timedialog" record store, read and
 * written by two synchronized static helpers. When fresh data is needed, selectTime shows a
 * ProgressScreen built with this dialog, and run performs the sync, the request and the result
 * display against it.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A dialog for choosing a date and time, either for a date field or for
 * running the current request again at another time.
 */
public final class TimeDialog extends ListScreen implements Runnable,
    CommandListener {
    /**
     * Screen restored by back. In request mode, selectTime and run reuse it when it is already a
     * DepartureListScreen or ConnectionOverview.
     */
    public Displayable returnScreen;

    private Command eraseCommand = new Command(LocalizedText.getText(
            "TIM_CMD_ERASE"), Command.SCREEN, 3);

    private Command eraseAllCommand = new Command(LocalizedText.getText(
            "TIM_CMD_ERASEALL"), Command.SCREEN, 4);

    private TextCell nowButton = new TextCell(new Icon("buttons", "WEITER"),
                                                  LocalizedText.getText("TIM_NOW"));
    private TextCell setTimeButton = new TextCell(new Icon("buttons", "WEITER"),
                                                      LocalizedText.getText("TIM_SETTIME"));
    private TextCell tomorrowButton = new TextCell(new Icon("buttons", "WEITER"),
                                                       LocalizedText.getText("CAL_MORGEN"));
    private TextCell todayButton = new TextCell(new Icon("buttons", "WEITER"),
                                                    LocalizedText.getText("CAL_HEUTE"));

    /**
     * Time chosen by selectTime, read later by run.
     */
    private TimeValue selectedTime = null;
    /**
     * Reference for the connection search check in selectTime. It starts as now and follows
     * Talnolor.connection.position whenever showNotify finds one.
     */
    private TimeValue currentTime = null;

    private ProgressScreen waitScreen;

    /**
     * Set only through the request constructor, while timeField is set only through the field
     * constructor.
     */
    private JourneyKey request = null;
    private DateTimeInput timeField;

    /**
     * Editor for the today and tomorrow entries. commandAction tells its commands apart from the
     * list's by comparing the displayable with it.
     */
    private DateTimeEditor datePicker = null;

    private TimeDialog(JourneyKey request, Displayable returnScreen,
                       DateTimeInput f) {
        this.request = request;
        this.returnScreen = returnScreen;
        timeField = f;
        this.currentTime = new TimeValue();
        addCommand(okCommand);
        addCommand(backCommand);
        addCommand(eraseCommand);
        addCommand(eraseAllCommand);
        setCommandListener(this);
        setHeaderItem(new TextCell(new Icon(Talnolor.logoImage),
                                   LocalizedText.getText("TIM_TITLE")));
    }

    /**
     * Refreshes currentTime and rebuilds the list each time the dialog is shown.
     */
    public final void showNotify() {
        super.showNotify();
        if ((Talnolor.connection != null) && (Talnolor.connection.position != null)) {
            currentTime = Talnolor.connection.position;
        }
        rebuildList();
    }

    public TimeDialog(DateTimeInput field, Displayable ret) {
        this(null, ret, field);
    }

    public TimeDialog(JourneyKey q, Displayable ret) {
        this(q, ret, null);
    }

    /**
     * Order: now, saved times with the most recently added first, today, tomorrow, then set time.
     * Each saved-time cell carries its milliseconds as its hint, which erase and OK parse back.
     */
    private void rebuildList() {
        Vector items = new Vector();

        items.addElement(nowButton);

        TimeValue[] saved = loadSavedTimes();

        for (int i = 0; i < saved.length; i++) {

            TextCell timeCell = new TextCell(LocalizedText.formatTimeOf
                                            (saved[i]) + " " + LocalizedText.formatDate(saved[i]));
            timeCell.setHint("" + saved[i].getMillis());

            items.addElement(timeCell);
        }

        items.addElement(todayButton);
        items.addElement(tomorrowButton);

        items.addElement(setTimeButton);

        TextCell[] cells = new TextCell[items.size()];
        items.copyInto(cells);
        setItems(cells);

        repaint();

    }

    /**
     * The back command is split by source: from the list it leaves the dialog, and from the date
     * picker it returns to the list.
     */
    public final void commandAction(Command c, Displayable dis) {
        TextCell item = getSelectedItem();
        if ((dis == this) && (c == backCommand)) {
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
        } else if ((dis == datePicker) && (c == backCommand)) {
            Display.getDisplay(Talnolor.app).setCurrent(this);
        } else if ((c == eraseCommand) && (item != null)) {
            // A cell without a numeric hint does nothing: a null hint is skipped and a parse
            // failure is swallowed.
            String data = item.getHint();
            if (data != null) {
                try {
                    TimeValue q = new TimeValue();
                    q.setMillis(Long.parseLong(data));
                    // Removes every saved entry with the same minute value, then redraws.
                    removeSavedTime(q);
                    rebuildList();
                } catch (Exception ex) {
                }
            }
        } else if (c == eraseAllCommand) {
            // An empty array serializes to zero bytes, which loadSavedTimes turns into an empty
            // list.
            storeSavedTimes(new TimeValue[0]);
            rebuildList();
        } else if ((dis == datePicker) && (c == okCommand)) {
            // A null value from the picker leaves the dialog unchanged.
            TimeValue q = datePicker.getValue();
            if (q != null) {
                selectTime(q);
            }
        } else if ((dis == this) && (c == okCommand) && (item != null)) {
            if (item == nowButton) {
                selectTime(new TimeValue());
            } else if (item == setTimeButton) {
                Talnolor.showScreen(new DateTimeForm(this));
            } else if (item == todayButton) {
                TimeValue q = new TimeValue();

                // The picker reports its OK and back commands to this dialog.
                datePicker = new DateTimeEditor(2,
                        LocalizedText.getText("CAL_HEUTE"), this,
                        okCommand,
                        backCommand);
                datePicker.setValue(q);
                datePicker.setCommandListener(this);
                datePicker.addCommand(backCommand);
                datePicker.addCommand(okCommand);

                Talnolor.showScreen(datePicker);
            } else if (item == tomorrowButton) {
                TimeValue q = new TimeValue();
                // Tomorrow keeps the current clock time: the day number plus one, with the same
                // hhmm value.
                q = LocalizedText.makeTimeValue(LocalizedText.dayNumber(q) +
                        1, LocalizedText.hhmmOf(q));

                datePicker = new DateTimeEditor(2,
                        LocalizedText.getText("CAL_MORGEN"), this,
                        okCommand,
                        backCommand);
                datePicker.setValue(q);
                datePicker.setCommandListener(this);
                datePicker.addCommand(backCommand);
                datePicker.addCommand(okCommand);

                Talnolor.showScreen(datePicker);
            } else {
                String data = item.getHint();
                if (data != null) {
                    try {
                        TimeValue q = new TimeValue();
                        q.setMillis(Long.parseLong(data));
                        selectTime(q);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Replaces the reference time and redraws the list.
     */
    public final void setCurrentTime(TimeValue q) {
        currentTime = q;
        rebuildList();
    }

    /**
     * Puts q first and drops stored entries with the same getMinutes value, so each minute is
     * stored once. Example: with saved minute values [600, 610], adding 610 gives [610, 600].
     */
    public final void addSavedTime(TimeValue q) {
        TimeValue[] saved = loadSavedTimes();
        Vector linearList = new Vector();
        linearList.addElement(q);
        for (int i = 0; i < saved.length; i++) {
            if (saved[i].getMinutes() != q.getMinutes()) {
                linearList.addElement(saved[i]);
            }
        }
        saved = new TimeValue[linearList.size()];
        linearList.copyInto(saved);
        storeSavedTimes(saved);
        rebuildList();
    }

    /**
     * Keeps every entry whose minute value differs from q. The caller redraws the list.
     */
    private void removeSavedTime(TimeValue q) {
        TimeValue[] saved = loadSavedTimes();
        Vector linearList = new Vector();
        for (int i = 0; i < saved.length; i++) {
            if (saved[i].getMinutes() != q.getMinutes()) {
                linearList.addElement(saved[i]);
            }
        }
        saved = new TimeValue[linearList.size()];
        linearList.copyInto(saved);
        storeSavedTimes(saved);
    }

    private static synchronized TimeValue[] loadSavedTimes() {
        RecordCache store = RecordCache.getStore("timedialog");
        byte[] read = store.getBytes("savedtimes");

        if (read == null) {
            return new TimeValue[0];
        }

        try {
            // Each value is one 8-byte long, so trailing bytes beyond a multiple of 8 are ignored;
            // for example, 20 bytes give 2 entries. Any read failure yields an empty list.
            TimeValue[] savedTimes = new TimeValue[read.length / 8];
            ByteArrayInputStream bais = new ByteArrayInputStream(read);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < savedTimes.length; i++) {
                savedTimes[i] = new TimeValue();

                savedTimes[i].setMillis(dis.readLong());
            }

            dis.close();
            bais.close();

            return savedTimes;
        } catch (Exception ex) {
            return new TimeValue[0];
        }
    }

    /**
     * A serialization failure returns before the store is touched, so the previous list stays.
     */
    private static synchronized void storeSavedTimes(TimeValue[] saved) {
        ByteArrayOutputStream baos = null;
        DataOutputStream daos = null;

        byte[] bytes;
        try {
            baos = new ByteArrayOutputStream();
            daos = new DataOutputStream(baos);
            for (int i = 0; i < saved.length; i++) {
                daos.writeLong(saved[i].getMillis());
            }
            bytes = baos.toByteArray();
            daos.close();
            baos.close();

        } catch (Exception ex) {
            return;
        }

        RecordCache store = RecordCache.getStore("timedialog");
        store.put("savedtimes", bytes);
    }

    /**
     * In field mode, a non-null time is written and the field's parent screen shown. Otherwise the
     * request is rerun according to the connection owner's kind.
     */
    public final void selectTime(TimeValue q) {
        // eine date time box belegen?
        if ((q != null) && (timeField != null)) {
            timeField.setData(q);
            Talnolor.showScreen(timeField.parentScreen);
            return;
        }

        selectedTime = q;
        // departure board
        if (Talnolor.connection.owner.kind == 1) {
            // Goes online behind the progress screen when there is no primary reader or the
            // relation is invalid at the new time, but only if hasEzServer is true.
            if (((Talnolor.connection.getPrimaryReader() == null) ||
                    (!RelationListScreen.isRelationValid(request,
                            selectedTime))) && Talnolor.hasEzServer()) {
                waitScreen = new ProgressScreen(LocalizedText.getText(
                        "CMD_ECHTINF"), this, this);

                Display.getDisplay(Talnolor.app).setCurrent(waitScreen);
                return;
            }

            DepartureListScreen dep;

            // A DepartureListScreen return screen is reused; otherwise a new one is created over
            // the same connection.
            if (returnScreen instanceof DepartureListScreen) {
                dep = (DepartureListScreen) returnScreen;
            } else {
                dep = new DepartureListScreen(Talnolor.connection, this);
            }

            dep.setTime(q);

            // A realtime view goes through the progress screen as well; otherwise the list is
            // shown directly.
            if (dep.isRealtimeView()) {
                waitScreen = new ProgressScreen(LocalizedText.getText(
                        "CMD_ECHTINF"), this, this);

                Display.getDisplay(Talnolor.app).setCurrent(waitScreen);
            } else {
                Display.getDisplay(Talnolor.app).setCurrent(dep);
            }
        // connection search
        } else if (Talnolor.connection.owner.kind == 0) {
            // Shows existing results when the minute values differ by at most 3, or a model exists
            // and the relation is valid, or there is no Talnolor server. Example: current 600 and
            // chosen 603 shows results; 604 goes online.
            if (((Math.abs(q.getMinutes() - currentTime.getMinutes()) <= 3) ||
                     (Talnolor.connection.getPrimaryReader() != null) &&
                     (RelationListScreen.isRelationValid(request,
                             selectedTime))) || !Talnolor.hasTalnolorServer()) {
                ConnectionOverview con;
                if (returnScreen instanceof ConnectionOverview) {
                    con = (ConnectionOverview) returnScreen;
                } else {
                    con = new ConnectionOverview(Talnolor.connection, this);
                }
                con.showAroundTime(q);

                Display.getDisplay(Talnolor.app).setCurrent(con);
            } else {
                // In the remaining cases, results are fetched online behind the progress screen.
                waitScreen = new ProgressScreen(
                        LocalizedText.getText("CP2W_ASK_INET"), this, this);

                Display.getDisplay(Talnolor.app).setCurrent(waitScreen);
                return;
            }
        }

    }

    /**
     * Works on waitScreen, which selectTime sets just before showing it. With a P2W server the
     * requests are synced first, and a failed sync ends run without finishing the progress
     * segment.
     */
    public final void run() {
        waitScreen.addSegment(2);

        if (Talnolor.hasP2wServer()) {
            new SyncScreen(returnScreen);

            if (!SyncScreen.syncRequests(waitScreen, returnScreen, request,
                                         new StringBuffer())) {
                return;
            }

            RequestHandler handler = null;
            // The handler is built only when the relation is valid at the chosen time; otherwise
            // the primary becomes null. A construction error ends run on an error screen that
            // leads back to returnScreen.
            if (RelationListScreen.isRelationValid(request, selectedTime)) {
                try {
                    handler = new RequestHandler(request);
                } catch (Throwable e) {
                    Talnolor.showScreen(new LinkScreen(
                                             LocalizedText.getText("CAP_ERROR"), e.getMessage(),
                                             returnScreen));
                    return;
                }
            }
            Talnolor.connection.setSecondary(null);
            Talnolor.connection.setPrimary(handler);
        }

        waitScreen.updateLastSegment(1);

        // departure board
        if (Talnolor.connection.owner.kind == 1) {
            DepartureListScreen dep;
            if (returnScreen instanceof DepartureListScreen) {
                dep = (DepartureListScreen) returnScreen;
            } else {
                dep = new DepartureListScreen(Talnolor.connection, this);
            }

            // The connection position moves to the chosen time before fetchRealtime runs with the
            // progress screen.
            Talnolor.connection.setPosition(selectedTime);

            dep.fetchRealtime(waitScreen);
        } else {
            // Any kind other than 1 runs a trip query at the chosen time.
            ResourceReader tripData = TripSearchTask.
                                queryTrip(waitScreen, request, this,
                                          selectedTime);

            // When waitScreen.isAborted() is true, nothing more is shown. The same check
            // runs again before display.
            if (waitScreen.isAborted()) {
                return;
            }

            // A null result shows nothing further, but the progress segments are still updated
            // below.
            if (tripData != null) {
                RouteHolder routes = new RouteHolder(request, tripData, selectedTime);
                Talnolor.connection.setSecondary(routes);

                StringBuffer info = new StringBuffer("");
                String txt;

                ConnectionOverview con;
                if (returnScreen instanceof ConnectionOverview) {
                    con = (ConnectionOverview) returnScreen;
                } else {
                    con = new ConnectionOverview(Talnolor.connection, this);
                }
                con.showAroundTime(selectedTime);

                // Each message adds its bold title and its text as markup. When any exist, they
                // are shown on a LinkScreen that leads on to the overview.
                for (Enumeration
                             e = tripData.listMessages(); e.hasMoreElements(); ) {
                    int index = ((Integer) e.nextElement()).intValue();
                    info.append("<b>").append(tripData.getMessageTitle(index)).
                            append("</b><br><br>");
                    txt = tripData.getMessageText(index);
                    info.append(txt).append("<br><br>");
                }

                if (waitScreen.isAborted()) {
                    return;
                }

                if (info.toString().equals("")) {
                    Talnolor.showScreen(con);
                } else {
                    Talnolor.showScreen(new LinkScreen("", info.
                            toString(), con));
                }
            }
        }

        // Reached only by paths that did not return early. The aborted, failed-sync and
        // handler-error paths skip it.
        waitScreen.updateLastSegment(2);

        waitScreen.finishSegment();

    }
}
