/*
 * Checks favourites, offline plan lists, server sync, the update offer and the
 * ask-before-connecting setting by driving real screens through Emulator and reading the record
 * stores behind them. All tests share one emulator session and its stores, so settings and records
 * left by one test are what the next one starts from. The helpers form, show and search build and
 * display a screen, then poll the current Displayable until it is the expected one or 15 s have
 * passed. Several tests rely on Thread.sleep between writes so that stored entries get distinct,
 * ordered times.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import java.time.LocalDate;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import standin.PlanWriter;
import standin.Timetable;

/**
 * Favourites, offline plans, sync with the server, the update check and asking before connecting.
 * Named in run order: the update test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the whole class, so every test below works on the same running MIDlet and
		// the same record stores.
		Emulator.start();
	}

	@Test
	public void askBeforeConnectingUntilNotAskIsTicked() throws Exception {
		show(new MainMenuScreen());
		Emulator.choose(t("REQ_CONF"));
		Emulator.waitFor(SettingsScreen.class);
		// Choosing CNF_ASK turns asking on here, which is why the search below stops at
		// ConfirmScreen instead of reaching the overview.
		Emulator.choose(t("CNF_ASK"));

		form("Talstadt Nord", "Bergheim");
		Emulator.choose(t("CR_SEARCH"));
		Emulator.waitFor(ConfirmScreen.class);
		// NOT_ASK is ticked before confirming, so the same confirmation also switches asking off;
		// later searches here, and search() in other tests, expect to reach ConnectionOverview
		// directly.
		Emulator.choose(t("NOT_ASK"));
		Emulator.choose(t("CMD_YES"));
		Emulator.waitFor(ConnectionOverview.class);
		// the next search connects without asking
		search("Talstadt Nord", "Bergheim");
	}

	@Test
	public void favourites() throws Exception {
		// A search alone stores the relation as a favourite, under the key origin + "\n" +
		// destination that favourite() reads back.
		search("Talstadt Nord", "Waldau");
		assertNotNull(favourite("Talstadt Nord", "Waldau"));

		ConnectionRequestForm form = form(null, null);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("Waldau");
		Emulator.select("Talstadt Hbf");
		Emulator.command(t("CMD_MARKFAV"));
		// After CMD_MARKFAV, field 6 of the stored record reads "1"; the delete-all at the end
		// checks that this fixed mark no longer counts in relsettings.
		assertEquals("1", Codec.split(favourite("Talstadt Hbf", "Bergheim"))[6]);

		// By origin, typing filters the groups.
		Emulator.command(t("CMD_START"));
		Emulator.waitRows("Bergheim");
		Emulator.type("nord");
		// waitNoRow polls because the filtered list is only read once it has been redrawn as a
		// ListScreen without that row.
		waitNoRow("Talstadt Hbf");
		assertTrue(Emulator.rows().indexOf("Waldau") >= 0);
		Emulator.command(t("CMD_TIME"));
		Emulator.waitRows("Waldau");

		Emulator.select("Waldau");
		Emulator.command(t("CMD_DELETE"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		waitNoRow("Waldau");
		assertNull(favourite("Talstadt Nord", "Waldau"));

		// MAX_FAV (10) plus the fixed one are kept; the next search drops the oldest unfixed.
		for (int i = 0; i < 10; i++) {
			// Each entry gets its own origin A0..A9 and the shared destination B, so every one is
			// a separate key.
			FavoritesScreen.addFavorite(new JourneyKey(new LocationItem("A" + i), new LocationItem("B"), null));
			// The 5 ms pause gives each entry a later time than the one before, which makes A0 the
			// oldest and the one expected to be dropped.
			Thread.sleep(5);
		}
		search("Talstadt Nord", "Waldau");
		RecordCache favourites = RecordCache.getStore("favoritenlist1");
		// Traced: the 10 added entries plus the fixed one make 11, and the search adds one more;
		// the assertions show A0 dropped, while A1 and the fixed Talstadt Hbf–Bergheim are kept.
		assertEquals(11, favourites.size());
		assertNull(favourite("A0", "B"));
		assertNotNull(favourite("A1", "B"));
		assertNotNull(favourite("Talstadt Hbf", "Bergheim"));

		// Opening one fills the form it was opened from and opens the (offline) relation.
		form = form(null, null);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("Bergheim");
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(TimeDialog.class);
		// Reads the rows of the form the list was opened from, not of the TimeDialog now current,
		// to show the pick filled that form.
		String rows = Emulator.rows(form);
		assertTrue(rows, rows.indexOf("Talstadt Hbf") >= 0 && rows.indexOf("Bergheim") >= 0);

		// Updating one online drops its offline plan and registers it with the server.
		show(form);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("Bergheim");
		Emulator.select("Talstadt Hbf");
		Emulator.command(t("CMD_CR_UPDATE"));
		// waitRegistered waits for both the server request and the end of the progress screen, so
		// the offline-plan check below runs after the update has finished.
		waitRegistered("Talstadt Hbf", "Bergheim");
		assertFalse(RelationListScreen.hasRelationWith(StationChooser.findStation("Bergheim"), 1));

		// A departure board search adds one too; the departure screen's button lists only those,
		// and opening one fills that screen.
		DepartureScreen board = new DepartureScreen(new MainMenuScreen());
		board.onDirectionChosen(StationChooser.findStation("Seedorf"), 2);
		show(board);
		Emulator.choose(t("CR_SEARCH"));
		Emulator.waitFor(DepartureListScreen.class);
		// A new, empty board is shown so that the Seedorf found afterwards can only come from the
		// favourite that was opened.
		board = new DepartureScreen(new MainMenuScreen());
		show(board);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("Seedorf");
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("Bergheim") < 0);
		Emulator.choose("Seedorf");
		Emulator.waitFor(TimeDialog.class);
		assertTrue(Emulator.rows(board).indexOf("Seedorf") >= 0);

		show(form);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows("Bergheim");
		Emulator.command(t("CMD_DELETEALL"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		waitNoRow("Bergheim");
		// The same cache object fetched earlier now reports 0, so it reflects the deletion without
		// being fetched again.
		assertEquals(0, favourites.size());
		// The fixed one no longer widens the size limit.
		assertEquals("0", RecordCache.getStore("relsettings").getString("fixfav"));
	}

	@Test
	public void offlinePlanList() throws Exception {
		form(null, null);
		Emulator.command(t("RL_REL"));
		Emulator.waitFor(RelationListScreen.class);
		Emulator.command(t("CMD_DELETEALL"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		RecordCache relations = RecordCache.getStore("relationlist");
		// Deleting all plans is confirmed on screen, but the store is polled until it is empty
		// before the saves below start.
		waitUntil(() -> relations.size() == 0);

		// Plans as a sync saves them: MAX_REL (10) are kept, the oldest goes.
		int today = PlanWriter.day(LocalDate.now());
		String[] names = {"Talstadt Hbf", "Talstadt Nord", "Bergheim", "Waldau"};
		// Saved first, so it is the oldest and the one pushed out when the eleventh plan arrives.
		save("Waldau", "Seedorf", today, today + 6);
		save("Seedorf", "Seedorf Hafen", today - 10, today - 3);
		for (int i = 0; i < 9; i++) {
			// For i = 0..8 this yields Hbf–Nord, Hbf–Bergheim, Hbf–Waldau, Nord–Bergheim,
			// Nord–Waldau, Nord–Hbf, Bergheim–Waldau, Bergheim–Hbf and Bergheim–Nord; origin and
			// destination never match.
			save(names[i / 3], names[(i / 3 + i % 3 + 1) % 4], today, today + 6);
		}
		// 11 plans saved in total, and 10 remain.
		assertEquals(10, relations.size());
		assertNull(Emulator.relation("Waldau", "Seedorf"));

		form(null, null);
		Emulator.command(t("RL_REL"));
		Emulator.waitRows("Seedorf Hafen");
		Emulator.command(t("CMD_DELETEOUTOFDATE"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		waitNoRow("Seedorf Hafen");
		// Only the out-of-date plan went, leaving 9.
		assertEquals(9, relations.size());

		Emulator.select("Talstadt Hbf - Bergheim");
		Emulator.command(t("CMD_INFO"));
		Emulator.waitFor(LinkScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("RL_INFO_ANZVERB")) >= 0);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(RelationListScreen.class);

		Emulator.select("Talstadt Nord - Bergheim");
		Emulator.command(t("CMD_DELETE"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		waitNoRow("Talstadt Nord - Bergheim");
		// 9 minus the deleted plan leaves 8.
		assertEquals(8, relations.size());

		// By destination, each destination heads its group.
		Emulator.command(t("CMD_DEST"));
		Emulator.waitRows(" <- ");
		// With Nord–Bergheim deleted, Talstadt Hbf is the only origin left under Bergheim, and
		// that group comes first.
		assertTrue(Emulator.rows(), Emulator.rows().startsWith("Bergheim  |  <- Talstadt Hbf | "));
		Emulator.command(t("CMD_TIME"));
		Emulator.waitRows("Bergheim - Waldau");

		Emulator.select("Bergheim - Waldau");
		// CMD_ASSUME copies the plan's origin and destination into a request form, which the next
		// assertion reads.
		Emulator.command(t("CMD_ASSUME"));
		Emulator.waitFor(ConnectionRequestForm.class);
		assertTrue(Emulator.rows(), Emulator.rows().startsWith("From Bergheim | To Waldau | "));

		form(null, null);
		Emulator.command(t("RL_REL"));
		Emulator.waitRows("Talstadt Hbf - Waldau");
		Emulator.select("Talstadt Hbf - Waldau");
		Emulator.command(t("CMD_CR_UPDATE"));
		waitRegistered("Talstadt Hbf", "Waldau");
	}

	@Test
	public void syncFetchesRegisteredPlans() throws Exception {
		search("Waldau", "Seedorf");
		// Both searches register their relation with the server; the sync answers below tell them
		// apart.
		search("Seedorf", "Waldau");
		// From the result list: the server's first answer is "not ready", the request stays.
		Emulator.choose(t("CMD_SYNC"));
		Emulator.waitFor(LinkScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("SYNC_CAP_NOT_READY")) >= 0);

		// From the favourites' sync row: all stored requests are fetched.
		form(null, null);
		Emulator.choose(t("FAVORITEN"));
		Emulator.waitRows(t("REQ_SYNC_MULTIPLE"));
		Emulator.choose(t("REQ_SYNC_MULTIPLE"));
		Emulator.waitFor(SyncScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("Seedorf->Waldau") >= 0);
		Emulator.command(t("CMD_SYNC"));
		Emulator.waitFor(LinkScreen.class);
		String summary = Emulator.rows();
		assertTrue(summary, summary.indexOf(t("SYNC_CAP_SUMMARY")) >= 0);
		assertTrue(summary, summary.indexOf("Seedorf->Waldau: " + t("SYNC_CAP_SUCCESS")) >= 0);
		assertTrue(summary, summary.indexOf("Waldau->Seedorf: " + t("SYNC_CAP_NOT_READY")) >= 0);
		// The request that succeeded is removed, the one that was not ready stays, and the fetched
		// plan is kept as an offline relation.
		assertFalse(SyncScreen.hasRequest("Seedorf", "Waldau"));
		assertTrue(SyncScreen.hasRequest("Waldau", "Seedorf"));
		assertNotNull(Emulator.relation("Seedorf", "Waldau"));
	}

	@Test
	public void updateOfferedAtNextStart() throws Exception {
		// The server now offers 2.0.0, and the last check lies past UPDATE_INTERVAL (7 days).
		System.setProperty("standin.midletVersion", "2.0.0");
		RecordCache firstStart = RecordCache.getStore("firststart");
		// 8 × 86400000 ms sets the last check to 8 days ago, one day past the interval.
		firstStart.putString("UpdateCheckDate", String.valueOf(new TimeValue().getMillis() - 8 * 86400000L));
		search("Waldau", "Talstadt Hbf");
		Emulator.choose(t("CMD_SYNC"));
		Emulator.waitFor(LinkScreen.class);

		Vector handed = new Vector();
		// Collects the text of every message the emulator reports, including the request to open a
		// URL.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				handed.addElement(text);
			}
		});
		// Showing the splash screen again runs the start-up checks, which now offer the update.
		Talnolor.showScreen(new SplashScreen());
		Emulator.waitFor(ConfirmScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("UPD_ASK_UPDATE") + " (1.0.0->2.0.0)") >= 0);
		assertEquals("2.0.0", firstStart.getString("UpdateVersionAsked"));
		Emulator.command(t("CMD_YES"));
		waitUntil(() -> handed.size() > 0);
		// The update URL carries the language key, so it changes with the app's language.
		assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1:18080/update.jad?lang="
				+ t("CNF_LANG_KEY"), handed.firstElement());
	}

	// ---- driving ----

	/** Saves a stand-in plan of the relation as an offline plan, as a sync does. */
	private static void save(String from, String to, int firstDay, int lastDay) throws Exception {
		// Builds a plan with the stations' timetable data and stores it through the same call a
		// sync uses.
		PlanWriter.Plan p = new PlanWriter.Plan();
		p.origin = Timetable.station(from);
		p.dest = Timetable.station(to);
		p.firstDay = firstDay;
		p.lastDay = lastDay;
		p.name = from + " - " + to;
		// Adds the journeys that Timetable.connections returns for the first day of the plan.
		p.journeys.addAll(Timetable.connections(p.origin.id, p.dest.id, firstDay, 600, 3, false));
		RelationListScreen.saveRelation(StationChooser.findStation(from), StationChooser.findStation(to), PlanWriter.write(p));
		// The pause gives the next plan a later save time, which decides which one is dropped once
		// MAX_REL is reached.
		Thread.sleep(5);
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitUntil(Condition c) throws Exception {
		// Up to 300 checks, 50 ms apart: about 15 s, as the failure message says.
		for (int i = 0; i < 300 && !c.holds(); i++) {
			Thread.sleep(50);
		}
		// The condition is checked once more, so a late success still passes; the 100 ms after it
		// lets the screen finish handling input.
		assertTrue("waited 15 s, showing " + Emulator.current(), c.holds());
		Thread.sleep(100);
	}

	private static void show(Displayable d) throws Exception {
		Talnolor.showScreen(d);
		// Compares by identity, because the test needs this very object shown and not just another
		// screen of the same class.
		for (int i = 0; i < 300 && Emulator.current() != d; i++) {
			Thread.sleep(50);
		}
		assertTrue("showing " + Emulator.current(), Emulator.current() == d);
		Thread.sleep(100);
	}

	/** A fresh start screen, with origin and destination chosen as the station chooser does. */
	private static ConnectionRequestForm form(String from, String to) throws Exception {
		ConnectionRequestForm form = new ConnectionRequestForm();
		// When from is given, to must be given too; 1 sets the origin and 2 the destination.
		if (from != null) {
			form.onDirectionChosen(StationChooser.findStation(from), 1);
			form.onDirectionChosen(StationChooser.findStation(to), 2);
		}
		show(form);
		return form;
	}

	private static void search(String from, String to) throws Exception {
		form(from, to);
		Emulator.choose(t("CR_SEARCH"));
		Emulator.waitFor(ConnectionOverview.class);
	}

	/** Waits until a search has registered the relation with the server and has ended. */
	private static void waitRegistered(String from, String to) throws Exception {
		// Both parts are needed: the request is stored before the progress screen has closed.
		waitUntil(() -> SyncScreen.hasRequest(from, to) && !(Emulator.current() instanceof ProgressScreen));
	}

	private static String favourite(String from, String to) {
		return RecordCache.getStore("favoritenlist1").getString(from + "\n" + to);
	}

	private static void waitNoRow(String text) throws Exception {
		// Also requires a ListScreen, so a confirmation or progress screen without the row does
		// not count as done.
		waitUntil(() -> Emulator.current() instanceof ListScreen && Emulator.rows().indexOf(text) < 0);
	}
}
