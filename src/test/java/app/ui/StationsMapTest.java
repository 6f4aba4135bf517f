/*
 * Drives the app through the emulator over stations and maps: the station chooser's filtering,
 * marks, deletion and reseeding; search by name and places nearby, which fill the connection form
 * and store the chosen location with a type; the location info rows; and the map canvas's tile
 * loading, caching, scrolling, zooming and route drawing. Map checks read the canvas's private
 * fields through Emulator.field. They poll them in sleeps of 50 ms, at most 300 times (about 15
 * seconds), because tiles arrive on other threads. The helpers waitTiles, stored, zoom and paint
 * hold these polls and renderings, so each test lists only its steps.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stations, locations and maps: the station list, online search, places nearby, location info, map. */
public class StationsMapTest {

	@Test
	public void stationListFiltersMarksDeletesAndChoosesIntoDepartures() throws Exception {
		Emulator.start();
		// Bergheim has a stored departure board (relation type mark); Talstadt Hbf has a floor plan.
		RecordCache.getStore("relationtypes").putString("Bergheim", "1");
		Emulator.menu("ANAB_TITLE", DepartureScreen.class);
		Emulator.choose(t("LOC_STATION"));
		Emulator.waitFor(StationChooser.class);
		String rows = Emulator.rows();
		// The first rows are fixed: near current position, search, then Bergheim; the other
		// stations follow in the order checked next.
		assertTrue(rows, rows.startsWith(t("SL_NEARCURRENT") + "  | " + t("SE_TITLE") + "  | Bergheim  | "));
		assertTrue(rows, rows.indexOf("Seedorf  | Seedorf Hafen  | Talstadt Hbf  | Talstadt Nord  | Waldau") > 0);
		// Bergheim's mark comes from the relation type stored above, and Talstadt Hbf's from its
		// floor plan.
		assertEquals(1, marks("Bergheim"));
		assertEquals(1, marks("Talstadt Hbf"));
		assertEquals(0, marks("Waldau"));

		Emulator.type("777733"); // "se"
		// Filtering puts the accept row first and the search row last, with the matches between.
		assertEquals(t("ACCEPT") + "  | Seedorf  | Seedorf Hafen  | " + t("SE_TITLE") + "  | ", Emulator.waitRows(t("ACCEPT")));

		Emulator.select("Seedorf Hafen");
		// Deleting after the confirmation also removes the station from storage, as findStation
		// then returns null.
		Emulator.command(t("CMD_DELETE"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		Emulator.waitFor(StationChooser.class);
		assertTrue(Emulator.rows().indexOf("Seedorf Hafen") < 0);
		assertNull(StationChooser.findStation("Seedorf Hafen"));

		// Choosing a station returns it into the departure screen's station row.
		Emulator.choose("Waldau");
		Emulator.waitFor(DepartureScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().startsWith(t("LOC_STATION") + " Waldau"));

		Emulator.choose(t("LOC_STATION"));
		Emulator.waitFor(StationChooser.class);
		// Delete all empties the bhflist store, leaving only the two fixed rows.
		Emulator.command(t("CMD_DELETEALL"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		Emulator.waitFor(StationChooser.class);
		assertEquals(t("SL_NEARCURRENT") + "  | " + t("SE_TITLE") + "  | ", Emulator.rows());
		assertEquals(0, RecordCache.getStore("bhflist").size());
		// The next list is seeded again from the bundled stations.
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(DepartureScreen.class);
		Emulator.choose(t("LOC_STATION"));
		Emulator.waitFor(StationChooser.class);
		assertTrue(Emulator.rows().indexOf("Seedorf Hafen") > 0);
	}

	@Test
	public void searchByNameFillsTheFieldAndSavesTheLocation() throws Exception {
		Emulator.startScreen();
		// One match goes straight back into the origin.
		Emulator.select(t("CR_START"));
		Emulator.command(t("SE_TITLE"));
		Emulator.waitFor(StationChooser2.class);
		Emulator.type("62777"); // "mar"
		// The address kind is ticked before continuing.
		Emulator.choose(t("LOC_ADDRESS"));
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_START") + " Talstadt, Marktplatz 3");
		// getType tells the stored kinds apart; the address here and the place below must carry
		// different values.
		assertEquals(2, StationChooser.findStation("Talstadt, Marktplatz 3").getType());

		// From the station list, the typed text is searched; several matches are listed.
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		Emulator.type("777733"); // "se"
		Emulator.waitRows(t("ACCEPT"));
		Emulator.command(t("SE_TITLE"));
		Emulator.waitFor(StationChooser2.class);
		// The search form opens with the text typed in the chooser as its name.
		assertTrue(Emulator.rows(), Emulator.rows().startsWith(t("SE_NAME") + " se"));
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(MapResultScreen.class);
		// With several matches a result list opens, in the order asserted.
		assertEquals("Seedorf  | Seedorf Hafen  | Seedorf, Uferstr. 5  | Stadtmuseum Talstadt  | Gasthaus Seeblick  | ", Emulator.waitRows("Seeblick"));
		Emulator.choose("Gasthaus Seeblick");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_ZIEL") + " Gasthaus Seeblick");
		assertEquals(3, StationChooser.findStation("Gasthaus Seeblick").getType());
	}

	@Test
	public void placesNearTheOriginOfferTheTickedCategories() throws Exception {
		Emulator.startScreen();
		Emulator.choose(t("CR_START"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(ConnectionRequestForm.class);
		// NEAR_START is a command on the form and looks around the origin just chosen.
		Emulator.command(t("NEAR_START"));
		Emulator.waitFor(PoiSelectScreen.class);
		assertEquals(t("CMD_CONTINUE") + "  | " + t("LOC_STATION") + "  | " + t("POI_FOOD") + "  | " + t("POI_HOTEL") + "  | "
				+ t("POI_SIGHT") + "  | ", Emulator.rows());
		Emulator.choose(t("LOC_STATION"));
		Emulator.choose(t("POI_FOOD"));
		Emulator.choose(t("POI_SIGHT"));
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(MapResultScreen.class);
		// The three choices untick station, food and sights, leaving hotels; the result row shows
		// the distance in brackets.
		assertEquals(t("DET_SHOW_MAP") + "  | Hotel am Markt [565m] | ", Emulator.waitRows("Hotel"));
		Emulator.choose("Hotel am Markt");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_START") + " Hotel am Markt");
		assertEquals(3, StationChooser.findStation("Hotel am Markt").getType());
	}

	@Test
	public void locationInfoItemsOpenTheirScreens() throws Exception {
		Emulator.start();
		Emulator.menu("REQ_LOCAL", LocationInfoScreen.class);
		Emulator.choose(t("SL_CHOOSESTATION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(LocationInfoScreen.class);
		// Waiting for the row text as well makes sure that this is the screen for the chosen
		// station, not the previous LocationInfoScreen.
		LocationInfoScreen info = (LocationInfoScreen) waitFor(LocationInfoScreen.class, "Talstadt Hbf");
		// The station row, then each action row with its text and help, as item builds them.
		assertEquals(t("SL_CHOOSESTATION") + " Talstadt Hbf | " + item("GPS_NEAR") + " | " + item("GPS_MAP_NEAR") + " | "
				+ item("LINFO_MAP") + " | " + t("LINFO_START") + " " + t("LINFO_SE_HELP") + " | " + t("LINFO_END") + " " + t("LINFO_SE_HELP") + " | " + t("ANAB_TITLE") + " "
				+ t("ANAB_LOC_HELP") + " | " + item("LINFO_PLAN") + " | ", Emulator.rows());

		// Near: places listed; picking one shows its info.
		Emulator.choose(item("GPS_NEAR"));
		Emulator.waitFor(PoiSelectScreen.class);
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(MapResultScreen.class);
		Emulator.waitRows("Stadtmuseum");
		Emulator.choose("Stadtmuseum Talstadt");
		// Choosing a place opens a new info screen, so info is shown again before the next row.
		waitFor(LocationInfoScreen.class, "Stadtmuseum Talstadt");

		// Near on map: the places are shown on the map at once.
		Talnolor.showScreen(info);
		Emulator.waitFor(LocationInfoScreen.class);
		Emulator.choose(item("GPS_MAP_NEAR"));
		Emulator.waitFor(PoiSelectScreen.class);
		Emulator.command(t("CMD_CONTINUE"));
		MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		// The places are read from the canvas's resultScreen; more than five are expected.
		assertTrue(((MapResultScreen) Emulator.field(map, "resultScreen")).locations.size() > 5);

		open(info, item("LINFO_MAP"));
		assertEquals("Talstadt Hbf", ((LocationItem) Emulator.field(Emulator.waitFor(MapCanvas.class), "location")).getName());

		open(info, t("LINFO_START"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_START") + " Talstadt Hbf");
		open(info, t("LINFO_END"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_ZIEL") + " Talstadt Hbf");

		open(info, t("ANAB_LOC_HELP"));
		Emulator.waitFor(DepartureScreen.class);
		Emulator.waitRows(t("LOC_STATION") + " Talstadt Hbf");

		// Floor plan: the pages of lageplan.properties, then the plan's tiles from URL_BASE_LAGEPLAN.
		open(info, t("LINFO_PLAN"));
		Emulator.waitFor(ListSelectScreen.class);
		assertEquals("Platform level  | Lower level  | ", Emulator.rows());
		Emulator.choose("Lower level");
		MapCanvas plan = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		// The plan canvas runs in floorPlanMode, and its tileUrl keeps [TILENUMBER] as text.
		assertTrue(((Boolean) Emulator.field(plan, "floorPlanMode")).booleanValue());
		waitTiles(plan, 6);
		assertEquals("http://127.0.0.1:18080/lageplan/8000101/1/1/[TILENUMBER]", Emulator.field(plan, "tileUrl"));
	}

	@Test
	public void mapLoadsCachesScrollsZoomsAndSwitchesToText() throws Exception {
		Emulator.start();
		Emulator.menu("REQ_LOCAL", LocationInfoScreen.class);
		Emulator.choose(t("SL_CHOOSESTATION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		LocationInfoScreen info = (LocationInfoScreen) waitFor(LocationInfoScreen.class, "Talstadt Hbf");
		open(info, item("LINFO_MAP"));
		MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		waitTiles(map, 20);
		int[] bounds = (int[]) Emulator.field(map, "bounds");
		// bounds[0] and bounds[2] enclose the first coordinate, bounds[1] and bounds[3] the
		// second, so the asserted point lies inside the window.
		assertTrue(bounds[0] < 9181200 && 9181200 < bounds[2] && bounds[1] < 48784100 && 48784100 < bounds[3]);
		// Every tile of the window is kept in the tile stores.
		for (int i = 0; i < 300 && !stored(map); i++) {
			Thread.sleep(50);
		}
		assertTrue(stored(map));
		assertTrue(Emulator.records("tilestore1") > 0);

		// Shown again, the map comes from the tile stores without loading.
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(LocationInfoScreen.class);
		open(info, item("LINFO_MAP"));
		map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		waitTiles(map, 20);
		// No bytes loaded proves that every tile came from the stores.
		assertEquals(0L, ((Long) Emulator.field(map, "bytesLoaded")).longValue());

		int x = intField(map, "viewX");
		Emulator.key(Canvas.RIGHT);
		Emulator.key(Canvas.RIGHT);
		// Each RIGHT key moves viewX by 20, so two give 40.
		assertEquals(x + 40, intField(map, "viewX"));

		zoom(map, 5);
		int[] in = (int[]) Emulator.field(map, "bounds");
		// Zoom step 5 gives a narrower window than the first one, and step 1 a wider one.
		assertTrue(in[2] - in[0] < bounds[2] - bounds[0]);
		zoom(map, 1);
		int[] out = (int[]) Emulator.field(map, "bounds");
		assertTrue(out[2] - out[0] > bounds[2] - bounds[0]);

		// Results on the map: the target box picks the place, text shows the list.
		Talnolor.showScreen(info);
		Emulator.waitFor(LocationInfoScreen.class);
		Emulator.choose(item("GPS_NEAR"));
		Emulator.waitFor(PoiSelectScreen.class);
		Emulator.command(t("CMD_CONTINUE"));
		MapResultScreen results = (MapResultScreen) Emulator.waitFor(MapResultScreen.class);
		Emulator.choose(t("DET_SHOW_MAP"));
		map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		waitTiles(map, 20);
		// Drawing the map selects the place in the target box in the list.
		paint(map);
		Emulator.command(t("MAP_TEXT"));
		// MAP_TEXT returns to the same result screen, with the place from the target box selected.
		assertTrue(Emulator.waitFor(MapResultScreen.class) == results);
		assertTrue(Emulator.rowText(results.getSelectedItem()).startsWith("Talstadt Hbf"));
		Talnolor.showScreen(map);
		Emulator.waitFor(MapCanvas.class);
		waitTiles(map, 20);
		// FIRE opens a new result list of the places in the target box.
		Emulator.key(Canvas.FIRE);
		MapResultScreen here = (MapResultScreen) Emulator.waitFor(MapResultScreen.class);
		assertTrue(here != results);
		assertEquals("Talstadt Hbf  | ", Emulator.waitRows("Talstadt Hbf"));
		Emulator.choose("Talstadt Hbf");
		waitFor(LocationInfoScreen.class, "Talstadt Hbf");
	}

	@Test
	public void footpathRouteIsDrawnOnTheMap() throws Exception {
		Emulator.startScreen();
		Emulator.choose(t("CR_START"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Seedorf");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Seedorf Hafen");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_SEARCH"));
		Emulator.waitFor(ConnectionOverview.class);
		// Picks the connection whose row shows 0:06.
		Emulator.choose("0:06");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.choose(t("DET_FUSSWEG"));
		Emulator.waitFor(DetailScreen.class);
		Emulator.choose(t("DET_SHOW_MAP"));
		MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
		waitTiles(map, 20);
		int[] rgb = paint(map);
		int route = 0;
		for (int i = 0; i < rgb.length; i++) {
			// getRGB returns ARGB, so the mask drops alpha before comparing with the expected
			// route colour; more than 100 such pixels must be drawn.
			if ((rgb[i] & 0xffffff) == 0x0000a0) {
				route++;
			}
		}
		assertTrue("route pixels " + route, route > 100);
	}

	/** A LocationInfoScreen row: its text and its help. */
	private static String item(String key) {
		// For example, item("GPS_NEAR") is t("GPS_NEAR"), a space, then t("GPS_NEAR_HELP").
		return t(key) + " " + t(key + "_HELP");
	}

	private static void open(LocationInfoScreen info, String row) throws Exception {
		// Shows info again first, because each row leaves its screen.
		Talnolor.showScreen(info);
		Emulator.waitFor(LocationInfoScreen.class);
		Emulator.choose(row);
	}

	private static Object waitFor(Class type, String text) throws Exception {
		Emulator.waitFor(type);
		Emulator.waitRows(text);
		// Returns the current screen only after both its class and the row text have appeared.
		return Emulator.current();
	}

	private static void waitTiles(MapCanvas map, int count) throws Exception {
		// Stops once at least count tile images exist and bounds is set, or after 300 tries; the
		// assertion then fails if there are too few.
		for (int i = 0; i < 300 && (((Hashtable) Emulator.field(map, "tileImages")).size() < count || Emulator.field(map, "bounds") == null); i++) {
			Thread.sleep(50);
		}
		assertTrue(((Hashtable) Emulator.field(map, "tileImages")).size() >= count);
	}

	/** Draws the map as the screen does; returns the pixels. */
	private static int[] paint(MapCanvas map) {
		// Paints into a mutable off-screen image of the canvas's size; getRGB with scanlength
		// width fills the array row by row.
		Image image = Image.createImage(map.getWidth(), map.getHeight());
		map.paint(image.getGraphics());
		int[] rgb = new int[map.getWidth() * map.getHeight()];
		image.getRGB(rgb, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
		return rgb;
	}

	/**
	 * Whether no tile of the window is left to download (-2 in the tile index) or to load from the
	 * stores, and every tile shown has its record (store number and record id) in the tile index.
	 */
	private static boolean stored(MapCanvas map) throws Exception {
		int[] index = (int[]) Emulator.field(map, "tileRecords");
		// Tiles still waiting to load mean that saving is not finished.
		if (!((Hashtable) Emulator.field(map, "pendingTiles")).isEmpty()) {
			return false;
		}
		for (int i = 0; i < index.length; i++) {
			if (index[i] == -2) {
				return false;
			}
		}
		for (java.util.Enumeration e = ((Hashtable) Emulator.field(map, "tileImages")).keys(); e.hasMoreElements();) {
			// Each shown tile's index entry must be positive; zero or less means that it has no
			// record yet.
			if (index[((Integer) e.nextElement()).intValue()] <= 0) {
				return false;
			}
		}
		return true;
	}

	/** Fires the zoom command of the given step and waits for its map window. */
	private static void zoom(MapCanvas map, int step) throws Exception {
		// before is compared by identity, so the wait ends only once the canvas has set a new
		// bounds array and mapReady is true.
		int[] before = (int[]) Emulator.field(map, "bounds");
		Vector commands = (Vector) Emulator.field(map, "commands");
		for (int i = 0; i < commands.size(); i++) {
			String label = ((Command) commands.elementAt(i)).getLabel();
			// Labels are matched by prefix, e.g. "MAP_ZOOM text 5: "; zoomIndex is then step - 1,
			// 4 for step 5.
			if (label.startsWith(t("MAP_ZOOM") + " " + step + ": ")) {
				Emulator.command(label);
			}
		}
		for (int i = 0; i < 300 && (Emulator.field(map, "bounds") == before || !((Boolean) Emulator.field(map, "mapReady")).booleanValue()); i++) {
			Thread.sleep(50);
		}
		assertEquals(step - 1, intField(map, "zoomIndex"));
		waitTiles(map, 20);
	}

	/** The marks drawn right of a station row (departure board stored, floor plan). */
	private static int marks(String station) throws Exception {
		Emulator.select(station);
		int[] alignments = (int[]) Emulator.field(((ListScreen) Emulator.current()).getSelectedItem(), "alignments");
		int marks = 0;
		// A row without alignments counts as having no marks.
		for (int i = 0; alignments != null && i < alignments.length; i++) {
			if (alignments[i] == Integer.MAX_VALUE) {
				marks++;
			}
		}
		return marks;
	}

	private static int intField(Object o, String name) throws Exception {
		// Fails with a ClassCastException unless the field holds an Integer.
		return ((Integer) Emulator.field(o, name)).intValue();
	}
}
