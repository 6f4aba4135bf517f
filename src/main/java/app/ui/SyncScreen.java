/*
 * Keeps a persistent list of pending trip requests and syncs them with a server. Each request
 * lives in four RecordCache stores under the key "from->to": hafasrequestmap holds "<millis>
 * <url>", the from and to stores hold the two names, and hafasrequestmapdummy marks, by name, any
 * end that is not a station. The screen lists these requests and lets the user delete one or all
 * of them; addRequest and both delete commands rebuild the list after changing the stores. A sync
 * runs syncRequests, which calls fetchCaptureResult once per key and turns each "<code> <message>"
 * into a caption. It then keeps or drops the request and ends on a result text, an error screen or
 * a splash for the found relation.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Liste der gespeicherten Requests
 */
public final class SyncScreen extends ListScreen implements Runnable, CommandListener {
    /**
     * Screen shown on Back, and passed on as the screen to return to after a sync started from
     * here.
     */
    private Displayable previous;
    private Command syncCommand = new Command(LocalizedText.getText("CMD_SYNC"), Command.SCREEN, 2);
    private Command deleteCommand = new Command(LocalizedText.getText("CMD_DELETE"), Command.SCREEN, 2);
    private Command deleteAllCommand = new Command(LocalizedText.getText("CMD_DELETEALL"), Command.SCREEN, 2);
    /**
     * run() passes this to syncRequests as the progress screen, so it must be set by commandAction
     * before the task runs.
     */
    private ProgressScreen askDialog = null;
    /**
     * Non-null only while no request is stored; OK on this item opens a new connection form
     * instead of syncing.
     */
    private TextCell newConnectionItem = null;
    
    static {
        LocalizedText.getText("MYHAFAS_SYNC");
    }
    
