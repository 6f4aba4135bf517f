/*
 * A text cell that works as a checkbox. Its data array holds the key and a "0"/"1" state string,
 * and the left icon switches between the unchecked and checked images.
 */
package app.ui;

public final class CheckBoxItem extends TextCell {
	public CheckBoxItem(String text, String hint, String key) {
		super(text);
		super.hint = hint;
		super.data = new String[2];
		((String[])super.data)[0] = key;
		((String[])super.data)[1] = "0";
		Icon icon = null;
		try {
			icon = new Icon("buttons", "CHECK_AUS");
		} catch (Exception e) {/*NOP*/}
		super.setLeftElement(icon);
	}
	
	private boolean checked = false;
	
	/**
	 * Without force, this toggles the state. With force it always sets the box to checked, so
	 * calling activate(true) twice leaves it checked.
	 */
	public final void activate(boolean force) {
		Icon i = null;
		if (checked && !force) {
			try {
				i = new Icon("buttons", "CHECK_AUS");
			} catch (Exception e) {/*NOP*/}
			checked = false;
			((String[])super.data)[1] = "0";
		} else {
			try {
				i = new Icon("buttons", "CHECK_EIN");
			} catch (Exception e) {/*NOP*/}
			checked = true;
			((String[])super.data)[1] = "1";
		}
		super.setLeftElement(i);
	}
}
