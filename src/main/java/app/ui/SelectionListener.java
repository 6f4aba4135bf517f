package app.ui;

/**
 * Callback of a DelayedTask when its timer fires, with the task's argument.
 */
public interface SelectionListener {
   void onTimer(int index);
}
