/*
 * Builds the main menu, whose entries depend on which servers Talnolor reports, and turns the OK
 * command into the screen for the selected entry. Quit opens a confirm screen, and the answer
 * comes back through onConfirm. onDirectionChosen handles a location picked for the local-info or
 * departure entry, telling the two apart by the menu's current selection.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MainMenuScreen extends ListScreen
		implements SettingsListener, DirectionListener, CommandListener {
	
	private final TextCell homeItem;
	private final TextCell routeItem;
	private final TextCell favoritesItem;
	private final TextCell localItem;
	private final TextCell settingsItem;
	private final TextCell infoItem;
	private final TextCell departureItem;
	
	private final Command quitCommand =
		new Command(LocalizedText.getText("CMD_QUIT"), Command.EXIT, 1);
	
	/**
	 * Initializes the main menu.
	 */
	public MainMenuScreen() {
		//Commands eintragen
		clearCommands();
		// The default commands are cleared first so that only OK and quit stay on this screen.
		addCommand(ListScreen.okCommand);
		addCommand(quitCommand);
		super.setCommandListener(this);
		
		// All seven items are created whether or not their server exists, so every final field is
		// set for the identity checks in commandAction. An item left out of the menu can never be
		// selected.
		routeItem = createMenuItem("CR_TITEL", "VERB");
		departureItem = createMenuItem("ANAB_TITLE", "ANAB");
		favoritesItem = createMenuItem("FAVORITEN", "FAV");
		localItem = createMenuItem("REQ_LOCAL", "LOC");
		settingsItem = createMenuItem("REQ_CONF", "SET");
		infoItem = createMenuItem("REQ_INFO", "HELP");
		homeItem = createMenuItem("REQ_HOME", "HOME");

		// Route and favorites are always listed and settings and info always come last. Local,
		// home and departures are only listed when their servers are available.
		Vector menu = new Vector();
		menu.addElement(routeItem);
		menu.addElement(favoritesItem);
		if (Talnolor.hasLocationServer()) menu.addElement(localItem);
		if (Talnolor.hasP2wOrTalnolorServer()) menu.addElement(homeItem);
		if (Talnolor.hasAbfahrtstafelServer() || Talnolor.hasEzServer()) {
			menu.addElement(departureItem);
		}
		menu.addElement(settingsItem);
		menu.addElement(infoItem);
		// The Vector is copied into an array because setItems is given a TextCell array.
		TextCell[] items = new TextCell[menu.size()];
		menu.copyInto(items);
		setItems(items);
		
		TextCell status = new TextCell(new Icon(Talnolor.logoImage),
				LocalizedText.getText("REQ_TITLE"));
		setHeaderItem(status);
		status.setRightElement(null);
	}
	
	/**
	 * Each item's help text is looked up under the key plus "_HELP", for example "CR_TITEL" gives
	 * "CR_TITEL_HELP".
	 */
	private static TextCell createMenuItem(String key, String iconName) {
		Icon icon = new Icon("menu", iconName);
		return new TextCell(icon,
				LocalizedText.getText(key),
				LocalizedText.getText(key+"_HELP"));
	}

	/**
	 * Items are compared by reference, so each branch matches the exact field object that was
	 * added to the menu.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == quitCommand) {
			// This is the only confirm dialog raised here, with id 0, and its answer arrives in
			// onConfirm.
			Talnolor.showScreen(new ConfirmScreen(this, 
					LocalizedText.getText("ASK_QUIT"), 
					0));
		} else if (c == ListScreen.okCommand) {
			TextCell item = getSelectedItem();
			if (item == null) {
				//NOP
			} else if (item == routeItem) { 
				Display.getDisplay(Talnolor.app).setCurrent(new ConnectionRequestForm());
			} else if (item == localItem) {
				LocationItem startItem = new LocationItem();
				startItem.setType(98);
				Talnolor.showScreen(new LocationInfoScreen(startItem, this));
			} else if (item == settingsItem) {
				Display.getDisplay(Talnolor.app).setCurrent(new SettingsScreen(this));
			} else if (item == homeItem) {
				(new ConnectionRequestForm()).showRouteHome();
			} else if (item == infoItem) {
				Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("REQ_INFO"),
							Talnolor.app.getAppProperty("MIDlet-Name") + " R" +
							Talnolor.getVersion() + "\n" + 
							"Release 5.28.XA.R7.60.t\n\n" + 
							LocalizedText.getText("TALNOLOR_INFO_ABOUT"),
							this));
			} else if (item == favoritesItem) {
				Talnolor.showScreen(new FavoritesScreen(this));
			} else if (item == departureItem) {
				Talnolor.showScreen(new DepartureScreen(this));
			}
		}
	}

	public final void onDirectionChosen(LocationItem item, int direction) {
		// Which flow the chosen location belongs to is read from the menu entry that is still
		// selected.
		if (getSelectedItem().equals(localItem)) {
			StationChooser s 
				= new StationChooser(this, this, 0, item);
			//item wird in s übernommen
			item = LocationInfoScreen.resolveLocation(item, s, this, 0);
			// A null result means nothing is shown and the current screen stays as it is.
			if (item == null) return;
			LocationInfoScreen i = new LocationInfoScreen(item, s);
			Display.getDisplay(Talnolor.app).setCurrent(i);
		} else if (getSelectedItem().equals(departureItem) && item!=null) {
			StationChooser s = new StationChooser(this, this, 0, item,
					new int[] {1});
			Display.getDisplay(Talnolor.app).setCurrent(
					new ResultListScreen(item, s));
		}
	}
	
	/**
	 * The id is ignored because only the quit dialog reports back here. Yes exits the app, and no
	 * shows the menu again.
	 */
	public final void onConfirm(boolean yes, int id) {
		if (yes) Talnolor.app.exitApp(); //Exit
		else Talnolor.showScreen(this); //Cancel
	}
}
