package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talnolor.j2me.Talnolor;

import org.junit.Test;

/** The startup job: resources, the bundled plan, and the start screen. */
public class StartupTest {

	@Test
	public void firstStartImportsTheBundledPlanOnceAndShowsTheStartScreen() throws Exception {
		Emulator.start();
		assertEquals(1, RecordCache.getStore("relationlist").size());
		assertTrue(StationChooser.findStation("Talstadt Hbf") != null);
		assertTrue(StationChooser.findStation("Bergheim") != null);

		// A second start with the same stamp imports nothing again.
		RecordCache relations = RecordCache.getStore("relationlist");
		relations.remove((String) relations.keys().nextElement());
		Object first = Emulator.current();
		Talnolor.showScreen(new SplashScreen());
		while (Emulator.current() == first) {
			Thread.sleep(50);
		}
		Emulator.waitFor(ConnectionRequestForm.class);
		assertEquals(0, RecordCache.getStore("relationlist").size());

		// The main menu is one command away.
		Emulator.command(LocalizedText.getText("CMD_BACK"));
		Emulator.waitFor(MainMenuScreen.class);
	}
}
