package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows one journey section with its remarks, and optionally its stopovers loaded from the server.
 * The list is rebuilt at each full minute while the screen is visible.
 */
public final class StopoverScreen extends ListScreen implements ActionHandler, SelectionListener, Runnable, CommandListener {
	
	private ListModel journey = null;
	private RouteCursor routeCursor = null;
	
	private Displayable returnScreen;
	
	private ProgressScreen dialog;
	private Vector stopovers = null;
	
	private int firstStopId = -1;
	private int lastStopId = -1;
	private int index = 0;
	
	private boolean compactMode = false;
	private String[] titleParts = new String[] {
		LocalizedText.getText("TRAIN_INFO"), ""
	};
	/**
	 * lineStyles and cancelledLineStyles give the five column styles of a stopover line: time
	 * label, time, delay, name and info.
	 */
	private String[] titleStyles = new String[] { "BL", "BR" };
	
	private static String[] lineStyles = new String[] {
		"  " + LocalizedText.getText("OV_HEAD_AB"), " R00:00", "BR+00", "  ", "  "
	};
	
	private static String[] cancelledLineStyles = new String[] {
		"  " + LocalizedText.getText("OV_HEAD_AB"), " R00:00", "  " + LocalizedText.getText("RT_CANCEL_STOP"), "  ", "  "
	};
	
	/**
	 * Only the third column (the delay) is coloured.
	 */
	private static int[] delayRedColors = new int[] { 0, 0, 0xFF0000, 0, 0 };
	private static int[] delayRedColorsAlt = new int[] { 0, 0, 0xFF0000, 0, 0 };
	private static int[] delayGreenColors = new int[] { 0, 0, 0x00AA00, 0, 0 };
	private static int[] delayGreenColorsAlt = new int[] { 0, 0, 0x00AA00, 0, 0 };
	
	private boolean errored = false;
	
	// Set when loadStopovers has shown its own error screen.
	private boolean reported = false;
	
	private int firstMinutes = -1;
	
	private Timer refreshTimer;
	
	private TextCell[] rows;
	private boolean wideLayout;
	
	private boolean stopoverEnabled = false;
	
	public final Command cmdAddStopover = new Command (LocalizedText.getText("TRAIN_EIN"), Command.SCREEN, 5);
	private final Command cmdRemoveStopover = new Command (LocalizedText.getText("TRAIN_AUS"), Command.SCREEN, 5);
	
	private TextCell backRow = Talnolor.createBackItem ();
	
