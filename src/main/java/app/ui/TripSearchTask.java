/*
 * Runs a trip or departure search and shows its result. Both constructors put a ProgressScreen on
 * the display at once. run() then works through the stored requests: for a single request it first
 * resolves the locations, then sends each request to the configured P2W or Abfahrtstafel server
 * and records accepted replies in a SyncScreen. After that it may sync, query trips through
 * queryTrip, show a departure list, or end on the SyncScreen. onDirectionChosen is the callback
 * from location choosers; it fills in the first request and starts a new task over the same
 * vector. Results are handed on through the shared fields Talnolor.connection and
 * Talnolor.timeDialog, and progress.isAborted() is checked after each blocking step.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Implements DirectionListener so that the location and map screens opened during resolution can
 * report a choice back through onDirectionChosen.
 */
public final class TripSearchTask implements DirectionListener, Runnable {
   /**
    * JourneyKey elements. A size of 1 selects the single-search path with location resolution and
    * result screens; a larger size only updates server records.
    */
   private Vector requests;
   /**
    * Target for error and result screens. Its runtime type (ConnectionRequestForm or
    * DepartureScreen) also decides which screen is told about resolved locations.
    */
   private Displayable returnScreen;
   private ProgressScreen progress;
   /**
    * Sent as the URL_P2W_KEY_OTH parameter when it is nonzero. The value 20 enables the direct
    * trip and departure branches in run().
    */
   private int startMode;
   /**
    * Always sent as the URL_P2W_KEY_SPMO parameter. The single-request constructor fixes it to 1.
    */
   private int sessionMode;

   /**
    * Wraps the one request in a new vector and shows the progress screen immediately, before any
    * work is done.
    */
   public TripSearchTask(JourneyKey request, Displayable returnScreen, int startMode) {
      this.returnScreen = returnScreen;
      this.startMode = startMode;
      this.sessionMode = 1;
      this.requests = new Vector();
      this.requests.addElement(request);
      this.progress = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET"), this, returnScreen);
      Display.getDisplay(Talnolor.app).setCurrent(this.progress);
   }

   /**
    * Also used by onDirectionChosen to restart the search, passing the same vector so that
    * locations already resolved are kept.
    */
   public TripSearchTask(Vector requests, Displayable returnScreen, int startMode, int sessionMode) {
      this.returnScreen = returnScreen;
      this.requests = requests;
      this.startMode = startMode;
      this.sessionMode = sessionMode;
      // The title carries the request count. For example, three requests give the update-all text
      // followed by " (3)".
      this.progress = new ProgressScreen(LocalizedText.getText("CP2W_ASK_INET_UPDALL") + " (" + this.requests.size() + ")", this, returnScreen);
      Display.getDisplay(Talnolor.app).setCurrent(this.progress);
   }

