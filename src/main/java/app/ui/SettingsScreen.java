package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The settings of the main menu (REQ_CONF): home station, GPS receiver, font size, finger mode,
 * full-screen mode, asking before a connection, the calendar offset and the map cache. Every
 * setting is stored at once, so it survives a restart.
 */
public final class SettingsScreen extends ListScreen
		implements DirectionListener, CommandListener {

	private final Displayable back;

	private final TextCell homeItem;
	private final TextCell gpsItem;
	private final TextCell fontItem;
	private final CheckBoxItem fingerItem;
	private final CheckBoxItem fullScreenItem;
	private final CheckBoxItem askItem;
	private final TextCell offsetItem;
	private final TextCell mapCacheItem;

	private DateTimeEditor offsetEditor = null;

	/**
	 * @param back the screen Back returns to; may be null when the screen is only used to store
	 *             the home station.
	 */
	public SettingsScreen(Displayable back) {
		this.back = back;
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

		LocationItem home = loadHomeStation();
		homeItem = new TextCell(LocalizedText.getText("CNF_HOME"), home != null ? home.getName() : "");
		gpsItem = new TextCell(LocalizedText.getText("CNF_GPS"));
		fontItem = new TextCell(LocalizedText.getText("CNF_FONT"), fontName());
		fingerItem = createCheckBox("CNF_FINGER", TextCell.isFingerEnabled());
		fullScreenItem = createCheckBox("CNF_FULLSCREEN", MenuCanvas.isFullScreen());
		askItem = createCheckBox("CNF_ASK", ProgressScreen.isAskEnabled());
		offsetItem = new TextCell(LocalizedText.getText("CNF_PIMOFFSET"), offsetText());
		mapCacheItem = new TextCell(LocalizedText.getText("CNF_MAPCACHE"));

		Vector menu = new Vector();
		menu.addElement(homeItem);
		menu.addElement(gpsItem);
		menu.addElement(fontItem);
		// Finger mode stays off without a touch screen, whatever is stored.
		if (Talnolor.hasTouchScreen()) menu.addElement(fingerItem);
		menu.addElement(fullScreenItem);
		menu.addElement(askItem);
		// The offset applies to calendar entries, which need the PIM API.
		if (System.getProperty("microedition.pim.version") != null) menu.addElement(offsetItem);
		menu.addElement(mapCacheItem);
		TextCell[] items = new TextCell[menu.size()];
		menu.copyInto(items);
		setItems(items);
		setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("REQ_CONF")));
	}

	private static CheckBoxItem createCheckBox(String key, boolean checked) {
		CheckBoxItem item = new CheckBoxItem(LocalizedText.getText(key), "setting", key);
		if (checked) item.activate(true);
		return item;
	}

	private static boolean isChecked(CheckBoxItem item) {
		return ((String[])item.getData())[1].equals("1");
	}

	/**
	 * Font size 0 small, 1 medium, 2 large, as TextCell.getFontSize.
	 */
	private static String fontName() {
		return LocalizedText.getText("CNF_FONT_" + TextCell.getFontSize());
	}

	/**
	 * The stored calendar offset as a signed span, e.g. "-1:30".
	 */
	private static String offsetText() {
		long offset = TimeValue.getPimOffset();
		int minutes = (int)(Math.abs(offset) / 60000);
		return (offset < 0 ? "-" : "+") + LocalizedText.formatTime(minutes / 60 * 100 + minutes % 60, true);
	}

	/**
	 * The stored home station, or null when none is stored.
	 */
	public static LocationItem loadHomeStation() {
		RecordCache store = RecordCache.getStore("homestation");
		Enumeration names = store.keys();
		if (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			return LocationItem.deserialize(name, store.getString(name));
		}
		return null;
	}

	/**
	 * Stores the location as home station: the only record of store "homestation", under its
	 * name. Mode 6 comes from the station chooser opened here and returns to this screen; mode 1
	 * only stores.
	 */
	public final void onDirectionChosen(LocationItem location, int mode) {
		RecordCache store = RecordCache.getStore("homestation");
		store.clear();
		store.putString(location.getName(), location.serialize());
		homeItem.setNote(location.getName());
		if (mode == 6) Talnolor.showScreen(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == offsetEditor) {
			if (c == okCommand) {
				TimeValue.setPimOffset(offsetEditor.getValue().getMillis());
				offsetItem.setNote(offsetText());
			}
			Talnolor.showScreen(this);
			return;
		}
		if (c == backCommand) {
			Talnolor.showScreen(back);
			return;
		}
		if (c != okCommand) return;
		// Check boxes have already been toggled when OK arrives here.
		TextCell item = getSelectedItem();
		if (item == homeItem) {
			Talnolor.showScreen(new StationChooser(LocalizedText.getText("TMH_HOME_SELECT"),
					this, this, 6, loadHomeStation(), null, false));
		} else if (item == gpsItem) {
			Talnolor.showScreen(new GpsSettingsScreen(this, null, 0, false));
		} else if (item == fontItem) {
			// Steps small, medium, large and round again.
			TextCell.setFontSize((TextCell.getFontSize() + 1) % 3);
			fontItem.setNote(fontName());
			refreshItemStyles();
		} else if (item == fingerItem) {
			TextCell.setFingerEnabled(isChecked(fingerItem));
			refreshItemStyles();
		} else if (item == fullScreenItem) {
			// Stored for the next start, where SplashScreen reads it, and applied now; other
			// screens take the mode over when they are shown.
			Talnolor.saveFullScreen(isChecked(fullScreenItem));
			setFullScreen(isChecked(fullScreenItem));
		} else if (item == askItem) {
			ProgressScreen.setAskEnabled(isChecked(askItem));
		} else if (item == offsetItem) {
			offsetEditor = new DateTimeEditor(DateTimeEditor.MODE_DURATION,
					LocalizedText.getText("CNF_PIMOFFSET"), this, okCommand, backCommand);
			TimeValue offset = new TimeValue();
			offset.setMillis(TimeValue.getPimOffset());
			offsetEditor.setValue(offset);
			offsetEditor.setCommandListener(this);
			offsetEditor.addCommand(backCommand);
			offsetEditor.addCommand(okCommand);
			Talnolor.showScreen(offsetEditor);
		} else if (item == mapCacheItem) {
			MapCanvas.clearTileStores();
		}
	}
}
