/*
 * Shows a scrollable timetable of connections between two stops, one row per connection with
 * departure, arrival, changes, duration and optional product column, backed by a RouteCursor that
 * may hold a primary reader, a secondary reader, or both. rebuildList renders a window of
 * visibleRows connections starting at firstIndex, adding earlier/later buttons, a walk-note row,
 * realtime status icons and a sync notice as the store allows. Key presses, the earlier/later
 * buttons and online commands move that window or reload the store. Commands that go online only
 * set pendingAction and targetTime and open a progress dialog; run later dispatches on
 * pendingAction to do the network work. A Timer rebuilds the list at each minute boundary so the
 * current-time marker stays correct.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own command listener, selection listener, settings listener and Runnable, so the
 * progress dialogs it opens are given this screen for both callbacks.
 */
public final class ConnectionOverview
  extends ListScreen
  implements SettingsListener, SelectionListener, Runnable, CommandListener
{
  /**
   * Source of all listed connections; indexes used with it (firstIndex, indexAt results) are store
   * indexes, not row indexes.
   */
  private RouteCursor store;
  /**
   * Cleared once in the constructor when the header is wider than the screen; rows then leave the
   * product column empty.
   */
  private boolean showExtra = true;
  /**
   * Selects the branch of run: 1 loads earlier connections online, 2 loads later ones, 3 runs a
   * realtime trip query, 4 synchronises stored requests.
   */
  private int pendingAction;
  private Command saveTimeCommand = new Command(LocalizedText.getText("CMD_SAVETIME"), Command.SCREEN, 7);

  private Command newTimeCommand = new Command(LocalizedText.getText("CMD_NEWTIME"), Command.SCREEN, 8);

  private Command wapCommand = new Command(LocalizedText.getText("CMD_WAP"), Command.SCREEN, 5);

  private Command runsCommand = new Command(LocalizedText.getText("CMD_RUNS"), Command.SCREEN, 9);

  private Command echtInfCommand = new Command(LocalizedText.getText("CMD_ECHTINF"), Command.SCREEN, 4);

  private Command tickerCommand = new Command("Ticker", Command.SCREEN, 10);

  private Command saveCalendarCommand = new Command(LocalizedText.getText("CMD_SAVE_CALEN"), Command.SCREEN, 6);

  private Command backConnectionCommand = new Command(LocalizedText.getText("CMD_CR_BACKCON"), Command.SCREEN, 9);

  private Displayable parent;

  /**
   * Two header cells: index 0 shows the logo and the time labels, index 1 shows the column titles.
   */
  private TextCell[] panels;

  private Timer refreshTimer;

  private String[] headerTexts = new String[] { LocalizedText.getText("OV_HEAD_AB"), LocalizedText.getText("OV_HEAD_AN"), LocalizedText.getText("OV_HEAD_UM"), LocalizedText.getText("OV_HEAD_DAUER"), LocalizedText.getText("OV_HEAD_PROD") };
  /**
   * Used both for the column-title header and for every connection row, so each row is built with
   * the same format strings as the header.
   */
  private String[] headerFormats = new String[] { " R00:00", " R00:00", " R00x", " R100:00", "  " };
  /**
   * Slot 1 is overwritten with the current time in the constructor and on every rebuild.
   */
  private String[] ticketLabels = new String[] { LocalizedText.getText("OV_SHORT"), "" };
  private String[] alignments = new String[] { "BL", "BR" };

  /**
   * Store index of the first connection shown; rebuildList lists from here for at most visibleRows
   * entries.
   */
  private int firstIndex = 0;

  /**
   * Added to each store index before the even/odd test that picks the row stripe; Java's % keeps
   * the sign, so with -1 the test (m - 1) % 2 == 0 still holds exactly for odd m.
   */
  private int stripeOffset = 0;

  /**
   * Time the pending online action or the earlier/later paging aims at; set before run or before
   * repositioning the store.
   */
  private TimeValue targetTime = null;

  /**
   * Recomputed from the screen height; 20 is only the value before the constructor measures a row.
   */
  private int visibleRows = 20;

  private ProgressScreen inetDialog;

  /**
   * Maps realtime status names such as UNKNOWN, intime, delay and cancel to icon indexes, stored
   * as strings and parsed with Integer.parseInt at each use.
   */
  private Hashtable iconKeys = null;

  private Image rtIcon;

  private TimeValue nowTime;

  private TextCell syncItem = new TextCell(new Icon("buttons", "OTHERS"), LocalizedText.getText("CMD_SYNC"));

  /**
   * Not read or written by any method here.
   */
  private JourneyKey pendingQuery = null;

  /**
   * Set in showNotify; sizeChanged does nothing until it is true.
   */
  private volatile boolean visible = false;


  /**
   * Registers the commands the current setup supports; the realtime, WAP and calendar commands
   * appear only when their server or the PIM API is present.
   */
  public ConnectionOverview(RouteCursor cursor, Displayable parent) {
    this.parent = parent;
    this.store = cursor;

    addCommand(ListScreen.okCommand);
    addCommand(super.backCommand);
    addCommand(this.saveTimeCommand);
    addCommand(this.newTimeCommand);
    addCommand(this.backConnectionCommand);

    if (Talnolor.hasRealtimeServer() || Talnolor.hasTalnolorServer()) {
      addCommand(this.echtInfCommand);
    }
    addCommand(this.tickerCommand);
    if (Talnolor.hasWapServer()) {
      addCommand(this.wapCommand);
    }
    addCommand(this.runsCommand);

    // The calendar command needs the optional PIM API, detected by its system property.
    if (System.getProperty("microedition.pim.version") != null) {
      addCommand(this.saveCalendarCommand);
    }

    setCommandListener(this);
    super.styleRows = false;
    super.wrapAround = false;
    // With keys only and a primary reader, paging happens through onKeyPressed at the list edges,
    // so scroll arrows are shown instead of buttons.
    if (!hasPointerEvents() && this.store.getPrimaryReader() != null)
    {
      super.scrollArrows = true;
    }

    this.rtIcon = null;
    // A missing or broken image leaves rtIcon null; the exception is dropped so the screen still
    // opens.
    try {
      this.rtIcon = Image.createImage("/rt.png");
    } catch (Exception exception) {}

    this.iconKeys = LocalizedText.loadProperties("rt");

    this.panels = new TextCell[2];

    Icon[] icons = { new Icon(Talnolor.logoImage) };
    // The logo cell is built with the ticketLabels array, whose second label is set to the current
    // time on the next line and again in every rebuildList.
    this.panels[0] = new TextCell(icons, this.ticketLabels, this.alignments);

    this.panels[0].setBottomLineColor(16711680);

    this.ticketLabels[1] = LocalizedText.formatTimeOf(new TimeValue());
    this.panels[1] = new TextCell(null, this.headerTexts, this.headerFormats);

    this.panels[1].setBottomLineColor(16711680);

    // drop the product column if the header does not fit
    if (this.panels[1].getWidth() > getWidth()) {
      this.showExtra = false;
      this.headerTexts[4] = "";
    }

    setHeaderItems(this.panels);
    setFooterItem(new TextCell(""));

    // Placeholder shown until the first rebuildList replaces the content.
    setContentItem(new TextCell(LocalizedText.getText("OV_NOFOUND")));
    // One more row than fit completely, so a partly visible last row is also filled; for example a
    // 320-pixel screen with 20-pixel rows gives 1 + 16 = 17.
    this.visibleRows = 1 + getHeight() / (new TextCell("")).getHeight();
  }


  /**
   * Positions the store at time and selects the connection found for it, restarting the window at
   * store index 0.
   */
  public final void showAroundTime(TimeValue time)
  {
    this.store.setPosition(time);

    // After seekPrevious, if the store's last connection still departs before time, the store is
    // positioned at time again, dropping the earlier data.
    if (this.store.size() > 0 && this.store.seekPrevious()) {
      ListModel journey = this.store.getItem(this.store.size() - 1);

      // Compares only getMinutes values of two TimeValues built from day and departure time.
      if (LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0)).getMinutes() < time.getMinutes())
      {
        this.store.setPosition(time);
      }
    }
    this.firstIndex = 0;

    rebuildList();
    selectConnection(this.store.indexAt(time));
  }


  /**
   * Turns a count of connections into a row index: row j ends on the index-th row whose hint is
   * "con", counting from 0, skipping buttons, walk notes and messages. For rows [before, con, con,
   * walk, con] and index 2, j goes 1, 2, then skips the walk row to 4. A negative index selects
   * the first connection row; if there are too few, j reaches getItemCount().
   */
  private void selectConnection(int index) {
    int j;

    for (j = 0; j < getItemCount() &&
      !getItem(j).getHint().equals("con"); j++);

    for (int i = 0; i < index; i++) {
      for (j++; j < getItemCount() &&
        !getItem(j).getHint().equals("con"); j++);
    }

    setSelectedIndex(j);
  }


  /**
   * Synchronized because it is reached from key and command handlers, from onTimer and from run,
   * which may run on different threads.
   */
  synchronized void rebuildList() {
    // The previous selection is passed to setItemsAt after the rows are replaced.
    int i = getSelectedIndex();
    Vector rows = new Vector();

    // With a realtime cache the header's left element becomes the UNKNOWN status icon; any
    // failure, such as a missing key or a null image, leaves the header unchanged.
    if (RealtimeLoader.hasCache()) {
      try {
        this.panels[1].setLeftElement(new Icon(this.rtIcon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN"))));
      }
      catch (Exception exception) {}
    }

    // Rebuilt each time, so the "now" marker below compares against the current minute.
    this.nowTime = new TimeValue();
    this.ticketLabels[1] = LocalizedText.formatTimeOf(this.nowTime);

    boolean nowMarked = false;
    int j = this.firstIndex;
    int k = this.visibleRows;

    // The buttons appear only when the store is non-empty and either only the secondary reader
    // exists or the device has touch; without a primary reader every stored connection is listed.
    if (((this.store.getSecondaryReader() != null && this.store.getPrimaryReader() == null) || hasPointerEvents()) &&
      this.store.size() != 0) {

      if (this.store.getPrimaryReader() == null) {
        // Without a primary reader the window is not limited, so every connection from firstIndex
        // to the end of the store is listed.
        k = this.store.size();
      }

      TextCell textCell = new TextCell(new Icon("buttons", "EALIER"), LocalizedText.getText("CON_BEFORE"));
      textCell.setHint("before");
      textCell.setStyle(LayoutStyles.buttonType1Key);
      rows.addElement(textCell);
    }

    // Stops at the end of the store or after k rows, whichever comes first; with an empty store no
    // connection rows are added.
    for (int m = j; m < this.store.size() && m - this.firstIndex < k; m++) {
      ListModel journey = this.store.getItem(m);

      String[] columns = new String[5];

      columns[0] = LocalizedText.formatTime(journey.getDepartureTime(0));
      columns[1] = LocalizedText.formatTime(journey.getArrivalTime(journey.getCount() - 1));
      int m1;
      // Zero changes is shown as "-", otherwise as a count with "x", such as "2x".
      if ((m1 = journey.getChangeCount()) != 0) {
        columns[2] = (new StringBuffer()).append(journey.getChangeCount()).append("x").toString();
      }
      else {
        columns[2] = "-";
      }
      columns[3] = LocalizedText.formatTime(journey.getDuration(), true);

      // Product categories only fit when the constructor found the full header narrow enough.
      if (this.showExtra) {
        columns[4] = journey.joinCategories();
      } else {
        columns[4] = "";
      }
      Icon[] icons = null;

      if (RealtimeLoader.hasCache()) {
        String str = "UNKNOWN";
        int n;
        // Status mapping: -3 stays UNKNOWN, 0 to 4 and -1 mean on time, 5 and above mean delayed,
        // -2 means cancelled, and any other negative value stays UNKNOWN.
        if ((n = RealtimeLoader.getOverallStatus(journey)) != -3) {
          if ((n >= 0 && n < 5) || n == -1) {
            str = "intime";
          }
          if (n >= 5) {
            str = "delay";
          }
          if (n == -2) {
            str = "cancel";
          }
        }
        // A status name with no entry in iconKeys, or an unparsable entry, falls back to the
        // UNKNOWN icon.
        try {
          icons = new Icon[1];
          icons[0] = new Icon(this.rtIcon, Integer.parseInt((String)this.iconKeys.get(str)));
        } catch (Exception exception) {
          icons[0] = new Icon(this.rtIcon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN")));
        }
      }

      TextCell row;
      (row = new TextCell(icons, columns, this.headerFormats)).setExpandedLayout(1);

      // first connection that has not yet departed
      if (!nowMarked && LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0)).getMinutes() >= this.nowTime.getMinutes()) {
        nowMarked = true;
        // The walk note and the marker line are added only when the first upcoming connection is
        // not the first row shown; when every shown connection already departed, neither appears.
        if (m > this.firstIndex) {
          addWalkWarning(rows);
          row.setTopLineColor(16711680);
        }
      }

      // Each connection row carries its ListModel as data and the hint "con", which commandAction
      // and selectConnection rely on.
      row.setNote(null);
      row.setData(journey);
      row.setHint("con");
      row.setStyle(LayoutStyles.anabKey, ((m + this.stripeOffset) % 2 == 0));

      rows.addElement(row);
    }

    // Same condition as the earlier button, so both buttons appear together or not at all.
    if (((this.store.getSecondaryReader() != null && this.store.getPrimaryReader() == null) || hasPointerEvents()) &&
      this.store.size() != 0) {

      TextCell textCell = new TextCell(new Icon("buttons", "LATER"), LocalizedText.getText("CON_AFTER"));
      textCell.setHint("after");
      textCell.setStyle(LayoutStyles.buttonType1Key);
      rows.addElement(textCell);
    }

    // With no connections only the walk note, when one exists, is listed, and the commands that
    // need a selected connection or a loaded result are removed.
    if (this.store.size() == 0) {
      addWalkWarning(rows);
      removeCommand(this.tickerCommand);
      removeCommand(this.wapCommand);
      removeCommand(this.saveTimeCommand);
      removeCommand(this.echtInfCommand);
      removeCommand(this.runsCommand);
      removeCommand(this.saveCalendarCommand);
    }

    // Shown only without a primary reader and when the relation is valid for sync; the message rows
    // have hint "no select".
    if (this.store.getPrimaryReader() == null && SyncScreen.hasRequest(this.store.owner.origin, this.store.owner.destination))
    {
      TextCell separator = new TextCell("");
      separator.setHint("no select");
      separator.setStyle(LayoutStyles.separatorKey);
      rows.addElement(separator);

      // Looked up by stop names, while hasRequest above is given the stop objects.
      String str = SyncScreen.getRequestTime(this.store.owner.origin.getName(), this.store.owner.destination.getName());

      TextCell validityNote = new TextCell((new StringBuffer()).append(LocalizedText.getText("CP2W_VALID_MSG_1")).append(" ").append(str).append(" ").append(LocalizedText.getText("CP2W_VALID_MSG_2")).toString());

      validityNote.setMarked(true);
      validityNote.setHint("no select");
      validityNote.setStyle(LayoutStyles.noSelectKey);
      rows.addElement(validityNote);

      // syncItem is one shared cell, recognised in commandAction by identity rather than by hint.
      this.syncItem.setStyle(LayoutStyles.nextKey);
      this.syncItem.setHint("");
      rows.addElement(this.syncItem);
    }

    TextCell[] cells = new TextCell[rows.size()];
    rows.copyInto(cells);
    // All rows are replaced at once, so selection indexes computed before this call refer to the
    // old rows.
    setItemsAt(cells, i);
  }


  /**
   * Rebuilds immediately and schedules the first refresh for the next full minute.
   */
  public final void showNotify() {
    super.showNotify();
    this.visible = true;
    rebuildList();
    DelayedTask delayedTask = new DelayedTask(this);
    // Shown again after an alert without hideNotify, the previous timer is still pending.
    if (this.refreshTimer != null) this.refreshTimer.cancel();
    // fire at the start of the next minute
    (this.refreshTimer = new Timer()).schedule(delayedTask, 60000L - (new Date()).getTime() % 60000L);
  }


  /**
   * Stops the minute refresh while the screen is hidden; showNotify starts a new one.
   */
  public final void hideNotify() {
    super.hideNotify();
    // A cancelled Timer cannot schedule again, so showNotify and onTimer always create a new
    // one.
    this.refreshTimer.cancel();
  }


  /**
   * journey is null for rows without data, such as buttons and messages; walk-note rows carry a
   * ListModel, so commands act on it too.
   */
  public final void commandAction(Command c, Displayable d) {
    // Taken from the selected row before dispatch, so every branch below sees the same journey.
    ListModel journey = null;
    TextCell textCell = getSelectedItem();
    if (textCell != null && textCell.getData() != null) {
      journey = (ListModel)textCell.getData();
    }

    if (c == super.backCommand) {
      Talnolor.showScreen(this.parent); return;
    }
    // Commands needing a connection do nothing when the selected row carries no journey.
    if (c == this.saveTimeCommand && journey != null) {
      // Opens the time dialog with the selected connection's departure added as a saved time.
      TimeDialog timeDialog = new TimeDialog(this.store.owner, this);
      timeDialog.addSavedTime(LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0)));
      Talnolor.showScreen(timeDialog);

      return;
    }
    if (c == this.backConnectionCommand) {
      // swap start and destination
      Talnolor.startScreen.onDirectionChosen(this.store.owner.destination, 1);
      Talnolor.startScreen.onDirectionChosen(this.store.owner.origin, 4);

      return;
    }
    if (c == this.newTimeCommand) {
      Talnolor.showScreen(new TimeDialog(this.store.owner, this));
      return;
    }
    if (c == this.runsCommand && journey != null) {
      Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_RUNS"), journey.getServiceDays(), this));
      return;
    }
    if (c == ListScreen.selectCommand) {

      // The footer shows the selected connection's date, or is cleared when the row has no
      // journey.
      setFooterItem((journey != null) ? new TextCell(LocalizedText.formatDate(LocalizedText.dateFromDays(journey.getDay()))) : new TextCell(""));

      repaint();
      return;
    }
    if (c == ListScreen.okCommand) {

      if (textCell != null && textCell.getHint().equals("before")) {
        // The first listed connection is the reference for loading earlier ones.
        journey = this.store.getItem(this.firstIndex);
        this.targetTime = LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0));

        // With a primary reader the store is repositioned 12 h earlier; index 0 for the old first
        // connection means nothing earlier was found. Otherwise the data is fetched online.
        if (this.store.getPrimaryReader() != null) {

          TimeValue timeValue = new TimeValue();

          // 12 hours before the first shown connection
          timeValue.setMillis(this.targetTime.getMillis() - 43200000L);
          this.store.setPosition(timeValue);

          int j;

          if ((j = this.store.indexAt(this.targetTime)) == 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(LocalizedText.getText("OV_NOFOUND"));
            stringBuffer.append("\n\n");
            stringBuffer.append(this.store.getPrimaryReader().getName());
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), stringBuffer.toString(), this));
          } else {

            // Centres the old first connection in the window: with j = 30 and visibleRows = 17,
            // firstIndex becomes 30 - 8 = 22.
            this.firstIndex = Math.max(0, j - this.visibleRows / 2);

            rebuildList();
          }

          return;
        }

        // Without a primary reader earlier data must come from the network; run does that work
        // when pendingAction is 1.
        this.pendingAction = 1;

        this.inetDialog = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET"), this, this);
        Talnolor.showScreen(this.inetDialog);

        return;
      }

      if (textCell != null && textCell.getHint().equals("after")) {
        int j;

        // The reference is the last stored connection without a primary reader, or else the last
        // one in the window, clipped to the store; firstIndex 10, visibleRows 17 and size 20 give
        // min(26, 19) = 19.
        if (this.store.getPrimaryReader() == null) {
          j = this.store.size() - 1;
        } else {
          j = Math.min(this.firstIndex + this.visibleRows - 1, this.store.size() - 1);
        }

        journey = this.store.getItem(j);
        this.targetTime = LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0));

        if (this.store.getPrimaryReader() != null) {

          TimeValue timeValue = new TimeValue();

          // The same 12-hour step back as for the earlier button, so the store contains the
          // reference connection and the data after it.
          timeValue.setMillis(this.targetTime.getMillis() - 43200000L);
          this.store.setPosition(timeValue);

          if ((j = this.store.indexAt(this.targetTime)) == 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(LocalizedText.getText("OV_NOFOUND"));
            stringBuffer.append("\n\n");
            stringBuffer.append(this.store.getPrimaryReader().getName());
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), stringBuffer.toString(), this));
          } else {

            this.firstIndex = Math.max(0, j - this.visibleRows / 2);

            rebuildList();
          }

          return;
        }

        // Online loading of later connections is handled by run when pendingAction is 2.
        this.pendingAction = 2;

        this.inetDialog = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET"), this, this);
        Talnolor.showScreen(this.inetDialog);

        return;
      }

      if (textCell == this.syncItem) {
        // With no connection at firstIndex the store position is used as the sync target time
        // instead.
        if ((journey = this.store.getItem(this.firstIndex)) != null) {
          this.targetTime = LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(0));
        }
        else {
          this.targetTime = this.store.position;
        }

        this.pendingAction = 4;

        this.inetDialog = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET"), this, this);
        Talnolor.showScreen(this.inetDialog);

        return;
      }

      // Any other row with a journey, including a walk note, opens the detail screen.
      if (journey != null) {
        Talnolor.showScreen(new JourneyDetailScreen(journey, this.store, this));

        return;
      }
    } else {

      if (c == this.tickerCommand) {
        // The realtime query in run starts at the store's current position.
        this.targetTime = this.store.position;
        this.pendingAction = 3;
        this.inetDialog = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET"), this, this);
        Talnolor.showScreen(this.inetDialog);

        return;
      }
      if (c == this.wapCommand && journey != null) {
        // Reads the data again from the selected row; it is the same object as journey above.
        journey = (ListModel)getSelectedItem().getData();
        openTicketUrl(journey, this);

        return;
      }

      if (c == this.echtInfCommand) {
        new RealtimeLoader(this);

        return;
      }
      if (c == this.saveCalendarCommand &&
        journey != null) {

        Alert alert = null;
        // A journey whose single item has type 1 is not exported; the user gets an info alert
        // instead.
        if (journey.getCount() == 1 &&
          journey.getItemType(0) == 1)
        {
          alert = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_NOSAVED"), null, null);
        }
        else {

        // Export result 1 means saved, 2 brings up the time-zone notice, anything else is reported
        // as a PIM error.
        new CalendarExport(); int i = CalendarExport.exportJourney(journey);

        if (i == 1) {
          alert = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_SAVED"), null, null);
        }
        else if (i == 2) {
          alert = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("CAL_TIMEZONE"), null, null);
        }
        else {
          alert = new Alert(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("CAL_PIM_FEHLER"), null, null);
        }
        }

        alert.setTimeout(Alert.FOREVER);

        // The alert stays until dismissed and then returns to this screen.
        Display.getDisplay(Talnolor.app).setCurrent(alert, this);
      }
    }
  }


  /**
   * Extends the list only for key-only devices with a primary reader; touch devices and the other
   * cases use the buttons or the base handler.
   */
  protected final void onKeyPressed(int keyCode) {
    int i;

    // UP on the top row with keys only moves the window back one row, or at firstIndex 0
    // asks the store for earlier connections.
    if ((i = safeGameAction(this, keyCode)) == Canvas.UP && getSelectedIndex() == 0 && this.store.getPrimaryReader() != null &&
      !hasPointerEvents()) {
      if (this.firstIndex == 0) {

        // At the top of the window the store itself must provide an earlier connection; if it
        // cannot, an error screen names the primary reader.
        if (!this.store.seekPrevious()) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append(LocalizedText.getText("OV_NOFOUND"));
          stringBuffer.append("\n\n");
          stringBuffer.append(this.store.getPrimaryReader().getName());
          Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), stringBuffer.toString(), this));

          return;
        }

        // firstIndex stays 0 and the stripe offset moves by one, which flips the stripe test for
        // every row.
        this.stripeOffset--;
      } else {

        this.firstIndex--;
      }

      rebuildList(); return;
    }

    // DOWN on the bottom row with keys only moves the window forward.
    if (i == Canvas.DOWN && getSelectedIndex() == getItemCount() - 1 && this.store.getPrimaryReader() != null &&
      !hasPointerEvents()) {
      // Adds the selected row position to firstIndex and compares the sum with the store's last
      // index to decide whether the store must be extended.
      if (this.firstIndex + getSelectedIndex() == this.store.size() - 1) {

        if (!this.store.seekNext()) {
          StringBuffer stringBuffer = new StringBuffer();
          stringBuffer.append(LocalizedText.getText("OV_NOFOUND"));
          stringBuffer.append("\n\n");
          stringBuffer.append(this.store.getPrimaryReader().getName());
          Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), stringBuffer.toString(), this));

          return;
        }

        this.stripeOffset++;
        // After seekNext the window is moved to the end of the store, showing its last visibleRows
        // connections.
        this.firstIndex = Math.max(0, this.store.size() - this.visibleRows);
      } else {

        this.firstIndex++;
      }

      rebuildList();
      // Keeps the cursor on the bottom row so repeated DOWN presses keep paging.
      setSelectedIndex(getItemCount() - 1); return;
    }
    // RIGHT on a row with data behaves like OK, opening details for a connection or walk note.
    if (i == Canvas.RIGHT && getSelectedItem() != null && getSelectedItem().getData() != null) {
      commandAction(ListScreen.okCommand, this); return;
    }
    super.onKeyPressed(keyCode);
  }


  /**
   * Appends a walk note built from the primary reader's active connection slot; nothing is added
   * when there is no primary reader or no active slot.
   */
  private void addWalkWarning(Vector rows) {
    ListModel journey;
    if ((journey = (this.store.primary != null) ? this.store.primary.connectionTree.activeSlot : null) == null) {
      return;
    }
    String str = LocalizedText.getText("OV_FUSSWEG");
    int j;
    // A negative walk time leaves only the label; 1 minute uses the singular unit text, other
    // values the plural, for example label, " 5 ", then the minutes text.
    if ((j = journey.getWalkMinutes(0)) >= 0) {
      str = (new StringBuffer()).append(str).append(" ").append(j).append(" ").toString();
      if (j == 1) {
        str = (new StringBuffer()).append(str).append(LocalizedText.getText("DET_1MIN")).toString();
      } else {
        str = (new StringBuffer()).append(str).append(LocalizedText.getText("DET_MIN")).toString();
      }  }

    TextCell textCell = new TextCell(str);
    textCell.setBackColor(15198183);
    textCell.setHint("iv");
    textCell.setStyle(LayoutStyles.anabKey);
    // Carrying the journey as data makes the walk row selectable for details and the commands.
    textCell.setData(journey);
    if (RealtimeLoader.hasCache()) {
      try {
        textCell.setLeftElement(new Icon(this.rtIcon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN"))));
      }
      catch (Exception exception) {}
    }

    rows.addElement(textCell);
  }


  /**
   * Runs once per minute: it rebuilds, ends the timer that fired, and schedules a new one for the
   * next minute boundary.
   */
  public final void onTimer(int index) {
    rebuildList();
    // The timer whose task calls this has done its work; cancelling it ends its thread.
    this.refreshTimer.cancel();

    DelayedTask delayedTask = new DelayedTask(this);
    (this.refreshTimer = new Timer()).schedule(delayedTask, 60000L - (new Date()).getTime() % 60000L);
  }


  /**
   * Recomputes the row count for the new height and rebuilds only if it changed; before the first
   * showNotify nothing happens here.
   */
  protected final void sizeChanged(int w, int h) {
    if (this.visible) {
      int i;

      if (this.visibleRows != (i = 1 + h / (new TextCell("")).getHeight())) {

        this.visibleRows = i;
        rebuildList();
      }
    }
    super.sizeChanged(w, h);
  }


  /**
   * Serialises the journey's valid item range into the ticket parameter: per item a type tag (W$
   * for type 1, T$ for type 2, TF$ otherwise), departure and arrival stop ids, compact departure
   * and arrival date-times, and the URL-encoded compact text, fields ending in '$'. For range [0,
   * 1] of a two-item journey this gives "T$dep$arr$t1$t2$text§W$...". A null range gives an empty
   * string.
   */
  private static String buildTicketQuery(ListModel journey) {
    String str = "";

    int[] range;
    if ((range = journey.getValidRange()) == null) {
      return str;
    }

    // sections joined by '§', fields by '$'
    for (int i = range[0]; i <= range[1]; i++) {
      StringBuffer stringBuffer;
      switch (journey.getItemType(i)) {

        case 1:
          // Both branches produce a buffer holding str plus the tag; this one copies it through an
          // extra String first.
          stringBuffer = new StringBuffer((new StringBuffer()).append(str).append("W$").toString());
          break;
        case 2:
          stringBuffer = (new StringBuffer()).append(str).append("T$");
          break;
        default:
          stringBuffer = (new StringBuffer()).append(str).append("TF$");
          break;
      }

      stringBuffer.append(journey.getDepartureStopId(i)).append("$");
      stringBuffer.append(journey.getArrivalStopId(i)).append("$");
      stringBuffer.append(LocalizedText.formatCompactDateTime(LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(i)))).append("$");

      stringBuffer.append(LocalizedText.formatCompactDateTime(LocalizedText.makeTimeValue(journey.getDay(), journey.getArrivalTime(i)))).append("$");

      stringBuffer.append(UrlBuilder.urlEncode(journey.getCompactText(i)));

      str = stringBuffer.toString();

      // The separator is left out only after the journey's last item, compared against getCount
      // rather than range[1].
      if (i != journey.getCount() - 1) {
        str = (new StringBuffer()).append(str).append("§").toString();
      }
    }

    return str;
  }


  /**
   * Answers the confirm dialog: yes returns to a new start screen, no opens the ticket profile
   * screen with no URL.
   */
  public final void onConfirm(boolean yes, int code) {
    if (yes) {
      Talnolor.showScreen(Talnolor.createStartScreen());
      return;
    }

    Talnolor.showScreen(new TicketProfileScreen(null, this));
  }


  public static void openTicketUrl(ListModel journey, Displayable returnScreen) {
    // Builds the ticket request from configuration: server and document first, then fixed
    // key/value pairs numbered 0, 1, 2 and so on until URL_TICKET_VAL_n is missing.
    UrlBuilder urlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_TICKET_SERVER"), (String)Talnolor.config.get("URL_TICKET_DOCUMENT"));

    for (int i = 0; Talnolor.config.containsKey((new StringBuffer()).append("URL_TICKET_VAL_").append(i).toString()); i++) {
      urlBuilder.setParameter((String)Talnolor.config.get((new StringBuffer()).append("URL_TICKET_KEY_").append(i).toString()), (String)Talnolor.config.get((new StringBuffer()).append("URL_TICKET_VAL_").append(i).toString()));
    }

    int[] range;
    // Without a valid range no request is started, although the fixed parameters were already set.
    if ((range = journey.getValidRange()) == null) {
      return;
    }

    // Start and destination come from the first and last items of the valid range, and the time
    // from the first item's departure.
    urlBuilder.setParameter((String)Talnolor.config.get("URL_TICKET_START"), (new StringBuffer()).append("").append(journey.getDepartureStopId(range[0])).toString());

    urlBuilder
      .setParameter((String)Talnolor.config.get("URL_TICKET_ZIEL"), (new StringBuffer()).append("").append(journey.getArrivalStopId(range[1])).toString());

    urlBuilder.setParameter((String)Talnolor.config.get("URL_TICKET_TIME"), LocalizedText.formatCompactDateTime(LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime(range[0]))));

    String str = LocalizedText.substituteLang(urlBuilder.toUrl());

    // The journey details are appended raw after the built URL under the configured parameter
    // name, followed by a trailing '&'; only the text fields inside are URL-encoded.
    StringBuffer stringBuffer = new StringBuffer((new StringBuffer()).append(str).append(Talnolor.config.get("URL_TICKET_VHIN")).append("=").toString());

    stringBuffer.append(buildTicketQuery(journey)).append("&");

    TicketProfileScreen ticketProfileScreen = new TicketProfileScreen(stringBuffer.toString(), returnScreen);

    ticketProfileScreen.startTicketRequest();
  }


  /**
   * Network work for the action chosen in commandAction; each branch reports progress in
   * inetDialog segments and ends on a result or error screen, or returns early when a query yields
   * null.
   */
  public final void run() {
    if (this.pendingAction == 3) {
      this.inetDialog.addSegment(3);
      ResourceReader resourceReader;
      // A null reader means the query gave no result; the branch then returns without changing the
      // store.
      if ((resourceReader = TripSearchTask.queryTrip(this.inetDialog, this.store.owner, this, this.targetTime)) != null) {

        this.inetDialog.updateLastSegment(1);

        RouteHolder loaded = new RouteHolder(this.store.owner, resourceReader, this.targetTime);

        this.store.setSecondary(loaded);

        int i;
        // Moves the window so the target connection is inside it: i = 40 with firstIndex 10 and
        // visibleRows 17 gives firstIndex max(0, 40 - 17) = 23.
        if ((i = this.store.indexAt(this.targetTime)) < this.firstIndex) {
          this.firstIndex = i;
        }
        if (i >= this.firstIndex + this.visibleRows) {
          this.firstIndex = Math.max(0, i - this.visibleRows);
        }

        StringBuffer stringBuffer = new StringBuffer("");

        this.inetDialog.updateLastSegment(2);

        rebuildList();
        // selectConnection counts connection rows, so the store index is made relative to the
        // window first.
        selectConnection(i - this.firstIndex);

        stringBuffer.append("<br>");
        // The message key is built from the loaded index's maximum level, such as RT_MSG_2, then a
        // text saying whether messages exist.
        stringBuffer.append(LocalizedText.getText((new StringBuffer()).append("RT_MSG_").append(loaded.index.getMaxLevel()).toString())).append(", ");
        stringBuffer.append(resourceReader.hasMessages() ? LocalizedText.getText("RT_HIM_1") : LocalizedText.getText("RT_HIM_0")).append("<br><br>");

        Enumeration enumeration = resourceReader.listMessages();

        while (enumeration.hasMoreElements()) {
          int n = ((Integer)enumeration.nextElement()).intValue();
          String str;

          stringBuffer.append("<b>").append(resourceReader.getMessageTitle(n)).append("</b><br>");
          // A message text of "---" is skipped, leaving only the bold title.
          if (!(str = resourceReader.getMessageText(n)).equals("---"))
            stringBuffer.append(str).append("<br>");
          stringBuffer.append("<br>");
        }
        this.inetDialog.finishSegment();
        Talnolor.showScreen(new LinkScreen(LocalizedText.getText("RT_GEFINFO"), stringBuffer.toString(), this));
      }

      return;
    }

    if (this.pendingAction == 1) {
      this.inetDialog.addSegment(5);
      // Size and first and last departure times are kept so the result can be checked for new data
      // afterwards; the store must not be empty here.
      int i = this.store.size();
      ListModel first = this.store.getItem(0);
      TimeValue oldFirstTime = LocalizedText.makeTimeValue(first.getDay(), first.getDepartureTime(0));

      ListModel last = this.store.getItem(i - 1);
      TimeValue oldLastTime = LocalizedText.makeTimeValue(last.getDay(), last.getDepartureTime(0));

      if (Talnolor.hasP2wServer()) {
        new SyncScreen(this.parent);

        // Stored requests are synchronised first; a failed sync ends the action here.
        if (!SyncScreen.syncRequests(this.inetDialog, this, this.store.owner, new StringBuffer()))
        {
          return;
        }
        this.inetDialog.updateLastSegment(1);

        // When the relation is valid for the old first departure, a new RequestHandler becomes the
        // primary reader; if creating it throws, the error message is shown and returns to the
        // parent screen.
        if (RelationListScreen.isRelationValid(this.store.owner, oldFirstTime)) {
          RequestHandler requestHandler;
          try {
            requestHandler = new RequestHandler(this.store.owner);
          }
          catch (Throwable throwable) {

            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), throwable.getMessage(), this.parent));

            return;
          }

          this.store.setPrimary(requestHandler);
        }
      }

      this.inetDialog.updateLastSegment(2);

      String loadToken;

      // The reader's load token "---" is passed on as null.
      if ((loadToken = this.store.getSecondaryReader().getLoadToken()).equals("---")) {
        loadToken = null;
      }
      ResourceReader resourceReader;
      // The false flag asks for earlier connections, using the secondary reader's session and
      // sequence.
      if ((resourceReader = TripSearchTask.queryMoreTrips(this.inetDialog, this.store.getSecondaryReader().getSession(), this.store
          .getSecondaryReader().getSequence(), loadToken, false, this)) != null) {

        this.inetDialog.updateLastSegment(3);

        RouteHolder loaded = new RouteHolder(this.store.owner, resourceReader, null);

        this.store.setSecondary(loaded);

        // The store is positioned at the first loaded time so the earlier data is included.
        this.store.setPosition(loaded.first);

        first = this.store.getItem(0);
        TimeValue time = LocalizedText.makeTimeValue(first.getDay(), first.getDepartureTime(0));

        last = this.store.getItem(this.store.size() - 1);
        TimeValue newLastTime = LocalizedText.makeTimeValue(last.getDay(), last.getDepartureTime(0));

        // nothing new was loaded
        if (this.store.size() == i && time
          .getMinutes() == oldFirstTime.getMinutes() && newLastTime
          .getMinutes() == oldLastTime.getMinutes()) {

          this.inetDialog.finishSegment();
          Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("OV_NOFOUND"), this));

          return;
        }

        int j = this.store.indexAt(this.targetTime);
        this.inetDialog.updateLastSegment(4);

        rebuildList();
        // Selects the connection just before the one found for targetTime, which was the first one
        // shown before loading.
        selectConnection(j - 1);

        this.inetDialog.finishSegment();
        Talnolor.showScreen(this);
      }

      return;
    }

    if (this.pendingAction == 2) {
      this.inetDialog.addSegment(5);
      int i = this.store.size();
      ListModel first = this.store.getItem(0);
      TimeValue oldFirstTime = LocalizedText.makeTimeValue(first.getDay(), first.getDepartureTime(0));

      ListModel last = this.store.getItem(i - 1);
      TimeValue oldLastTime = LocalizedText.makeTimeValue(last.getDay(), last.getDepartureTime(0));

      if (Talnolor.hasP2wServer()) {
        new SyncScreen(this.parent);

        if (!SyncScreen.syncRequests(this.inetDialog, this, this.store.owner, new StringBuffer()))
        {
          return;
        }
        this.inetDialog.updateLastSegment(1);

        if (RelationListScreen.isRelationValid(this.store.owner, oldFirstTime)) {
          RequestHandler requestHandler;
          try {
            requestHandler = new RequestHandler(this.store.owner);
          }
          catch (Throwable throwable) {

            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), throwable.getMessage(), this.parent));

            return;
          }

          this.store.setPrimary(requestHandler);
        }
      }

      this.inetDialog.updateLastSegment(2);

      String loadToken;

      if ((loadToken = this.store.getSecondaryReader().getLoadToken()).equals("---")) {
        loadToken = null;
      }
      ResourceReader resourceReader;
      if ((resourceReader = TripSearchTask.queryMoreTrips(this.inetDialog, this.store.getSecondaryReader().getSession(), this.store
          .getSecondaryReader().getSequence(), loadToken, true, this)) != null) {

        this.inetDialog.updateLastSegment(3);

        RouteHolder loaded = new RouteHolder(this.store.owner, resourceReader, null);

        this.store.setSecondary(loaded);

        // 23 h 59 min before the last loaded time, but not before the first one
        long lastMillis = loaded.last.getMillis();
        // 82800000 + 3540000 ms is 23 h 59 min; with the last time at 20:00 and the first at 06:00
        // on the same day, 20:01 of the day before is clamped to 06:00.
        long fromMillis = lastMillis - 82800000L - 3540000L;
        fromMillis = Math.max(fromMillis, loaded.first.getMillis());

        TimeValue time = new TimeValue();
        time.setMillis(fromMillis);

        this.store.setPosition(time);

        first = this.store.getItem(0);
        time = LocalizedText.makeTimeValue(first.getDay(), first.getDepartureTime(0));

        last = this.store.getItem(this.store.size() - 1);
        TimeValue newLastTime = LocalizedText.makeTimeValue(last.getDay(), last.getDepartureTime(0));

        if (this.store.size() == i && time
          .getMinutes() == oldFirstTime.getMinutes() && newLastTime
          .getMinutes() == oldLastTime.getMinutes()) {

          this.inetDialog.finishSegment();
          Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("OV_NOFOUND"), this));

          return;
        }

        int j = this.store.indexAt(this.targetTime);
        first = this.store.getItem(j);

        // skip connections leaving at the same time
        for (int k = first.getDepartureTime(0);
          j != 0 && j < this.store.size() - 1 && this.store.getItem(j + 1).getDepartureTime(0) == k;
          j++);

        this.inetDialog.updateLastSegment(4);

        // Places the target near the end of the window, for example j = 30 and visibleRows 17 give
        // firstIndex 13.
        this.firstIndex = Math.max(0, j - this.visibleRows);

        rebuildList();
        // The +1 aims at the connection after the old last one.
        selectConnection(j - this.firstIndex + 1);

        this.inetDialog.finishSegment();
        Talnolor.showScreen(this);
      }

      return;
    }

    if (this.pendingAction == 4) {
      this.inetDialog.addSegment(1);

      // The sync report is collected in stringBuffer and shown afterwards even when the relation
      // is not valid.
      new SyncScreen(this);
      StringBuffer stringBuffer = new StringBuffer();

      if (!SyncScreen.syncRequests(this.inetDialog, this, this.store.owner, stringBuffer)) {
        return;
      }

      // As in actions 1 and 2, a valid relation installs a new primary reader; a failure shows the
      // error and returns to the parent screen.
      if (RelationListScreen.isRelationValid(this.store.owner, this.targetTime)) {
        RequestHandler requestHandler;
        try {
          requestHandler = new RequestHandler(this.store.owner);
        }
        catch (Throwable throwable) {

          Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), throwable.getMessage(), this.parent));

          return;
        }

        this.store.setPrimary(requestHandler);

        // Selects the connection before the target, on the rows that were current when run
        // started; no rebuild happens here.
        selectConnection(this.store.indexAt(this.targetTime) - 1);
      }

      // Uses setCurrent directly with the report screen; the text is the sync output from
      // syncRequests.
      Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_INFO"), stringBuffer.toString(), this));
    }
  }
}
