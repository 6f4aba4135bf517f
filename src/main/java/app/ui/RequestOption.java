package app.ui;

final class RequestOption {
   String remark;
   int status;
   String platform;
   String replacementProduct;

   /**
    * The replacement product of a cancelled connection is set later, so it starts null.
    */
   public RequestOption(int status, String remark, String platform) {
      this.status = status;
      this.remark = remark;
      this.platform = platform;
      this.replacementProduct = null;
   }
}
