/*
 * Builds and shows a list of candidate locations for an origin, and lets the user pick one, open a
 * nested list for one, or view the results on a map. The first showNotify starts a thread on
 * run(). That call only shows a progress screen; a later run() call, made while state is 1,
 * fetches results through queryMapResults. The next showNotify turns the stored locations into
 * list cells. OK passes the chosen LocationItem and requestType to the DirectionListener. The
 * show-map path goes through a timer task into onTimer, which opens a MapCanvas.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MapResultScreen extends ListScreen implements SelectionListener, Runnable, CommandListener {
   private ProgressScreen progress;
   private Displayable previousScreen;
   private DirectionListener handler;
   /**
    * Passed unchanged to the handler and to every nested MapResultScreen.
    */
   private int requestType;
   /**
    * Stays null until a query succeeds; while it is null, showNotify starts a new fetch.
    */
   Vector locations = null;
   private LocationItem origin;
   /**
    * 0 means the progress screen is not shown yet, and 1 means the fetch is pending; any other
    * value makes run() return at once.
    */
   private int state = 0;
   /**
    * -1 means no lookup by id; any other value makes run() first query the server for this id
    * before falling back to the origin.
    */
   int selectedId = -1;
   private Command showMapCommand;
   private TextCell mapItem;
   private int searchType;
   private String searchText;
   /**
    * When true, showNotify fires OK on the current item right after the list is built, and the map
    * canvas returns to previousScreen instead of to this list.
    */
   boolean pendingSelect;
   private Timer mapTimer;

   public MapResultScreen(LocationItem origin, DirectionListener handler, int requestType, Displayable previousScreen) {
      // The command and the list cell share one label; choosing either one leads into the same
      // show-map path.
      this.showMapCommand = new Command(LocalizedText.getText("DET_SHOW_MAP"), Command.SCREEN, 3);
      this.mapItem = new TextCell(LocalizedText.getText("DET_SHOW_MAP"));
      this.pendingSelect = false;
      this.origin = origin;
      this.previousScreen = previousScreen;
      this.handler = handler;
      this.requestType = requestType;
      this.addCommand(super.backCommand);
      this.addCommand(okCommand);
      this.setCommandListener(this);
      super.wrapAround = false;
      this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("LVL_CAP") + ": " + origin.toString()));
   }

   /**
    * Used for searches: searchType 0 queries the location server, and any other value queries the
    * POI service with searchText as the POI type; only this constructor adds the show-map command.
    */
   public MapResultScreen(LocationItem origin, DirectionListener handler, int requestType, Displayable previousScreen, int searchType, String searchText) {
      this(origin, handler, requestType, previousScreen);
      this.searchType = searchType;
      this.searchText = searchText;
      this.addCommand(this.showMapCommand);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == super.backCommand) {
         Display.getDisplay(Talnolor.app).setCurrent(this.previousScreen);
      } else {
         if (command == okCommand) {
            // The map cell sits at index 0, so moving to index 1 selects the first real result
            // before the map opens, and onTimer then reads that result as the selection.
            if (this.getSelectedItem() == this.mapItem) {
               this.setSelectedIndex(1);
               this.commandAction(this.showMapCommand, displayable);
               return;
            }

            LocationItem selected = null;

            // A cell without LocationItem data leaves selected null, and the command then does
            // nothing.
            try {
               selected = (LocationItem)this.getSelectedItem().getData();
            } catch (Exception e) {
               ;
            }

            if (selected != null) {
               // An item whose isSelected() is true opens another result list for that item with
               // the same handler, requestType and previousScreen, so Back from it skips this
               // screen.
               if (selected.isSelected()) {
                  MapResultScreen screen = new MapResultScreen(selected, this.handler, this.requestType, this.previousScreen);
                  Display.getDisplay(Talnolor.app).setCurrent(screen);
                  return;
               }

               this.handler.onDirectionChosen(selected, this.requestType);
               return;
            }
         } else if (command == this.showMapCommand) {
            LocationItem selected = null;

            try {
               selected = (LocationItem)this.getSelectedItem().getData();
            } catch (Exception e) {
               ;
            }

            if (selected != null) {
               // Scheduling with zero delay moves map creation out of the command callback onto
               // the timer's thread, which calls onTimer with 1.
               this.mapTimer = new Timer();
               this.mapTimer.schedule(new DelayedTask(this, 1), 0L);
               return;
            }
         }

      }
   }

   public final void showNotify() {
      super.showNotify();
      this.mapItem.setHint("showMap");
      // Each show before results arrive resets state to 0 and starts run() on a fresh thread.
      if (this.locations == null) {
         this.state = 0;
         (new Thread(this)).start();
      } else {
         // The saved index is passed to setItemsAt so that rebuilding the cells keeps the cursor
         // where it was.
         int selectedIndex = this.getSelectedIndex();
         Vector cells = new Vector();

         int i;
         for(i = 0; i < this.locations.size(); ++i) {
            LocationItem item = (LocationItem)this.locations.elementAt(i);
            Icon icon = null;
            int type = item.getType();
            String iconName = "UNKNOWN";
            // A non-empty category key wins over the type. For example, an empty key with type 2
            // gives "ADDRESS", and an unlisted type with no key gives "UNKNOWN".
            if (item.getCategoryKey() != null && item.getCategoryKey().length() != 0) {
               iconName = item.getCategoryKey();
            } else if (type == 1) {
               iconName = "STATION";
            } else if (type == 2) {
               iconName = "ADDRESS";
            } else if (type == 3) {
               iconName = "POI";
            }

            // If the icon fails to load, the cell is shown without an icon.
            try {
               icon = new Icon("map", iconName);
            } catch (Exception e) {
               ;
            }

            TextCell cell = new TextCell(icon, item.getName());
            // A distance of 0 adds no note; a distance of 250 gives "[250m]".
            if (item.getDistance() != 0) {
               cell.setNote("[" + item.getDistance() + "m]");
            }

            cell.setExpandedLayout(1);
            cell.setData(item);
            cells.addElement(cell);
         }

         // The map cell is added only for search screens and goes first, which moves every result
         // down by one index.
         if (this.searchText != null) {
            this.mapItem.setBackColor(16770273);
            this.mapItem.setStyle(LayoutStyles.nextKey);
            cells.insertElementAt(this.mapItem, 0);
         }

         TextCell[] cellArray = new TextCell[cells.size()];
         cells.copyInto(cellArray);
         this.setItemsAt(cellArray, selectedIndex);
         if (this.pendingSelect) {
            this.commandAction(this.okCommand, this);
         }

      }
   }

   /**
    * Escapes the five XML special characters for use inside an attribute value. For example, a<b &
    * "c" becomes a&lt;b &amp; &quot;c&quot;.
    */
   private static String escapeAttribute(String text) {
      StringBuffer buffer = new StringBuffer(text.length());

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch(c) {
         case '"':
            buffer.append("&quot;");
            break;
         case '&':
            buffer.append("&amp;");
            break;
         case '\'':
            buffer.append("&apos;");
            break;
         case '<':
            buffer.append("&lt;");
            break;
         case '>':
            buffer.append("&gt;");
            break;
         default:
            buffer.append(c);
         }
      }

      return buffer.toString();
   }

   /**
    * Returns an empty vector when no location server is configured. Returns null when
    * progress.isAborted() reports true before the request.
    */
   private static Vector queryLocations(ProgressScreen progress, LocationItem location) throws InetException {
      Vector result;
      // Without a location server, no progress segment is opened and the caller gets an empty
      // vector.
      if (!Talnolor.hasLocationServer()) {
         result = new Vector();
      } else {
         // This is a three-step segment: step 1 before the download, step 2 after it, and finished
         // after parsing.
         progress.addSegment(3);
         UrlBuilder url = new UrlBuilder((String)Talnolor.config.get("URL_LOCATION_SERVER"), (String)Talnolor.config.get("URL_LOCATION_DOCUMENT"));
         ResultParser parser = new ResultParser();
         LocationItem request = location;
         // Only the encoding name in the XML declaration changes here; the string itself is not
         // converted in this method.
         String encoding = "ISO-8859-1";
         String value = (String)Talnolor.config.get("useUTF8");
         if (value != null && value.equals("1")) {
            encoding = "UTF-8";
         }

         String header = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?><" + "ReqC" + " ver=\"" + Talnolor.getVersion() + "\" prod=\"h2gversion\" lang=\"DE\"><" + "MLcReq" + ">";
         String xml = header;
         LocationItem item = request;
         String name = item.getName();
         int type = item.getType();
         String info = item.getInfo();
         String element = "<MLc ";
         // The type codes 0 to 3 map to a value, and any other type keeps "ALLTYPE". For example,
         // name "Main St" with type 2 and null info gives <MLc n="Main St" t="ADR" />.
         if (name != null) {
            value = "ALLTYPE";
            switch(type) {
            case 0:
               value = "ALLTYPE";
               break;
            case 1:
               value = "ST";
               break;
            case 2:
               value = "ADR";
               break;
            case 3:
               value = "POI";
            }

            element = element + "n" + "=\"" + escapeAttribute(name) + "\" " + "t" + "=\"" + value + "\" ";
         }

         if (info != null) {
            // An item whose isSelected() is true sends its info as r; any other item sends it as
            // i, together with its origin x/y and an optional subtitle o.
            if (item.isSelected()) {
               element = element + "r";
               element = element + "=\"" + escapeAttribute(info) + "\" ";
            } else {
               element = element + "i";
               element = element + "=\"" + escapeAttribute(info) + "\" ";
               element = element + "x=\"" + item.getOriginX() + "\" ";
               element = element + "y=\"" + item.getOriginY() + "\" ";
               if (item.getSubtitle() != null) {
                  element = element + "o=\"" + escapeAttribute(item.getSubtitle()) + "\" ";
               }
            }
         }

         element = element + "/>";
         xml = xml + element + "</" + "MLcReq" + "></" + "ReqC" + ">";
         if (progress.isAborted()) {
            result = null;
         } else {
            progress.updateLastSegment(1);
            // The XML request travels as the query string after "?".
            String requestUrl = url.toUrl() + "?" + xml;
            byte[] data = HttpClient.fetch(requestUrl, progress);
            progress.updateLastSegment(2);
            Vector parsed = parser.parse(data);
            progress.finishSegment();
            result = parsed;
         }
      }

      return result;
   }

   public static Vector queryMapResults(ProgressScreen progress, LocationItem location, int searchType, String searchText) throws InetException {
      if (progress.isAborted()) {
         return null;
      } else {
         // This outer two-step segment reaches step 1 after the primary query and finishes after
         // the optional second lookup.
         progress.addSegment(2);
         Object result;
         // searchType 0 queries the location server with the origin. Any other value queries the
         // POI service, and searchType is sent as the LOC parameter.
         if (searchType == 0) {
            result = queryLocations(progress, location);
         } else {
            String poiType = searchText;
            int locationType = searchType;
            LocationItem center = location;
            ProgressScreen poiProgress = progress;
            progress.addSegment(3);
            String service = "POI";
            UrlBuilder url = new UrlBuilder((String)Talnolor.config.get("URL_" + service + "_SERVER"), (String)Talnolor.config.get("URL_" + service + "_DOCUMENT"));
            Talnolor.addClientHeaders(url);
            ResultParser parser = new ResultParser();

            int i;
            // Fixed KEY_i/VAL_i pairs are read from index 0 up to the first missing key. For
            // example, with KEY_0 and KEY_1 present and KEY_2 absent, two parameters are added.
            for(i = 0; Talnolor.config.containsKey("URL_" + service + "_KEY_" + i); ++i) {
               url.setParameter((String)Talnolor.config.get("URL_" + service + "_KEY_" + i), (String)Talnolor.config.get("URL_" + service + "_VAL_" + i));
            }

            url.setParameter((String)Talnolor.config.get("URL_" + service + "_LOC"), locationType + "");
            url.setParameter((String)Talnolor.config.get("URL_" + service + "_X"), center.getOriginX() + "");
            url.setParameter((String)Talnolor.config.get("URL_" + service + "_Y"), center.getOriginY() + "");
            // The type filter is sent only for non-empty search text, and only when POI2 is
            // configured.
            if (!poiType.equals("") && Talnolor.config.containsKey("POI2")) {
               url.setParameter((String)Talnolor.config.get("URL_" + service + "_TYPE"), poiType);
            }

            if (poiProgress.isAborted()) {
               result = null;
            } else {
               poiProgress.updateLastSegment(1);
               byte[] data = HttpClient.fetch(url.toUrl(), poiProgress);
               poiProgress.updateLastSegment(2);
               Vector parsed = parser.parse(data);
               poiProgress.finishSegment();
               result = parsed;
            }
         }

         Vector found = (Vector)result;
         progress.updateLastSegment(1);
         if (progress.isAborted()) {
            return null;
         } else {
            // a single result that still needs resolving is looked up again at the location server
            if (found.size() == 1 && ((LocationItem)found.elementAt(0)).isSelected()) {
               found = queryLocations(progress, (LocationItem)found.elementAt(0));
            }

            progress.finishSegment();
            return found;
         }
      }
   }

   public final void setLocations(Vector locations) {
      // A null or empty vector is ignored and the earlier list is kept, so a screen given no
      // locations still fetches on showNotify.
      if (locations != null && locations.size() != 0) {
         this.locations = locations;
      }
   }

   public final void run() {
      // The first call only shows the progress screen, which receives this object; the network
      // work happens on a later call while state is 1.
      if (this.state == 0) {
         this.progress = new ProgressScreen(LocalizedText.getText("LV_ASK_VERIFY"), this, this.previousScreen);
         this.state = 1;
         Display.getDisplay(Talnolor.app).setCurrent(this.progress);
      } else {
         if (this.state != 1) {
            return;
         }

         try {
            if (this.progress.isAborted()) {
               return;
            }

            if (this.selectedId != -1) {
               this.progress.addSegment(2);
               // The id is wrapped as the name of a LocationItem so that it can go through the
               // normal query path.
               LocationItem byId = new LocationItem(this.selectedId + "");
               this.locations = queryMapResults(this.progress, byId, this.searchType, this.searchText);
               if (this.progress.isAborted()) {
                  return;
               }

               // the lookup by id only counts when it yields exactly the requested location
               if (this.locations == null || this.locations.size() != 1 || !((LocationItem)this.locations.elementAt(0)).getName().equals(this.origin.getName())) {
                  this.locations = null;
               }

               this.progress.updateLastSegment(1);
            } else {
               this.progress.addSegment(1);
            }

            // Runs when there is no id, or when the result for the id was rejected above.
            if (this.locations == null) {
               this.locations = queryMapResults(this.progress, this.origin, this.searchType, this.searchText);
            }

            if (this.progress.isAborted()) {
               return;
            }
         } catch (InetException e) {
            // Failures after an abort are dropped silently; other failures show an error screen
            // that leads back to previousScreen.
            if (this.progress.isAborted()) {
               return;
            }

            Talnolor.showScreen(e.toErrorScreen(this.previousScreen));
            return;
         }

         this.progress.finishSegment();
         // A single location-server result goes straight to the handler without showing the list;
         // a POI search always shows its list, even with one result.
         if (this.locations != null && this.locations.size() == 1 && this.searchType == 0) {
            this.handler.onDirectionChosen((LocationItem)this.locations.elementAt(0), this.requestType);
            return;
         }

         if (this.locations != null && this.locations.size() > 0) {
            // Making this screen current triggers showNotify, which builds the cells from
            // locations.
            Display.getDisplay(Talnolor.app).setCurrent(this);
            return;
         }

         // With no results, an error alert is shown and then previousScreen.
         Alert alert = new Alert(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("LV_ERR_OUTPUTEMPTY"), null, AlertType.ERROR);
         Display.getDisplay(Talnolor.app).setCurrent(alert, this.previousScreen);
      }
   }

   /**
    * The index argument is not used; this runs on the timer's thread.
    */
   public final void onTimer(int index) {
      // The show-map timer has run its only task; cancelling it ends its thread.
      this.mapTimer.cancel();
      LocationItem selected = null;

      try {
         selected = (LocationItem)this.getSelectedItem().getData();
      } catch (Exception e) {
         ;
      }

      if (selected != null) {
         if (this.mapItem != null) {
            this.mapItem.setHint("no select");
         }

         // Opened through pendingSelect, the canvas's back target is previousScreen; otherwise it
         // is this list.
         MapCanvas canvas = new MapCanvas(this.origin, this.pendingSelect ? this.previousScreen : this);
         canvas.showResults(this, selected, this.handler, this.requestType);
         // Cleared so that later shows of this list do not select automatically again.
         this.pendingSelect = false;
         Display.getDisplay(Talnolor.app).setCurrent(canvas);
      }

   }
}
