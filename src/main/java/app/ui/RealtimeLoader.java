package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Loads TALNOLOR realtime information. Retrieves current delay information
 * for all connections currently displayed on the local timetable by requesting an update
 * for the relevant journeys via HTTP.
 * Delays are cached in a static variable and can be queried via getStatus().
 */
public final class RealtimeLoader implements ActionHandler, Runnable {

    
    /**
     * Contains the cached realtime data for all connections which have been updated.
     * The key is a SearchKey and the value is a RequestOption holding the delay in minutes
     * (-1 unknown delay, -2 cancellation, 0 no delay), remark and platform. The key
     * "incident" holds a Vector of incident messages. If this hashtable contains no
     * entry for a specified connection, the delay situation is unknown. This variable can
     * be null, which means that no data is available at all.
     */
    public static Hashtable realtimeCache = null;
    
    /**
     * Set to the moment a load began whenever a load completes, including loads that end with
     * realtimeCache reset to null.
     */
    public static TimeValue lastUpdateTime;

    /**
     * Progress screen with cancel button to cancel the request. This screen
     * is given to connection calls when the data is loaded as an additional
     * progress listener. This screen is passed the previous screen to return
     * to once the user cancels the operation or once the data has been loaded.
     */
    private ProgressScreen progress;
    
    /**
     * The previous screen on the stack that was displayed before the progress screen.
     */
    private Displayable previousScreen;
    
    /**
     * Listener who is notified of delays so he can update his screen as soon as
     * the delays of this connection are known. Note that this listener defaults to
     * null.
     */
    private ConnectionOverview listener = null;
    
    /**
     * Key of the current connection to be updated by requestRealtimeUpdate().
     */
    private SearchKey currentKey;

    /**
     * RequestOption object of the current connection to be updated by requestRealtimeUpdate().
     */
    private RequestOption currentEntry;
    
    /**
     * Constructs a RealtimeLoader which can load realtime data in the background. 
     * @param   prev    the displayable to return to after the loading operation is
     *                  completed (or canceled).
     */
    public RealtimeLoader(Displayable prev) {
        this(prev, null);
    }

    /**
     * Constructs a RealtimeLoader with a ConnectionOverview listener which can load
     * realtime data in the background. The ConnectionOverview registered will be
     * notified when the delay information has been fetched. 
     * @param   prev    the displayable to return to after the loading operation is
     *                  completed (or canceled).
     */
    public RealtimeLoader(Displayable prev, ConnectionOverview conn) {
        this.listener = conn;
        previousScreen = prev;
        progress = new ProgressScreen(LocalizedText.getText("RT_ASK_INET"), this, prev);
        // The progress screen is shown as soon as the loader is constructed, before run() starts
        // loading.
        Display.getDisplay(Talnolor.app).setCurrent(progress);
    }
    
    /**
     * Delivers realtime information about some connection.
     * @param index     departure or arrival index.
     * @param departure true if index refers to a departure, false for an arrival.
     * @return  result of the requested connection update. 0 means no news (connection is on schedule),
     *          -1 means the delay is unknown, -2 means the connection has been
     *          cancelled, -3 means that the requested connection could not be mapped to any data
     *          returned by the server, and any value above 0 indicates a delay in minutes.
     */
    public static int getStatus(ListModel lm, int index, boolean departure) {
        if (realtimeCache == null) {
            return -3;
        } else {
            // The key carries the list's current day, but entries are stored with the day
            // seen when journeys were collected. Once a list's day changes, its old entries
            // are no longer found and the result is -3.
            RequestOption opt = (RequestOption)realtimeCache.get(new SearchKey(lm, lm.getDay(), index, departure));
            return (opt == null) ? -3 : opt.status;
        }
    }

    /**
     * Generates a delay message for display in connection overview (including base time) for a specific.
     * @param index     departure or arrival index.
     * @param departure true if index refers to a departure, false for an arrival.
     * @return  printable message with current connection status or empty string if no information is
     *          available or the connection has not been found in the realtime data.
     */
    public static String getStatusText(ListModel lm, int index, boolean departure) {
        int status = getStatus(lm, index, departure);
        if (status == -3) {
            return "";//no information available
        } else if (status == 0) {
            return "+0";//no delays
        } else if (status == -1) {
            return "+?";//nothing known
        } else if (status == -2) {
            return LocalizedText.getText("RT_CANCEL");
        } else {
            return "+" + status;//delay
        }
    }
    
