package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import standin.StandInServer;

/**
 * Runs the MIDlet in headless MicroEmulator against the stand-in server and drives it as a user
 * does: commands from the menu, keys, and the selection of list rows. One MIDlet per test JVM.
 */
public final class Emulator {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		StandInServer.start(StandInServer.configPort());
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("microedition.pim.version", "1.0");
		File jad = File.createTempFile("talnolor", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Talnolor,/logo.png,de.talnolor.j2me.Talnolor\nMIDlet-Name: Talnolor\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Talnolor\n");
		w.close();
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"de.talnolor.j2me.Talnolor", "--propertiesjad", jad.getAbsolutePath()});
		waitFor(ConnectionRequestForm.class);
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Waits up to 15 s for a screen of the given class. */
	public static Displayable waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Displayable d = Talnolor.app == null ? null : Display.getDisplay(Talnolor.app).getCurrent();
			if (type.isInstance(d)) {
				Thread.sleep(100);
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getName() + ", showing " + current());
	}

	/** Fires the command with this label on the current screen, as the platform menu does. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Vector commands = commands(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (label.equals(c.getLabel())) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	public static boolean hasCommand(String label) throws Exception {
		Vector commands = commands(current());
		for (int i = 0; i < commands.size(); i++) {
			if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
				return true;
			}
		}
		return false;
	}

	/** The commands of the app's menu, or of a native screen (a Form) as the platform keeps them. */
	private static Vector commands(Displayable d) throws Exception {
		if (d instanceof MenuCanvas) {
			Field f = MenuCanvas.class.getDeclaredField("commands");
			f.setAccessible(true);
			return (Vector) f.get(d);
		}
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/** Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE...). */
	public static void key(int gameAction) throws Exception {
		keyCode(((Canvas) current()).getKeyCode(gameAction));
	}

	public static void keyCode(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(50);
	}

	/** Presses the key of each character in turn, e.g. "777733" types "se" on the keypad. */
	public static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			keyCode(keys.charAt(i));
		}
	}

	/** Types a time ("0900") into the time editor a time dialog button opens, and confirms it. */
	public static void time(String button, String hhmm) throws Exception {
		waitFor(TimeDialog.class);
		choose(t(button));
		waitFor(DateTimeEditor.class);
		type(hhmm);
		key(Canvas.FIRE);
	}

	/** Starts if need be and shows a fresh start screen. */
	public static void startScreen() throws Exception {
		start();
		Talnolor.showScreen(Talnolor.createStartScreen());
		waitFor(ConnectionRequestForm.class);
	}

	/** Shows a new main menu, chooses the entry with the text of this key and waits for its screen. */
	public static void menu(String key, Class screen) throws Exception {
		Talnolor.showScreen(new MainMenuScreen());
		waitFor(MainMenuScreen.class);
		choose(t(key));
		waitFor(screen);
	}

	/** Moves the selection to the first row whose text contains the given text and presses OK. */
	public static void choose(String text) throws Exception {
		select(text);
		command(t("CMD_OK"));
	}

	public static void select(String text) throws Exception {
		ListScreen list = (ListScreen) current();
		for (int i = 0; i < list.getItemCount(); i++) {
			if (rowText(list.getItem(i)).indexOf(text) >= 0) {
				list.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError("no row " + text + " on " + list + ": " + rows());
	}

	public static String rows() {
		return rows((ListScreen) current());
	}

	public static String rows(ListScreen list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.getItemCount(); i++) {
			sb.append(rowText(list.getItem(i))).append(" | ");
		}
		return sb.toString();
	}

	/** Waits up to 30 s for a list showing a row that contains the text; returns its rows. */
	public static String waitRows(String text) throws Exception {
		String rows = "";
		for (int i = 0; i < 600; i++) {
			Displayable d = current();
			if (d instanceof ListScreen && (rows = rows((ListScreen) d)).indexOf(text) >= 0) {
				Thread.sleep(100);
				return rows;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no row " + text + " on " + current() + ": " + rows);
	}

	/** The row's lines and note, as drawn. */
	static String rowText(TextCell cell) {
		StringBuffer sb = new StringBuffer();
		try {
			Field f = TextCell.class.getDeclaredField("lines");
			f.setAccessible(true);
			String[] lines = (String[]) f.get(cell);
			for (int j = 0; lines != null && j < lines.length; j++) {
				sb.append(lines[j]).append(' ');
			}
			f = TextCell.class.getDeclaredField("note");
			f.setAccessible(true);
			if (f.get(cell) != null) {
				sb.append(f.get(cell));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The key of the stored plan of the relation (or departure board) in "relationlist", or null. */
	public static String relation(String from, String to) {
		Enumeration keys = RecordCache.getStore("relationlist").keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(from + "\n" + to + "\n")) {
				return key;
			}
		}
		return null;
	}

	/** The stored GPS receiver as the GPS settings screen, opened from the settings, heads it. */
	public static String storedReceiver() throws Exception {
		choose(t("CNF_GPS"));
		String[] labels = (String[]) field(waitFor(GpsSettingsScreen.class), "labels");
		return labels[0] + labels[1];
	}

	/** A field of the object, declared in its class or a superclass. */
	public static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static String t(String key) {
		return LocalizedText.getText(key);
	}

	private Emulator() {
	}
}
