/*
 * Checks the features around a single journey by driving search, detail, stopover, calendar and
 * ticket screens through Emulator and reading rows, footers and private fields. Class setup moves
 * the default time zone so that the phone clock reads about 17:15, which puts the times checked
 * below into the realtime window, and each test then begins at the start screen. search and
 * station pick stations by exact row text. enter and dismiss fire commands straight into the
 * display through MIDletBridge. The ticket test turns asking before connecting on and off again,
 * leaving that setting as it found it.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import standin.SecurePort;

/**
 * The jobs around one journey: stopovers, footpath details, station info, realtime, calendar
 * export and ticket. The phone's clock reads 17:15 at the start, so the stand-in's evening facts
 * (RE 1 17:10 +12, S 2 18:05 from platform 7, RE 1 19:10 cancelled) lie in the realtime window.
 */
public class JourneyDetailTest {

	@BeforeClass
	public static void start() throws Exception {
		long day = 24 * 3600000L;
		// Computes an offset in [−12 h, +12 h) that brings the current UTC time to 17:15; adding a
		// full day keeps the % operand positive. Example: at 10:00 UTC, 62,100,000 − 36,000,000 +
		// 86,400,000 + 43,200,000 = 155,700,000, mod a day gives 69,300,000, minus 43,200,000
		// gives 26,100,000 ms, which is 435 minutes, so GMT+07:15.
		long shift = ((17 * 60 + 15) * 60000L - System.currentTimeMillis() % day + day + day / 2) % day - day / 2;
		// Integer division drops the seconds, so the clock lands within a minute of 17:15.
		int minutes = (int) Math.abs(shift / 60000);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", shift < 0 ? "-" : "+", minutes / 60, minutes % 60)));
		SecurePort.trust();
		Emulator.start();
	}

	@Before
	public void startScreen() throws Exception {
		// Every test starts from the start screen, whatever screen the test before it ended on.
		Emulator.startScreen();
	}