    public SyncScreen(Displayable previous) {
        this.previous = previous;
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.addCommand(this.syncCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.deleteAllCommand);
        this.setCommandListener(this);
        this.rebuildList();
        this.setContentItem(new TextCell(LocalizedText.getText("LIST_INIT")));
        this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("REQ_SYNC")));
    }
    
    /**
     * Drops stored requests whose non-dummy origin or destination no longer resolves through
     * StationChooser, then shows one row per remaining request. Any exception while checking also
     * counts as invalid.
     */
    private void rebuildList() {
        Vector invalid = new Vector();
        Enumeration keys = RecordCache.getStore("hafasrequestmap").keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            boolean valid = true;
            try {
                // An end name is looked up as a station only when the dummy store has no mark for
                // that name.
                if(RecordCache.getStore("hafasrequestmapdummy").getString(RecordCache.getStore("hafasrequestmapfrom").getString(key)) == null)
                    valid = valid & StationChooser.findStation(RecordCache.getStore("hafasrequestmapfrom").getString(key)) != null;
                if(RecordCache.getStore("hafasrequestmapdummy").getString(RecordCache.getStore("hafasrequestmapto").getString(key)) == null)
                    valid = valid & StationChooser.findStation(RecordCache.getStore("hafasrequestmapto").getString(key)) != null;
            }
            catch(Throwable e) {
                valid = false;
            }
            if(!valid)
                invalid.addElement(key);
        }
        // Removal runs only after the key enumeration has finished, so the store is not changed
        // while it is being enumerated.
        Enumeration invalidKeys = invalid.elements();
        while(invalidKeys.hasMoreElements()) {
            String key = (String)invalidKeys.nextElement();
            RecordCache.getStore("hafasrequestmap").remove(key);
            RecordCache.getStore("hafasrequestmapfrom").remove(key);
            RecordCache.getStore("hafasrequestmapto").remove(key);
            RecordCache.getStore("hafasrequestmapdummy").remove(key);
        }
        Vector list = new Vector();
        keys = RecordCache.getStore("hafasrequestmap").keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String entry = RecordCache.getStore("hafasrequestmap").getString(key);
            int space;
            // An entry with no space, or with a space at position 0, has no time prefix and gets
            // no row.
            if((space = entry.indexOf(' ')) <= 0)
                continue;
            String millis = entry.substring(0, space);
            TimeValue time = new TimeValue();
            time.setMillis(Long.parseLong(millis));
            TextCell cell = new TextCell(time.toRelativeText() + ": ");
            // The key goes into the hint, which the delete command reads to know which request to
            // remove.
            cell.setNote(key);
            cell.setHint(key);
            list.addElement(cell);
        }
        // With no requests the list shows an init text, a separator and a create-new-connection
        // entry; the two rows without an action get the hint "no select".
        if(list.size() == 0) {
            TextCell cell;
            (cell = new TextCell(LocalizedText.getText("LIST_INIT"))).setHint("no select");
            list.addElement(cell);
            (cell = new TextCell("")).setHint("no select");
            cell.setStyle(LayoutStyles.separatorKey);
            list.addElement(cell);
            this.newConnectionItem = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("CREATE_NEW_CONN"));
            list.addElement(this.newConnectionItem);
        }
        else {
            // Cleared so that OK on any row syncs instead of opening the connection form.
            this.newConnectionItem = null;
            TextCell hintCell;
            (hintCell = new TextCell(LocalizedText.getText("SYNC_KLICK"))).setHint("no select");
            hintCell.setMarked(true);
            list.addElement(hintCell);
        }
        TextCell[] items = new TextCell[list.size()];
        list.copyInto(items);
        this.setItems(items);
    }
    
    /**
     * Reusing a from/to pair overwrites the earlier request. Only a non-station origin or
     * destination is recorded in the dummy store, keyed by its name.
     */
    public final void addRequest(TimeValue time, String from, String to, String url, boolean originIsStation, boolean destinationIsStation) {
        // Example: from "A" and to "B" give the key "A->B", and the entry becomes "<millis> <url>"
        // using the millis of time.
        String key = from + "->" + to;
        RecordCache.getStore("hafasrequestmap").putString(key, time.getMillis() + " " + url);
        RecordCache.getStore("hafasrequestmapfrom").putString(key, from);
        RecordCache.getStore("hafasrequestmapto").putString(key, to);
        if(!originIsStation)
            RecordCache.getStore("hafasrequestmapdummy").putString(from, "dummy");
        if(!destinationIsStation)
            RecordCache.getStore("hafasrequestmapdummy").putString(to, "dummy");
        this.rebuildList();
    }
    
    public final void addRequest(TimeValue time, String from, String to, String url) {
        // Treats both ends as stations, so nothing is written to the dummy store.
        this.addRequest(time, from, to, url, true, true);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // OK is checked against newConnectionItem first; otherwise OK and Sync both ask for
        // confirmation through a ProgressScreen.
        if(command == backCommand)
            Display.getDisplay(Talnolor.app).setCurrent(this.previous);
        else if(command == okCommand && this.getSelectedItem() == this.newConnectionItem)
            Talnolor.showScreen(new ConnectionRequestForm());
        else if(command == this.syncCommand || command == okCommand) {
            // This screen is passed as both further arguments, and askDialog is assigned here
            // before the dialog is shown.
            this.askDialog = new ProgressScreen(LocalizedText.getText("SYNC_ASK_SYNC"), this, this);
            Display.getDisplay(Talnolor.app).setCurrent(this.askDialog);
        }
        else {
            TextCell selected;
            if(command == this.deleteCommand) {
                // The selected row's hint is used as the key; the rows that rebuildList builds for
                // requests carry their key there.
                if((selected = this.getSelectedItem()) != null && selected.getHint() != null) {
                    RecordCache.getStore("hafasrequestmap").remove(selected.getHint());
                    RecordCache.getStore("hafasrequestmapfrom").remove(selected.getHint());
                    RecordCache.getStore("hafasrequestmapto").remove(selected.getHint());
                    RecordCache.getStore("hafasrequestmapdummy").remove(selected.getHint());
                    this.rebuildList();
                }
            }
            else if(command == this.deleteAllCommand) {
                // All four stores are cleared together, so no from, to or dummy entry outlives its
                // request.
                RecordCache.getStore("hafasrequestmap").clear();
                RecordCache.getStore("hafasrequestmapfrom").clear();
                RecordCache.getStore("hafasrequestmapto").clear();
                RecordCache.getStore("hafasrequestmapdummy").clear();
                this.rebuildList();
            }
        }
    }
    
    /**
     * Clears Talnolor state before syncing, then returns to the previous screen.
     */
    public final void run() {
        Talnolor.clearState();
        // journey and result are null, so every stored request is synced and the outcome is shown
        // on screen rather than returned.
        syncRequests(this.askDialog, this.previous, null, null);
    }
    
    /**
     * Syncs all stored requests when journey is null, otherwise only the one whose key matches
     * journey's origin and destination names. Returns true only when result is given and the text
     * was written into it; every other path returns false.
     */
    public static boolean syncRequests(ProgressScreen progress, Displayable next, JourneyKey journey, StringBuffer result) {
        String from = null;
        String to = null;
        // Each isAborted() check that is true aborts with false and shows no result.
        if(progress.isAborted())
            return false;
        // Closed by the second finishSegment after the loop; the loop opens one more segment of
        // keys.length steps.
        progress.addSegment(2);
        if(progress.isAborted())
            return false;
        // When the config has UPDATE_JAD, a failed update check ends the sync before any request
        // is fetched.
        if(Talnolor.config.containsKey("UPDATE_JAD") && !Talnolor.checkForUpdate(progress))
            return false;
        String[] keys;
        if(journey == null) {
            keys = new String[RecordCache.getStore("hafasrequestmap").size()];
            int index = 0;
            // The keys are copied into an array first because the loop below removes entries from
            // this store.
            for(Enumeration e = RecordCache.getStore("hafasrequestmap").keys(); e.hasMoreElements(); ++index)
                keys[index] = (String)e.nextElement();
        }
        else {
            // Same key format as addRequest. A journey without a stored request yields zero keys,
            // so the loop is skipped and only the empty summary text is produced.
            String key = journey.origin.getName() + "->" + journey.destination.getName();
            if(RecordCache.getStore("hafasrequestmap").containsKey(key))
                keys = new String[]{key};
            else
                keys = new String[0];
        }
        String summary = "";
        String caption = "";
        String message = "";
        // These hold the names and dummy flags of the request that succeeded, and they feed the
        // splash shortcut after the loop.
        boolean originIsDummy = false;
        boolean destinationIsDummy = false;
        progress.addSegment(keys.length);
        for(int index = 0; index < keys.length; ++index) {
            progress.updateLastSegment(index);
            String key = keys[index];
            int code = 0;
            try {
                if(progress.isAborted())
                    return false;
                // An aborted fetch returns an empty string, so abort is checked again before the
                // result is parsed.
                message = fetchCaptureResult(key, progress);
                if(progress.isAborted())
                    return false;
            }
            catch(InetException e) {
                if(progress.isAborted())
                    return false;
                // A network failure shows its own error screen leading on to next and ends the
                // whole sync, leaving later requests untouched.
                Talnolor.showScreen(e.toErrorScreen(next));
                return false;
            }
            catch(Exception e) {
                if(progress.isAborted())
                    return false;
                Display.getDisplay(Talnolor.app).setCurrent(new Alert(LocalizedText.getText("CAP_ERROR"), e.toString(), null, AlertType.ERROR), next);
                return false;
            }
            int space;
            // Splits "<code> <message>"; without a space the code stays 0. Example: "7 text" gives
            // code 7 with message "text", and "0 " gives code 0 with an empty message.
            if((space = message.indexOf(' ')) > 0) {
                code = Integer.parseInt(message.substring(0, space));
                message = message.substring(space + 1);
            }
            // Codes 1 and 7 keep the request for a later sync; every other code, success included,
            // removes it.
            boolean remove = true;
            if(code == 1) {
                caption = LocalizedText.getText("CAP_INFO");
                remove = false;
            }
            else if(code == 7) {
                caption = LocalizedText.getText("SYNC_CAP_NOT_READY");
                remove = false;
            }
            else if(code == 8)
                caption = LocalizedText.getText("SYNC_CAP_DOWNLOAD_ERROR");
            else if(code == 9)
                caption = LocalizedText.getText("SYNC_CAP_RMS_ERR");
            else if(code == 11)
                caption = LocalizedText.getText("SYNC_TOOMUCH_ERR");
            else if(code == 0) {
                caption = LocalizedText.getText("SYNC_CAP_SUCCESS");
                message = "";
                // From and to are read before the removal below deletes them from the stores.
                from = RecordCache.getStore("hafasrequestmapfrom").getString(key);
                to = RecordCache.getStore("hafasrequestmapto").getString(key);
                originIsDummy = RecordCache.getStore("hafasrequestmapdummy").getString(from) != null;
                destinationIsDummy = RecordCache.getStore("hafasrequestmapdummy").getString(to) != null;
            }
            else if(code == 10)
                caption = LocalizedText.getText("SYNC_CAP_SRV_ERR");
            else
                caption = "Error Code " + code;
            if(remove) {
                RecordCache.getStore("hafasrequestmap").remove(key);
                RecordCache.getStore("hafasrequestmapfrom").remove(key);
                RecordCache.getStore("hafasrequestmapto").remove(key);
                RecordCache.getStore("hafasrequestmapdummy").remove(key);
            }
            // Each request adds a block to summary, which is shown only when more than one key was
            // synced.
            summary = summary + key + ": " + caption + " " + message + "\n\n";
        }
        // Closes the loop segment first, then the segment opened at the start.
        progress.finishSegment();
        progress.finishSegment();
        // While requests remain, the final screen leads back to a fresh SyncScreen instead of
        // straight to next.
        if(journey == null && result == null && !RecordCache.getStore("hafasrequestmap").isEmpty())
            next = new SyncScreen(next);
        // A single request that succeeded and left the store empty opens a splash for its
        // relation. Example: only "A->B" is stored and its result is code 0, so the key is removed
        // and the store is empty. With from "A" and to "B", the splash opens for A to B.
        if(result == null && from != null && to != null && keys.length == 1 && RecordCache.getStore("hafasrequestmap").isEmpty()) {
            LocationItem origin;
            if(originIsDummy)
                (origin = new LocationItem(from, "-1")).setType(99);
            else
                origin = StationChooser.findStation(from);
            LocationItem destination;
            if(destinationIsDummy)
                (destination = new LocationItem(to, "-1")).setType(99);
            else
                destination = StationChooser.findStation(to);
            // If a station lookup returns null, the method falls through to the text result.
            if(origin != null && destination != null) {
                JourneyKey found = new JourneyKey(origin, destination, null);
                found.selectable = false;
                Talnolor.showScreen(new SplashScreen(found, next));
                return false;
            }
        }
        String text;
        if(keys.length == 1)
            text = caption + " " + message;
        else
            text = LocalizedText.getText("SYNC_CAP_SUMMARY") + "\n\n" + summary;
        // A buffer given by the caller has its content replaced by the text, and no screen is
        // shown.
        if(result != null) {
            result.setLength(0);
            result.append(text);
            return true;
        }
        Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_INFO"), text, next));
        return false;
    }
    
    // Stored entries have the form "<time millis> <request url>"; the result is "<code> <message>".
    private static String fetchCaptureResult(String key, ProgressScreen progress) throws InetException {
        String entry = RecordCache.getStore("hafasrequestmap").getString(key);
        int code = 0;
        String message = "";
        Hashtable response = null;
        int space;
        // An entry without a space yields code 2 and no fetch, so the result is "2 ".
        if((space = entry.indexOf(' ')) < 0)
            code = 2;
        if(code == 0) {
            // Three steps for this request: the first fetch, the second fetch and the save; the
            // finishSegment at the end closes the segment.
            progress.addSegment(3);
            String url = entry.substring(space + 1, entry.length());
            byte[] answer;
            try {
                answer = HttpClient.fetch(url, progress);
            }
            catch(OutOfMemoryError e) {
                String error = e.getMessage();
                progress.finishSegment();
                return 11 + " " + error;
            }
            progress.updateLastSegment(1);
            if((response = Codec.parseProperties(answer)) == null) {
                code = 3;
                message = LocalizedText.getText("SYNC_NORESP");
            }
            else if(response.containsKey("time")) {
                code = 7;
                TimeValue time = TripSearchTask.parseDuration((String)response.get("time"));
                message = LocalizedText.getText("SYNC_NOTYET") + " " + time.toRelativeText();
                // The request is kept, and its stored time becomes the returned one, which
                // rebuildList and getRequestTime then show.
                RecordCache.getStore("hafasrequestmap").putString(key, time.getMillis() + " " + url);
            }
            else if(response.containsKey("error")) {
                // The localized server message is looked up by error number, e.g.
                // TALNOLOR_SERVER_ERROR_5.
                int error = Integer.parseInt(((String)response.get("error")).trim());
                // An error of 0 leaves code at 0, so the url from the answer is fetched next.
                if(error != 0) {
                    code = 10;
                    message = LocalizedText.getText("TALNOLOR_SERVER_ERROR_" + error);
                }
            }
            else if(!response.containsKey("error") || !response.containsKey("url")) {
                code = 4;
                message = LocalizedText.getText("SYNC_INVALID");
            }
        }
        if(progress.isAborted())
            return "";
        byte[] data = null;
        if(code == 0) {
            // The second fetch uses the url from the answer, not the one from the stored entry.
            String url = (String)response.get("url");
            try {
                data = HttpClient.fetch(url, progress);
            }
            catch(OutOfMemoryError e) {
                String error = e.getMessage();
                progress.finishSegment();
                return 11 + " " + error;
            }
            if(progress.isAborted())
                return "";
            progress.updateLastSegment(2);
            if(data == null) {
                code = 6;
                message = LocalizedText.getText("SYNC_NODATA");
            }
        }
        if(code != 0) {
            // Whenever the answer carried a time, the result is reported as not ready and the
            // entry gets the new time, whatever other code was set.
            if(response != null && response.containsKey("time")) {
                code = 7;
                String url = entry.substring(space + 1, entry.length());
                TimeValue time = TripSearchTask.parseDuration((String)response.get("time"));
                message = LocalizedText.getText("SYNC_NOTYET") + " " + time.toRelativeText();
                RecordCache.getStore("hafasrequestmap").putString(key, time.getMillis() + " " + url);
            }
        }
        else {
            try {
                LocationItem origin;
                // Ends are resolved as in rebuildList: names marked in the dummy store become type
                // 99 items, and the others go through StationChooser.
                if(RecordCache.getStore("hafasrequestmapdummy").getString(RecordCache.getStore("hafasrequestmapfrom").getString(key)) == null)
                    origin = StationChooser.findStation(RecordCache.getStore("hafasrequestmapfrom").getString(key));
                else {
                    (origin = new LocationItem(RecordCache.getStore("hafasrequestmapfrom").getString(key), "-1")).setType(99);
                }
                LocationItem destination;
                if(RecordCache.getStore("hafasrequestmapdummy").getString(RecordCache.getStore("hafasrequestmapto").getString(key)) == null)
                    destination = StationChooser.findStation(RecordCache.getStore("hafasrequestmapto").getString(key));
                else {
                    (destination = new LocationItem(RecordCache.getStore("hafasrequestmapto").getString(key), "-1")).setType(99);
                }
                // Saves the fetched data for the relation; any failure here, including an Error,
                // turns into code 9 with both storage captions and the exception text.
                RelationListScreen.saveRelation(origin, destination, data);
            }
            catch(Throwable e) {
                code = 9;
                message = LocalizedText.getText("SYNC_CAP_RMS_ERR") + " " + LocalizedText.getText("SYNC_TOOMUCH_ERR") + " " + e.toString();
                e.printStackTrace();
            }
        }
        progress.finishSegment();
        return code + " " + message;
    }
    
    /**
     * True when a request for exactly these names is stored, with the key built as in addRequest.
     */
    public static boolean hasRequest(String from, String to) {
        String key = from + "->" + to;
        if(RecordCache.getStore("hafasrequestmap").containsKey(key))
            return true;
        return false;
    }
    
    public static boolean hasRequest(LocationItem from, LocationItem to) {
        String key = from.getName() + "->" + to.getName();
        if(RecordCache.getStore("hafasrequestmap").containsKey(key))
            return true;
        return false;
    }
    
    public static int requestCount() {
        return RecordCache.getStore("hafasrequestmap").size();
    }
    
    /**
     * Gives the relative text of the stored request time, or "" when no request exists or its
     * entry has no time prefix.
     */
    public static String getRequestTime(String from, String to) {
        String entry;
        if((entry = RecordCache.getStore("hafasrequestmap").getString(from + "->" + to)) == null)
            return "";
        int space;
        if((space = entry.indexOf(' ')) > 0) {
            String millis = entry.substring(0, space);
            TimeValue time = new TimeValue();
            time.setMillis(Long.parseLong(millis));
            return time.toRelativeText();
        }
        return "";
    }
}