   public final void run() {
      // Set to 1 once any request pair is already stored in SyncScreen. Only then do the sync
      // branches further down run.
      int reqCached = 0;
      // Lowest "q" value seen in server replies. It stays at Integer.MAX_VALUE when no reply has a
      // parsable q, so the wait-and-sync branch needs at least one reply with q 0.
      int minQ = Integer.MAX_VALUE;
      String url = null;
      // Collects every accepted reply and is the screen shown when no earlier branch ends the run.
      SyncScreen syncScreen = new SyncScreen(this.returnScreen);
      JourneyKey request = null;
      // Latest expiry among the accepted replies. It stays null when every pair was cached or none
      // was accepted.
      TimeValue maxValidity = null;
      if (this.requests.size() == 1) {
         request = (JourneyKey)this.requests.firstElement();
         this.progress.addSegment(3);
         // A true result means resolution handed control to another screen or was aborted. A
         // choice made there comes back through onDirectionChosen, which starts a fresh task.
         if (this.resolveLocations(request)) {
            return;
         }

         // Only a valid request is stored as a favorite.
         if (request.isValid()) {
            FavoritesScreen.addFavorite(request);
         }
      } else {
         // Batch mode skips resolution and reserves one progress segment per request.
         this.progress.addSegment(this.requests.size());
      }

      // isAborted is polled after every blocking step. A true result ends the task without
      // changing the screen.
      if (this.progress.isAborted()) {
         return;
      }

      // In batch mode request is still null here, so all batch requests are sent without a
      // validity check; a single request must be valid.
      if (Talnolor.hasP2wServer() && (request == null || request.isValid())) {
         Enumeration iter = this.requests.elements();

         while(iter.hasMoreElements()) {
            boolean okay = true;
            Hashtable params = null;
            // Each request gets a four-step segment, advanced through updateLastSegment 1 to 3 and
            // then finished.
            this.progress.addSegment(4);
            request = (JourneyKey)iter.nextElement();
            UrlBuilder url2 = this.buildRequestUrl(request);
            String orig;
            String datestr;
            // A pair already known to SyncScreen is not fetched again. Only a hint with its stored
            // time is shown, and reqCached is set.
            if (SyncScreen.hasRequest(request.getOrigin().getName(), request.getDestination().getName())) {
               orig = SyncScreen.getRequestTime(request.getOrigin().getName(), request.getDestination().getName());
               datestr = LocalizedText.getText("CONN_REQ_HINT_P2W_1") + " " + orig + " " + LocalizedText.getText("CONN_REQ_HINT_P2W_2");
               this.progress.addLine(datestr);
               reqCached = 1;
            } else {
               addRequestParams(request, url2);
               if (this.progress.isAborted()) {
                  return;
               }

               this.progress.updateLastSegment(1);
               byte[] data = null;

               try {
                  data = HttpClient.fetch(LocalizedText.substituteLang(url2.toUrl()), this.progress);
               } catch (InetException ex) {
                  if (this.progress.isAborted()) {
                     return;
                  }

                  Talnolor.showScreen(ex.toErrorScreen(this.returnScreen));
                  return;
               }

               if (this.progress.isAborted()) {
                  return;
               }

               this.progress.updateLastSegment(2);
               TimeValue valUntil = null;

               // A null result from parseProperties marks the reply as failed without touching the
               // stores.
               params = Codec.parseProperties(data);
               if (params == null) {
                  okay = false;
               } else {
                  // A server start text is kept under "starttext" in the "firststart" record store.
                  if (params.containsKey("starttext")) {
                     RecordCache firstStartStore = RecordCache.getStore("firststart");
                     firstStartStore.putString("starttext", (String)params.get("starttext"));
                  }

                  // A reply is accepted only when it has both "time" and "url". For example, time
                  // "2h" gives a valUntil two hours from now.
                  if (params.containsKey("time") && params.containsKey("url")) {
                     String valDur = (String)params.get("time");
                     url = (String)params.get("url");
                     valUntil = parseDuration(valDur);
                     if (params.containsKey("q")) {
                        try {
                           // A malformed q is ignored, and minQ keeps its earlier value.
                           minQ = Math.min(minQ, Integer.parseInt((String)params.get("q")));
                        } catch (Exception ex) {
                        }
                     }
                  } else {
                     okay = false;
                  }
               }

               if (this.progress.isAborted()) {
                  return;
               }

               this.progress.updateLastSegment(3);
               if (okay) {
                  // Kind 0 is recorded with both station names and kind 1 with the six-argument
                  // form. Other kinds record nothing but still count toward maxValidity.
                  if (request.getKind() == 0) {
                     syncScreen.addRequest(valUntil, request.getOrigin().getName(), request.getDestination().getName(), url);
                  } else if (request.getKind() == 1) {
                     syncScreen.addRequest(valUntil, request.getOrigin().getName(), request.kind == 1 ? request.destination.getName() : null, url, true, false);
                  }

                  // Keeps the later expiry. For example, replies of "15m" and "2h" leave the
                  // two-hour value.
                  if (maxValidity == null || valUntil.getMillis() > maxValidity.getMillis()) {
                     maxValidity = valUntil;
                  }

                  this.progress.finishSegment();
               } else {
                  // A failed reply shows a LinkScreen and ends the run, so later requests in a
                  // batch are skipped.
                  orig = LocalizedText.getText("CP2W_CAP_ERR_HTTP");
                  datestr = LocalizedText.getText("CP2W_ERR_SRV");
                  // An error code of 0 keeps the generic server message. Other codes select the
                  // TALNOLOR_SERVER_ERROR_ text with that number.
                  if (params != null && params.containsKey("error")) {
                     int errno = Integer.parseInt((String)params.get("error"));
                     if (errno != 0) {
                        datestr = LocalizedText.getText("TALNOLOR_SERVER_ERROR_" + errno);
                     }
                  } else if (data != null) {
                     // Fall back to the title or doctype of an HTML error page
                     String pageText = Codec.decodeText(data);
                     // The search runs on an uppercase copy so that tag matching ignores case,
                     // while the shown text is cut from the original page.
                     String upperText = pageText.toUpperCase();
                     int tpos = upperText.indexOf("<TITLE>");
                     int epos = upperText.indexOf("</TITLE>");
                     if (tpos >= 0 && epos >= tpos) {
                        // For example, "<html><title>Not Found</title>" gives tpos 6, and the text
                        // from tpos+7 up to epos is "Not Found".
                        datestr = LocalizedText.getText("CP2W_ERR_HTTP") + " " + pageText.substring(tpos + 7, epos);
                     } else {
                        tpos = upperText.indexOf("<!DOCTYPE ");
                        int pubpos = upperText.indexOf("PUBLIC", tpos);
                        if (tpos >= 0 && pubpos >= tpos) {
                           // The offset of 10 skips "<!DOCTYPE " itself, so the text runs up to
                           // the word PUBLIC.
                           datestr = LocalizedText.getText("CP2W_ERR_HTTP") + " " + pageText.substring(tpos + 10, pubpos);
                        }
                     }
                  }

                  String errtext;
                  if (params != null && params.containsKey("errortext")) {
                     // The server's errortext goes on its own line under the chosen message.
                     errtext = datestr + "\n" + params.get("errortext");
                  } else {
                     errtext = datestr;
                  }

                  Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(orig, errtext, this.returnScreen));
                  return;
               }
            }
         }
      }

