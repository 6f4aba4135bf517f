/*
 * Builds a list screen for the part of a TimetableRecord chosen by index. The header holds the
 * DET_FUSSWEG or DET_UEBERG text and, when known, the minute count. Each entry becomes one row,
 * with an optional map icon and a note, followed by a final show-map row. commandAction routes the
 * commands: the map commands and OK on the show-map row open a MapCanvas, back returns to
 * returnScreen, and OK on an entry row opens a LinkScreen with that entry's text.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DetailScreen extends ListScreen implements CommandListener {
  private TimetableRecord journey;
  private Displayable returnScreen;
  private LocationItem location;
  private int index;
  private Command mapTextCommand = new Command(
      LocalizedText.getText("MAP_TEXT_MAP"), Command.SCREEN, 1);
  private Command mapCommand = new Command(LocalizedText.getText("MAP_MAP"),
      Command.SCREEN, 2);
  /**
   * Kept as a field so commandAction can recognise this row by identity when OK is pressed on it.
   */
  private TextCell showMapRow = new TextCell(new Icon("buttons", "WEITER"),
      LocalizedText.getText("DET_SHOW_MAP"));

  public DetailScreen(final TimetableRecord journey, final int index,
      final LocationItem location, final Displayable returnScreen) {
    super();

    Image img;
    this.journey = journey;
    this.location = location;
    this.index = index;
    this.returnScreen = returnScreen;

    // Both map commands pass location to MapCanvas, so they are offered only when a location
    // exists.
    if (location != null) {
      addCommand(mapCommand);
      addCommand(mapTextCommand);
    }
    addCommand(backCommand);
    addCommand(okCommand);
    setCommandListener(this);

    wrapAround = false;

    StringBuffer header = new StringBuffer();
    // Field 8 equal to 1 selects the DET_FUSSWEG text; any other value selects DET_UEBERG.
    if (journey.getIntField(index, 8) == 1) {
      header.append(LocalizedText.getText("DET_FUSSWEG"));
    } else {
      header.append(LocalizedText.getText("DET_UEBERG"));
    }

    int minutes = journey.getWalkMinutes(index);
    // A negative count leaves the header without a duration. Exactly 1 takes DET_1MIN, while 3,
    // for example, appends " 3 " plus DET_MIN.
    if (minutes >= 0) {
      header.append(" ");
      header.append(minutes);
      header.append(" ");
      if (minutes == 1) {
        header.append(LocalizedText.getText("DET_1MIN"));
      } else {
        header.append(LocalizedText.getText("DET_MIN"));
      }
    }

    setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), header.toString()));

    img = null;
    // If map.png is missing or unreadable, img stays null, and every entry row is then built
    // without an icon.
    try {
      img = Image.createImage("/map.png");
    } catch (Exception e) {
    }
    // The map properties turn an entry's icon key into a number, which is passed with map.png to
    // Icon. Keys with no mapping get no icon.
    Hashtable icons = LocalizedText.loadProperties("map");
    Vector v = new Vector();
    int cnt = journey.getEntryCount(index);
    for (int i = 0; i < cnt; i++) {
      journey.getEntryIcon(index, i);
      String p = (String)icons.get(journey.getEntryIcon(index, i));
      Icon icon = null;
      if (p != null && img != null) {
        try {
          icon = new Icon(img, Integer.parseInt(p));
        } catch (NumberFormatException nfe) {
          /*
           * illegal map icon ID - ignore it
           */
        }
      }
      String label = journey.getEntryLabel(this.index, i);
      String info = journey.getEntryNote(this.index, i);
      // A null, empty or "---" note is turned into an empty string, so the cell shows no note
      // text.
      if (info == null || info.length() == 0 || info.equals("---")) {
        info = "";
      }
      TextCell cell = new TextCell(icon, label, info);
      // With a single entry the i == 0 branch wins, so that row gets only the group-top style.
      if (i == 0) {
        cell.setStyle(LayoutStyles.groupTopKey);
      } else if (i == cnt - 1) {
        cell.setStyle(LayoutStyles.groupLastKey);
      } else {
        cell.setStyle(LayoutStyles.groupMemberKey);
      }
      v.addElement(cell);
    }
    // The show-map row comes after the entries, so its list index is cnt.
    showMapRow.setStyle(LayoutStyles.nextKey);
    v.addElement(showMapRow);
    TextCell[] footer = new TextCell[v.size()];
    v.copyInto(footer);
    setItems(footer);
  }

  public final void commandAction(final javax.microedition.lcdui.Command cmd,
      final Displayable displayable) {
    // The text-map command passes true to setJourney. The map command and OK on the show-map row
    // pass false.
    if (cmd.equals(mapTextCommand)) {
      MapCanvas mc = new MapCanvas(location, returnScreen);
      mc.setJourney(journey, index, this, true);
      Display.getDisplay(Talnolor.app).setCurrent(mc);
    } else if (cmd.equals(mapCommand)
        || (cmd.equals(okCommand) && getSelectedItem() == showMapRow)) {
      MapCanvas mc = new MapCanvas(location, returnScreen);
      mc.setJourney(journey, index, this, false);
      Display.getDisplay(Talnolor.app).setCurrent(mc);
    } else if (cmd.equals(backCommand)) {
      Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
    } else if (cmd.equals(okCommand)) {
      // Any remaining OK is on an entry row, because the show-map row was handled above. The
      // selected index therefore matches an entry index.
      String entry = journey.getEntryLabel(index, getSelectedIndex());
      String info = journey.getEntryNote(index, getSelectedIndex());
      // A "---" note is left out; any other note follows the label after a blank line.
      if (!info.equals("---")) {
        entry += "\n\n" + info;
      }
      LinkScreen lds = new LinkScreen(LocalizedText.getText("CAP_INFO"), entry,
          this);
      Display.getDisplay(Talnolor.app).setCurrent(lds);
    }
  }
}
