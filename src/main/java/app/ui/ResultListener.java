package app.ui;

public interface ResultListener {
  public void onResult(String result);
  /**
   * Called once for each byte read.
   */
  public void onByteRead();
}
