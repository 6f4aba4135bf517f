/*
 * Drives the app through the emulator to check the main menu: each entry opens its screen, the
 * settings survive a restart, the info link reaches the platform's message listener, full-screen
 * mode still types on the touch keypad, and the quit question works. The helpers menu and open
 * bring a known MainMenuScreen back before each step. The helper checked reads a row's tick from
 * its data. The tests share the app's stored state. NAME_ASCENDING fixes their order: the main
 * menu test expects no home station yet, and the quit test, sorted last, ends the MIDlet after the
 * others.
 */
package app.ui;

import static app.ui.Emulator.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu jobs: its entries, the settings, the info screen and quitting (which runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuSettingsTest {

	/**
	 * Starts from the start screen and leaves it with the back command, so each test begins on a
	 * MainMenuScreen; the cast holds because waitFor is asked for that class.
	 */
	private static MainMenuScreen menu() throws Exception {
		Emulator.startScreen();
		Emulator.command(t("CMD_BACK"));
		return (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class);
	}

	/** Picks a row with FIRE, which also works in full-screen mode where the platform menu is gone. */
	private static void press(String row) throws Exception {
		Emulator.select(row);
		// FIRE acts on whatever row is selected, so the select before it must not be dropped.
		Emulator.key(Canvas.FIRE);
	}

	/**
	 * Shows the given menu again first, so an entry can be opened whatever screen the previous
	 * step left, then returns the screen once it is of the expected class.
	 */
	private static Displayable open(MainMenuScreen menu, String entry, Class screen) throws Exception {
		Talnolor.showScreen(menu);
		Emulator.waitFor(MainMenuScreen.class);
		Emulator.choose(t(entry));
		return Emulator.waitFor(screen);
	}

	private static boolean checked(String row) throws Exception {
		ListScreen list = (ListScreen) Emulator.current();
		Emulator.select(row);
		// The tick is the second element of the selected row's String[] data, "1" meaning on; the
		// current screen must be a ListScreen, and the row is selected first.
		return "1".equals(((String[]) list.getSelectedItem().getData())[1]);
	}

	@Test
	public void fullScreenKeypadTypesTheTappedKey() throws Exception {
		Displayable settings = open(menu(), "REQ_CONF", SettingsScreen.class);
		// Choosing the entry turns full screen on; the finally block turns it off again, so later
		// tests see the normal mode, as the closing assertFalse checks.
		Emulator.choose(t("CNF_FULLSCREEN"));
		try {
			Emulator.startScreen();
			press(t("CR_START"));
			StationChooser chooser = (StationChooser) Emulator.waitFor(StationChooser.class);
			// The keypad lies below the list; a tap at its top right, on the 176 pixel wide screen,
			// is 3: "d".
			MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(chooser.getWidth() - 1, chooser.getHeight() + 1);
			// A press and release at the same point make one tap.
			MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(chooser.getWidth() - 1, chooser.getHeight() + 1);
			// The list then holds only the stations matching the typed key, between the accept row
			// and the search row.
			assertEquals(t("ACCEPT") + "  | Seedorf  | Seedorf Hafen  | Talstadt Hbf  | Talstadt Nord  | Waldau  | " + t("SE_TITLE") + "  | ",
					Emulator.waitRows(t("ACCEPT")));
		} finally {
			Talnolor.showScreen(settings);
			Emulator.waitFor(SettingsScreen.class);
			press(t("CNF_FULLSCREEN"));
		}
		assertFalse(MenuCanvas.isFullScreen());
	}

	@Test
	public void infoShowsNameAndVersionAndOpensItsLink() throws Exception {
		MainMenuScreen menu = menu();
		// A Vector, since the listener is called from another thread and Vector's methods are
		// synchronized.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.addElement(title + " " + text);
			}
		});
		open(menu, "REQ_INFO", LinkScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("Talnolor R1.0.0") >= 0);
		Emulator.choose("www.talnolor.example/help");
		// Polls at most 100 times 50 ms, about 5 seconds, until the link has been reported as a
		// message.
		for (int i = 0; i < 100 && messages.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(messages.toString(), messages.toString().indexOf("http://www.talnolor.example/help") >= 0);
		Emulator.command(t("CMD_BACK"));
		Emulator.waitFor(MainMenuScreen.class);
	}

	@Test
	public void mainMenuOpensEachEntry() throws Exception {
		MainMenuScreen menu = menu();
		open(menu, "CR_TITEL", ConnectionRequestForm.class);
		open(menu, "FAVORITEN", FavoritesScreen.class);
		open(menu, "REQ_LOCAL", LocationInfoScreen.class);
		open(menu, "ANAB_TITLE", DepartureScreen.class);
		// The departure screen leads back to the menu as well.
		Emulator.choose(t("REQ_TITLE"));
		Emulator.waitFor(MainMenuScreen.class);
		open(menu, "REQ_CONF", SettingsScreen.class);
		// Without a home station the route home asks for one first.
		open(menu, "REQ_HOME", StationChooser.class);
		Emulator.choose("Bergheim");
		Emulator.waitFor(ConnectionRequestForm.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("Bergheim") >= 0);
		// Once stored, the route home goes straight to the form.
		open(menu, "REQ_HOME", ConnectionRequestForm.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf("Bergheim") >= 0);
	}

	@Test
	public void settingsAreStoredAndReadBackAfterARestart() throws Exception {
		MainMenuScreen menu = menu();
		open(menu, "REQ_CONF", SettingsScreen.class);
		Emulator.choose(t("CNF_HOME"));
		Emulator.waitFor(StationChooser.class);
		Emulator.choose("Talstadt Hbf");
		Emulator.waitFor(SettingsScreen.class);
		// A stored receiver, the location API, which here reports a set position.
		System.setProperty("standin.location.lat", "50.1");
		System.setProperty("standin.location.lon", "8.6");
		// Saved after the properties are set, since the location provider throws LocationException
		// while they give no position.
		GpsSettingsScreen.saveGpsSettings(1, t("GPS_ACT"), "");
		// One choice moves the font on; after the restart the row must read CNF_FONT_2.
		Emulator.choose(t("CNF_FONT"));
		// Finger mode starts on for a touch screen; asking starts off.
		assertTrue(checked(t("CNF_FINGER")));
		Emulator.choose(t("CNF_FINGER"));
		Emulator.choose(t("CNF_ASK"));
		Emulator.choose(t("CNF_PIMOFFSET"));
		Emulator.waitFor(DateTimeEditor.class);
		// The typed digits and # are read back after the restart as -1:30.
		Emulator.type("0130#");
		Emulator.command(t("CMD_OK"));
		Emulator.waitFor(SettingsScreen.class);
		// Creates a tile store so that the map-cache entry has something to delete; the next
		// assertion checks that it is gone.
		RecordStore.openRecordStore("tilestore1", true).closeRecordStore();
		Emulator.choose(t("CNF_MAPCACHE"));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("tilestore1"));
		Emulator.choose(t("CNF_FULLSCREEN"));

		// A new SplashScreen runs start-up again, so what is asserted below comes from storage;
		// with full screen on, rows are picked with press.
		Talnolor.showScreen(new SplashScreen());
		Emulator.waitFor(ConnectionRequestForm.class);
		assertTrue(MenuCanvas.isFullScreen());
		press(t("REQ_TITLE"));
		Emulator.waitFor(MainMenuScreen.class);
		press(t("REQ_CONF"));
		Emulator.waitFor(SettingsScreen.class);
		String rows = Emulator.rows();
		assertTrue(rows, rows.indexOf(t("CNF_HOME") + " Talstadt Hbf") >= 0);
		assertTrue(rows, rows.indexOf(t("CNF_FONT") + " " + t("CNF_FONT_2")) >= 0);
		assertTrue(rows, rows.indexOf(t("CNF_PIMOFFSET") + " -1:30") >= 0);
		assertFalse(checked(t("CNF_FINGER")));
		assertTrue(checked(t("CNF_ASK")));
		assertTrue(checked(t("CNF_FULLSCREEN")));
		// Turns full screen off, and a further restart checks that the off state is stored too.
		press(t("CNF_FULLSCREEN"));
		Talnolor.showScreen(new SplashScreen());
		Emulator.waitFor(ConnectionRequestForm.class);
		assertFalse(MenuCanvas.isFullScreen());
		Emulator.menu("REQ_CONF", SettingsScreen.class);
		assertEquals(t("GPS_LOC") + ": " + t("GPS_ACT"), Emulator.storedReceiver());
	}

	@Test
	public void theQuitQuestionReturnsOnNoAndEndsTheMidletOnYes() throws Exception {
		MainMenuScreen menu = menu();
		Emulator.command(t("CMD_QUIT"));
		Emulator.waitFor(ConfirmScreen.class);
		assertTrue(Emulator.rows(), Emulator.rows().indexOf(t("ASK_QUIT")) >= 0);
		Emulator.command(t("CMD_ABORT"));
		// Abort must return to the very same menu instance.
		assertEquals(menu, Emulator.waitFor(MainMenuScreen.class));
		MIDlet app = (MIDlet) Talnolor.app;
		Emulator.command(t("CMD_QUIT"));
		Emulator.waitFor(ConfirmScreen.class);
		Emulator.command(t("CMD_YES"));
		// The MIDlet's private destroyed flag is read by reflection, as the test has no other view
		// of whether CMD_YES ended it.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(app));
	}
}
