/*
 * Shows the live position from a GpsReceiver, with a row of dots that grows while no fix exists,
 * and lets the user accept the position once one is known. showNotify starts a Timer that calls
 * onTimer with action 2 every second; onTimer advances the dot counter and either refreshes the
 * screen or, once the receiver is in state 0 or 3, replaces it with a LinkScreen. Accepting saves
 * the receiver settings and, with a callback, builds a LocationItem named from an optional user
 * name plus the current date and time and passes it on with the request code. Without a callback
 * it shows an alert instead.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ErrorScreen extends MultiTapTextScreen implements SelectionListener, CommandListener
{
  private Displayable previous;

  private DirectionListener callback = null;

  private GpsReceiver gps = null;

  /**
   * Number of dots in the status line, from 0 up to 20 before restarting.
   */
  private int dotCount = 0;

  private TextCell gpsStatusItem;

  private TextCell nameItem;

  private TextCell statusItem;
  
  private TextCell acceptItem;
  
  /**
   * Handed back unchanged to the callback with the chosen location.
   */
  private int requestCode;

  private Timer timer;

  /**
   * When true and a callback exists, the name field appears once a fix is known and its text
   * prefixes the location name.
   */
  private boolean useName = false;
  
  private Command acceptCommand = new Command(LocalizedText.getText("ACCEPT"),Command.SCREEN,1);
  
  public ErrorScreen(Displayable previous, DirectionListener callback, int requestCode, int type, boolean useName)
  {
    super();
    // The receiver comes from getInstance with the given type and this screen.
    this.gps = GpsReceiver.getInstance(type, this);
    this.previous = previous;
    this.callback = callback;
    this.requestCode = requestCode;
    this.useName = useName;

    this.clearCommands();
    this.addCommand(backCommand);

    this.nameItem = new InputDialog(LocalizedText.getText("GPS_NAME"), "name", "", 0, 20, this);
    // The name field stays hidden until refreshStatus sees a fix.
    nameItem.setVisible(false);

    this.setCommandListener(this);

    this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("CMD_GPS")));
    this.gpsStatusItem = new TextCell(gps.getPositionText());
    gpsStatusItem.setMarked(true);
    gpsStatusItem.setHint("no select");
    this.statusItem = new TextCell(" ");
    statusItem.setMarked(true);
    statusItem.setHint("no select");
    this.acceptItem = new TextCell(LocalizedText.getText("ACCEPT"));
    this.acceptItem.setStyle(LayoutStyles.nextKey);
    this.acceptItem.setHint("ok");
    this.acceptItem.setVisible(false);
    setItems(new TextCell[] {gpsStatusItem, statusItem, nameItem,acceptItem});
  }

  // refreshes the status lines and offers accepting once a position is known
  private synchronized void refreshStatus()
  {
    int i;
    gpsStatusItem.setText(gps.getPositionText());
    String dotString = " ";
    // Builds dotCount dots; 0 leaves a single space, and 3 gives "." then ".." then "...".
    for (i = 1; i <= dotCount; i++)
      dotString = dotString.trim() + ".";
    this.statusItem.setText(dotString);
    // A position of exactly 0,0 counts as no fix and keeps accept unavailable; any other position
    // reveals accept and hides the dot line.
    if (gps.getLatitude() == 0 && gps.getLongitude() == 0)
    {
      this.removeCommand(acceptCommand);
    }
    else
    {
      if (callback != null && useName)
        nameItem.setVisible(true);
      acceptItem.setVisible(true);
      statusItem.setVisible(false);
      this.addCommand(acceptCommand);
      this.addCommand(okCommand);
    }
    repaint();

  }

  public final void commandAction(Command c, Displayable s)
  {
    TextCell item = getSelectedItem();
    if (c == backCommand)
    {
      // Leaving while the receiver is in any state but 2 reports no device to it.
      if (gps != null && gps.getState() != 2)
      {
        gps.updateFix(LocalizedText.getText("GPS_ST_NODEV"), 0, 0, 0);
      }
      Talnolor.showScreen(previous);
    }
    else if ((c == acceptCommand) || (c == okCommand && item.getHint().equals("ok")))
    {
      // Accepting without a fix does nothing.
      if (gps.getLatitude() == 0 && gps.getLongitude() == 0)
      {
      }
      else
      {
        gps.saveSettings();
        timer.cancel();
        
        if (callback != null)
        {
          TimeValue now = new TimeValue();
          // Default name: the localized ORTUNG text followed by the current date and time.
          String stationName = LocalizedText.getText("ORTUNG") + " " + LocalizedText.formatDate(now) + " "
              + LocalizedText.formatTimeOf(now);
          if (useName)
          {
            // Line breaks in the typed name become spaces; a blank name keeps the default,
            // otherwise the result reads "name-default".
            String j2meName = ((String) nameItem.getData()).replace('\n',' ').trim();
            if (!j2meName.equals(""))
              stationName = j2meName + "-" + stationName;
          }
          if (gps != null)
          {
            // X carries the longitude and Y the latitude, the same way round as the origin fields
            // below. Type 3 is the value ResultParser gives "POI" entries.
            LocationItem loc = new LocationItem(stationName,
                "A=16@O=" + stationName + "@X=" + gps.getLongitude() + "@Y=" + gps.getLatitude() + "");
            loc.setOriginX(gps.getLongitude());
            loc.setOriginY(gps.getLatitude());
            loc.setType(3);
            callback.onDirectionChosen(loc, requestCode);
          }
        }
        else
        {
          // The alert stays until dismissed, then the previous screen returns.
          Alert alert = new Alert(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("GPS_TYPE_SAVE"), null,
              null);
          alert.setTimeout(Alert.FOREVER);
          Display.getDisplay(Talnolor.app).setCurrent(alert, previous);
        }
      }
    }
  }

  public final void onTimer(int origAction)
  {
    int action = origAction;
    // Action 2 is the one-second poll scheduled in showNotify; other actions go to the superclass.
    if (action == 2)
    {
      // While no fix exists the dots grow to 20 and then restart from none; once a fix exists they
      // stay at 0.
      if (gps.getLatitude() == 0 && gps.getLongitude() == 0 && dotCount != 20)
      {
        dotCount++;
      }
      else
      {
        dotCount = 0;
      }
      // States 0 and 3 end the wait: the screen is replaced by a LinkScreen with the receiver's
      // position text that leads back to previous.
      if (gps.getState() != 0 && gps.getState() != 3)
        refreshStatus();
      else
      {
        Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CMD_GPS"), gps.getPositionText(), previous));
      }
    }
    else
    {
      super.onTimer(action);
    }
  }

  public final void showNotify()
  {
    super.showNotify();
    // poll the receiver once per second while visible
    DelayedTask gpsTask = new DelayedTask(this, 2);
    // A new Timer is made on each showing because a cancelled java.util.Timer cannot schedule
    // again.
    timer = new Timer();
    timer.schedule(gpsTask, 0, 1000);
  }

  public final void hideNotify()
  {
    super.hideNotify();
    // The timer is null if the screen is hidden before it was shown or after a second hide.
    if (timer != null)
      timer.cancel();
    timer = null;
  }

}
