/*
 * Declares a single no-argument method with no result for implementers to supply.
 */
package app.ui;

public interface Callback {

  public abstract void onDone();
}