      // After the loop, request holds the last batch element. Clearing it keeps every later branch
      // to single-request runs.
      if (this.requests.size() != 1) {
         request = null;
      }

      // Shown only when the single request got an accepted reply; a cached pair already printed
      // its hint inside the loop.
      if (this.requests.size() == 1 && maxValidity != null) {
         String datestr = LocalizedText.getText("CONN_REQ_HINT_P2W_1") + " " + maxValidity.toRelativeText() + " " + LocalizedText.getText("CONN_REQ_HINT_P2W_2");
         this.progress.addLine(datestr);
      }

      // Runs only when the single kind 0 request was already cached. A false result from
      // syncRequests ends the run.
      if (Talnolor.hasP2wServer() && request != null && request.isValid() && reqCached != 0 && request.getKind() == 0) {
         if (!SyncScreen.syncRequests(this.progress, this.returnScreen, request, new StringBuffer())) {
            return;
         }

         // A request without a time is checked against the current time.
         TimeValue time = request.getTime();
         if (time == null) {
            time = new TimeValue();
         }

         // When the pair is no longer stored after syncing and RelationListScreen accepts the
         // relation at that time, a SplashScreen replaces the normal ending.
         if (!SyncScreen.hasRequest(request.getOrigin().getName(), request.getDestination().getName()) && RelationListScreen.isRelationValid(request, time)) {
            Talnolor.showScreen(new SplashScreen(request, this.returnScreen));
            return;
         }
      }

      // Same steps as the kind 0 branch above, for cached kind 1 requests when an Abfahrtstafel
      // server is configured.
      if (Talnolor.hasAbfahrtstafelServer() && request != null && request.isValid() && reqCached != 0 && request.getKind() == 1) {
         if (!SyncScreen.syncRequests(this.progress, this.returnScreen, request, new StringBuffer())) {
            return;
         }

         TimeValue time = request.getTime();
         if (time == null) {
            time = new TimeValue();
         }

         if (!SyncScreen.hasRequest(request.getOrigin().getName(), request.getDestination().getName()) && RelationListScreen.isRelationValid(request, time)) {
            Talnolor.showScreen(new SplashScreen(request, this.returnScreen));
            return;
         }
      }