	@Test
	public void stopoversFromTheJourneyAndTheDepartureList() throws Exception {
		search("Talstadt Hbf", "Bergheim");
		Emulator.choose("17:10");
		JourneyDetailScreen detail = (JourneyDetailScreen) Emulator.waitFor(JourneyDetailScreen.class);
		// with the trip server unreachable, the service shows the connection error
		Emulator.choose("RE 1");
		Emulator.waitFor(StopoverScreen.class);
		// Points the trip server at port 1 on the local host, so the request fails; the previous
		// value is kept for restoring.
		Object server = Talnolor.config.put("URL_TR_SERVER", "127.0.0.1:1");
		Emulator.choose(t("TRAIN_EIN"));
		Emulator.waitFor(LinkScreen.class);
		// Restored at once, so the retry below and later tests reach the server again.
		Talnolor.config.put("URL_TR_SERVER", server);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("INET_ERR_2")) >= 0);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(JourneyDetailScreen.class);
		// OK on the leg: the service with all its stops, delays and platforms
		Emulator.choose("RE 1");
		Emulator.waitFor(StopoverScreen.class);
		Emulator.choose(t("TRAIN_EIN"));
		Emulator.waitRows("Arr 17:39 +12 Waldau");
		Emulator.select("Arr 17:24 +12 Bergheim");
		// The footer shows the platform of the selected stop.
		assertTrue(footer(), footer().endsWith(t("PLATF") + " 2"));
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(JourneyDetailScreen.class);

		// "more": the leg's own stops in the journey; the realtime button then reloads them
		Emulator.choose(t("CMD_STOPOVER_EIN"));
		Emulator.waitRows("Dep 17:10 +12 Talstadt Hbf");
		assertTrue(Emulator.rows().indexOf("Arr 17:39") < 0);
		Emulator.select("Dep 17:10");
		// Keeps the row object from before the reload, so the check below can tell a new row from
		// the old one.
		TextCell loaded = detail.getSelectedItem();
		Emulator.choose(t("CMD_ECHTINF"));
		// Polls up to 100 × 100 ms until the detail screen is current again and row 2 holds a
		// different object.
		for (int i = 0; i < 100 && (Emulator.current() != detail || detail.getItem(2) == loaded); i++) {
			Thread.sleep(100);
		}
		assertNotSame(loaded, detail.getItem(2));
		assertTrue(Emulator.rowText(detail.getItem(2)).startsWith("Dep 17:10 +12 Talstadt Hbf"));

		// train info of another journey: a cancelled service
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.choose("19:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.command(t("TRAIN_EIN"));
		Emulator.waitFor(StopoverScreen.class);
		Emulator.waitRows("Dep 19:10 " + t("RT_CANCEL_STOP") + " Talstadt Hbf");

		// from the departure list
		Emulator.menu("ANAB_TITLE", DepartureScreen.class);
		Emulator.choose(t("LOC_STATION"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(DepartureScreen.class);
		Emulator.choose(t("CR_SEARCH"));
		Emulator.waitFor(DepartureListScreen.class);
		Emulator.waitRows("18:05");
		Emulator.choose("18:05");
		Emulator.waitFor(StopoverScreen.class);
		Emulator.choose(t("TRAIN_EIN"));
		Emulator.waitRows("Arr 18:23 +0 Seedorf");
		Emulator.select("Dep 18:05 +0 Talstadt Hbf");
		assertTrue(footer(), footer().endsWith(t("CAL_HEUTE") + " " + t("PLATF") + " 7"));
	}

	@Test
	public void footpathDetailsComeFromTheFootpathServer() throws Exception {
		search("Seedorf", "Seedorf Hafen");
		Emulator.choose("0:06");
		JourneyDetailScreen detail = (JourneyDetailScreen) Emulator.waitFor(JourneyDetailScreen.class);
		// Reads the private journey field; section 0 has no entries, which the footpath details
		// are then expected to fill.
		TimetableRecord walk = (TimetableRecord) Emulator.field(detail, "journey");
		assertEquals(0, walk.getEntryCount(0));
		Emulator.choose(t("DET_FUSSWEG"));
		Emulator.waitFor(DetailScreen.class);
		// After opening the details, the walk has 2 segments and 4 coordinates.
		assertTrue(walk.sections[0].segments.size() == 2 && walk.sections[0].segmentCoords.size() == 4);
		assertTrue(Emulator.rows(), Emulator.rows().startsWith("Station square  | Uferstr. Steps at the end | "));
	}

	@Test
	public void okOnAStopOpensItsStationInfo() throws Exception {
		search("Talstadt Hbf", "Bergheim");
		Emulator.choose("17:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.choose("17:24");
		Emulator.waitFor(LocationInfoScreen.class);
		// Header row 1 holds the station name, padded, so it is trimmed before comparing.
		assertEquals("Bergheim", Emulator.rowText(((TextCell[]) Emulator.field(Emulator.current(), "headerItems"))[1]).trim());
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("PLATF") + " 2") > 0);
	}

	@Test
	public void realtimeShowsDelayCancellationAndPlatformChange() throws Exception {
		search("Talstadt Hbf", "Bergheim");
		// from the journey: the realtime button
		Emulator.choose("18:05");
		Emulator.waitFor(JourneyDetailScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("18:05  Talstadt Hbf") > 0);
		assertTrue(Emulator.hasCommand(t("CMD_ECHTINF")));
		Emulator.choose(t("CMD_ECHTINF"));
		Emulator.waitFor(LinkScreen.class);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.waitRows("18:05 +0 Talstadt Hbf");
		Emulator.select("18:05");
		// The footer shows today and platform 7 for the 18:05 departure.
		assertTrue(footer(), footer().endsWith(t("CAL_HEUTE") + " " + t("PLATF") + " 7"));

		// from the overview: its command
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.command(t("CMD_ECHTINF"));
		Emulator.waitFor(LinkScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("RT_GEFINFO")) > 0);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.choose("17:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("17:10 +12 Talstadt Hbf  | 17:24 +12 Bergheim") > 0);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.choose("19:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().startsWith("RE 1  | " + t("RT_CANCEL") + "  |"));
	}

	@Test
	public void calendarExportWritesTheJourneyButNoWalk() throws Exception {
		// Counted first, since the event list keeps events between tests and runs.
		int before = EventList.getCommittedEvents().length;
		search("Talstadt Hbf", "Bergheim");
		Emulator.choose("17:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.command(t("CMD_SAVE_CALEN"));
		dismiss(t("CAL_SAVED"));
		Event[] events = EventList.getCommittedEvents();
		assertEquals(before + 1, events.length);
		Event e = events[events.length - 1];
		assertTrue(e.getString(Event.SUMMARY, 0), e.getString(Event.SUMMARY, 0).indexOf("Talstadt Hbf " + t("TO") + " Bergheim") > 0);
		// 17 × 60 + 10 = 1030; minuteOfDay reads it in the time zone set in start.
		assertEquals(17 * 60 + 10, minuteOfDay(e.getDate(Event.START, 0)));
		assertEquals(17 * 60 + 24, minuteOfDay(e.getDate(Event.END, 0)));
		assertTrue(e.getString(Event.NOTE, 0).indexOf("RE 1") > 0);

		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.startScreen();
		search("Seedorf Hafen", "Seedorf");
		Emulator.select("0:06");
		Emulator.command(t("CMD_SAVE_CALEN"));
		// The walk-only journey is refused, so the event count stays at before + 1.
		dismiss(t("CAL_NOSAVED"));
		assertEquals(before + 1, EventList.getCommittedEvents().length);
	}

	@Test
	public void ticketAsksTheServerWithTheStoredProfile() throws Exception {
		// A one-element array, so the anonymous listener can hand the URL back.
		final String[] shop = {null};
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// Keeps only shop URLs, cut from their first "http".
				if (text.indexOf("/shop?") > 0) {
					shop[0] = text.substring(text.indexOf("http"));
				}
			}
		});
		// ask before connecting: "No" there leads to the ticket profile
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(MainMenuScreen.class);
		Emulator.choose(t("REQ_CONF"));
		Emulator.waitFor(SettingsScreen.class);
		// Turns asking on, so the ticket command shows ConfirmScreen, whose No leads to the
		// profile.
		Emulator.choose(t("CNF_ASK"));
		Emulator.startScreen();

		search("Talstadt Hbf", "Bergheim");
		Emulator.select("17:10");
		Emulator.command(t("CMD_WAP"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.choose(t("CMD_NO"));
		Emulator.waitFor(TicketProfileScreen.class);
		Emulator.choose(t("TICKET_USERNAME"));
		enter("anna");
		Emulator.choose(t("TICKET_PASSWORD"));
		enter("wrong");
		Emulator.choose(t("TICKET_CLASS"));
		Emulator.choose(t("TICKET_CLASS_1"));
		Emulator.choose("1. " + t("TICKET_TRAVELLER"));
		Emulator.choose(t("TICKET_REDUCTION_2"));
		Emulator.choose(t("ACCEPT"));
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.choose(t("CMD_YES"));
		Emulator.waitFor(LinkScreen.class);
		// The wrong password makes the server answer with an error, and no shop URL is handed
		// over.
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("TALNOLOR_SERVER_ERROR_9")) > 0);
		assertNull(shop[0]);

		// from the journey: the profile comes back from rmstickprof
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConnectionOverview.class);
		Emulator.choose("17:10");
		Emulator.waitFor(JourneyDetailScreen.class);
		Emulator.choose(t("CMD_WAP"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.choose(t("CMD_NO"));
		Emulator.waitFor(TicketProfileScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("< anna > | " + t("TICKET_PASSWORD") + " < ******** > | "
				+ t("TICKET_CLASS") + " < " + t("TICKET_CLASS_1") + " > | 1. " + t("TICKET_TRAVELLER") + " < 1 "
				+ t("TICKET_TRAVELLER_TYPE_1") + ", " + t("TICKET_REDUCTION_2") + " >") > 0);
		Emulator.choose(t("TICKET_PASSWORD"));
		enter("secret");
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.choose(t("CMD_YES"));
		// Polls up to 10 s for the listener to catch the shop URL.
		for (int i = 0; i < 100 && shop[0] == null; i++) {
			Thread.sleep(100);
		}
		// The query carries both stations and ends with the 17:10 departure and the values set in
		// the profile.
		assertTrue(shop[0], shop[0].indexOf("/shop?start=8000101&ziel=8000103&time=") > 0 && shop[0].endsWith("1710&kl=1&n=1"));
		Emulator.waitFor(JourneyDetailScreen.class);
		// asking off again for the other tests
		Emulator.menu("REQ_CONF", SettingsScreen.class);
		// Choosing CNF_ASK again switches asking back off for the other tests.
		Emulator.choose(t("CNF_ASK"));
	}

	/** Picks start and destination from the station list and searches for now. */
	private static void search(String from, String to) throws Exception {
		Emulator.choose(t("CR_START"));
		station(from);
		Emulator.choose(t("CR_ZIEL"));
		station(to);
		Emulator.choose(t("CR_SEARCH"));
		// Waits for the overview, so callers can choose a journey row at once.
		Emulator.waitFor(ConnectionOverview.class);
	}

	/** Chooses the station of that very name from the station list. */
	private static void station(String name) throws Exception {
		ListScreen list = (ListScreen) Emulator.waitFor(StationChooser.class);
		for (int i = 0; i < list.getItemCount(); i++) {
			// Rows are compared trimmed and whole, so a name that only starts another, such as
			// Seedorf and Seedorf Hafen, picks the right one.
			if (Emulator.rowText(list.getItem(i)).trim().equals(name)) {
				list.setSelectedIndex(i);
				Emulator.command(t("CMD_OK"));
				Emulator.waitFor(ConnectionRequestForm.class);
				return;
			}
		}
		// The failure lists every row, to show which names the list held.
		throw new AssertionError("no station " + name + ": " + Emulator.rows());
	}

	/** The footer line of the current list, as drawn. */
	private static String footer() throws Exception {
		// footerItems is a private field, read as an array of cells whose first is the visible
		// footer.
		return Emulator.rowText(((TextCell[]) Emulator.field(Emulator.current(), "footerItems"))[0]).trim();
	}

	/** Types the text into the form's last field and confirms it. */
	private static void enter(String text) throws Exception {
		Form form = (Form) Emulator.waitFor(Form.class);
		((TextField) form.get(form.size() - 1)).setString(text);
		// Fires the list's OK command straight into the display, as pressing it would, and then
		// waits for the profile to return.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ListScreen.okCommand, form);
		Emulator.waitFor(TicketProfileScreen.class);
	}

	/** Dismisses the alert showing the text. */
	private static void dismiss(String text) throws Exception {
		Alert alert = (Alert) Emulator.waitFor(Alert.class);
		// Asserts the alert's text before dismissing it, so a wrong message fails here.
		assertEquals(text, alert.getString());
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
	}

	private static int minuteOfDay(long millis) {
		// Calendar.getInstance uses the default time zone set in start, so the result matches the
		// phone clock.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