	private String extraInfo = null;
	
	
	public StopoverScreen(ListModel journeyOverview, RouteCursor journeyController, Displayable returnScreen) {
		
		// Remember arguments
		this.journey = journeyOverview;
		this.routeCursor = journeyController;
		this.returnScreen = returnScreen;
		
		// Build the root screen
		this.addCommand (okCommand);
		this.addCommand (backCommand);
		this.setCommandListener (this);
		this.styleRows = false;
		this.wrapAround = false;
		
		Icon[] icons = new Icon[] { new Icon(Talnolor.logoImage) };
		TextCell[] headerItems = new TextCell[] { new TextCell (icons, titleParts, titleStyles) };
		this.rows = headerItems;
		headerItems[0].setBottomLineColor (0xff0000);
		
		titleParts[1] = LocalizedText.formatTimeOf (new TimeValue());
		// If the title and the clock do not fit, the clock is dropped. wideLayout then stays
		// false, so rebuildList never puts the clock back.
		int requiredWidth = icons[0].getWidth () + TextCell.normalFont.stringWidth (titleParts[0] + titleParts[1]) + 4;
		if (requiredWidth >= getWidth ()) {
			wideLayout = false;
			titleParts[1] = "";
		} else {
			wideLayout = true;
		}
		
		this.setHeaderItems (headerItems);
		
		this.setFooterItem (new TextCell (""));
	}
	
	
	/**
	 * Rebuilds every item of the list from the current state. It is synchronized so that rebuilds
	 * from the timer and from commands cannot interleave.
	 */
	private synchronized void rebuildList () {
		// Stopovers already cached in the journey are reused, except in compact mode.
		if (stopoverEnabled && journey.isLoaded(index) && ! compactMode)
			// show detail info about stopovers along the train route
			stopovers = journey.itemLists[index];
		// The selection is restored after the list is replaced.
		int savedSelectedIndex = getSelectedIndex();
		Vector items = new Vector();
		
		// Update the time in the header
		TimeValue nowTime = new TimeValue();
		if (wideLayout)
			titleParts[1] = LocalizedText.formatTimeOf (nowTime);
		
		boolean indicateFirstFuture = false;
		
		// Insert header row
		items.addElement (backRow);
		
		// Build the info text
		StringBuffer text = new StringBuffer();
		if (compactMode) {
			String productName = RealtimeLoader.getProductName (journey, index);
			text.append ("<b>").append(productName).append("</b><br><br>");
		} else {
			String directionName = journey.getDirection (index);
			String transitCompactText = journey.getCompactText (index);
			text.append ("<b>")
			.append(transitCompactText)
			.append("</b><br><br>");
			if (! directionName.equals("---")) {
				text.append(LocalizedText.getText("TO"))
				.append(" ")
				.append(directionName)
				.append("<br><br>");
			} else
				text.append(LocalizedText.getText("TO"))
				.append(" ")
				.append(journey.getArrivalStop (index))
				.append("<br><br>");
			if (journey.getDelay () == -2)
				text.append ("<br>").append(LocalizedText.getText("RT_CANCEL")).append("<br><br>");
		}
		if (extraInfo != null) {
			text.append (extraInfo);
		}
		if (! compactMode) {
			int count = this.journey.getAttributeCount (this.index);
			String s = "";
			for (int i = 0; i < count; i++) {
				String label = this.journey.getAttribute (this.index, i);
				// Each label needs at least two characters. The first two are shown in bold.
				s += "<b>" + label.substring (0, 2) + "</b>" + label.substring (2) + "<br>";
			}
			text.append (s);
		}
		Vector links = LinkScreen.parseLinks (text.toString ());
		for (int i = 0; i < links.size (); i++) {
			items.addElement (links.elementAt (i));
		}
		
		// Stopover info
		if (Talnolor.hasTrServer()) {
			// Stopover load/unload button
			TextCell stopOverToggle;
			if (stopoverEnabled && this.journey.isLoaded(this.index)) {
				// Allow the user to hide the stopovers
				stopOverToggle = new TextCell (new Icon ("buttons", "WENIGER"),
						LocalizedText.getText("TRAIN_AUS"));
				// The hints "aus" and "ein" are matched in commandAction.
				stopOverToggle.setHint ("aus");
			} else {
				// Allow the user to show the stopovers
				stopOverToggle = new TextCell (new Icon ("buttons", "MEHR"),
						LocalizedText.getText("TRAIN_EIN"));
				stopOverToggle.setHint ("ein");
			}
			stopOverToggle.setStyle(LayoutStyles.buttonType1Key);
			items.addElement (stopOverToggle);
		}
		
		// Stopover results
		for (int i = 0; stopoverEnabled && stopovers != null && i < stopovers.size(); i++) {
			TextCell item = (TextCell) stopovers.elementAt (i);
			if (i == 0)
				item.setStyle(LayoutStyles.groupTopKey, false, false);
			else if (i == stopovers.size() - 1)
				item.setStyle(LayoutStyles.groupLastKey, false, false);
			else
				item.setStyle(LayoutStyles.groupMemberKey, false, false);
			
			// mark the first stopover that is not yet in the past
			if (! indicateFirstFuture) {
				// A stop counts as past if it has no time, meaning data is null or has fewer than
				// three elements, or if its time is before now. The first stop at or after now
				// gets a red top line, unless it is the first row.
				if (item.getData () == null || ((Vector) item.getData ()).size () < 3 || ((TimeValue) ((Vector) item.getData ()).elementAt (2)).getMinutes () < nowTime.getMinutes ()) {
					item.setTopLineColor (-1);
				} else {
					indicateFirstFuture = true;
					if (i > 0)
						// separator above the first stopover to come
						item.setTopLineColor (0xFF0000);
				}
			} else {
				item.setTopLineColor (-1);
			}
			
			items.addElement (item);
		}
		
		// Remarks
		int index = journey.getNextMessage (0);
		while (index != 0) {
			Icon icon = null;
			// If the icon cannot be created, the remark is shown without one.
			try {
				icon = new Icon ("rt", journey.getMessageIcon(index));
			} catch (Exception e) {
			}
			
			String s = journey.getMessageHeader (index);
			String text2 = journey.getMessageText (index);
			// The chain is advanced before the empty check, so skipping an empty remark cannot
			// loop forever.
			index = journey.getNextMessage (index);
			if (s.length() != 0) {
				TextCell item = new TextCell (icon, s);
				item.setExpandedLayout (1);
				item.setHint ("him");
				// The buffer is reused here, because the info text was already turned into links
				// above.
				text.setLength (0);
				text.append ("<b>").append (s).append("</b><br><br>");
				if (! text2.equals("---"))
					text.append(text2);
				item.setLabel (text.toString ());
				item.setStyle(LayoutStyles.himKey);
				items.addElement (item);
			}
		}
		
		TextCell[] itemsArray = new TextCell[items.size ()];
		items.copyInto (itemsArray);
		this.setItemsAt (itemsArray, savedSelectedIndex);
	}
	
	
	public final void commandAction (Command c, Displayable d) {
		
		TextCell item = getSelectedItem ();
		
		if (c == backCommand) {
			// Return to previous screen
			Talnolor.showScreen (returnScreen);
			return;
		}
		if (c == okCommand) {
			
			if (LinkScreen.handlePlatformRequest (item))
				// special handling for platform request, is done by utility function above, nothing more to do
				return;
			
			if (item.getHint() != null && item.getHint().equals("ein")) {
				// load and show the stopovers
				commandAction (cmdAddStopover, d);
			} else if (item.getHint() != null && item.getHint().equals("aus")) {
				// hide the stopovers
				commandAction (cmdRemoveStopover, d);
			} else if (item.getHint() != null && item.getHint().startsWith("him")) {
				// if a remark was clicked, show its full text
				Talnolor.showScreen (new LinkScreen (LocalizedText.getText("CAP_INFO"), item.getLabel(), this));
			} else if (item.getHint() != null && item.getHint().startsWith("so")) {
				// if a stopover line was clicked, show information about its station
				String stationName = ((String) ((Vector) item.getData ()).elementAt(0));
				// A station not found by name is shown as a new LocationItem of type 1.
				LocationItem descriptor = StationChooser.findStation (stationName);
				if (descriptor == null) {
					descriptor = new LocationItem (stationName);
					descriptor.setType (1);
				}
				Talnolor.showScreen (new LocationInfoScreen(descriptor, item.getLabel(), 0, this));
			} else {
				// if something else was selected, return to previous screen
				Talnolor.showScreen (returnScreen);
			}
		} else if (c == cmdAddStopover && journey != null) {
			// Show the stopovers, loading them from the server if they are not there yet
			if (journey.isLoaded(index) && ! compactMode) {
				stopoverEnabled = true;
				// If this screen is visible, it is rebuilt in place. Otherwise showing it rebuilds
				// it through showNotify.
				if (Display.getDisplay(Talnolor.app).getCurrent() == this) {
					rebuildList();
				} else {
					Talnolor.showScreen(this);
				}
			} else {
				dialog = new ProgressScreen (LocalizedText.getText("CMD_STOPOVER_EIN"), this, this);
				Display.getDisplay(Talnolor.app).setCurrent (dialog);
			}
		} else if (c == cmdRemoveStopover) {
			// remove stopover info again
			stopoverEnabled = false;
			rebuildList();
		} else if (c == selectCommand) {
			// show date and platform of the selected stopover in the footer
			String[] s = new String[] { "", "", "" };
			TextCell footerCell = new TextCell (null, s, new String[] {"  ", "  ", "  " });
			if (item.getHint() != null && item.getHint().startsWith("so")) {
				if (item.getData () != null && ((Vector) item.getData ()).size () >= 3)
					s[0] = LocalizedText.formatDate ((TimeValue) ((Vector) item.getData ()).elementAt(2));
				// The stopover hint is "so" followed by the platform text. What follows the prefix
				// becomes the footer's third field, e.g. "so" plus "Platf 3" gives "Platf 3".
				String platformText = item.getHint ().substring (2, item.getHint ().length ());
				if (platformText.length () != 0)
					s[1] = " | ";
				s[2] = platformText;
			}
			setFooterItem (footerCell);
			repaint ();
		}
	}
	
	
	public final void run () {
		// Loads the stopovers in the background and shows the result
		stopovers = loadStopovers (dialog, index);			
		// errored is set by an "Err" element in the reply. On failure the cached journey data is
		// reset. A cancel returns to this screen, and an error screen loadStopovers has shown stays.
		if (errored || stopovers == null) {
			stopovers = null;
			journey.reset ();
			if (! dialog.isAborted () && ! reported)
				Talnolor.showScreen (new LinkScreen(
					LocalizedText.getText("CAP_ERROR"),
					LocalizedText.getText("STOPOVER_ERR"),
					returnScreen));
		} else {
			stopoverEnabled = true;
			// In compact mode the result is not cached in the journey.
			if (! compactMode)
				journey.setItemList (stopovers, index);
			Display.getDisplay(Talnolor.app).setCurrent (this);
		}
	}
	
	
	/**
	 * Returns null if there is no TR server, on cancel, on a network error or on a parse error.
	 * Otherwise it returns the stopovers that handleElement collected during parsing. It also sets
	 * the index field.
	 */
	public final Vector loadStopovers(ProgressScreen dialog, int index) {
		
		if (! Talnolor.hasTrServer())
			return null;
		
		dialog.addSegment (3);
		stopovers = null;
		reported = false;
		this.index = index;
		
		// Build http request string
		UrlBuilder http = new UrlBuilder(
				(String) Talnolor.config.get("URL_TR_SERVER"),
				(String) Talnolor.config.get("URL_TR_DOCUMENT"));
		Talnolor.addClientHeaders(http);
		// Extra parameters are numbered from 0, and the loop stops at the first missing
		// URL_TR_VAL_ key.
		for (int i = 0; Talnolor.config.containsKey("URL_TR_VAL_" + i); i++)
			http.setParameter(
					(String) Talnolor.config.get("URL_TR_KEY_" + i),
					(String) Talnolor.config.get("URL_TR_VAL_" + i));
		if (journey instanceof SelectionItem)
			// only the station is known
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_STATION"),
					routeCursor.owner.origin.getInfo ());
		else {
			// use the stop IDs of the journey section
			firstStopId = journey.getDepartureStopId(index);
			lastStopId = journey.getArrivalStopId(index);
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_STID"),
					"#" + firstStopId);
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_LOCF_STID"),
					"" + lastStopId);
		}
		
		if (compactMode) {
			String productName = RealtimeLoader.getProductName (journey, index);
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_TEXTF"), productName);
		} else
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_TEXTF"), journey.getCompactText(index));
		
		// The product filter comes from the primary reader when present and not in compact mode.
		// Otherwise it comes from the secondary reader, unless that is null or "---" or compact mode
		// is on. In those cases the fixed filter string is used.
		if (routeCursor.getPrimaryReader () == null || compactMode) {
			if (routeCursor.getSecondaryReader () == null || routeCursor.getSecondaryReader().getRemark().equals("---") || compactMode)
				http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_PRODF"), "11111111111111");
			else
				http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_PRODF"), routeCursor.getSecondaryReader().getRemark());
		} else
			http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_PRODF"), routeCursor.getPrimaryReader().getRemark());
		
		TimeValue time = LocalizedText.makeTimeValue(journey.getDay(), journey.getDepartureTime (index));
		int minutes = LocalizedText.hhmmOf (time);
		StringBuffer buffer = new StringBuffer();
		// minutes is in hhmm form, and the hour wraps at 24. For example, 905 gives "09:05" and
		// 2510 gives "01:10".
		if ((minutes / 100) % 24 < 10)
			buffer.append("0");
		buffer.append((minutes / 100) % 24);
		buffer.append(":");
		if ((minutes % 100) < 10)
			buffer.append("0");
		buffer.append(minutes % 100);
		http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_TIME"), buffer.toString ());		
		
		buffer = new StringBuffer ();
		// Built as dd.MM. followed by the year. Calendar.MONTH counts from 0, so day 5 with MONTH
		// 2 gives "05.03.".
		int field = time.getField (Calendar.DATE);
		if (field < 10)
			buffer.append ('0');
		buffer.append (field).append('.');
		field = time.getField (Calendar.MONTH) + 1;
		if (field < 10)
			buffer.append ('0');
		buffer.append (field).append('.');
		buffer.append (time.getField (Calendar.YEAR));
		http.setParameter ((String) Talnolor.config.get("URL_TR_KEY_DATE"), buffer.toString ());
		
		// Send the request to the server and obtain the reply
		dialog.updateLastSegment (0);
		byte[] reply;
		try {
			reply = HttpClient.fetch (LocalizedText.substituteLang (http.toUrl ()), dialog);
		} catch (InetException e) {
			if (dialog.isAborted ()) {
				// user canceled the operation, back to last screen
				return null;
			} else {
				reported = true;
				Talnolor.showScreen (e.toErrorScreen (returnScreen));
				return null;
			}
		}
		dialog.updateLastSegment (1);
		
		// Parse the reply and extract the stopovers
		XmlParser parser = new XmlParser (this);
		try {
			parser.parse (reply);
		} catch (Exception e) {
			journey.reset ();
			reported = true;
			Talnolor.showScreen (new LinkScreen(
					LocalizedText.getText("CAP_ERROR"),
					LocalizedText.getText("STOPOVER_ERR"),
					returnScreen));
			return null;
		}
		dialog.updateLastSegment (2);
		dialog.finishSegment ();
		return stopovers;
	}
	
	
	public final void startDocument() {
		// not used here
	}
	
	
	/**
	 * Always returns false. An "St" element adds one stopover line, and "Err" marks the load as
	 * failed.
	 */
	public final boolean handleElement (String request, Hashtable args) {
		// Called by the parser for each element of the reply
		
		if (request.equals ("St")) {	
			String name = "", arrTime = "", depTime = "", arrDelay = "", depDelay = "", platformNew = "", platformOld = "", infoText = "";
			int evaNumber = -1;
			// A non-numeric evaId drops this element, and no line is added.
			if (args.get ("evaId") != null) try {
				evaNumber = Integer.parseInt ((String) args.get ("evaId"));
			} catch (Exception e) {
				return false;
			}
			if (args.get("name") != null)
				name = (String) args.get("name");
			if (args.get("arrTime") != null)
				arrTime = (String) args.get("arrTime");
			// "adelay" takes precedence over "arrDelay", and "ddelay" over "depDelay".
			if (args.get("adelay") != null)
				arrDelay = (String) args.get("adelay");
			else if (args.get("arrDelay") != null)
				arrDelay = (String) args.get("arrDelay");
			if (args.get("depTime") != null)
				depTime = (String) args.get("depTime");
			if (args.get("ddelay") != null)
				depDelay = (String) args.get("ddelay");
			else if (args.get("depDelay") != null)
				depDelay = (String) args.get("depDelay");
			if (args.get("platform") != null)
				platformOld = ((String) args.get("platform")).trim();
			if (args.get("newpl") != null)
				platformNew = (String) args.get("newpl");
			if (args.get("realinfo") != null)
				infoText = (String) args.get("realinfo");
			if (args.get("info") != null)
				infoText += " " + args.get("info");
			
			int arrivalTime = parseTime(arrTime), departureTime = parseTime (depTime);
			
			String[] texts = new String[] {
				"", "", "", name, ""
			};
			
			// create the text for the single lines
			StringBuffer lineText = new StringBuffer ();
			lineText.setLength (0);
			
			TextCell line = new TextCell (null, texts, lineStyles);
			
			// choose the displayed time
			String timeText = "";
			TimeValue timeValue = null;
			int shownTime = -1;
			boolean isDeparture = true;
			// The departure time is shown unless it is missing or this is the section's last stop
			// (lastStopId). There the arrival is shown even if it is -1.
			if (departureTime != -1 && lastStopId != evaNumber) {
				// departure time is displayed
				shownTime = departureTime;
				timeText = LocalizedText.getText ("OV_HEAD_AB");
				timeValue = LocalizedText.makeTimeValue (journey.getDay(), departureTime);
			} else if (arrivalTime != -1 || lastStopId == evaNumber) {
				// arrival time is displayed
				shownTime = arrivalTime;
				timeText = LocalizedText.getText ("OV_HEAD_AN");
				timeValue = LocalizedText.makeTimeValue (journey.getDay(), arrivalTime);
				isDeparture = false;
			}
			
			// add delay info for arrival and departure to first line
			line.setLineColors (delayGreenColors);
			line.setFocusLineColors (delayGreenColorsAlt);
			
			String arrDelayText = "", depDelayText = "";
			
			// A delay of 0 or more is shown as "+n". -2 is shown as a cancelled stop. Red only
			// applies to the direction that is displayed.
			int delay = Codec.identity(Codec.parseIntOrCode(depDelay));
			if (delay >= 0) {
				depDelayText = "+" + delay;
				if (isDeparture && Codec.colorFor(delay) == 0xFF0000) {
					line.setLineColors (delayRedColors);
					line.setFocusLineColors (delayRedColorsAlt);
				}
			} else if (isDeparture && delay == -2) {
				line.setLineColors (delayRedColors);
				line.setFocusLineColors (delayRedColorsAlt);
				line.setLineStyles (cancelledLineStyles);
				depDelayText = LocalizedText.getText("RT_CANCEL_STOP");
			}
			
			delay = Codec.identity(Codec.parseIntOrCode(arrDelay));
			if (delay >= 0) {
				arrDelayText = "+" + delay;
				if (!isDeparture && Codec.colorFor(delay) == 0xFF0000) {
					line.setLineColors (delayRedColors);
					line.setFocusLineColors (delayRedColorsAlt);
				}
			} else if (! isDeparture && delay == -2) {
				line.setLineColors (delayRedColors);
				line.setFocusLineColors (delayRedColorsAlt);
				line.setLineStyles (cancelledLineStyles);
				arrDelayText = LocalizedText.getText("RT_CANCEL_STOP");
			}
			
			// Only times greater than 0 appear in the detail label.
			if (arrivalTime > 0) {
				lineText.append (LocalizedText.getText ("OV_HEAD_AN")).append(" ").append(LocalizedText.formatTime(arrivalTime));
				if (! arrDelayText.equals(""))
					lineText.append(arrDelayText).append(" ");
				lineText.append(" ").append(LocalizedText.formatDate (LocalizedText.makeTimeValue(journey.getDay(), arrivalTime)));
			}
			if (departureTime > 0) {
				lineText.append ("<br>");
				lineText.append (LocalizedText.getText ("OV_HEAD_AB")).append(" ").append(LocalizedText.formatTime(departureTime));
				if (! depDelayText.equals(""))
					lineText.append(depDelayText).append(" ");
				lineText.append(" ").append(LocalizedText.formatDate (LocalizedText.makeTimeValue(journey.getDay(), departureTime)));
			}
			
			// data of the stopover: name, station ID and time
			String hint = "so"; Vector stopData = new Vector ();
			stopData.addElement (name);
			stopData.addElement (new Integer (evaNumber));
			if (timeValue != null)
				stopData.addElement (timeValue);
			line.setData (stopData);
			
			// A new platform takes precedence over the scheduled one.
			if (! platformNew.equals("")) {
				hint += LocalizedText.getText("CAL_HEUTE") + " " + LocalizedText.getText("PLATF") + " " + platformNew;
				lineText.append("<br>").append(LocalizedText.getText("CAL_HEUTE")).append(" ").append(LocalizedText.getText("PLATF")).append(" ").append(platformNew);
			} else if (platformOld != null && ! platformOld.equals("")) {
				hint += LocalizedText.getText("PLATF") + " " + platformOld;
				lineText.append("<br>").append(LocalizedText.getText("PLATF")).append(" ").append(platformOld);
			}
			if (! infoText.equals("")) {
				lineText.append("<br>").append(infoText.trim());
				// The parenthesised form is used only for the info column. The label above uses
				// the plain text.
				infoText = "(" + infoText.trim() + ")";
			}
			line.setHint (hint);
			
			texts[0] = timeText;
			texts[1] = LocalizedText.formatTime (shownTime);
			if (isDeparture)
				texts[2] = depDelayText;
			else
				texts[2] = arrDelayText;
			texts[4] = infoText;
			line.setLabel (lineText.toString ().trim ());
			
			if (stopovers == null)
				stopovers = new Vector();
			TextCell oldLine = line;
			stopovers.addElement (oldLine);
			
			// Records where the section's first stop (firstStopId) and last stop (lastStopId) are in
			// stopovers. The arrays are created on first use, with one slot per journey item.
			if (firstStopId == evaNumber) {
				if (journey.firstIndices == null)
					journey.firstIndices = new int[journey.getCount ()];
				journey.firstIndices[index] = stopovers.size () - 1;
			}
			if (lastStopId == evaNumber) {
				if (journey.lastIndices == null)
					journey.lastIndices = new int[journey.getCount ()];
				journey.lastIndices[index] = stopovers.size () - 1;
			}
		} else if (request.equals ("Err")) {
			errored = true;
			Enumeration e = args.elements ();
			while (e.hasMoreElements ())
				System.out.println (e.nextElement ());
		}
		return false;
	}
	
	
	public final void endDocument () {
		// not used here
	}
	
	
	/**
	 * Turns "h:mm" into hhmm, so "9:05" gives 905. Text without a colon gives -1. The first time
	 * parsed is the reference, and any earlier time gets 2400 added as past midnight. For example,
	 * after "23:50", the time "00:10" becomes 2410.
	 */
	private int parseTime (String time) {
		// There is no split character between hour and minute
		if (time.indexOf (':') == -1)
			return -1;
		int minutes = Integer.parseInt (time.substring (0, time.indexOf (':'))) * 100
		+ Integer.parseInt (time.substring (time.indexOf (':') + 1, time.length ()));
		if (firstMinutes == -1)
			firstMinutes = minutes;
		if (firstMinutes > minutes)
			minutes += 2400;
		return minutes;
	}	
	
	
	public final void onTimer (int departure) {
		// The content must be redisplayed
		rebuildList ();
		// Schedule a repaint for the beginning of the next minute
		DelayedTask task = new DelayedTask (this);
		// The timer whose task has just run is cancelled, so its thread ends
		refreshTimer.cancel ();
		refreshTimer = new Timer ();
		// Waits until the next full minute. At 12,345 ms into a minute, the delay is 47,655 ms.
		refreshTimer.schedule (task, 60000 - (new Date().getTime () % 60000));
	}
	
	
	public final void showNotify () {
		super.showNotify ();
		// The content must be redisplayed
		rebuildList ();
		// Schedule a repaint for the beginning of the next minute
		DelayedTask task = new DelayedTask (this);
		refreshTimer = new Timer ();
		refreshTimer.schedule (task, 60000 - (new Date().getTime () % 60000));		
		
	}
	
	
	public final void hideNotify () {
		super.hideNotify ();
		// Stops the minute refresh while the screen is hidden.
		refreshTimer.cancel ();
	}
	
	
	public final void setIndex (int index) {
		this.index = index;
	}
	
	
	public final void setExtraInfo (String text) {
		extraInfo = text;
	}
	
	
	/**
	 * Switches to compact mode for good. The direction is ignored.
	 */
	public final void enableCompactMode (boolean isRight) {
		compactMode = true;
	}
	
	
}