      ResourceReader mcurList;
      // In start mode 20, a kind 0 request also queries trips directly. queryTrip shows its own
      // error screens and returns null on failure or abort.
      if (Talnolor.hasTalnolorServer() && this.startMode == 20 && request != null && request.getKind() == 0) {
         TimeValue bakTime;
         // Without a time, the query runs at now. Its result is shown through a TimeDialog set to
         // that same time, and the reply goes into the shared Talnolor.connection.
         if (request.getTime() == null) {
            bakTime = new TimeValue();
            mcurList = queryTrip(this.progress, request, this.returnScreen, bakTime);
            if (this.progress.isAborted()) {
               return;
            }

            // A reader with info code 895 is not shown here. The run falls through to the later
            // steps instead of returning.
            if (mcurList != null && mcurList.getInfoCode() != 895) {
               Talnolor.timeDialog = new TimeDialog(request, this.returnScreen);
               Talnolor.timeDialog.setCurrentTime(bakTime);
               RouteHolder route = new RouteHolder(request, mcurList, bakTime);
               Talnolor.connection = new RouteCursor(request, route, null);
               if (this.progress.isAborted()) {
                  return;
               }

               Display.getDisplay(Talnolor.app).setCurrent(Talnolor.timeDialog);
               return;
            }

            // A null reader ends the run, because queryTrip has already shown an error or the user
            // aborted.
            if (mcurList == null) {
               return;
            }
         } else {
            // With a time, the reply is shown in a ConnectionOverview positioned around the
            // requested time.
            bakTime = request.getTime();
            mcurList = queryTrip(this.progress, request, this.returnScreen, bakTime);
            if (this.progress.isAborted()) {
               return;
            }

            if (mcurList != null && mcurList.getInfoCode() != 895) {
               RouteHolder route = new RouteHolder(request, mcurList, bakTime);
               Talnolor.connection = new RouteCursor(request, route, null);
               ConnectionOverview cs = new ConnectionOverview(Talnolor.connection, this.returnScreen);
               cs.showAroundTime(request.getTime());
               if (this.progress.isAborted()) {
                  return;
               }

               Talnolor.showScreen(cs);
               return;
            }

            // A null reader ends the run here as well; a reader with info code 895 continues to
            // the branches below.
            if (mcurList == null) {
               return;
            }
         }
      }

      // Kind 1 requests in start mode 20: without a time, only a TimeDialog at now is shown and
      // nothing is fetched. Otherwise an existing Talnolor.connection is reused, positioned at the
      // time, and the list fetches its departures.
      if (Talnolor.hasEzServer() && this.startMode == 20 && request != null && request.getKind() == 1) {
         if (request.getTime() == null) {
            Talnolor.timeDialog = new TimeDialog(request, this.returnScreen);
            Talnolor.timeDialog.setCurrentTime(new TimeValue());
            RouteHolder route = new RouteHolder(request);
            Talnolor.connection = new RouteCursor(request, route, null);
            Talnolor.showScreen(Talnolor.timeDialog);
            return;
         }

         if (Talnolor.connection == null) {
            RouteHolder route = new RouteHolder(request);
            Talnolor.connection = new RouteCursor(request, route, null);
         }

         // The screen is built before the position is set, and fetchRealtime gets the progress
         // screen. The run ends here whatever the fetch does.
         DepartureListScreen dls = new DepartureListScreen(Talnolor.connection, this.returnScreen);
         Talnolor.connection.setPosition(request.getTime());
         dls.fetchRealtime(this.progress);
         return;
      }

      // Runs only when a reply carried q 0, there is a single request, and SyncScreen holds
      // exactly one request.
      if (minQ == 0 && this.requests.size() == 1 && SyncScreen.requestCount() == 1) {
         // Wait up to five seconds before syncing, unless cancelled
         try {
            // Five one-second sleeps. An abort ends the wait early and also skips the sync, and
            // any exception from sleeping is ignored.
            for(int i = 0; i < 5; ++i) {
               Thread.sleep(1000L);
               if (this.progress.isAborted()) {
                  break;
               }
            }
         } catch (Exception ex) {
         }

         if (!this.progress.isAborted()) {
            SyncScreen.syncRequests(this.progress, this.returnScreen, request, null);
            this.progress.finishSegment();
            return;
         }
      }

