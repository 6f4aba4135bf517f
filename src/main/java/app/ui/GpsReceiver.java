package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GpsReceiver implements SelectionListener, Runnable,
		CommandListener {

	// /////////////////
	// Statische Klassenvariablen
	// /////////////////
	/**
	 * Einzige Instanz
	 */
	private static GpsReceiver instance = null;

	/**
	 * String zum Nachweis der JSR179
	 */
	private static String locationVersion = System
			.getProperty("microedition.location.version");

	/**
	 * String zum Nachweis der Kommunikationsports
	 */
	private static String commPorts = System
			.getProperty("microedition.commports");

	private int longitude = 0;
	private int latitude = 0;

	/**
	 * Createmode
	 * - 1 = JSR 179
	 * - 2 = Bluetooth
	 * - 3 = serieller Port
	 */
	private int mode;

	private String status = "";
	private String deviceName = "";

	/**
	 * Verbindungs-URL, mit der die Verbindung zum Gerät hergestellt wird
	 */
	private String connectionUrl = "";

	/**
	 * Status GPS
	 * - 0 = abgebrochen (schließt die Verbindung)
	 * - 1 = Gerätesuche
	 * - 2 = Koordinatensuche
	 * - 3 = inaktiv
	 */
	private int state = 3;

	/**
	 * Action 
	 * - 0 = Gerätesuche
	 * - 1 = Verbindungsaufbau
	 */
	private int action = 0;

	/**
	 * Javax.microedition.io.Connection Verbindung
	 */
	private Connection connection = null;

	private InputStream input = null;

	private DataInputStream dataInput = null;

	/**
	 * Display GPS-Aktion
	 */
	private Displayable screen;

	private Vector listeners = null;

	private static Timer timer;

	private List portList = new List(LocalizedText.getText("GPS_PORTS_LIST"),
			List.IMPLICIT);

	// One command for every search, so the shared port list never gets a second one.
	private Command abortCommand = new Command(LocalizedText.getText("CMD_ABORT"),
			Command.BACK, 1);

	/**
	 * Returns the single shared receiver. A new mode, or GpsSettingsScreen.getGpsType() returning
	 * 0, clears the position, the texts and the URL. Every call restarts the timeout. An inactive
	 * receiver (state 3) also starts a new search thread.
	 */
	public static GpsReceiver getInstance(int mode, Displayable screen) {
		if (instance == null)
			instance = new GpsReceiver();
		
		if (mode != instance.mode || GpsSettingsScreen.getGpsType() == 0) {
			// bei JSR-Modus mit erkanntem GPS bleibt die Verbindung offen
			if(  !(GpsSettingsScreen.gpsDetected==1 && (mode==1 && instance.mode==1)) )
				instance.closeConnections();
			instance.longitude = 0;
			instance.latitude = 0;
			instance.status = "";
			instance.deviceName = "";
			instance.connectionUrl = "";
			instance.mode = mode;
		}
		instance.screen = screen;

		// DelayedTask is built with instance, so instance must be assigned before this call.
		resetTimeout();

		// A receiver that is still searching (state 1 or 2) keeps its running thread.
		// closeConnections always sets state 3, so a receiver reset above searches again.
		if (instance.state == 3)
			new Thread(instance).start();

		return instance;
	}

	
	private GpsReceiver() {
		super();
	}

	/**
	 * Fordere aktuellen Längengrad an
	 */
	public final int getLongitude() {
		resetTimeout();
		return longitude;
	}

	/**
	 * Fordere aktuellen Breitengrad an
	 */
	public final int getLatitude() {
		return latitude;
	}

	/**
	 * Liegen Koordinaten vor?
	 * 
	 * @return true, falls Längen- oder Breitengrad ungleich 0 ist
	 */
	public final boolean hasFix() {
		// A position of exactly 0,0 counts as no fix. Every reset and error path writes this
		// value.
		return !(longitude == 0 && latitude == 0);
	}

	/**
	 * Fordert eine Menschenlesbare Zeichenkette der Position
	 * - Beispiel: <Koordinaten> <Status>
	 */
	public final String getPositionText() {
		resetTimeout();

		if (hasFix()) {
			// Coordinates are held in millionths of a degree: 8123456 prints as 8.123456.
			// Latitude comes first.
			String text = (latitude / 1000000.0) + " "
					+ (longitude / 1000000.0) + " ";
			// State 3 means reception has ended, so the position is labelled as the last known
			// one.
			if (state == 3) {
				text = text + LocalizedText.getText("GPS_LAST");
			} else {
				text = text + LocalizedText.getText("GPS_ST_KOORAVAIL");
			}
			return text;

		} else {
			return status;
		}
	}

	/**
	 * Aktuellen Status abfragen
	 * 
	 * @return Statusflag
	 */
	public final int getState() {
		return state;
	}

	/**
	 * Setzt die Position
	 * 
	 * @param statusText
	 *            Statustext
	 * @param lat
	 *            Breitengrad
	 * @param lon
	 *            Längengrad
	 * @param st
	 *            Status
	 */
	public final void updateFix(String statusText, int lat, int lon, int st) {
		setFix(statusText, lat, lon, st, 25);
	}

	/**
	 * Setzt die Position während des Empfangs
	 * 
	 * @param statusText
	 *            Statustext
	 * @param lat
	 *            Breitengrad
	 * @param lon
	 *            Längengrad
	 * @param st
	 *            Status; bei 0 wird die Verbindung geschlossen
	 */
	public final void setFix(String statusText, int lat, int lon, int st, int accuracy) {
		status = statusText;
		longitude = lon;
		latitude = lat;
		state = st;

		// State 0 ends reception. closeConnections then sets state 3 and notifies the listeners.
		if (state == 0)
			closeConnections();
	}

	/**
	 * Schließe Verbindung und meldet an Listener.
	 * 
	 */
	private void closeConnections() {

		// If one close throws, the closes after it are skipped. All three references are still
		// cleared below.
		try {
			if (connection != null)
				connection.close();
			if (input != null)
				input.close();
			if (dataInput != null)
				dataInput.close();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		connection = null;
		input = null;
		dataInput = null;
		// Each listener gets onDone once, then the list is dropped. Callers must register again
		// for the next session.
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((Callback) listeners.elementAt(i)).onDone();
			}

			listeners.removeAllElements();
			listeners = null;
		}

		System.gc();

		state = 3;

	}

	/**
	 * Registriert einen Listener, der beim Schließen benachrichtigt wird
	 */
	public final void addListener(Callback callback) {
		if (listeners == null)
			listeners = new Vector();

		listeners.addElement(callback);
	}

	/**
	 * Thread
	 */
	public final void run() {
		// action 0 searches for a device according to mode. action 1 opens connectionUrl, which
		// connect() sets.
		if (action == 0) {
			// Mode 1 without the location property skips state 1, so detectGps() never takes the
			// search for a receiver that is there.
			if (mode != 1 || locationVersion != null)
				updateFix(LocalizedText.getText("GPS_ST_DEVSEARCH"), 0, 0, 1);

			// Without the location property, mode 1 falls through to the last branch and reports
			// not available.
			if (mode == 1 && locationVersion != null) {
				try {
					new LocationGpsSource(this);
				} catch (Exception ex) {
					updateFix(LocalizedText.getText("GPS_ST_NOT_AVAIL"), 0, 0, 0);
				}

			} else if (mode == 2) {
				try {
					// Throws when the Bluetooth API is absent. That is reported as not available,
					// not as Bluetooth switched off.
					Class.forName("javax.bluetooth.LocalDevice");

					// gespeichertes Gerät verwenden oder Gerätesuche starten
					try {				
						// A stored connection URL skips the device search and connects at once.
						if(GpsSettingsScreen.getGpsAddress() != null && GpsSettingsScreen.getGpsAddress().length() != 0)
						{
							connect(GpsSettingsScreen.getGpsName(), GpsSettingsScreen.getGpsAddress());
						}
						else
							new BluetoothGpsSearch(this);
					} catch (Exception e) {
						updateFix(LocalizedText.getText("GPS_STATE_BT_AUS"), 0, 0, 0);
					}
				} catch (Exception e) {
					updateFix(LocalizedText.getText("GPS_ST_NOT_AVAIL"), 0, 0, 0);
				}
			} else if (mode == 3
					&& commPorts != null && commPorts.length() != 0) {
						if(GpsSettingsScreen.getGpsAddress() != null && GpsSettingsScreen.getGpsAddress().length() != 0)
						{
							connect(GpsSettingsScreen.getGpsName(), GpsSettingsScreen.getGpsAddress());
						}
						else {
							// The commports property is a comma-separated list of port names.
							String[] port = Codec.split(commPorts, ",");

							// The list goes over the position screen, which is shown only after
							// its constructor, which started this search, has returned.
							try {
								while (screen != null && !screen.isShown() && state != 3 && state != 0)
									Thread.sleep(100);
							} catch (InterruptedException e) {
							}
				
							// The list is shown only while the search is still running, so a
							// cancel in the meantime keeps it hidden.
							if (state != 3 && state != 0) {
								portList.deleteAll();			
								for (int i = 0; i < port.length; i++) {
									portList.append(port[i], null);
								}			   
								portList.setSelectedIndex(0, true);
				
								portList.addCommand(abortCommand);
								portList.setCommandListener(this);
				
								Talnolor.showScreen(portList);
							}
						}
			} else {
				updateFix(LocalizedText.getText("GPS_ST_NOT_AVAIL"), 0, 0, 0);
			}
		} else if (action == 1) {
			// Reset first, so the next thread started by getInstance searches again.
			action = 0;

			try {
				connection = Connector.open(connectionUrl,
						 Connector.READ);				
				input = ((StreamConnection) connection).openInputStream();				

				while (input.available() == 0) {
					/*
					 * waiting for connection
					 */
				}
				dataInput = new DataInputStream(input);

				// This read consumes the first byte. State 2 and the parser start only if the
				// stream has not ended.
				if(dataInput.read() != -1){
					updateFix(LocalizedText
						.getText("GPS_ST_KOORSEARCH"), 0, 0, 2);
					new NmeaParser(this);
				}

			} catch (Throwable e) {
				// Any failure while opening, including a connection that is not a
				// StreamConnection, sets state 0 and so closes everything.
				updateFix(LocalizedText.getText("GPS_ST_CONERR1") + " "
						+ deviceName + " "
						+ LocalizedText.getText("GPS_ST_CONERR2"), 0, 0, 0);
			}
		}
	}

	public final void onTimer(int selected) {
		// timer is non-null once getInstance has run.
		timer.cancel();
		closeConnections();
	}

	private static void resetTimeout() {
		if (timer != null)
			timer.cancel();

		// A cancelled Timer cannot schedule again, so a new one is created. Each access postpones
		// the timeout.
		DelayedTask task = new DelayedTask(instance);
		timer = new Timer();
		// Timeout von 5 Minuten
		timer.schedule(task, 300 * 1000);
	}

	public final void showScreen() {
		Talnolor.showScreen(screen);
	}

	/**
	 * Verbindung herstellen
	 */
	public final void connect(String deviceName, String connectionUrl) {
		// These three fields must be set before the thread starts, because run() reads them.
		action = 1;
		this.deviceName = deviceName;
		this.connectionUrl = connectionUrl;

		new Thread(this).start();
	}

	/**
	 * Command
	 */
	public final void commandAction(Command c, Displayable dis) {
		// Any other command, including abort, ends the search with state 0.
		if (c == List.SELECT_COMMAND && dis == portList) {
			// Builds the serial URL at a fixed 4800 baud and 8 data bits, e.g.
			// "comm:COM1;baudrate=4800;bitsperchar=8".
			connect(portList.getString(portList.getSelectedIndex()), "comm:"
							+ portList.getString(portList.getSelectedIndex())
							+ ";baudrate=4800;bitsperchar=8");
		} else
			updateFix(LocalizedText.getText("GPS_ST_NODEV"), 0, 0, 0);

		Talnolor.showScreen(screen);
	}

	public final void saveSettings() {
		// JSR 179 has no device name, so a fixed text is stored instead.
		if (mode == 1) {
			deviceName = LocalizedText.getText("GPS_ACT");
		}
		GpsSettingsScreen.saveGpsSettings(mode, deviceName, connectionUrl);
	}

	/**
	 * Gibt den Datenstrom der Verbindung zurück
	 */
	public final DataInputStream getDataInput() {
		return this.dataInput;
	}
}
