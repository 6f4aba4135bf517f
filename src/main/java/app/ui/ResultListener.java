package app.ui;

public interface ResultListener {
  public void onResult(String result);
  /**
   * Unrelated to DateTimeEditor's private method of the same name; it takes no arguments and
   * returns nothing.
   */
  public void isPortrait();
}
