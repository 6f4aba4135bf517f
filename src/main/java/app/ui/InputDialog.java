package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Text cell whose value lives in the inherited data and whose visible note is built from
 * displayText; selecting it opens a station chooser in mode 3, otherwise a full-screen text form.
 */
public class InputDialog extends TextCell implements DirectionListener, 
		CommandListener {
	//Suffix, der anzuzeigenden Daten
	private String suffix = "";
	
	/**
	 * Dieser Boolean merkt sich, ob Daten Hinten angefügt werden sollen
	 */
	private boolean hasSuffix = false;
	private boolean refreshPending = false;
	private String label2;
	private int constraints;
	
	private Displayable returnScreen;
	private String lastInput = "";
	private Form form;
	private TextField textField;
	private Command backCommand =
		new Command(LocalizedText.getText("CMD_BACK"),Command.BACK,1);
	private Command okCommand =
		new Command(LocalizedText.getText("CMD_OK"),Command.OK,0);
	private final String defaultText = LocalizedText.getText("DEFINITTEXT");
	private String placeholder = defaultText;

	/** mode=0: normale Texteingabe
	 * mode=1: Zahleneingabe 
	 * mode=2: Passworteingabe 
	 * mode=3: Stationseingabe
	 * mode=4: Datumseingabe
	 * mode=5: Zeiteingabe*/
	int mode;
	private boolean showingDefault = false;
	protected String displayText = "";

	int[] choices = null;
	
	/**
	 * applyInput runs before updateText so displayText already matches the value and updateText
	 * only has to set the note.
	 */
	public InputDialog(String label, String hint, String value,
			int type, int constraints, Displayable returnScreen) {
		this(label, type);
		this.returnScreen = returnScreen;//Bildschirm, der danach betreten wird
		super.hint = hint;
		this.constraints = constraints;
		applyInput(value);
		updateText(value == null ? "" : value);
	}

	protected InputDialog(String label, int type) {
		super(label);
		label2 = label;
		mode = type;

		String icon = "DETAIL";
		if (type==3) icon = "LISTE";
		if (type==4) icon = "CALENDAR";
		if (type==5) icon = "TIME";
		Icon leftIcon = null;
		try {
			leftIcon = new Icon("buttons", icon);
		} catch (Exception e) {/*NOP*/}
		setLeftElement(leftIcon);
	}

	/**
	 * A pending focus change wins: only the cursor is adjusted and data is ignored, so data must
	 * be non-null only when no refresh is pending. Date and time modes are framed as "< ... >" and
	 * never get the suffix.
	 */
	public final void updateText(String data) {
		if (refreshPending) updateCursor();
		else if (!data.equals(displayText)) applyInput(data);

		if (mode==4 || mode==5) {
			super.setNote("< " + displayText + " >");
		} else {
			if (hasSuffix) super.setNote(displayText + suffix);
			else super.setNote(displayText);
		}
		refreshPending = false;
	}
	
	/**
	 * The suffix is dropped on every new input until setSuffix is called again, and the default
	 * text itself is never stored as data.
	 */
	protected void applyInput(String data) {
		hasSuffix = false;
		if (data==null) data = "";
		if (!data.equals(defaultText)) setData(data);
		if (data.equals("")) {
			displayText = placeholder;
			lastInput = data;
			//Wenn Mode stimmt, wird der Platzhalter gesetzt
			if (mode == 3 && !placeholder.equals(defaultText)) {
				setData(placeholder);
				displayText = placeholder;
				showingDefault = true;
			}
		} else {
			if (mode==2) {
				//Passwortmode (sternchen)
				//wenn der Text sich nur um eins verändert hat, wird zuerst der
				//letzte Buchstabe angezeigt, um die Eingabe kontrollieren zu
				//können
				if (data.length()>0 && !data.equals(lastInput) &&
						data.length()>=lastInput.length()) {
					// Shows the newest character while typing forward, e.g. lastInput "ab", data
					// "abc" gives "**c"; deleting or repeating gives all stars.
					displayText = stars(data.length()-1)+
									data.charAt(data.length()-1);
					lastInput = data;
				} else {
					displayText = stars(data.length());
					lastInput = data;
				}	
			} else {
				displayText = data;
			}
		}
		//Falls ein echter Text hinzugefügt wurde, wird das anzeigen des
		//Platzhalters deaktiviert
		if (!displayText.equals(placeholder) && mode == 3) {
			showingDefault = false;
		}
	}
	/**
	 * setzt einen Cursor (<) in den InputDialog, wenn er den Fokus hat und
	 * keiner gesetzt ist.
	 * Oder entfernt ihn, wenn der InputDialog den Fokus verloren hat.
	 */
	protected void updateCursor() {
		// The cursor "<" is added at most once; empty data shows only the cursor, and a
		// placeholder never gets one.
		if (super.focused && displayText.indexOf("<")==-1) {
			if (((String)super.data).length() == 0) {
				displayText = "<";
				return;
			} else if (!showingDefault) {
				displayText += "<";
			}
		} else if (!super.focused) {
			hasSuffix = false;
			// After focus is lost a password always shows eight stars, hiding its real length.
			if (mode == 2 && ((String)super.getData()).length() != 0) {
				//Sternchenausgabe im Passwortmode
				displayText = stars(8);
			} else if (displayText.indexOf("<")!=-1) {
				displayText = displayText.substring(0, 
						displayText.indexOf("<"));
			}
			if (displayText.length() == 0) {
				//Platzhalter setzen
				displayText = placeholder;
			}
		}
	}

	public void activate(boolean force) {
		if (mode == 3) {
			// Stays 0 when the label is not a number.
			int nummer = 0;
			try {
				//Das Label kann die Nummer des Eingabefeldes enthalten
				nummer = Integer.parseInt(getLabel());
			} catch (Exception e) {/*NOP*/}
			//Suchfenster wird aufgerufen
			MultiTapTextScreen next = new StationChooser(label2, 
					returnScreen, this, nummer, 
					StationChooser.findStation((String)super.data), choices);
			//Nur eine echte Eingabe wird übernommen, nicht der Platzhalter
			if (!showingDefault) next.setText((String)super.getData());
			Talnolor.showScreen(next);
		} else {//mode!=3
			// Cleared so the next password change is compared against an empty previous value.
			resetLastInput();
			form = new Form("");
			form.setCommandListener(this);
			if (mode == 2) {
				// The password field starts empty, so confirming replaces the stored password
				// instead of editing it.
				textField = new TextField(label2, "", constraints,
						TextField.PASSWORD);
			} else if (mode == 1) {
				textField = new TextField(label2, (String)super.data, 
						constraints, TextField.NUMERIC);
			} else {
				textField = new TextField(label2, (String)super.data, 
						constraints, TextField.ANY);
			}
			form.append(textField);			
			form.addCommand(backCommand);	
			form.addCommand(okCommand);
			Display.getDisplay(Talnolor.app).setCurrent(form);
		}
	}

	private static String stars(int nummer) {
		String sterne = "";
		for (int j=0; j<nummer; j++) sterne = sterne + "*";
		return sterne;
	}

	public void commandAction(Command c, Displayable d) {
		if (c ==  backCommand && d == form) {
			Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
			return;
		}
		if (c ==  okCommand && d == form) {
			// Newlines become spaces and the ends are trimmed before storing.
			String input = textField.getString().replace('\n',' ').trim();
			if (mode == 2 && input.length() != 0) {
				displayText = stars(8);
			} else {
				displayText = input;
			}
			setData(input);
			Display.getDisplay(Talnolor.app).setCurrent(returnScreen);

			return;
		}
	}

	public void resetLastInput() {
		lastInput = "";
	}
	
	public final void reset() {
		showingDefault = false;
		placeholder = defaultText;
	}
	
	public String getDisplayText() {
		// Drops the last character if it is the cursor.
		if (!showingDefault && displayText.length() > 0) {
			//der Cursor wird abgeschnitten
			return displayText.endsWith("<") ? displayText.substring(0,displayText.length()-1) : displayText;
		} else {
			return "";
		}
	}
	
	/**
	 * Empty while a placeholder is shown and always empty in password mode.
	 */
	public String getRawValue() {
		if (!showingDefault && mode != 2) {
			return (String)super.getData();
		} else {
			return "";
		}
	}
	
	/**
	 * Setzt den Suffix, der angeheftet wird
	 */
	public void setSuffix(String s) {
		suffix = s;
		hasSuffix = true;
	}

	public final void onDirectionChosen(LocationItem item, int direction) {
		// A listening return screen takes the choice; otherwise the name is stored here and the
		// return screen is shown.
		if (returnScreen instanceof DirectionListener) {
			((DirectionListener)returnScreen).onDirectionChosen(item, direction);
		} else {
			setData(item);
			Talnolor.showScreen(returnScreen);
		}
	}

	public void setData(Object newData) {
		/*
		 * Hier wird der Platzhalter gesetzt, der angezeigt wird, wenn nur dieser
		 * vorhanden ist.
		 */
		if (mode == 3 && newData == null) {
			// In mode 3, null restores the default placeholder, and a location's name becomes the
			// placeholder, which updateText then stores as data.
			showingDefault = true;
			placeholder = defaultText;
			updateText("");
		} else if (mode == 3 && newData instanceof LocationItem) {
			showingDefault = true;
			placeholder = ((LocationItem)newData).getName();
			updateText(placeholder);
		} else {
			if (newData instanceof LocationItem)
				newData=((LocationItem)newData).getName();
			super.setData(newData);
		}
	}

	public final void setFocused(boolean f) {
		super.focused = f;
		// The flag makes updateText only move the cursor, so the empty string passed is not
		// applied.
		refreshPending=true;
		updateText("");
	}
}