      // With no accepted reply, for example when every pair was cached, syncScreen is shown
      // directly. Otherwise an info alert is shown first.
      this.progress.finishSegment();
      if (maxValidity == null) {
         Display.getDisplay(Talnolor.app).setCurrent(syncScreen);
      } else {
         String datestr2 = " " + maxValidity.toRelativeText() + " " + LocalizedText.getText("CP2W_VALID_MSG_2");
         String text;
         // The plural message is used for batch runs.
         if (this.requests.size() > 1) {
            text = LocalizedText.getText("CP2W_VALID_MSG_1P") + datestr2;
         } else {
            text = LocalizedText.getText("CP2W_VALID_MSG_1") + datestr2;
         }

         Alert info = new Alert(LocalizedText.getText("CAP_INFO"), text, null, null);
         // A FOREVER alert stays until it is dismissed, after which the display moves on to
         // syncScreen.
         info.setTimeout(Alert.FOREVER);
         Display.getDisplay(Talnolor.app).setCurrent(info, syncScreen);
      }

   }

   // Parses durations such as "15m", "2h" or "1d"; defaults to five minutes from now.
   public static TimeValue parseDuration(String s) {
      // Checks "m", then "h", then "d", and a later match overwrites an earlier one. "15m" gives
      // 15 minutes, "2h" gives 120, and "1d" gives 1440. A unit letter at index 0, or no letter at
      // all, keeps the default of 5.
      TimeValue ret = new TimeValue();
      int delta = 5;
      int sep = s.indexOf("m");
      if (sep > 0) {
         delta = Integer.parseInt(s.substring(0, sep));
      }

      sep = s.indexOf("h");
      if (sep > 0) {
         delta = Integer.parseInt(s.substring(0, sep)) * 60;
      }

      sep = s.indexOf("d");
      if (sep > 0) {
         delta = Integer.parseInt(s.substring(0, sep)) * 60 * 24;
      }

      // The cast makes the product long arithmetic. For example, 1440 minutes add 86,400,000 ms.
      ret.setMillis(ret.getMillis() + (long)delta * 60 * 1000);
      return ret;
   }

   /**
    * Direction 1 sets the origin, 2 the destination, 7 the via, and 8 the first intermediate;
    * every branch saves the station first. The restart gets a new task and a new progress screen
    * over the same vector, so the other locations stay resolved.
    */
   public final void onDirectionChosen(LocationItem result, int direction) {
      JourneyKey request = (JourneyKey)this.requests.firstElement();
      if (direction == 1) {
         StationChooser.saveStation(result);
         request.origin = result;
      } else if (direction == 2) {
         StationChooser.saveStation(result);
         request.destination = result;
      } else if (direction == 7) {
         StationChooser.saveStation(result);
         request.via = result;
      } else if (direction == 8) {
         StationChooser.saveStation(result);
         request.setIntermediates(new LocationItem[]{result});
         if (this.returnScreen instanceof DepartureScreen) {
            // For a DepartureScreen caller, the destination is replaced by that screen's summary
            // built from the chosen name.
            LocationItem dest = new LocationItem(((DepartureScreen)this.returnScreen).buildSummary(result.getName()));
            request.destination = dest;
         }
      }

      this.notifyLocation(result, direction);
      new TripSearchTask(this.requests, this.returnScreen, this.startMode, this.sessionMode);
   }

   private LocationItem resolveLocation(LocationItem location, int direction) {
      // A location of type 98 starts out as selected, so it is saved and reported even without a
      // map lookup.
      boolean selected = location.getType() == 98;
      // Passes this as the listener. A null result ends resolution here, and the run stops through
      // resolveLocations returning true.
      LocationItem result = LocationInfoScreen.resolveLocation(location, this.returnScreen, this, direction);
      if (result == null) {
         return null;
      } else {
         // A selected result triggers a map query. Exactly one hit replaces the result; zero or
         // several hits open a MapResultScreen, which reports the choice back later, and null is
         // returned for now.
         if (result.isSelected()) {
            selected = true;
            if (this.progress.isAborted()) {
               return null;
            }

            Vector resList;
            try {
               resList = MapResultScreen.queryMapResults(this.progress, result, 0, "");
            } catch (InetException ex) {
               if (this.progress.isAborted()) {
                  return null;
               }

               Talnolor.showScreen(ex.toErrorScreen(this.returnScreen));
               return null;
            }

            if (this.progress.isAborted()) {
               return null;
            }

            if (resList.size() != 1) {
               MapResultScreen mapScreen = new MapResultScreen(result, this, direction, this.returnScreen);
               mapScreen.setLocations(resList);
               Display.getDisplay(Talnolor.app).setCurrent(mapScreen);
               return null;
            }

            result = (LocationItem)resList.firstElement();
         }

         if (selected) {
            StationChooser.saveStation(result);
            this.notifyLocation(result, direction);
         }

         return result;
      }
   }

   /**
    * Maps the direction to the code each return screen expects: 1 becomes 1 on a
    * ConnectionRequestForm but 2 on a DepartureScreen; 2 and 7 pass through unchanged; 8 becomes 4
    * on a DepartureScreen. Screens of any other type are not told.
    */
   private void notifyLocation(LocationItem result, int direction) {
      if (direction == 1) {
         if (this.returnScreen instanceof ConnectionRequestForm) {
            try {
               ((ConnectionRequestForm)this.returnScreen).onDirectionChosen(result, 1);
            } catch (ClassCastException ex) {
            }
         } else if (this.returnScreen instanceof DepartureScreen) {
            try {
               ((DepartureScreen)this.returnScreen).onDirectionChosen(result, 2);
            } catch (ClassCastException ex) {
            }
         }
      } else if (direction == 2) {
         if (this.returnScreen instanceof ConnectionRequestForm) {
            try {
               ((ConnectionRequestForm)this.returnScreen).onDirectionChosen(result, 2);
            } catch (ClassCastException ex) {
            }
         }
      } else if (direction == 7) {
         if (this.returnScreen instanceof ConnectionRequestForm) {
            try {
               ((ConnectionRequestForm)this.returnScreen).onDirectionChosen(result, 7);
            } catch (ClassCastException ex) {
            }
         }
      } else if (direction == 8) {
         if (this.returnScreen instanceof DepartureScreen) {
            try {
               ((DepartureScreen)this.returnScreen).onDirectionChosen(result, 4);
            } catch (ClassCastException ex) {
            }
         }
      }

   }

   /**
    * Kind 0 builds a P2W URL and kind 1 an Abfahrtstafel URL; any other kind returns null. The
    * fixed pairs KEY_i and VAL_i are read from index 0 up to the first missing key, so KEY_0 and
    * KEY_1 without KEY_2 add two parameters.
    */
   private UrlBuilder buildRequestUrl(JourneyKey request) {
      UrlBuilder ret = null;
      if (request.kind == 0) {
         ret = new UrlBuilder((String)Talnolor.config.get("URL_P2W_SERVER"), (String)Talnolor.config.get("URL_P2W_DOCUMENT"));
         Talnolor.addClientHeaders(ret);

         for(int i = 0; Talnolor.config.containsKey("URL_P2W_KEY_" + i); ++i) {
            ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_" + i), (String)Talnolor.config.get("URL_P2W_VAL_" + i));
         }

         // A non-empty remark is sent under the product key.
         if (!request.remark.equals("")) {
            ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_PROD"), request.remark);
         }

         if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && this.startMode != 0) {
            ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.startMode));
         }

         ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.sessionMode));
      } else if (request.kind == 1) {
         ret = new UrlBuilder((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_SERVER"), (String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DOCUMENT"));
         Talnolor.addClientHeaders(ret);

         for(int i = 0; Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_KEY_" + i); ++i) {
            ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_KEY_" + i), (String)Talnolor.config.get("URL_ABFAHRTSTAFEL_VAL_" + i));
         }

         ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.sessionMode));
         if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && this.startMode != 0) {
            ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.startMode));
         }
      }

      return ret;
   }

   /**
    * Adds the request-specific station parameters to a URL from buildRequestUrl. run() calls it
    * only for pairs not already cached.
    */
   private static void addRequestParams(JourneyKey request, UrlBuilder ret) {
      if (request.kind == 0) {
         ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_BHF_START"), request.origin.getInfo());
         ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_BHF_ZIEL"), request.destination.getInfo());
         if (request.via != null) {
            ret.setParameter((String)Talnolor.config.get("URL_P2W_KEY_BHF_VIA"), request.via.getInfo());
         }
      } else if (request.kind == 1) {
         ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_STATION_KEY"), request.origin.getInfo());
         if (!request.remark.equals("")) {
            // The remark is prefixed with "1:", so a remark "abc" is sent as "1:abc".
            ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), "1:" + request.remark);
         }

         if (request.intermediates != null) {
            // Numeric direction filters are sent as station ids
            try {
               // parseInt serves only as a test. Info "123" is sent as "A=1@L=123", while any
               // non-numeric info is sent unchanged.
               Integer.parseInt(request.intermediates[0].getInfo());
               ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), "A=1@L=" + request.intermediates[0].getInfo());
            } catch (Exception ex) {
               ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), request.intermediates[0].getInfo());
            }
         }

         if (request.label != null) {
            ret.setParameter((String)Talnolor.config.get("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), request.label);
         }
      }

   }

   /**
    * Returns true when the run must stop. The order is the origin first, then for kind 0 the
    * destination and via; other kinds use intermediates[0] when present. The segment is finished
    * only on success.
    */
   private boolean resolveLocations(JourneyKey request) {
      this.progress.addSegment(3);
      LocationItem result = this.resolveLocation(request.origin, 1);
      if (result == null) {
         return true;
      } else {
         request.origin = result;
         if (request.kind == 0) {
            result = this.resolveLocation(request.destination, 2);
            if (result == null) {
               return true;
            }

            request.destination = result;
            if (request.via != null) {
               result = this.resolveLocation(request.via, 7);
               if (result == null) {
                  return true;
               }

               request.via = result;
            }
         } else if (request.intermediates != null && request.intermediates.length > 0) {
            result = this.resolveLocation(request.intermediates[0], 8);
            if (result == null) {
               return true;
            }

            // As in onDirectionChosen, a DepartureScreen caller gets its destination rebuilt from
            // the resolved intermediate name.
            if (this.returnScreen instanceof DepartureScreen) {
               LocationItem dest = new LocationItem(((DepartureScreen)this.returnScreen).buildSummary(result.getName()));
               request.destination = dest;
            }

            request.intermediates[0] = result;
         }

         this.progress.finishSegment();
         return false;
      }
   }

   /**
    * Builds a Talnolor query from the request's stations, product, time and date, fetches it, and
    * parses a ResourceReader. It returns null after showing an error screen or on abort, so
    * callers only need to check for null.
    */
   public static ResourceReader queryTrip(ProgressScreen progress, JourneyKey request, Displayable returnScreen, TimeValue date) {
      LocationItem sta = request.origin;
      LocationItem zie = request.destination;
      LocationItem via = request.via;
      String product = request.remark;
      progress.addSegment(4);
      progress.updateLastSegment(1);
      UrlBuilder ret = new UrlBuilder((String)Talnolor.config.get("URL_TALNOLOR_SERVER"), (String)Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));
      Talnolor.addClientHeaders(ret);
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_START"), sta.getInfo());
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_ZIEL"), zie.getInfo());
      if (via != null) {
         ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_BHF_VIA"), via.getInfo());
      }

      if (product != null && !product.equals("")) {
         ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_PROD"), product);
      }

      // The time is formatted as hh:mm with zero padding. For example, hhmmOf giving 905 yields
      // "09:05", and the hour is taken mod 24, so 2430 yields "00:30".
      int time = LocalizedText.hhmmOf(date);
      StringBuffer timebuf = new StringBuffer();
      if (time / 100 % 24 < 10) {
         timebuf.append("0");
      }

      timebuf.append(time / 100 % 24);
      timebuf.append(":");
      if (time % 100 < 10) {
         timebuf.append("0");
      }

      timebuf.append(time % 100);
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_TIME"), timebuf.toString());
      // The date is formatted as dd.mm.yyyy. Calendar.MONTH counts from 0, hence the +1; for
      // example, month index 2 becomes "03".
      int day = date.getField(Calendar.DATE);
      StringBuffer datebuf = new StringBuffer();
      if (day < 10) {
         datebuf.append("0");
      }

      datebuf.append(day);
      datebuf.append(".");
      int mon = date.getField(Calendar.MONTH) + 1;
      if (mon < 10) {
         datebuf.append("0");
      }

      datebuf.append(mon);
      datebuf.append(".");
      datebuf.append(date.getField(Calendar.YEAR));
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_DATE"), datebuf.toString());

      for(int i = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + i); ++i) {
         ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_" + i), (String)Talnolor.config.get("URL_TALNOLOR_VAL_" + i));
      }

      // The parameter start=1 is always added after the configured pairs.
      ret.setParameter("start", "1");
      progress.updateLastSegment(2);
      byte[] data = null;

      try {
         data = HttpClient.fetch(LocalizedText.substituteLang(ret.toUrl()), progress);
      } catch (InetException ex) {
         if (progress.isAborted()) {
            return null;
         }

         Talnolor.showScreen(ex.toErrorScreen(returnScreen));
         return null;
      }

      progress.updateLastSegment(3);

      ResourceReader rd;
      try {
         // Any Throwable thrown while parsing the reply is shown as SYNC_INVALID.
         rd = new ResourceReader(data);
      } catch (Throwable ex) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("SYNC_INVALID"), returnScreen));
         return null;
      }

      // Checks run in this order: info code 9360 wins over any status, and info code 895 is
      // accepted even with status 40. Only status 30 or info code 895 returns a
      // reader. Every other result shows an error screen and returns null.
      if (rd.getInfoCode() == 9360) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR_8") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      } else if (rd.getStatus() == 40 && rd.getInfoCode() != 895) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR_1") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      } else if (rd.getStatus() == 30 || rd.getInfoCode() == 895) {
         progress.finishSegment();
         return rd;
      } else {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      }
   }

   /**
    * Loads earlier or later trips of the session. later sends scroll value 1, otherwise 2. load is
    * only sent when it is given and its key is configured.
    */
   public static ResourceReader queryMoreTrips(ProgressScreen progress, String session, int seq, String load, boolean later, Displayable returnScreen) {
      // Pages through an existing session by its name and sequence number instead of stations,
      // time and date; the fetch, parse and error screens work as in queryTrip.
      progress.addSegment(4);
      progress.updateLastSegment(1);
      UrlBuilder ret = new UrlBuilder((String)Talnolor.config.get("URL_TALNOLOR_SERVER"), (String)Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));
      Talnolor.addClientHeaders(ret);
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_SNAM"), session);
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_SSEQ"), "" + seq);
      if (load != null && Talnolor.config.containsKey("URL_TALNOLOR_KEY_LOAD")) {
         ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_LOAD"), load);
      }

      // For example, later=true sends scroll "1", and false sends "2".
      ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_SCROLL"), "" + (later ? 1 : 2));

      for(int i = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + i); ++i) {
         ret.setParameter((String)Talnolor.config.get("URL_TALNOLOR_KEY_" + i), (String)Talnolor.config.get("URL_TALNOLOR_VAL_" + i));
      }

      progress.updateLastSegment(2);
      byte[] data = null;

      try {
         data = HttpClient.fetch(LocalizedText.substituteLang(ret.toUrl()), progress);
      } catch (InetException ex) {
         if (progress.isAborted()) {
            return null;
         }

         Talnolor.showScreen(ex.toErrorScreen(returnScreen));
         return null;
      }

      progress.updateLastSegment(3);

      ResourceReader rd;
      try {
         rd = new ResourceReader(data);
      } catch (Throwable ex) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("SYNC_INVALID"), returnScreen));
         return null;
      }

      // Unlike queryTrip, info code 895 gets no exception here, so only status 30 is
      // accepted.
      if (rd.getInfoCode() == 9360) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR_8") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      } else if (rd.getStatus() == 40) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR_1") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      } else if (rd.getStatus() != 30) {
         Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TALNOLOR_SERVER_ERROR") + " (" + rd.getStatus() + " " + rd.getInfoCode() + ")", returnScreen));
         return null;
      } else {
         progress.finishSegment();
         return rd;
      }
   }
}
