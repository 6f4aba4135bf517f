package app.ui;

/**
 * Receives the answer of a ConfirmScreen or of a settings screen such as the product filter.
 */
public interface SettingsListener {
	/**
	 * @param yes  true when the user confirmed, false for no or back.
	 * @param code the code given to the asking screen, so one listener can tell its questions apart.
	 */
	public void onConfirm(boolean yes, int code);
}
