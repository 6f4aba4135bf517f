package app.ui;

/**
 * Callback for a list item chosen by the user.
 */
public interface SelectionListener {
   void onSelection(int index);
}
