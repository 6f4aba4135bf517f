package app.ui;

final class RequestOption {
   String label;
   int index;
   String value;
   String extra;

   /**
    * The constructor never sets extra, so it always starts null.
    */
   public RequestOption(int idx, String text, String data) {
      this.index = idx;
      this.label = text;
      this.value = data;
      this.extra = null;
   }
}