    /**
     * Delivers the current realtime status text for a connection.
     * @return  additional information about the connecion.
     */
    public static String getRemark(ListModel lm, int index, boolean departure) {
        if (realtimeCache == null) {
            return "";
        } else {
            RequestOption opt = (RequestOption)realtimeCache.get(new SearchKey(lm, lm.getDay(), index, departure));
            return (opt == null) ? "" : opt.remark;
        }
    }

    
    /**
     * Returns the product stored for a cancelled connection. The key built with true is tried
     * first and the key built with false only if that gave nothing; null when neither has one.
     */
    public static String getProductName(ListModel lm, int index) {
        if (realtimeCache == null) {
            return null;
        } else {
            String result = null;
            RequestOption opt = (RequestOption)realtimeCache.get(new SearchKey(lm, lm.getDay(), index, true));
            if(opt != null)
            result =  opt.replacementProduct;
            if(result == null){
            	opt = (RequestOption)realtimeCache.get( new SearchKey(lm, lm.getDay(), index, false));
            	if(opt != null)
                   result = opt.replacementProduct;
            }
            	
              
          
            return result;
        }
    }

    /**
     * Delivers realtime information text of some connection for display in connection detail.
     * @param index     departure or arrival index.
     * @param departure true if index refers to a departure, false for an arrival.
     * @return  realtime information, or "---" if no information is available.
     */
    public static String getPlatform(ListModel lm, int index, boolean departure) {
        if (realtimeCache == null) {
            return "---";
        } else {
            RequestOption opt = (RequestOption)realtimeCache.get(new SearchKey(lm, lm.getDay(), index, departure));
            return (opt == null || opt.platform == null) ? "---" : opt.platform;
        }
    }

    /**
     * Checks if cached information is available.
     */
    public static boolean hasCache() {
        return !(realtimeCache == null);
    }

    /**
     * Generates an overall delay status for all connections on a list. Returns -3 for
     * no information, 0 for no delays, -1 for unknown new times, and the largest delay
     * of any connection otherwise.
     */
    public static int getOverallStatus(ListModel lm) {
        // Starting at -3 means an empty list, or one without any cached entry, reports no
        // information.
        int overall = -3;
        for (int i = 0; i < lm.getCount(); i++) {
            overall = mergeStatus(overall, getStatus(lm,i,true));
            overall = mergeStatus(overall, getStatus(lm,i,false));
        }
        return overall;
    }

    /**
     * Merges a status value into the current overall status.
     */
    public static int mergeStatus(int overall, int next) {
        // Precedence is cancellation, then the largest delay, then unknown, then on time, then no
        // information. For example, merging 5 with -1 gives 5, and merging 12 with -2 gives -2.
        if (overall == -2 || next == -2) {
            return -2;//at least one connection is cancelled
        } else if (overall > 0 || next > 0) {
            return (overall > next) ? overall : next;//take overall delay
        } else if (overall == -1 || next == -1) {
            return -1;//at least one connection has unknown status
        } else if (overall == 0 || next == 0) {
            return 0;//at least one connection is delay-free
        } else {
            return -3;
        }
    }

