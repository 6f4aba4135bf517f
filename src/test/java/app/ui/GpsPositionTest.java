package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.GpsDevice;

/**
 * The GPS position jobs: receiver settings, the location API, a Bluetooth receiver, a receiver on
 * the serial port, the current position as a location, and the route home from it. All stand-ins
 * report 48.7841 N 9.1812 E, next to Talstadt Hbf.
 */
public class GpsPositionTest {

	@BeforeClass
	public static void startWithReceiver() throws Exception {
		System.setProperty("standin.location.lat", "48.7841");
		System.setProperty("standin.location.lon", "9.1812");
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("microedition.commports", "COM1");
		GpsDevice.start();
		Emulator.start();
	}

	/** Accepts the position once the position screen, if the app shows it, has one; then waits for next. */
	private static Object acceptPosition(Class next) throws Exception {
		for (int i = 0; i < 300 && !next.isInstance(Emulator.current()); i++) {
			if (Emulator.current() instanceof ErrorScreen && Emulator.hasCommand(t("ACCEPT"))) {
				Emulator.command(t("ACCEPT"));
			}
			Thread.sleep(50);
		}
		return Emulator.waitFor(next);
	}

	/** Picks a row of a platform list (the Bluetooth device list) as its select key does. */
	private static void pick(String text) throws Exception {
		List list = (List) Emulator.current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(text)) {
				list.setSelectedIndex(i, true);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void settingsOfferTheReceiversSaveTheChosenOneAndDeleteIt() throws Exception {
		RecordCache.deleteStore("GPS_Settings");
		RecordCache stations = RecordCache.getStore("bhflist");
		Emulator.menu("REQ_CONF", SettingsScreen.class);
		Emulator.choose(t("CNF_GPS"));
		Emulator.waitFor(GpsSettingsScreen.class);
		assertEquals(t("GPS_LOC") + "  | " + t("GPS_BT") + "  | " + t("GPS_COM") + "  | ", Emulator.rows());
		Emulator.choose(t("GPS_LOC"));
		Emulator.waitFor(ErrorScreen.class);
		Emulator.waitRows("48.7841 9.1812 " + t("GPS_ST_KOORAVAIL"));
		acceptPosition(SettingsScreen.class);
		assertEquals(t("GPS_LOC") + ": " + t("GPS_ACT"), Emulator.storedReceiver());
		// Deleting the receiver's store keeps the other stores' caches, e.g. the one a station list holds.
		assertSame(stations, RecordCache.getStore("bhflist"));

		// A new choice asks first, then deletes what was stored.
		Emulator.choose(t("GPS_COM"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.waitRows(t("GPS_EINST_DEL"));
		Emulator.command(t("CMD_YES"));
		Emulator.waitFor(List.class);
		pick("COM1");
		Emulator.waitFor(ErrorScreen.class);
		Emulator.waitRows("48.784099 9.181199 " + t("GPS_ST_KOORAVAIL"));
		acceptPosition(SettingsScreen.class);
		assertEquals("comm:COM1;baudrate=4800;bitsperchar=8", GpsSettingsScreen.getGpsAddress());
		assertEquals(t("GPS_COM") + ": COM1", Emulator.storedReceiver());

		// Nearby takes its position from that receiver (the location API would give 9181200).
		Emulator.menu("REQ_LOCAL", LocationInfoScreen.class);
		Emulator.choose(t("GPS_NEAR"));
		LocationItem place = (LocationItem) Emulator.field(acceptPosition(PoiSelectScreen.class), "target");
		assertEquals(9181199, place.getOriginX());
	}

	@Test
	public void locationApiFixReachesThePositionScreenAndTheMap() throws Exception {
		RecordCache.deleteStore("GPS_Settings");
		Emulator.menu("REQ_LOCAL", LocationInfoScreen.class);
		Emulator.choose(t("LINFO_MAP") + " " + t("LINFO_MAP_HELP"));
		MapCanvas map = (MapCanvas) acceptPosition(MapCanvas.class);
		LocationItem place = (LocationItem) Emulator.field(map, "location");
		// x is the longitude, as for stations
		assertEquals(9181200, place.getOriginX());
		assertEquals(48784100, place.getOriginY());
		Emulator.command(t("CMD_GPS"));
		for (int i = 0; i < 200 && !Emulator.hasCommand(t("MAP_TRACK_DEL")); i++) {
			Thread.sleep(50);
		}
		assertTrue(Emulator.hasCommand(t("MAP_TRACK_DEL")));
		// the track's first point is the fix
		int[] point = (int[]) ((java.util.Vector) Emulator.field(map, "trackPoints")).firstElement();
		assertEquals(9181200, point[0]);
		assertEquals(48784100, point[1]);
	}

	@Test
	public void bluetoothReceiverIsFoundPickedAndDeliversTheFix() throws Exception {
		RecordCache.deleteStore("GPS_Settings");
		Emulator.menu("REQ_CONF", SettingsScreen.class);
		Emulator.choose(t("CNF_GPS"));
		Emulator.waitFor(GpsSettingsScreen.class);
		Emulator.choose(t("GPS_BT"));
		Emulator.waitFor(ErrorScreen.class);
		Emulator.waitRows(t("GPS_ST_DEVSEARCH"));
		// the inquiry takes about 11 s
		for (int i = 0; i < 400 && !(Emulator.current() instanceof List); i++) {
			Thread.sleep(50);
		}
		pick("EmuDevice0B1000000001");
		Emulator.waitFor(ErrorScreen.class);
		Emulator.waitRows("48.784099 9.181199 " + t("GPS_ST_KOORAVAIL"));
		acceptPosition(SettingsScreen.class);
		assertTrue(GpsSettingsScreen.getGpsAddress(), GpsSettingsScreen.getGpsAddress().startsWith("btspp://0B1000000001:"));
		assertEquals(t("GPS_BT") + ": EmuDevice0B1000000001", Emulator.storedReceiver());
	}

	@Test
	public void nearMeListsThePlacesAroundTheFix() throws Exception {
		Emulator.menu("REQ_LOCAL", LocationInfoScreen.class);
		Emulator.choose(t("GPS_NEAR"));
		acceptPosition(PoiSelectScreen.class);
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(MapResultScreen.class);
		// the places by their distance from the fix, which is at Talstadt Hbf
		Emulator.waitRows("Talstadt Hbf");
		assertTrue(Emulator.rows(), Emulator.rows().startsWith(t("DET_SHOW_MAP") + "  | Talstadt Hbf  | Stadtmuseum Talstadt [364m] | "));
	}

	@Test
	public void routeHomeSearchesFromThePosition() throws Exception {
		new SettingsScreen(null).onDirectionChosen(StationChooser.findStation("Bergheim"), 1);
		Emulator.menu("REQ_HOME", ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_START") + " <<< " + t("LOC_CURRENT") + " >>>");
		Emulator.waitRows(t("CR_ZIEL") + " Bergheim");
		Emulator.choose(t("CR_SEARCH"));
		acceptPosition(ConnectionOverview.class);
		// the server starts the journeys at the station nearest to the position: direct in 14 minutes
		Emulator.waitRows(" 0:14 ");
	}
}
