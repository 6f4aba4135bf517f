/*
 * Builds a menu screen for a departure announcement with four cells: create, products, direction
 * and free text. Products are edited in a shared TextEditor that reports back through onConfirm.
 * The direction comes from a StationChooser through onDirectionChosen, and the text comes from a
 * Form whose OK and back commands also land in commandAction. showNotify copies the current
 * choices into the cell notes whenever the screen reappears. startSearch turns station, summary,
 * direction and text into a JourneyKey and starts a TripSearchTask that returns to the previous
 * screen.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A screen that offers configuration of products, a route direction,
 * and an additional message for departure announcements.
 */
public final class DepartureAnnouncementScreen
extends ListScreen
implements SettingsListener, DirectionListener, CommandListener {

	/**
	 * Origin of the journey key built in startSearch.
	 */
	private LocationItem station; 
	/**
	 * Target of back on this screen, also handed to TripSearchTask as the screen to return to.
	 */
	private Displayable previousScreen;
	/**
	 * onConfirm only reacts to cmd 0, the same number this screen passes when it creates the
	 * editor.
	 */
	private TextEditor editor;
	
	private TextCell createItem = new TextCell(LocalizedText.getText("AN_AB_CREATE"),
			LocalizedText.getText("AN_AB_CREATE_HELP"));
	private TextCell productsItem = new TextCell(LocalizedText.getText("CR_PROD"));
	/**
	 * products is the editor's raw selection, restored before each edit; productCode becomes the
	 * key's remark; summary is the products note and part of the description.
	 */
	private String products = "", productCode = "", summary = "";
	private TextCell directionItem = new TextCell(LocalizedText.getText("AN_AB_DIRECTION"),
			LocalizedText.getText("AN_AB_DIRECTION_HELP"));
	/**
	 * Null means no direction chosen; showNotify, the reset command and startSearch all test for
	 * it.
	 */
	private LocationItem direction = null;
	private TextCell textItem = new TextCell(LocalizedText.getText("AN_AB_TEXT"),
			LocalizedText.getText("AN_AB_TEXT_HELP"));
	private String text = "";
	/**
	 * Set only while the text form is on display, so commandAction can tell the form's OK and back
	 * from this screen's own.
	 */
	private Form textForm = null;
	private Command createCommand = new Command(LocalizedText.getText("AN_AB_CREATE"), Command.SCREEN, 3);
	private Command resetProductsCommand = new Command(LocalizedText.getText("AN_AB_RESET_PRODUCTS"), Command.SCREEN, 4),
	resetDirectionCommand = new Command(LocalizedText.getText("AN_AB_RESET_DIRECTION"), Command.SCREEN, 5),
	resetTextCommand = new Command(LocalizedText.getText("AN_AB_RESET_TEXT"), Command.SCREEN, 6);
	
	public DepartureAnnouncementScreen(LocationItem conn, Displayable previousScreen) {
		this.station = conn;
		this.previousScreen = previousScreen;
		addCommand(okCommand);
		addCommand(backCommand);
		addCommand(createCommand);
		addCommand(resetProductsCommand);
		addCommand(resetDirectionCommand);
		addCommand(resetTextCommand);
		setCommandListener(this);
		
		TextCell titleItem = new TextCell(LocalizedText.getText("ANAB_TITLE1"));
		titleItem.setLeftElement(new Icon(Talnolor.logoImage));
		setHeaderItem(titleItem);
		setItems(new TextCell[] {
			createItem, productsItem, directionItem, textItem
		});

		// The editor starts empty, so the products only get a preset when the config holds the
		// ANAB_DEF entry.
		editor = new TextEditor(this, 0, false);
		editor.setState("");
		if (Talnolor.config.containsKey("ANAB_DEF"))
			editor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
		// Read after setProducts so the stored values include any preset.
		products = editor.getSelection();
		summary = editor.toString();
		productCode = editor.getProductCode();
	}
	
	/** Handles the commands of this screen and of the text form */
	public void commandAction(Command command, Displayable d) {
		if(command.equals(backCommand)) {
			// Back on this screen leaves it; back on the text form only closes the form.
			if(d.equals(this)) {
				Display.getDisplay(Talnolor.app).setCurrent(previousScreen);
				return;
			}
			// The form is dropped without reading its field, so the typed text is discarded and
			// the old text stays.
			if(d.equals(textForm)) {
				// drop form .. update display
				textForm = null;
				Display.getDisplay(Talnolor.app).setCurrent(this);
				return;
			}
		} else if(command.equals(okCommand)) {
			// OK button selected
			if (d.equals(textForm)) {
				// this is ALWAYS the text form
				text = ((TextField) textForm.get(0)).getString();
				// The field was read above before the reference is cleared; the form can only be
				// reached again through the text cell.
				textForm = null;
				Display.getDisplay(Talnolor.app).setCurrent(this);
				return;
			}
			// OK with no selected cell does nothing.
			if (getSelectedItem() == null) {
				return;
			}
			if (getSelectedItem().equals(createItem)) {
				// create button
				startSearch();
				return;
			}
			if (getSelectedItem().equals(productsItem)) {
				// edit products
				editor.setState(products);
				// setState(products) reloads the last confirmed selection, and onConfirm copies
				// values only when state is true, so cancelling keeps the old products.
				Display.getDisplay(Talnolor.app).setCurrent(editor);
				return;
			}
			if (getSelectedItem().equals(directionItem)) {
				// choose direction
				Display.getDisplay(Talnolor.app).setCurrent(new StationChooser(LocalizedText.getText("SL_CHOOSE_DIR"),
						this, this, 0, direction, new int[] { 1 }));
				return;
			}
			if (getSelectedItem().equals(textItem)) {
				// set text
				textForm = new Form(LocalizedText.getText("AN_AB_TEXT"));
				// The field starts with the current text and accepts up to 100 characters of any
				// kind.
				TextField tf = new TextField(LocalizedText.getText("MAP_TEXT"), text, 100, TextField.ANY);
				tf.setMaxSize(tf.getMaxSize());
				textForm.append(tf);
				textForm.addCommand(okCommand);
				textForm.addCommand(backCommand);
				textForm.setCommandListener(this);
				Display.getDisplay(Talnolor.app).setCurrent(textForm);
				return;
			}
		} else {
			// menu commands
			if (command.equals(resetProductsCommand)) {
				// Repeats the constructor's setup, so a reset restores the ANAB_DEF preset rather
				// than an empty selection.
				editor.setState("");
				if(Talnolor.config.containsKey("ANAB_DEF"))
					editor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
				products = editor.getSelection();
				productCode = editor.getProductCode();
				summary = editor.toString();
				// The note is set here and repainted at once, since the screen stays shown and
				// showNotify does not run.
				productsItem.setNote(summary);
				repaint();
				return;
			}
			if (command.equals(resetDirectionCommand)) {
				direction = null;
				directionItem.setNote(LocalizedText.getText("AN_AB_DIRECTION_HELP"));
				repaint();
				return;
			}
			if (command.equals(resetTextCommand)) {
				text = "";
				textItem.setNote(LocalizedText.getText("AN_AB_TEXT_HELP"));
				repaint();
				return;
			}
			if (command.equals(createCommand)) {
				// create button
				startSearch();
				return;
			}
		}
	}

	/**
	 * Invoked when the product editor is closed;
	 * takes over its values if they were confirmed.
	 */
	public void onConfirm(boolean state, int cmd) {
		// The current screen is restored for both confirm and cancel; only a confirm copies the
		// editor values.
		if (cmd == 0) {
			if (state) {
				products = editor.getSelection();
				productCode = editor.getProductCode();
				summary = editor.toString();
			}
			Display.getDisplay(Talnolor.app).setCurrent(this);
		}
	}


	
	/**
	 * cmd is ignored; the direction note is refreshed by showNotify when this screen is shown
	 * again.
	 */
	public void onDirectionChosen(LocationItem location, int cmd)
	{
		direction = location;
		Display.getDisplay(Talnolor.app).setCurrent(this);
	}


	/**
	 * Invoked when the screen is shown ..
	 * updates the notes of the input items.
	 */
	protected void showNotify() {
		super.showNotify();
		// Runs on every return from the editor, chooser or text form, so the notes always show the
		// latest values.
		productsItem.setNote(summary);
		if(direction != null) {
			directionItem.setNote(direction.getName());
		}
		else {
			directionItem.setNote(LocalizedText.getText("AN_AB_DIRECTION_HELP"));
		}
		// An empty text shows the help note instead of a blank one.
		if((text == null) || text.equals("")) {
			textItem.setNote(LocalizedText.getText("AN_AB_TEXT_HELP"));
		}
		else {
			textItem.setNote(text);
		}
	}

	
	/**
	 * Builds a description of the announcement from the users input
	 * and starts the search for it.
	 */
	private void startSearch() {
		// Example: summary "Bus", direction named "Main St", empty text gives "<label>: Bus,
		// <direction label> Main St"; with no summary the comma before the direction is left out.
		LocationItem org = station;
		StringBuffer cmd = new StringBuffer();
		// The description always starts with the departures label and ": ", followed by summary,
		// direction and text, e.g. "<label>: <summary>, <direction label> <name>".
		String l = cmd.append(LocalizedText.getText("AN_AB_ABFAHRTEN")).append(": ").toString();
		// The buffer is cleared and refilled with the prefix only, so l.length() marks where the
		// prefix ends.
		cmd.setLength(0);
		cmd.append(l);

		// insert description of selected services
		if(summary.length() > 0)
			cmd.append(summary);

		if(direction != null) {
			// A separator is added only if something already follows the prefix.
			if(cmd.length() > l.length()) {
				cmd.append(", ");
			}
			cmd.append(LocalizedText.getText("AN_AB_DIRECTION"));
			cmd.append(' ');
			cmd.append(direction.getName());
		}
		
		// append custom text, if set
		if(text.length() > 0) {
			if(cmd.length() > l.length()) {
				cmd.append(", ");
			}
			cmd.append(LocalizedText.getText("MAP_TEXT"));
			cmd.append(' ');
			cmd.append(text);
		}

		// The description is the key's second argument; the product code and the raw custom text
		// travel separately as remark and label.
		JourneyKey jk = new JourneyKey(org, cmd.toString(), null);
		jk.setRemark(productCode);
		jk.setLabel(text);
		// The chosen direction becomes the only intermediate location; without one, none is set.
		if (direction != null)
			jk.setIntermediates(new LocationItem[] { direction });

		// dispatch route query
		new TripSearchTask(jk, previousScreen, 20);
	}
}
