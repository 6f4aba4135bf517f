/*
 * Drives the MIDlet through Emulator's screen helpers to run connection searches end to end,
 * checking the rows, the selection and the app's reader state. Each helper fires a command or
 * choice and then waits for the screen it should lead to. This keeps the test in step with the
 * app's asynchronous screen changes. departures, selected and products read whatever ListScreen is
 * current, so they are only meaningful once the overview has been waited for. All tests share one
 * emulator per JVM and its in-memory record stores, so each begins with startScreen, and stored
 * plans changed by one test remain for the next.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The connection search jobs from the start screen: offline from the bundled plan (Talstadt Hbf -
 * Bergheim), online through the stand-in server for relations no plan holds.
 */
public class ConnectionSearchTest {

	/** Picks origin and destination from the station list. */
	private static void relation(String from, String to) throws Exception {
		// Each waitFor must come before the next choose, because choose casts the current screen
		// to ListScreen and searches its rows; without the wait it would pick from the previous
		// screen.
		Emulator.choose(t("CR_START"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose(from);
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose(to);
		Emulator.waitFor(ConnectionRequestForm.class);
	}

	/** The stored relation Talstadt Hbf - Bergheim, taken into the start screen from the relation list. */
	private static void storedRelation() throws Exception {
		// The relation list is opened by command, not by a row; waiting for "Bergheim" makes sure
		// the stored relation has loaded before the row containing "Talstadt Hbf" is chosen.
		Emulator.command(t("RL_REL"));
		Emulator.waitFor(RelationListScreen.class);
		Emulator.waitRows("Bergheim");
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(ConnectionRequestForm.class);
	}

	/** Sets the start screen's date and time to today at hhmm. */
	private static void at(String hhmm) throws Exception {
		// Emulator.time itself waits for the TimeDialog, opens the button's editor, types the four
		// digits and confirms with FIRE.
		Emulator.choose(t("CAL_TIMEDATE"));
		Emulator.time("CAL_HEUTE", hhmm);
		Emulator.waitFor(ConnectionRequestForm.class);
	}

	/**
	 * Returns the overview as soon as one is current, so callers can read its rows straight away.
	 */
	private static ConnectionOverview search() throws Exception {
		Emulator.choose(t("CR_SEARCH"));
		return (ConnectionOverview) Emulator.waitFor(ConnectionOverview.class);
	}

	/** The connection rows shown, each as its departure in minutes. */
	private static int[] departures() {
		// Only rows hinted "con" are connections; other rows are skipped. A full-size array is
		// filled, then trimmed to n. For example, 6 rows of which 4 are connections give a result
		// of length 4, in display order, so index 0 is the first connection shown.
		ListScreen list = (ListScreen) Emulator.current();
		int n = 0;
		int[] all = new int[list.getItemCount()];
		for (int i = 0; i < list.getItemCount(); i++) {
			if ("con".equals(list.getItem(i).getHint())) {
				all[n++] = departure(list.getItem(i));
			}
		}
		int[] out = new int[n];
		System.arraycopy(all, 0, out, 0, n);
		return out;
	}

	private static int departure(TextCell row) {
		ListModel c = (ListModel) row.getData();
		// The connection's day and its departure time at index 0 are combined into one TimeValue,
		// so the minutes can be compared across rows.
		return LocalizedText.makeTimeValue(c.getDay(), c.getDepartureTime(0)).getMinutes();
	}

	/** Waits up to 15 s for an overview whose connections reach before first or after last. */
	private static int[] moved(int first, int last) throws Exception {
		// Gives 300 polls of 50 ms. Passing MAX_VALUE or MIN_VALUE disables one bound. For
		// example, moved(540, MAX_VALUE) returns as soon as the first connection departs before
		// 09:00 (540 minutes).
		for (int i = 0; i < 300; i++) {
			if (Emulator.current() instanceof ConnectionOverview) {
				int[] d = departures();
				if (d.length > 0 && (d[0] < first || d[d.length - 1] > last)) {
					return d;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("connections did not move: " + Emulator.current());
	}

	private static String selected() {
		return Emulator.rowText(((ListScreen) Emulator.current()).getSelectedItem());
	}

	/** The products of every connection shown. */
	private static String products() {
		ListScreen list = (ListScreen) Emulator.current();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.getItemCount(); i++) {
			if ("con".equals(list.getItem(i).getHint())) {
				// Each connection's categories are followed by '|', so a pattern like "(S RE\\|)+"
				// only matches when every connection has exactly those products.
				sb.append(((ListModel) list.getItem(i).getData()).joinCategories()).append('|');
			}
		}
		return sb.toString();
	}

	@Test
	public void offlineSearchShowsThePlanAroundTheTimeAndALegsDetail() throws Exception {
		Emulator.startScreen();
		Emulator.choose(t("CR_START"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		// type sends each character as a key code. The wait for the ACCEPT row lets the filtered
		// list appear before Seedorf's absence is checked.
		Emulator.type("berg");
		Emulator.waitRows(t("ACCEPT"));
		assertFalse(Emulator.rows(), Emulator.rows().contains("Seedorf"));
		Emulator.choose("Bergheim");
		Emulator.waitFor(ConnectionRequestForm.class);
		at("0900");

		search();
		// The test takes a set primary reader as the sign that the answer came from the stored
		// plan.
		assertTrue(Talnolor.connection.getPrimaryReader() != null);
		assertTrue(Emulator.rows(), Emulator.rows().contains("08:05 08:46 1x"));
		// The selection goes to the first connection at or after 09:00, while the earlier 08:05
		// row is still listed above it.
		assertTrue(selected(), selected().startsWith("09:10 09:24"));
		Emulator.choose("08:05");
		Emulator.waitFor(JourneyDetailScreen.class);
		String legs = Emulator.rows();
		// The pattern fixes the leg order: S 2 from Talstadt Hbf at 08:05 to Talstadt Nord, then
		// Bus 42 from Talstadt Nord arriving at Bergheim at 08:46.
		assertTrue(legs, legs.matches(".*S 2 .*08:05 +Talstadt Hbf.*Talstadt Nord.*Bus 42 .*Talstadt Nord.*08:46 +Bergheim.*"));

		// Without a time (a favourite), the plan opens at the time dialog.
		Emulator.startScreen();
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("-> Bergheim");
		ListScreen favourites = (ListScreen) Emulator.current();
		// There is no break, so the last matching favourite ends up selected before CMD_OK is
		// fired.
		for (int i = 0; i < favourites.getItemCount(); i++) {
			String row = Emulator.rowText(favourites.getItem(i));
			if (row.startsWith("Talstadt Hbf") && row.contains("-> Bergheim")) {
				favourites.setSelectedIndex(i);
			}
		}
		Emulator.command(t("CMD_OK"));
		Emulator.time("CAL_HEUTE", "1300");
		Emulator.waitFor(ConnectionOverview.class);
		assertTrue(selected(), selected().startsWith("13:10"));
	}

	@Test
	public void earlierAndLaterConnectionsOfflineAndOnline() throws Exception {
		Emulator.startScreen();
		storedRelation();
		at("0900");
		search();
		int[] d = departures();
		Emulator.choose(t("CON_BEFORE"));
		// Earlier connections must start before the previous first departure; the later step is
		// then compared with the last departure of that earlier list.
		int[] earlier = moved(d[0], Integer.MAX_VALUE);
		Emulator.choose(t("CON_AFTER"));
		moved(Integer.MIN_VALUE, earlier[earlier.length - 1]);

		// Online the server pages on through the search session.
		Emulator.startScreen();
		relation("Seedorf", "Waldau");
		at("0600");
		search();
		// A null primary reader shows this relation was answered by the server, not by a plan.
		assertTrue(Talnolor.connection.getPrimaryReader() == null);
		// The row shows departure, arrival, one change and the duration 06:20 to 07:39 = 1:19.
		assertEquals("06:20 07:39 1x 1:19", selected().trim());
		assertTrue(Emulator.rows(), Emulator.rows().contains("12:20 13:39"));
		d = departures();
		assertEquals(4, d.length);
		Emulator.choose(t("CON_AFTER"));
		// Later connections must reach past d[3], while the first row stays d[0], so paging
		// extends the list rather than replacing it.
		int[] later = moved(Integer.MIN_VALUE, d[3]);
		assertEquals(d[0], later[0]);
		Emulator.choose(t("CON_BEFORE"));
		moved(d[0], Integer.MAX_VALUE);
	}

	@Test
	public void onlineSearchShowsTheServersConnectionsOrItsError() throws Exception {
		// A place found by name: the journeys start at the station nearest to it.
		Emulator.startScreen();
		// select only moves the highlight; the SE_TITLE command then acts on the start row.
		Emulator.select(t("CR_START"));
		Emulator.command(t("SE_TITLE"));
		Emulator.waitFor(StationChooser2.class);
		Emulator.type("mark");
		Emulator.choose(t("LOC_ALLTYPE"));
		Emulator.command(t("CMD_CONTINUE"));
		Emulator.waitFor(MapResultScreen.class);
		Emulator.waitRows("Hotel am Markt");
		Emulator.choose("Hotel am Markt");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Bergheim");
		Emulator.waitFor(ConnectionRequestForm.class);
		search();
		assertTrue(Emulator.rows(), departures().length > 0);

		// A name that nothing knows: the location search finds nothing, no trip is asked for.
		Emulator.startScreen();
		Emulator.choose(t("CR_START"));
		Emulator.waitFor(StationChooser.class);
		Emulator.type("Zauberwald");
		Emulator.waitRows(t("ACCEPT"));
		Emulator.choose(t("ACCEPT"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_ZIEL"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Bergheim");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_SEARCH"));
		// The location search fails first, so an Alert appears instead of any overview.
		assertEquals(t("LV_ERR_OUTPUTEMPTY"), ((Alert) Emulator.waitFor(Alert.class)).getString());

		// The server finds no connection through the via station.
		Emulator.startScreen();
		relation("Seedorf", "Waldau");
		Emulator.command(t("VIA_ADD"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Seedorf Hafen");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.choose(t("CR_SEARCH"));
		// The server's error arrives as rows on a LinkScreen, not as an Alert.
		Emulator.waitFor(LinkScreen.class);
		Emulator.waitRows(t("TALNOLOR_SERVER_ERROR_8"));
	}

	@Test
	public void timeDialogNowTodayTomorrowSavedTimesAndClockSetting() throws Exception {
		Emulator.startScreen();
		storedRelation();
		at("0900");
		search();
		// The 13:10 departure is saved as a time; 13:10 is later chosen from the dialog's row
		// list.
		Emulator.select("13:10");
		Emulator.command(t("CMD_SAVETIME"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.select("09:10");
		Emulator.command(t("CMD_NEWTIME"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.choose("13:10");
		Emulator.waitFor(ConnectionOverview.class);
		assertTrue(selected(), selected().startsWith("13:10"));

		Emulator.command(t("CMD_NEWTIME"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.choose(t("TIM_NOW"));
		Emulator.waitFor(ConnectionOverview.class);
		TimeValue now = new TimeValue();
		ListScreen overview = (ListScreen) Emulator.current();
		// The one-minute slack covers the clock moving on between the search and this check.
		assertTrue(selected(), departure(overview.getSelectedItem()) >= now.getMinutes() - 1);
		// Assumes the selected row is not the first one, since the index - 1 is read; the previous
		// row must be a button or depart before now.
		TextCell before = overview.getItem(overview.getSelectedIndex() - 1);
		assertTrue(!"con".equals(before.getHint()) || departure(before) < now.getMinutes());

		Emulator.command(t("CMD_NEWTIME"));
		Emulator.time("CAL_HEUTE", "1100");
		Emulator.waitRows("11:10");
		assertTrue(selected(), selected().startsWith("11:10"));
		Emulator.command(t("CMD_NEWTIME"));
		Emulator.time("CAL_MORGEN", "0700");
		Emulator.waitFor(ConnectionOverview.class);
		assertTrue(selected(), selected().startsWith("07:10"));
		// Tomorrow's connections carry the day number of today plus one.
		assertEquals(LocalizedText.dayNumber(now) + 1, ((ListModel) overview.getSelectedItem().getData()).getDay());

		Emulator.command(t("CMD_NEWTIME"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.choose(t("TIM_SETTIME"));
		Emulator.waitFor(DateTimeForm.class);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(TimeDialog.class);
	}

	@Test
	public void returnJourneyAndDaysOfOperation() throws Exception {
		Emulator.startScreen();
		storedRelation();
		// CMD_CR_BACKCON swaps origin and destination, so firing it twice restores the original
		// order.
		Emulator.command(t("CMD_CR_BACKCON"));
		Emulator.waitRows("From Bergheim");
		Emulator.waitRows("To Talstadt Hbf");
		Emulator.command(t("CMD_CR_BACKCON"));
		Emulator.waitRows("From Talstadt Hbf");
		at("0900");
		search();
		Emulator.select("09:10");
		// Days of operation open the same way from the overview and from a journey's detail; Back
		// returns to whichever screen opened them.
		Emulator.command(t("CMD_RUNS"));
		Emulator.waitFor(LinkScreen.class);
		Emulator.waitRows("daily");
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.command(t("CMD_CR_BACKCON"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows("From Bergheim");
		Emulator.waitRows("To Talstadt Hbf");

		Emulator.command(t("CMD_CR_BACKCON"));
		at("0900");
		search();
		Emulator.choose("09:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.command(t("CMD_RUNS"));
		Emulator.waitFor(LinkScreen.class);
		Emulator.waitRows("daily");
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.command(t("CMD_CR_BACKCON"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows("From Bergheim");
		Emulator.waitRows("To Talstadt Hbf");
	}

	@Test
	public void viaAndProductFilterReachTheRequest() throws Exception {
		Emulator.startScreen();
		storedRelation();
		// The update command is offered only while a stored plan matches the request.
		assertTrue(Emulator.hasCommand(t("CMD_CR_UPDATE")));
		Emulator.command(t("CR_PROD"));
		Emulator.waitFor(TextEditor.class);
		// Choosing PROD_5 and accepting removes it from the request's products, and the command
		// disappears with it.
		Emulator.choose(t("PROD_5"));
		Emulator.choose(t("ACCEPT"));
		Emulator.waitFor(ConnectionRequestForm.class);
		assertFalse(Emulator.rows(), Emulator.rows().contains(t("PROD_5")));
		// The stored plan was made for all products, so this request has none offline.
		assertFalse(Emulator.hasCommand(t("CMD_CR_UPDATE")));
		Emulator.command(t("AN_AB_RESET_PRODUCTS"));
		Emulator.waitRows(t("CR_PROD") + " " + t("PROD_ALL"));
		assertTrue(Emulator.hasCommand(t("CMD_CR_UPDATE")));

		relation("Seedorf", "Bergheim");
		at("0600");
		Emulator.command(t("VIA_ADD"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.waitRows(t("CR_VIA") + " Talstadt Hbf");
		search();
		// With the via station set, every connection shown is S then RE.
		assertTrue(products(), products().matches("(S RE\\|)+"));

		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.command(t("VIA_DELETE"));
		Emulator.waitRows(t("CR_VIA") + " " + t("DEFINITTEXT"));
		Emulator.command(t("CR_PROD"));
		Emulator.waitFor(TextEditor.class);
		Emulator.choose(t("PROD_2"));
		Emulator.choose(t("ACCEPT"));
		Emulator.waitFor(ConnectionRequestForm.class);
		search();
		// After the via is deleted and PROD_2 is toggled, every connection is S then Bus.
		assertTrue(products(), products().matches("(S Bus\\|)+"));
	}

	@Test
	public void tickerShowsTheServersDisruptionReport() throws Exception {
		Emulator.startScreen();
		storedRelation();
		at("0900");
		search();
		// The Ticker command is looked up by a fixed label, not by a text key.
		Emulator.command("Ticker");
		Emulator.waitFor(LinkScreen.class);
		Emulator.waitRows("Engineering works at Bergheim");
		assertTrue(Emulator.rows(), Emulator.rows().contains(t("RT_HIM_1")));
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
	}

	@Test
	public void updateDropsTheStoredPlanAndFetchesItAgain() throws Exception {
		Emulator.startScreen();
		storedRelation();
		// Update drops the stored plan (its key is gone) and sets a secondary reader.
		Emulator.command(t("CMD_CR_UPDATE"));
		Emulator.waitFor(ConnectionOverview.class);
		assertNull(Emulator.relation("Talstadt Hbf", "Bergheim"));
		assertTrue(Talnolor.connection.getSecondaryReader() != null);
		// Up to two sync rounds are run until the relation's key is back in "relationlist".
		for (int i = 0; i < 2 && Emulator.relation("Talstadt Hbf", "Bergheim") == null; i++) {
			Emulator.choose(t("CMD_SYNC"));
			Emulator.waitFor(LinkScreen.class);
			Emulator.command(t("CMD_BACK"));
			Emulator.waitFor(ConnectionOverview.class);
		}
		assertNotNull(Emulator.relation("Talstadt Hbf", "Bergheim"));
	}
}