    /**
     * Collects all journeys on the current timetable (i.e. for which delays could be retrieved)
     * and stores them in a list.
     * @param forward   defines whether to use departure (true) or arrival (false) data.
     * @param updates   vector to be filled with RealtimeRequest objects for the relevant journeys.
     */
    private static void collectJourneys(boolean forward, Vector updates) {
        // Used as a set, so each key (offset for departures, indent level for arrivals) gets its
        // requests built once, however many lists contain it.
        Hashtable keys = new Hashtable();
        RouteCursor connection = Talnolor.connection;
        for (int i=0; i<connection.size(); i++) {
            ListModel lmodel = connection.getItem(i);
            for (int j=0; j<lmodel.getCount(); j++) {
                if (forward) {
                    keys.put(String.valueOf(lmodel.getDepartureStopId(j)), new Integer(1));
                } else {
                    keys.put(String.valueOf(lmodel.getArrivalStopId(j)), new Integer(1));
                }
            }
        }
        String trainprefix = (String)Talnolor.config.get("REALTIME_TRAINPREFIX");
        // REALTIME_TRAINPREFIX is comma-separated. When set, only journeys whose description
        // starts with one of the trimmed prefixes are requested.
        String[] prefixes = (trainprefix != null) ? Codec.split(trainprefix, ",") : null;
        String prefix = (String)Talnolor.config.get("REALTIME_PREFIX");
        Enumeration e = keys.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // When REALTIME_PREFIX is set, keys not starting with it get no request at all.
            if ((prefix != null) && ! key.startsWith(prefix)) {
                continue;
            }
            RealtimeRequest update = new RealtimeRequest(key, forward);
            // Breaking out of retry ends the scan for this key across all remaining lists as soon
            // as one matching journey lies more than two hours ahead.
            retry: for (int i=0; i<connection.size(); i++) {
                ListModel lmodel = connection.getItem(i);
                for (int j = 0; j < lmodel.getCount(); j++) {
                    if (prefixes != null) {
                        boolean oktrain = false;
                        String desc = lmodel.getPaddedProduct(j);
                        for (int k=0; k<prefixes.length; k++) {
                            if (desc.startsWith(prefixes[k].trim())) {
                                oktrain = true;
                            }
                        }
                        if (!oktrain) continue;
                    }
                    if ((forward) ? (String.valueOf(lmodel.getDepartureStopId(j))).equals(key) : (String.valueOf(lmodel.getArrivalStopId(j))).equals(key)) {
                        int status;
                        // The loop repeats only when the request is full. The full request is
                        // queued, a fresh one is started and the same journey is tried again, so
                        // one request never carries more than 9 journeys.
                        do {
                            if (update.journeys.size() == 9) {
                                // we are full
                                status = 0;
                            } else {
                                // The time value holds a day offset times 2400 plus hhmm. For
                                // example, 2615 is day offset 1, hour 26 % 24 = 2 and minute 15,
                                // sent as "02:15".
                                int con = forward ? lmodel.getDepartureTime(j) : lmodel.getArrivalTime(j);
                                TimeValue date = LocalizedText.dateFromDays(lmodel.getDay() + con/2400);
                                date.setField(Calendar.HOUR_OF_DAY, con/100 % 24);
                                date.setField(Calendar.MINUTE, con % 100);
                                // Only journeys within two hours either side of now are requested;
                                // earlier ones are skipped and the scan goes on.
                                if (((new TimeValue()).getMillis() - date.getMillis()) > 120*60000) {
                                    // this one has already gone
                                    status = -1;
                                } else if (((new TimeValue()).getMillis() - date.getMillis()) < -120*60000) {
                                    // this one is too far ahead to fetch data for it
                                    status = 1;
                                } else {
                                    // within two hours: add it to the request
                                    StringBuffer constr = new StringBuffer();
                                    if (con/100 % 24 < 10) constr.append("0");
                                    constr.append(con/100 % 24); constr.append(":");
                                    if (con % 100 < 10) constr.append("0");
                                    constr.append(con % 100);
                                    // Parameter names get a 1-based suffix, so the third journey
                                    // in a request uses the configured time and train keys
                                    // followed by "3".
                                    update.request.setParameter((String)Talnolor.config.get("URL_REALTIME_RT_KEY") + (update.journeys.size()+1), constr.toString());
                                    update.request.setParameter((String)Talnolor.config.get("URL_REALTIME_RZ_KEY") + (update.journeys.size()+1), lmodel.getPaddedProduct(j));
                                    // These five vectors stay index-aligned; loadRealtimeData
                                    // reads element j of each for the same journey.
                                    update.journeys.addElement(lmodel);
                                    update.legs.addElement(new Integer(j));
                                    update.days.addElement(new Integer(lmodel.getDay()));
                                    update.products.addElement(lmodel.getPaddedProduct(j));
                                    update.times.addElement(LocalizedText.formatTime(con));
                                    status = -1;
                                }
                            }
                            // if the journey description is full, we should add a new one
                            // and continue parsing from this point
                            if (status == 0) {
                                updates.addElement(update);
                                update = new RealtimeRequest(key, forward);
                            } else if (status > 0) {
                                break retry;
                            }
                        } while (status == 0);
                    }
                }
            }
            // only keep requests that contain at least one connection
            if (update.journeys.size() != 0) {
                updates.addElement(update);
            }
        }
    }
    
    // Loads the realtime data from the server and stores it in realtimeCache;
    // returns the number of entries found
    private int loadRealtimeData() throws InetException {
    	
        if (!Talnolor.hasRealtimeServer()) {
            return 0;
        }

    	
    	TimeValue timeMen =  new TimeValue();
    	
    	Hashtable newCache = new Hashtable();
    	// collect relevant journeys and create requests
    	
    	
    	RealtimeRequest[] updates;
    	
    	
    	progress.addSegment(3);
    	// The cursor is moved eight hours back only while the lock is held and is set back before
    	// release, so other code synchronizing on Talnolor.connection sees the original position.
    	synchronized(Talnolor.connection) {
    		// first we need to store old position of connection cursor
    		TimeValue oldPos = Talnolor.connection.position;
    		// set current position of timetable to 8 hours ago
    		TimeValue rtPos = new TimeValue();
    		rtPos.setMillis(rtPos.getMillis() - 8 * 60 * 60 * 1000);
    		Talnolor.connection.setPosition(rtPos);
    		Vector allUpdates = new Vector();
    		collectJourneys(true, allUpdates); // departures
    		collectJourneys(false, allUpdates); // arrivals, if available
    		if (allUpdates.size() == 0) {
    			updates = null;
    		} else {
    			updates = new RealtimeRequest[allUpdates.size()];
    			allUpdates.copyInto(updates);
    		}
    		
    		// Reset connection to its original state
    		// go back to the position we have been before
    		Talnolor.connection.setPosition(oldPos);

    	}
    	
    	
    	
    	// With no journey to request, the cache is dropped rather than kept from an earlier load.
    	if (updates == null) {
    		RealtimeLoader.lastUpdateTime = timeMen;
    		RealtimeLoader.realtimeCache = null;
    		return 0;
    	}
    	progress.updateLastSegment(1);
    	progress.addSegment(updates.length);
    	
    	for (int i = 0; i < updates.length; i++) {
    		progress.updateLastSegment(i);
    		// Once isAborted() reports true, every remaining request is skipped, and the
    		// method later clears the cache.
    		if (progress.isAborted()) continue;
    		RealtimeRequest update = updates[i];
    		// send requests
    		byte[] encData = HttpClient.fetch(LocalizedText.substituteLang(update.request.toUrl()), progress);
    		if (progress.isAborted()) continue;
    		// proceed with response
    		String data = Codec.decodeText(encData);
    		
    		
    		// read incident messages
    		int endIncident = RealtimeRequest.findTime(data, 0);
    		if (endIncident == -1) endIncident = data.length();
    		int incStart = 0;
    		// Each "text=" starts one message that runs to the next "text=" or the end of the
    		// section, whichever comes first; the 5 skips the marker itself. A message repeated in
    		// several responses is stored once.
    		while ((incStart = data.indexOf("text=", incStart)) != -1 && incStart < endIncident) {
    			int incEnd = data.indexOf("text=", incStart + 1);
    			if (incEnd == -1 || incEnd > endIncident) {
    				incEnd = endIncident;
    			}
    			Vector vec = null;
    			try {
    				vec = (Vector)newCache.get("incident");
    			} catch (ClassCastException e) { }
    			if (vec == null) {
    				vec = new Vector();
    			}
    			// this is an incident message
    			String mes = data.substring(incStart+5, incEnd).trim();
    			if (!vec.contains(mes)) {
    				vec.addElement(mes);
    			}
    			newCache.put("incident", vec);
    			incStart = incEnd;
    		}
    		
    		// parse new data
    		for (int j=0; j<update.journeys.size(); j++) {
    			// For each journey, the formatted planned time is searched first, then its
    			// description after it. A description more than 7 characters past the time belongs
    			// to another line, so the search restarts one character further on.
    			for (int pos = endIncident; pos < data.length(); pos=pos+1) {
    				// search for our expected messages in response order
    				int mesIndex = data.indexOf((String)update.times.elementAt(j), pos);
    				int zugIndex = data.indexOf((String)update.products.elementAt(j), mesIndex);
    				if (mesIndex == -1 || zugIndex == -1) {
    					break;
    				} else if (zugIndex - mesIndex > 7) {
    					continue;
    				}
    				// we have the message
    				int endLine = RealtimeRequest.findTime(data, zugIndex);
    				String line = null;
    				// A line ending within 8 characters of the description start is empty.
    				if (endLine == -1) {
    					line = data.substring(Math.min(zugIndex+8, data.length())).trim();
    				} else {
    					line = data.substring(Math.min(zugIndex+8, endLine), endLine).trim();
    				}
    				int status = -3;
    				// The first character gives the status: '0' on time, '-' unknown, '+' a delay.
    				// A line containing "cancel" is a cancellation, and anything else, or an empty
    				// line, leaves -3.
    				if (line.length() == 0) {
    					// nothing follows the description
    				} else if (line.charAt(0) == '0') {
    					status = 0;
    				} else if (line.charAt(0) == '-') {
    					status = -1;
    				} else if (line.charAt(0) == '*') {
    					// get planned time depending on the departure board mode
    					ListModel lm = (ListModel)update.journeys.elementAt(j);
    					int leg = ((Integer)update.legs.elementAt(j)).intValue();
    					int con = update.departureBoard ? lm.getDepartureTime(leg) : lm.getArrivalTime(leg);
    					TimeValue date = LocalizedText.dateFromDays(lm.getDay() + con/2400);
    					date.setField(Calendar.HOUR_OF_DAY, con/100 % 24);
    					date.setField(Calendar.MINUTE, con % 100);
    					if (((new TimeValue()).getMillis() - date.getMillis()) < 900000 && ((new TimeValue()).getMillis() - date.getMillis()) > -900000) {
    						status = 0;
    					}
    					
    				} else if (line.charAt(0) == '+') {
    					// Delay digits start at index 2, so "+ 12 ..." gives 12; with no digits
    					// there the parse fails and -3 remains.
    					int digits = 2;
    					while (digits < line.length() && Character.isDigit(line.charAt(digits))) digits++;
    					try {
    						status = Integer.parseInt(line.substring(2, digits));
    					} catch (RuntimeException e) { /* ignore */ }
    				} else if (line.indexOf("cancel") != -1) {
    					status = -2;
    				}
    				// now we have a status value, we can store that
    				String platform = null;
    				// The new platform runs from after "newpl" to the next "text=" or the end of
    				// the line.
    				int newpl = line.indexOf("newpl", 0);
    				if (newpl != -1) {
    					int passpl = line.indexOf("text=", newpl + 1);
    					if (passpl == -1) {
    						passpl = line.length();
    					}
    					platform = line.substring(newpl+5, passpl).trim();
    				}
    				int passpl = 0;
    				StringBuffer remark = new StringBuffer();
    				// Every "text=" segment of the line becomes one remark line, each followed by
    				// a newline.
    				while ((passpl = line.indexOf("text=", passpl)) != -1) {
    					int passpl2 = line.indexOf("text=", passpl + 1);
    					if (passpl2 == -1) {
    						passpl2 = line.length();
    					}
    					String remline = line.substring(passpl+5, passpl2).trim();
    					
    					
    					
    					remark.append(remline);
    					remark.append('\n');
    					passpl = passpl2;
    				}
    				// An entry is stored only when it carries something. One with only a remark or
    				// platform keeps status -3, which getStatus reports the same as a missing
    				// entry.
    				if (status != -3 || remark.length() > 0 || platform != null) {
    					newCache.put(
    							new SearchKey(
    									(ListModel)update.journeys.elementAt(j),
    									(Integer)update.days.elementAt(j),
    									(Integer)update.legs.elementAt(j),update.departureBoard), 
    									new RequestOption(status,remark.toString(),platform));
    				}
    				// Only the first matching line per journey is used.
    				break;
    			}
    		}
    	}
    	progress.finishSegment();
    	progress.updateLastSegment(2);
    	// look up the product of cancelled connections
    	
    	Enumeration en = newCache.keys();
    	// The "incident" key is a String, so its cast fails and the catch skips it. Any other
    	// failure of a single lookup is swallowed too, so the remaining entries are still
    	// processed.
    	while (en.hasMoreElements()){
    		try{
    			SearchKey skey = (SearchKey)en.nextElement();
    			RequestOption opt = (RequestOption)newCache.get(skey);
    			requestRealtimeUpdate(progress,skey,opt);
    		}catch (Exception e){
    			
    		}
    		
    	}
    	
    // Once isAborted() reports true, everything fetched so far is discarded, including
    // incidents.
    if (progress.isAborted() || newCache.size() == 0){
    		RealtimeLoader.lastUpdateTime = timeMen;
    		RealtimeLoader.realtimeCache = null;
    		return 0;
    	}
    	
    	RealtimeLoader.lastUpdateTime = timeMen;
    	RealtimeLoader.realtimeCache = newCache;
    	int len = newCache.size();
    	 
    	try{
    		// The count drops the "incident" key itself but adds each incident message: 4 keys
    		// including "incident" with 2 messages give 3 + 2 = 5. Without incidents the lookup
    		// throws and the plain size stays.
    		len = len - 1 + ((Vector)RealtimeLoader.realtimeCache.get("incident")).size();
    	}catch (Exception e){}
    	
    	progress.finishSegment();
    	return len;
    }
    	
    // Loads the realtime data and shows the result
    public final void run() {
        
        int len = 0;
        
        try {
        	len = loadRealtimeData();
        	
        } catch (InetException e) {
            // When isAborted() reports true, a network failure ends silently instead of
            // showing an error screen.
            if (progress.isAborted()) {
                return;
            }
            // get the error screen from the exception
            Displayable errorscr = e.toErrorScreen(previousScreen);
            
            Talnolor.showScreen(errorscr);
            
            return;
        }
        
        if (!progress.isAborted()) {
            String message = LocalizedText.getText("RT_NOINFO");
            if (len > 0)  {
                message = LocalizedText.getText("RT_GEFINFO") + " " + len;
            }
            // realtimeCache may be null here after an empty or discarded load; the exception is
            // then swallowed and no incidents are appended.
            try {
                Vector vec = (Vector)realtimeCache.get("incident");
                for (int i = 0; i < vec.size(); i++) {
                    message += "\n" + vec.elementAt(i);
                }
            } catch (Exception e) { }
            
            // A ConnectionOverview as previous screen takes precedence over the listener. Only one
            // of them is told to rebuild, and neither when nothing was found.
            if (len > 0 && previousScreen instanceof ConnectionOverview) {
                ConnectionOverview overview = (ConnectionOverview)previousScreen;
                overview.rebuildList();
            }
            else if (len > 0 && listener != null) {
              listener.rebuildList();
            }

            Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_INFO"), message, previousScreen));
        }
    }
    
    /**
     * Requests the journey details of a cancelled connection. The parsed response is
     * delivered to handleElement(), which stores the product found in the entry.
     * @param   progress    the progress screen to report to.
     * @param   key         the key of the connection.
     * @param   opt         the cached entry of the connection.
     */
    private void requestRealtimeUpdate(ProgressScreen progress,SearchKey key ,RequestOption opt) {
    	
    	if (opt.status != -2) return;// only cancelled connections are looked up
    	// Kept in fields because parse() reports through handleElement(), which reads them to know
    	// which entry it is filling. Lookups therefore run one at a time.
    	currentKey = key;
    	currentEntry =  opt;
        ListModel lm = currentKey.journey;
        int leg = currentKey.index;
        progress.addSegment(3);
        
        UrlBuilder req = new UrlBuilder((String)Talnolor.config.get("URL_EZ_SERVER"), (String)Talnolor.config.get("URL_EZ_DOCUMENT"));
        Talnolor.addClientHeaders(req);
        int index = 0;
        // Fixed parameters come from URL_EZ_KEY_n / URL_EZ_VAL_n pairs, read from 0 upward until
        // the first missing index.
        while (Talnolor.config.containsKey("URL_EZ_KEY_"+index)) {
            req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_"+index), (String)Talnolor.config.get("URL_EZ_VAL_"+index));
            index++;
        }
        
        // prepare a time, #ID, and date parameter and fire off a HTTP request
        TimeValue date = LocalizedText.makeTimeValue(lm.getDay(), lm.getDepartureTime(leg));
        int con = LocalizedText.hhmmOf(date);
        StringBuffer val = new StringBuffer();
        if (con/100 % 24 < 10) val.append("0");
        val.append(con/100 % 24); 
        val.append(":");
        if (con % 100 < 10) val.append("0");
        val.append(con % 100);
        req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_TIME"), val.toString());
        val = new StringBuffer();
        int day = date.getField(Calendar.DATE);
        if (day < 10) val.append("0");
        val.append(day); val.append(".");
        int mon = date.getField(Calendar.MONTH) + 1;
        if (mon < 10) val.append("0");
        val.append(mon); val.append(".");
        val.append(date.getField(Calendar.YEAR));
        req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_DATE"), val.toString());
        req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_STID"), "#"+lm.getDepartureStopId(leg));

        String ProductFilter = "11111000001111";
        req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_PRODF"), ProductFilter);
        req.setParameter((String)Talnolor.config.get("URL_EZ_KEY_LOCF_STID"), ""+key.journey.getArrivalStopId(leg));
        progress.updateLastSegment(1);
        byte[] response = null;
        try {
            response = HttpClient.fetch(LocalizedText.substituteLang(req.toUrl()), progress);
        } catch (InetException e) {
            if (progress.isAborted()) return;
            return;
        }
        progress.updateLastSegment(2);
        XmlParser parser = new XmlParser(this);
        try {
            parser.parse(response);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        progress.updateLastSegment(3);
        progress.finishSegment();
		
	}
    
    /*****************************************
     * Callbacks of the response parser
     */
    
    public final void endDocument() {
    
    }

    public final void startDocument() {
    }
    
    /**
     * Parser callback for the cancellation lookup. Its only effect is writing the product into
     * currentEntry, and it always returns false.
     */
    public final boolean handleElement(String action, Hashtable parms) {
        
        if (action.equals("Journey")) {
            // read planned time, delay, and product from response
            TimeValue plTime = new TimeValue();

            String prod = "";
            int index = -1;
            
            // A missing fpTime or fpDate leaves the current time in place; a malformed one rejects
            // the journey.
            if (parms.get("fpTime") != null) {
                try {
                    String[] parts = Codec.split((String)parms.get("fpTime"), ":");
                    plTime.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                    plTime.setField(Calendar.MINUTE, Integer.parseInt(parts[1]));
                } catch (Exception e) {
                    // log error message
                    e.printStackTrace();
                    return false;
                }
            }
            if (parms.get("fpDate") != null) {
                try {
                    String[] parts = Codec.split((String)parms.get("fpDate"), ".");
                    plTime.setField(Calendar.DATE, Integer.parseInt(parts[0]));
                    plTime.setField(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
                    int year = Integer.parseInt(parts[2]);
                    // A year below 2000 is taken as a two-digit year counted from 2000.
                    if (year < 2000) year += 2000;
                    plTime.setField(Calendar.YEAR, year);
                } catch (Exception e) {
                    // log error message
                    e.printStackTrace();
                    return false;
                }
            }
            
            String delay = null;
            // e_delay takes precedence over delay.
            if (parms.get("e_delay") != null) {
                delay = (String)parms.get("e_delay");
            } else if (parms.get("delay") != null) {
                delay = (String)parms.get("delay");
            }
            
            if (delay != null && delay.length() != 0) {
                if (delay.equals("cancel")) {
                    index = -2;
                } else {
                    index = Codec.parseIntOrCode(delay);
                }
            }
            // a cancelled journey is ignored
            if (index == -2) {
                return false;
            }
            
            // check whether it is for the current trip
            ListModel lm = this.currentKey.journey;
            int leg = this.currentKey.index;
            
            TimeValue date = LocalizedText.makeTimeValue(lm.getDay(), lm.getDepartureTime(leg));
            // Only a journey whose planned time, compared via getMinutes(), matches the cancelled
            // connection's time is used.
            if (plTime.getMinutes() != date.getMinutes()) {
                return false;
            }
            if (parms.get("prod") != null) {
                prod = (String)parms.get("prod");
            } else {
                prod = "";
            }
            // only a product that differs from the planned one is stored
            if (prod.equals(lm.getPaddedProduct(leg))) {
                return false;
            }
             
            // currentEntry is the object stored in the new cache, so getProductName() returns this
            // product for the connection.
            currentEntry.replacementProduct = prod;
            return false;
        }
        return false;
    }

}
