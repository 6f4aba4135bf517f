/*
 * Drives the departure-board screens through Emulator: boardForm builds a DepartureScreen, and
 * search turns it into a DepartureListScreen. The tests check rows, the selection, realtime versus
 * plan view, record stores and the SyncScreen's registered requests. Since a first search only
 * registers a board, fromPlan repeats the search on the same form, up to three times, until a list
 * not in realtime view comes back. after waits for a screen different from the one left, because a
 * waitFor on the class alone could return the old screen still showing. keypad changes the shared
 * device for screens built later, so its test restores it in finally.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * The departure-board jobs: departures at a station online and from the board's plan, their views
 * and times, board subscriptions, and the update of a board's plan. A board's plan comes from its
 * registration: the first search registers it, the next ones fetch the plan once it is ready.
 */
public class DepartureBoardTest {

	@Test
	public void departuresAfterTheAskedTimeOnlineThenFromThePlanAndTheirStopovers() throws Exception {
		// The board gets direction Bergheim and PROD_4 toggled in its products before the time is
		// set.
		DepartureScreen form = boardForm("Talstadt Hbf");
		Emulator.choose(t("CR_MORE"));
		Emulator.choose(t("AN_AB_DIRECTION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Bergheim");
		Emulator.waitFor(DepartureScreen.class);
		Emulator.choose(t("CR_PROD"));
		Emulator.waitFor(TextEditor.class);
		Emulator.choose(t("PROD_4"));
		Emulator.choose(t("ACCEPT"));
		Emulator.waitFor(DepartureScreen.class);
		at("0700");

		DepartureListScreen list = search(form);
		// The first search of a new board is shown in realtime view, with delays such as "+7".
		assertTrue(list.isRealtimeView());
		String rows = Emulator.rows();
		// The CMD_NEWTIME row comes first, then departures in time order with their delay.
		assertTrue(rows, rows.startsWith(t("CMD_NEWTIME") + "  | 07:10 +7 RE 1 (platform 5) to Waldau | 09:10 +0 RE 1"));
		// the highlight is on the first departure at or after the asked time, not on a button
		assertTrue(Emulator.rowText(list.getSelectedItem()).startsWith("07:10 +7"));
		// The filters set above leave no S 2 row.
		assertFalse(rows, rows.indexOf("S 2") >= 0);
		// The search registered the board with its product list and direction.
		assertTrue(SyncScreen.hasRequest("Talstadt Hbf", "Departures: High-speed trains (ICE), Intercity trains (IC), "
				+ "Regional express (RE), Regional trains (RB), Buses, Trams, Underground (U), Direction Bergheim"));

		Emulator.choose("07:10");
		Emulator.waitFor(StopoverScreen.class);
		Emulator.choose(t("TRAIN_EIN"));
		// Waits until the stopover rows, which begin "Arr " or "Dep ", have loaded, then checks
		// their order along the run.
		rows = Emulator.waitRows("Arr ");
		assertTrue(rows, rows.indexOf("Dep 07:10 +7 Talstadt Hbf") < rows.indexOf("Dep 07:25 +7 Bergheim"));
		assertTrue(rows, rows.indexOf("Dep 07:25 +7 Bergheim") < rows.indexOf("Arr 07:39 +7 Waldau"));

		// Showing the same form again keeps its filters for the plan search.
		Talnolor.showScreen(form);
		list = fromPlan(form);
		rows = Emulator.rows();
		// Plan rows have no delay, so two spaces follow the time.
		assertTrue(rows, rows.indexOf("| 05:10  RE 1 (platform 5) to Waldau | 07:10  RE 1 (platform 5) to Waldau | 09:10") >= 0);
		assertTrue(Emulator.rowText(list.getSelectedItem()).startsWith("07:10 "));
		assertFalse(rows, rows.indexOf("S 2") >= 0);

		// "Later departures" moves the window on; the highlight is on the last entry shown before it
		String last = rows.substring(0, rows.indexOf(" | " + t("ANAB_AFTER")));
		last = last.substring(last.lastIndexOf(" | ") + 3);
		Emulator.choose(t("ANAB_AFTER"));
		assertFalse(rows, rows.equals(Emulator.rows()));
		assertEquals(last, Emulator.rowText(list.getSelectedItem()));
	}

	@Test
	public void earlierLaterSingleListAndRealtimeWithTheWayBackToTheTimetable() throws Exception {
		// The emulator must be started before keypad, since keypad changes the device that the
		// screens built afterwards see.
		Emulator.start();
		keypad(true);
		try {
			DepartureScreen form = boardForm("Talstadt Hbf");
			at("0700");
			DepartureListScreen list = fromPlan(form);
			assertTrue(Emulator.rows().startsWith("06:35  S 2 (platform 3) to Seedorf | 07:05  S 2"));
			// The timetable command is absent while the plan view is shown.
			assertFalse(Emulator.hasCommand(t("CMD_FAHRPLAN")));

			// Two UP presses from the first row load earlier departures at the top.
			Emulator.key(Canvas.UP);
			Emulator.key(Canvas.UP);
			assertTrue(Emulator.waitRows("06:05").startsWith("06:05  S 2"));
			// Moves to the last row; one more DOWN then loads later departures, after which the
			// list starts at 06:35 again.
			while (list.getSelectedIndex() < list.getItemCount() - 1) {
				Emulator.key(Canvas.DOWN);
			}
			Emulator.key(Canvas.DOWN);
			assertTrue(Emulator.waitRows("09:35").startsWith("06:35  S 2"));

			Emulator.command(t("CMD_SINGLE_LISTE"));
			// The list mode is kept in the "DisplayModus" store: "1" for the single list, "0" for
			// the double list; the single list puts the direction before the platform.
			assertEquals("1", RecordCache.getStore("DisplayModus").getString("modus"));
			assertTrue(Emulator.rows(), Emulator.rows().startsWith("06:35  S 2 to Seedorf (platform 3)"));
			Emulator.command(t("CMD_DOUBLE_LISTE"));
			assertEquals("0", RecordCache.getStore("DisplayModus").getString("modus"));

			Emulator.command(t("CMD_ECHTINF"));
			Emulator.waitRows("+7");
			assertTrue(Emulator.rows(), Emulator.rows().indexOf("07:10 +7 RE 1 (platform 5) to Waldau | 07:35 +0 S 2 (Today platform 4)") >= 0);
			assertTrue(list.isRealtimeView());
			Emulator.command(t("CMD_FAHRPLAN"));
			assertFalse(list.isRealtimeView());
			assertFalse(Emulator.hasCommand(t("CMD_FAHRPLAN")));
			// Returning to the timetable restores the plan rows starting at 06:05.
			assertTrue(Emulator.rows(), Emulator.rows().startsWith("06:05  S 2 (platform 3) to Seedorf | 06:35  S 2"));

			// with the realtime server unreachable its error screen stays up and leads back to the list
			Object server = Talnolor.config.get("URL_EZ_SERVER");
			Talnolor.config.put("URL_EZ_SERVER", "127.0.0.1:1");
			try {
				Emulator.command(t("CMD_ECHTINF"));
				Emulator.waitRows(t("INET_ERR_2"));
				assertTrue(Emulator.current() instanceof LinkScreen);
			} finally {
				Talnolor.config.put("URL_EZ_SERVER", server);
			}
			Emulator.command(t("CMD_BACK"));
			// Back returns to the very list instance, not a new one.
			assertTrue(Emulator.waitFor(DepartureListScreen.class) == list);
		} finally {
			keypad(false);
		}
	}

	@Test
	public void savedAndNewTimesOnTheBoard() throws Exception {
		DepartureScreen form = boardForm("Talstadt Hbf");
		at("0700");
		DepartureListScreen list = fromPlan(form);
		Emulator.select("09:05");
		Emulator.command(t("CMD_SAVETIME"));
		Emulator.waitFor(TimeDialog.class);
		// A saved time appears in the dialog as "hh:mm" followed by today's formatted date.
		String saved = "09:05 " + LocalizedText.formatDate(new TimeValue());
		Emulator.choose(saved);
		Emulator.waitFor(DepartureListScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("| 08:35  S 2 (platform 3) to Seedorf | 09:05  S 2") >= 0);

		Emulator.command(t("CMD_NEWTIME"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.select(saved);
		Emulator.command(t("TIM_CMD_ERASE"));
		assertFalse(Emulator.rows(), Emulator.rows().indexOf(saved) >= 0);
		// Erasing the only saved entry leaves the "savedtimes" record empty.
		assertEquals(0, RecordCache.getStore("timedialog").getBytes("savedtimes").length);
		Emulator.time("CAL_MORGEN", "1200");
		// Choosing tomorrow at 12:00 reuses the same list, which now shows the window around
		// 12:00.
		assertTrue(Emulator.waitFor(DepartureListScreen.class) == list);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("| 11:35  S 2 (platform 3) to Seedorf | 12:05  S 2") >= 0);
	}

	@Test
	public void boardSubscriptionsFromThePlanListAndTheMainMenu() throws Exception {
		// fromPlan registers the Talstadt Nord board, so the relation list has a row for it to
		// take over.
		fromPlan(boardForm("Talstadt Nord"));
		Talnolor.showScreen(new ConnectionRequestForm());
		Emulator.waitFor(ConnectionRequestForm.class);
		Emulator.command(t("RL_REL"));
		Emulator.waitFor(RelationListScreen.class);
		Emulator.waitRows("Talstadt Nord");
		Emulator.select("Talstadt Nord");
		Emulator.command(t("CMD_ASSUME"));
		Emulator.waitFor(ResultListScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().startsWith("Departures: All means of transport"));

		Emulator.choose(t("AN_AB_NEW_TAFEL"));
		DepartureAnnouncementScreen board = (DepartureAnnouncementScreen) Emulator.waitFor(DepartureAnnouncementScreen.class);
		fill();
		Emulator.command(t("AN_AB_RESET_PRODUCTS"));
		Emulator.command(t("AN_AB_RESET_DIRECTION"));
		Emulator.command(t("AN_AB_RESET_TEXT"));
		// After the three resets, every row is back to its help text and products show PROD_ALL.
		assertEquals(t("AN_AB_CREATE") + " " + t("AN_AB_CREATE_HELP") + " | " + t("CR_PROD") + " " + t("PROD_ALL") + " | "
				+ t("AN_AB_DIRECTION") + " " + t("AN_AB_DIRECTION_HELP") + " | " + t("AN_AB_TEXT") + " " + t("AN_AB_TEXT_HELP") + " | ",
				Emulator.rows());
		fill();
		Emulator.choose(t("AN_AB_CREATE"));
		after(board, TimeDialog.class);
		// The new board's request carries suburban trains and no buses, direction Seedorf and text
		// S 2.
		assertTrue(SyncScreen.hasRequest("Talstadt Nord", "Departures: High-speed trains (ICE), Intercity trains (IC), "
				+ "Regional express (RE), Regional trains (RB), Suburban trains (S), Trams, Underground (U), "
				+ "Direction Seedorf, Text S 2"));
		Emulator.choose(t("TIM_NOW"));
		Emulator.waitFor(DepartureListScreen.class);
		String rows = Emulator.waitRows(" to ");
		assertTrue(rows, rows.indexOf("S 2 (platform 1) to Seedorf") >= 0);
		// Neither a bus row nor a row ending in Talstadt Hbf is shown.
		assertFalse(rows, rows.indexOf("Bus") >= 0 || rows.indexOf("Talstadt Hbf |") >= 0);

		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(TimeDialog.class);
		Emulator.command(t("CMD_BACK"));
		ResultListScreen boards = (ResultListScreen) Emulator.waitFor(ResultListScreen.class);
		Emulator.select("All means of transport");
		Emulator.command(t("CMD_DELETE"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		after(boards, ResultListScreen.class);
		assertEquals("<< " + t("AN_AB_NEW_TAFEL") + " >> " + t("AN_AB_NEW_TAFEL_HELP") + " | ", Emulator.rows());
		// Deleting the board also removes its relation for the station.
		assertFalse(RelationListScreen.hasRelationWith(StationChooser.findStation("Talstadt Nord"), 0));

		// The main menu opens a station's boards for the station its chooser gives while the
		// departures entry is selected; Back leads to that chooser.
		Emulator.command(t("CMD_BACK"));
		MainMenuScreen menu = (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class);
		Emulator.select(t("ANAB_TITLE"));
		// The chooser's callback is called directly with the station and 0, while the departures
		// entry is selected.
		menu.onDirectionChosen(StationChooser.findStation("Talstadt Nord"), 0);
		Emulator.waitFor(ResultListScreen.class);
		assertEquals("<< " + t("AN_AB_NEW_TAFEL") + " >> " + t("AN_AB_NEW_TAFEL_HELP") + " | ", Emulator.rows());
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(StationChooser.class);
	}

	@Test
	public void updateReplacesTheBoardsPlan() throws Exception {
		DepartureScreen form = boardForm("Talstadt Hbf");
		at("0700");
		fromPlan(form);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(DepartureScreen.class);
		String key = Emulator.relation("Talstadt Hbf", "Departures: All means of transport");
		// The stored record is kept so that the re-fetched plan can be compared with it.
		String record = RecordCache.getStore("relationlist").getString(key);

		Emulator.command(t("CMD_CR_UPDATE"));
		DepartureListScreen list = (DepartureListScreen) after(form, DepartureListScreen.class);
		assertTrue(list.isRealtimeView());
		// Update removes the board's plan key and registers the board again, so the list comes
		// back in realtime view.
		assertEquals(null, Emulator.relation("Talstadt Hbf", "Departures: All means of transport"));
		assertTrue(SyncScreen.hasRequest("Talstadt Hbf", "Departures: All means of transport"));
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(DepartureScreen.class);
		assertFalse(Emulator.hasCommand(t("CMD_CR_UPDATE")));

		fromPlan(form);
		key = Emulator.relation("Talstadt Hbf", "Departures: All means of transport");
		// The newly fetched plan's record differs from the one before the update.
		assertFalse(record.equals(RecordCache.getStore("relationlist").getString(key)));
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(DepartureScreen.class);
		assertTrue(Emulator.hasCommand(t("CMD_CR_UPDATE")));
	}

	/** The main menu's departure form with the station chosen from the station list. */
	private static DepartureScreen boardForm(String station) throws Exception {
		// start returns at once when the MIDlet is already running, so each call only builds a
		// fresh form.
		Emulator.start();
		Emulator.menu("ANAB_TITLE", DepartureScreen.class);
		Emulator.choose(t("LOC_STATION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose(station);
		return (DepartureScreen) Emulator.waitFor(DepartureScreen.class);
	}

	/** Sets the form's date and time to today at hhmm. */
	private static void at(String hhmm) throws Exception {
		Emulator.choose(t("CAL_TIMEDATE"));
		Emulator.time("CAL_HEUTE", hhmm);
		Emulator.waitFor(DepartureScreen.class);
	}

	private static DepartureListScreen search(DepartureScreen form) throws Exception {
		Emulator.waitFor(DepartureScreen.class);
		Emulator.choose(t("CR_SEARCH"));
		return (DepartureListScreen) after(form, DepartureListScreen.class);
	}

	/** Searches the board until its plan has come, and returns the list showing the plan. */
	private static DepartureListScreen fromPlan(DepartureScreen form) throws Exception {
		// Three searches are allowed: one to register the board and two for the plan to arrive.
		for (int i = 0; i < 3; i++) {
			DepartureListScreen list = search(form);
			if (!list.isRealtimeView()) {
				return list;
			}
			Talnolor.showScreen(form);
		}
		throw new AssertionError("no plan: " + Emulator.rows());
	}

	/** Products without buses, direction Seedorf and text "S 2" on the board form. */
	private static void fill() throws Exception {
		Emulator.choose(t("CR_PROD"));
		Emulator.waitFor(TextEditor.class);
		Emulator.choose(t("PROD_5"));
		Emulator.choose(t("ACCEPT"));
		Emulator.waitFor(DepartureAnnouncementScreen.class);
		Emulator.choose(t("AN_AB_DIRECTION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Seedorf");
		Emulator.waitFor(DepartureAnnouncementScreen.class);
		Emulator.choose(t("AN_AB_TEXT"));
		// The text editor is a native Form; it is polled for up to 5 s, and its first item must be
		// the TextField.
		for (int i = 0; i < 100 && !(Emulator.current() instanceof Form); i++) {
			Thread.sleep(50);
		}
		((TextField) ((Form) Emulator.current()).get(0)).setString("S 2");
		Emulator.command(t("CMD_OK"));
		Emulator.waitFor(DepartureAnnouncementScreen.class);
	}

	/** Waits up to 15 s until a screen other than the given one, of the type, shows. */
	private static Displayable after(Displayable from, Class type) throws Exception {
		// The first condition skips the screen being left; the loop stops after 15 s, and waitFor
		// then returns a screen of the type or fails.
		for (int i = 0; i < 300 && (Emulator.current() == from || !type.isInstance(Emulator.current())); i++) {
			Thread.sleep(50);
		}
		return Emulator.waitFor(type);
	}

	/** Makes the device a keypad phone (no pointer), as the screens built from then on see it. */
	private static void keypad(boolean on) throws Exception {
		// The private pointer flag is set to the opposite of on: keypad(true) removes pointer
		// events, keypad(false) restores them.
		Field f = DeviceImpl.class.getDeclaredField("hasPointerEvents");
		f.setAccessible(true);
		f.setBoolean(DeviceFactory.getDevice(), !on);
	}
}
