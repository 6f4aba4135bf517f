/*
 * The MIDlet entry point and a hub of static state and helpers that the UI classes share. startApp
 * must run first, because it sets app, which showScreen, showAlert and getVersion go through.
 * runStartup, driven from a splash screen, loads config, checks the data version, imports plan
 * data, may ask about an update and then shows the start screen. openRequest and startRequest turn
 * a JourneyKey into a connection overview, a departure list or a time dialog, keeping the result
 * in connection and timeDialog until clearState drops them. Persistent flags such as versions,
 * update checks, full-screen mode and first-start markers live in the "firststart" record store.
 */
package de.talnolor.j2me;

import app.ui.ConnectionRequestForm;
import app.ui.RequestHandler;
import app.ui.StationChooser;
import app.ui.Icon;
import app.ui.Codec;
import app.ui.RealtimeLoader;
import app.ui.GpsSettingsScreen;
import app.ui.LinkScreen;
import app.ui.ConfirmScreen;
import app.ui.SplashScreen;
import app.ui.LayoutStyles;
import app.ui.RouteCursor;
import app.ui.TripSearchTask;
import app.ui.JourneyKey;
import app.ui.ResultListener;
import app.ui.UrlBuilder;
import app.ui.FavoritesScreen;
import app.ui.DepartureScreen;
import app.ui.TimeDialog;
import app.ui.TimeValue;
import app.ui.LocalizedText;
import app.ui.DepartureListScreen;
import app.ui.ConnectionOverview;
import app.ui.HttpClient;
import app.ui.ProgressScreen;
import app.ui.TextCell;
import app.ui.GpsReceiver;
import app.ui.RelationListScreen;
import app.ui.RecordCache;
import app.ui.ListScreen;
import app.ui.InetException;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Talnolor extends MIDlet {
	/**
	 * Set by startApp before anything is displayed; every static method that reaches Display or
	 * the app properties depends on it.
	 */
	public static Talnolor app;
	public static TimeDialog timeDialog;
	public static Image logoImage;
	public static Image backImage;
	/**
	 * Cursor for the current request, built by startRequest and cleared by clearState. openRequest
	 * compares its owner's stations to decide whether timeDialog can be reused.
	 */
	public static RouteCursor connection;
	public static ConnectionRequestForm startScreen;
	public static DepartureScreen departureScreen;
	/**
	 * Filled by runStartup from the "config" properties; the has...Server checks and the update
	 * code read keys from it.
	 */
	public static Hashtable config;

	/**
	 * With no current displayable this is a cold start: load the logo, set up fonts and show the
	 * splash. Otherwise the app is resuming, and the screen that was current is shown again.
	 */
	public void startApp() {
		Talnolor.app = this;
		if (Display.getDisplay(this).getCurrent() == null) {
			try {
				Talnolor.logoImage = Image.createImage("/logo.png");
			}
			catch (Exception exception) {
				// A missing or broken logo is tolerated; logoImage simply stays null.
				Talnolor.logoImage = null;
			}
			TextCell.updateFonts();
			Talnolor.showScreen(new SplashScreen());
		}
		else {
			Talnolor.showScreen(Display.getDisplay(this).getCurrent());
		}
	}
	
	public static Displayable createStartScreen() {
		return new ConnectionRequestForm();
	}
	
	/**
	 * Only ever set to true, in runStartup, when the splash screen reports pointer events.
	 */
	private static boolean touchScreen = false;
	
	/**
	 * Config is loaded inside the loop until DATA_VERSION equals "4". Trace: pass one with
	 * loadingTries 0 finds a mismatch, clears all stores and sets tries to 1; pass two mismatches
	 * again and sets tries to 2; pass three then shows the internal resource error.
	 */
	public static void runStartup(final SplashScreen splashScr) {
		// Stays false once the stored data had to be reset.
		boolean dataValid = true;
		splashScr.setProgress(0);
		int loadingTries = 0;
		do {
			boolean configLoaded = true;
			final int screenWidth = splashScr.getWidth();
			final int screenHeight = splashScr.getHeight();
			
			TimeValue.loadOffsets();
			
			splashScr.setProgress(25);
			config = LocalizedText.loadProperties("config");
			final String dataVersion = (String)Talnolor.config.get("DATA_VERSION"); 
			// The retry limit is checked after config is reloaded but before its version is looked
			// at, so the third load is never evaluated.
			if (loadingTries == 2) {
				showScreen(new LinkScreen("ERROR", "Startup Error (Internal Resource Problem)", null));
				return;
			}
			if (dataVersion == null) {
				showScreen(new LinkScreen("ERROR", "Startup Error 306 (DATA_VERSION)", null));
				return;
			}
			else {
				if (!dataVersion.equals("4")) {
					dataValid = false;
					configLoaded = false;
					// Outdated data: clear all stores and load the configuration again.
					RecordCache.deleteAll();
				}
				loadingTries++;
			}
			if (configLoaded) {
				break;
			}
		}
		while (true);
		
		splashScr.setProgress(40);
		try {
			Talnolor.backImage = Image.createImage("/back.png");
		}
		catch (Exception exception) {
			Talnolor.backImage = null;
		}
		
		splashScr.setProgress(50);
		RecordCache firstStartStore = RecordCache.getStore("firststart");
		String storedVersion = firstStartStore.getString("version");
		// A changed or missing installed version clears the i18n and MyCalendar stores, records
		// the new version, forgets any remembered update version and reloads the time offsets.
		if (storedVersion == null || !storedVersion.equals(Talnolor.getVersion())) {
			RecordCache.deleteStore("i18n");
			RecordCache.deleteStore("MyCalendar");
			firstStartStore = RecordCache.getStore("firststart");
			firstStartStore.putString("version", Talnolor.getVersion());
			Talnolor.setUpdateVersion("");
			TimeValue.loadOffsets();
		}
		// Without an UPDATE_JAD key no update can be fetched, so a remembered update version is
		// dropped.
		if (!Talnolor.config.containsKey("UPDATE_JAD") && !Talnolor.getUpdateVersion().equals("")) {
			Talnolor.setUpdateVersion("");
		}
		TextCell.updateFonts();
		
		if (!LocalizedText.loadLocale()) {
			final LinkScreen errorLinkScr = new LinkScreen("ERROR", "Can't load resources", null);
			showScreen(errorLinkScr);
			return;
		}
		splashScr.setProgress(65);
		// The "firststart" key is only written further down, so this check and the later one see
		// the same state within one run.
		if (!firstStartStore.containsKey("firststart")) {
			new StationChooser(null, null, 0, null);
		}
		splashScr.setProgress(70);
		
		final byte[] stampBytes = LocalizedText.readResource("/stamp");
		String stampText = null;
		if (stampBytes != null) {
			stampText = Codec.decodeText(stampBytes);
		}
		
		final String storedStamp = firstStartStore.getString("stamp");
		// Plan data is re-imported only when the bundled stamp differs from the stored one; the
		// new stamp is stored before the imports run.
		if (stampText != null && (storedStamp == null || !stampText.equals(storedStamp))) {
			firstStartStore.putString("stamp", stampText);
			RelationListScreen.importRelation("/plandata");
			splashScr.setProgress(75);
			RelationListScreen.importRelation("/plandata1");
			splashScr.setProgress(80);
			int nextRowID = 2;
			// Numbered resources from 2 upward are imported until importRelation returns false.
			while (RelationListScreen.importRelation("/plandata" + nextRowID)) {
				// Integer division gives 85 for 2, 87 for 3, 88 for 4, 89 for 6 to 10 and 90 above
				// 10, so progress creeps toward 90.
				splashScr.setProgress(90 - 10 / nextRowID);
				nextRowID++;
			}
		}
		
		splashScr.setProgress(90);
		
		// "touchScreen" indicates whether the device has a touch screen.
		if (splashScr.hasPointerEvents()) {
			touchScreen = true;
		}
		
		// On the first start, finger mode is switched on for touch devices.
		if (!firstStartStore.containsKey("firststart")) {
			firstStartStore.putString("firststart", "yes");
			if (splashScr.hasPointerEvents()) {
				TextCell.setFingerEnabled(true);
			}
		}
		
		splashScr.setProgress(100);
		TextCell.updateFingerFlag();
		ListScreen startScreen = new ConnectionRequestForm();
		String appInfoText = firstStartStore.getString("starttext");
		String seenAppInfoText = firstStartStore.getString("starttextshown");
		// A start text is shown once in front of the start form; storing it as "starttextshown"
		// stops it from appearing again until the text changes.
		if (appInfoText != null && (seenAppInfoText == null || !seenAppInfoText.equals(appInfoText))) {
			// Show each start text only once.
			startScreen = new LinkScreen(LocalizedText.getText("CAP_INFO"), appInfoText, startScreen);
			firstStartStore.putString("starttextshown", appInfoText);
		}
		
		final String updatableVersion = Talnolor.getUpdateVersion();
		// The update question is asked once per offered version. The asked version is stored
		// before the ConfirmScreen is shown, and the early return skips both the start screen and
		// the GPS start.
		if (!updatableVersion.equals("") && !updatableVersion.equals(Talnolor.getVersion())) {
			final RecordCache cache = RecordCache.getStore("firststart");
			// An empty string stands for "never asked", so any non-empty offered version differs
			// from it.
			final String lastUpdateConfirmation = (cache.getString("UpdateVersionAsked") != null) ? cache.getString("UpdateVersionAsked") : "";
			if (!updatableVersion.equals(lastUpdateConfirmation)) {
				final String askedVersion = Talnolor.getUpdateVersion();
				final RecordCache cache2 = RecordCache.getStore("firststart");
				cache2.putString("UpdateVersionAsked", askedVersion);
				showScreen(new ConfirmScreen(splashScr, String.valueOf(LocalizedText.getText("UPD_ASK_UPDATE")) + " (" + Talnolor.getVersion() + "->" + Talnolor.getUpdateVersion() + ")", 0, LocalizedText.getText("CMD_YES"), LocalizedText.getText("CMD_NO")));
				return;
			}
		}
		// After a data reset the user first sees an info screen that leads on to the start screen;
		// the GPS receiver is started only on the normal path.
		if (dataValid) {
			if (GpsSettingsScreen.getGpsType() == 1) {
				GpsReceiver.getInstance(1, null);
			}
			showScreen(startScreen);
		}
		else {
			showScreen(new LinkScreen(LocalizedText.getText("CAP_INFO"), LocalizedText.getText("TALNOLOR_INFO_RESET"), startScreen));
		}
	}
	
	/**
	 * Picks how a journey request starts. If the relation is valid at its time, or now when no
	 * time is given, it reuses the time dialog or shows a request splash. Otherwise state is
	 * cleared and, when a server for the kind is missing, the user is asked first. In all other
	 * cases a TripSearchTask is started.
	 */
	public static void openRequest(JourneyKey journey, Displayable timeScreen) {
		TimeValue planedTime = journey.time;
		if (planedTime == null) {
			planedTime = new TimeValue();
		}
		if (RelationListScreen.isRelationValid(journey, planedTime)) {
			// The same relation without a fixed time reuses the existing time dialog.
			if (Talnolor.connection != null 
					&& journey.origin.getName().equals(Talnolor.connection.owner.origin.getName()) 
					&& journey.destination.getName().equals(Talnolor.connection.owner.destination.getName())
					&& journey.time == null && Talnolor.timeDialog != null) {
				// The reused dialog is pointed at the new caller so that leaving it returns there.
				Talnolor.timeDialog.returnScreen = timeScreen;
				showScreen(Talnolor.timeDialog);
				return;
			}
			showScreen(new SplashScreen(journey, timeScreen));
			return;
		}
		clearState();
		if (RelationListScreen.isRelationValid(journey, null)) {
			// Without a server for this kind of request, ask the user before loading.
			if ((journey.kind == 0 && !Talnolor.hasTalnolorServer()) 
					|| (journey.kind == 1 && !Talnolor.hasEzServer())) {
				final SplashScreen splashScr = new SplashScreen(journey, timeScreen);
				showScreen(new ConfirmScreen(splashScr, LocalizedText.getText("RL_ASK_LOAD1") + RelationListScreen.findRelationText(journey.origin, journey.destination, new TimeValue()) + LocalizedText.getText("RL_ASK_LOAD2"), 1, LocalizedText.getText("CMD_CONTINUE"), LocalizedText.getText("CMD_CR_UPDATE")));
				return;
			}
		}
		else {
			// A relation that is not valid at any time has its stored entries for this origin and
			// destination deleted before a new search.
			RelationListScreen.deleteMatching(journey.origin, journey.destination, null);
		}
		new TripSearchTask(journey, timeScreen, 20);
	}

	/**
	 * Builds the request handler and, if that throws, shows the exception message with a way back
	 * to timeScr. On success it saves the request as a favorite and creates connection. A fixed
	 * time opens the overview for kind 0 or the departure list for any other kind; without a time
	 * a TimeDialog is shown.
	 */
	public static void startRequest(final SplashScreen splashScr, final JourneyKey requestKey, final Displayable timeScr) {
		splashScr.setProgress(10);
		final Displayable cancelTarget = timeScr;
		
		final RequestHandler handler;
		try {
			handler = new RequestHandler(requestKey);
		}
		catch (Throwable exception) {
			showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), exception.getMessage(), timeScr));
			return;
		}
		splashScr.setProgress(30);
		
		FavoritesScreen.addFavorite(requestKey);
		splashScr.setProgress(50);
		
		connection = new RouteCursor(requestKey, null, handler);
		if (requestKey.time != null) {
			splashScr.setProgress(75);
			if (requestKey.kind == 0) {
				final ConnectionOverview connectionScreen = new ConnectionOverview(connection, cancelTarget);
				connectionScreen.showAroundTime(requestKey.time);
				splashScr.setProgress(100);
				showScreen(connectionScreen);
			}
			else {
				final DepartureListScreen departureListScreen = new DepartureListScreen(connection, cancelTarget);
				departureListScreen.setTime(requestKey.time);
				splashScr.setProgress(100);
				showScreen(departureListScreen);
			}
		}
		else {
			splashScr.setProgress(75);
			// Kept in timeDialog so openRequest can show this dialog again for the same relation.
			timeDialog = new TimeDialog(requestKey, cancelTarget);
			splashScr.setProgress(100);
			showScreen(timeDialog);
		}
	}
	
	/**
	 * Drops the realtime cache, cursor and dialog references so that the garbage collector can
	 * reclaim them; openRequest then cannot reuse the old dialog.
	 */
	public static void clearState() {
		RealtimeLoader.realtimeCache = null;
		connection = null;
		timeDialog = null;
		System.gc();
	}
	
	public void pauseApp() {
		this.notifyPaused();
	}

	/**
	 * Ends the MIDlet whatever finalCall says.
	 */
	public void destroyApp(boolean finalCall) {
		this.notifyDestroyed();
	}

	public final void exitApp() {
		this.destroyApp(true);
	}

	/**
	 * Needs Talnolor.app, which startApp sets first.
	 */
	public static void showScreen(Displayable screen) {
		// Needs Talnolor.app, which startApp sets first.
		Display.getDisplay(Talnolor.app).setCurrent(screen);
	}

	public static void showAlert(Alert alert, Displayable returnScreen) {
		Display.getDisplay(Talnolor.app).setCurrent(alert, returnScreen);
	}

	/**
	 * The MIDlet-Version attribute; the version checks in runStartup compare against it.
	 */
	public static String getVersion() {
		return Talnolor.app.getAppProperty("MIDlet-Version");
	}

	/**
	 * hcount is sent only together with htype, both depending on the platform property being
	 * present.
	 */
	public static void addClientHeaders(UrlBuilder builder) {
		builder.setParameter("h2g-version", Talnolor.getVersion());
		if (System.getProperty("microedition.platform") != null) {
			builder.setParameter("htype", System.getProperty("microedition.platform"));
			builder.setParameter("hcount", String.valueOf(RelationListScreen.getLastRelationIndex()));
		}
	}

	/**
	 * Fetches the URL from UPDATE_JAD and reads its "name: value" lines. The check time is stored
	 * before parsing, so a reply without MIDlet-Version still counts as a check, while a thrown
	 * InetException leaves the stored date unchanged.
	 */
	public static String fetchUpdateJad(final ResultListener receiver) throws InetException {
		Hashtable jadTable = null;
		final String jadURL = (String) config.get("UPDATE_JAD");
		final byte[] jadBytes = HttpClient.fetch(jadURL, receiver);
		final RecordCache firstStartStore = RecordCache.getStore("firststart");
		firstStartStore.putString("UpdateCheckDate", String.valueOf(new TimeValue().getMillis()));
		jadTable = Codec.parseProperties(jadBytes, ":");
		if (jadTable != null && jadTable.containsKey("MIDlet-Version")) {
			final String version = (String.valueOf(jadTable.get("MIDlet-Version")));
			System.out.println(version);
			Talnolor.setUpdateVersion(version);
			return version;
		}
		return "";
	}

	public static void setUpdateVersion(final String version) {
		final RecordCache firstStartStore = RecordCache
				.getStore("firststart");
		firstStartStore.putString("UpdateVersion", version);
	}

	public static String getUpdateVersion() {
		final RecordCache firstStartStore = RecordCache
				.getStore("firststart");
		if (firstStartStore.getString("UpdateVersion") != null) {
			return firstStartStore.getString("UpdateVersion");
		}
		return "";
	}

	/**
	 * Returns 0 when no date is stored or it cannot be parsed, which makes the next check due.
	 */
	private static long getUpdateCheckDate() {
		final RecordCache firstStartStore = RecordCache
				.getStore("firststart");
		if (firstStartStore.getString("UpdateCheckDate") != null) {
			try {
				return Long.parseLong(firstStartStore
						.getString("UpdateCheckDate"));
			} catch (Exception e) {
				System.out.println(e);
				return 0;
			}
		}
		return 0;
	}

	/**
	 * The interval is days turned into milliseconds; the long cast comes before the multiplication
	 * so that large day counts do not overflow int. For example, 7 days gives 604800000 ms, so a
	 * check made 3 days earlier returns false. A missing or non-numeric UPDATE_INTERVAL leaves the
	 * interval at -1, which makes a check due whenever the clock has not gone back.
	 */
	private static boolean isUpdateCheckDue() {
		final long lastUpdateCheck = getUpdateCheckDate();
		long updateCheckInterval = -1;
		try {
			final int daysInterval = Integer
					.parseInt((String) config.get("UPDATE_INTERVAL"));
			updateCheckInterval = (long) daysInterval * 24 * 60 * 60 * 1000;
		} catch (Exception e) {
		}
		if (((new TimeValue()).getMillis() - lastUpdateCheck) < updateCheckInterval) {
			return false;
		}
		return true;
	}
	
	/**
	 * Opens one progress segment and closes it on every path except the abort path, which returns
	 * false before finishSegment.
	 */
	public static boolean checkForUpdate(ProgressScreen progressScreen) {
		progressScreen.addSegment(1);
		if (isUpdateCheckDue()) {
			try {
				fetchUpdateJad(progressScreen);
			}
			catch (InetException e) {
				// A network failure ends the check with false only when isAborted() reports
				// true. Otherwise the method goes on as if the check had succeeded.
				if (progressScreen.isAborted()) {
					return false;
				}
			}
		}
		progressScreen.finishSegment();
		return true;
	}
	
	/**
	 * Stored as "1" or "0" under "modus", the format loadFullScreen reads.
	 */
	public static void saveFullScreen(boolean on) {
		RecordCache firstStartStore = RecordCache.getStore("firststart");
		if (on) {
			firstStartStore.putString("modus", "1");
		} else {
			firstStartStore.putString("modus", "0");
		}
	}
	
	/**
	 * A stored "1" or "0" decides the mode. With nothing stored, defaultOn decides, and that value
	 * is saved. Any other stored value gives the opposite of defaultOn; for example defaultOn true
	 * with modus "x" returns false.
	 */
	public static boolean loadFullScreen(boolean defaultOn) {
		
		RecordCache firstStartStore = RecordCache.getStore("firststart");
		String modus = firstStartStore.getString("modus");
		
		if(defaultOn)
		{
			if(modus == null || modus.equals("1"))
			{
				firstStartStore.putString("modus", "1");
				return true;
			}
			
			return false;
		}
		else 
		{
			if(modus == null || modus.equals("0"))
			{
				firstStartStore.putString("modus", "0");
				return false;
			}
			return true;
		}
		
		
	}
	
	/**
	 * False until runStartup has seen pointer events on the splash screen.
	 */
	public static boolean hasTouchScreen()
	{
		return touchScreen;
		
	}
	
	public static TextCell createBackItem() {
		// backImage may be null when back.png failed to load in runStartup.
		final TextCell backItem = new TextCell(new Icon(Talnolor.backImage), LocalizedText.getText("CMD_BACK"));
		backItem.setStyle(LayoutStyles.backKey);
		backItem.setHint("back");
		return backItem;
	}
	
	// <----------------------------------------------------------->
	// The following methods check config data.
	
	public static boolean hasTrServer() {
		// Only the key's presence counts, not its value. Talnolor.config is null until runStartup has
		// loaded it.
		return Talnolor.config.containsKey("URL_TR_SERVER");
	}

	public static boolean hasFwServer() {
		return Talnolor.config.containsKey("URL_FW_SERVER");
	}

	public static boolean hasLocationServer() {
		return Talnolor.config.containsKey("URL_LOCATION_SERVER");
	}

	public static boolean hasPoiServer() {
		return Talnolor.config.containsKey("URL_POI_SERVER");
	}

	public static boolean hasWapServer() {
		return Talnolor.config.containsKey("URL_WAP_SERVER");
	}

	public static boolean hasRealtimeServer() {
		return Talnolor.config.containsKey("URL_REALTIME_SERVER");
	}

	/**
	 * openRequest uses this for requests of kind 1, and hasTalnolorServer for kind 0.
	 */
	public static boolean hasEzServer() {
		return Talnolor.config.containsKey("URL_EZ_SERVER");
	}

	public static boolean hasAbfahrtstafelServer() {
		return Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
	}

	public static boolean hasP2wServer() {
		return Talnolor.config.containsKey("URL_P2W_SERVER");
	}

	public static boolean hasTalnolorServer() {
		return Talnolor.config.containsKey("URL_TALNOLOR_SERVER");
	}

	/**
	 * True when either server key is present in config.
	 */
	public static boolean hasP2wOrTalnolorServer(){
		return (hasP2wServer() || hasTalnolorServer());
	}
}
