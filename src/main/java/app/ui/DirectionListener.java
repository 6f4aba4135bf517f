package app.ui;

/**
 * Interface for receiving information about a chosen route direction.
 */
public interface DirectionListener {
	/**
	 * The implementation in DepartureAnnouncementScreen ignores the second argument.
	 */
	public void onDirectionChosen(LocationItem dir, int arriveOffset);
}
