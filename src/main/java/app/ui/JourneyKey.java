/*
 * Describes one journey request by origin, destination and time. Kind 0 is built from two given
 * locations, and kind 1 from a destination known only by name. The setters normalise empty input,
 * and getKey reduces the request to a short hexadecimal identifier.
 */
package app.ui;

public final class JourneyKey {
    private boolean valid = true;
    public int kind;
    public LocationItem origin;
    public LocationItem destination;
    public TimeValue time;
    String remark = "";
    String label = null;
    LocationItem[] intermediates;
    LocationItem via = null;
    private String tag = null;
    boolean selectable = true;
    
    public JourneyKey(LocationItem origin, LocationItem destination, TimeValue time) {
        this.kind = 0;
        this.time = time;
        this.origin = origin;
        this.destination = destination;
    }
    
    public JourneyKey(LocationItem origin, String destinationName, TimeValue time) {
        this.kind = 1;
        this.origin = origin;
        this.destination = new LocationItem(destinationName);
        this.time = time;
    }
    
    /**
     * An empty array is stored as null; a null array throws on the length check.
     */
    public final void setIntermediates(LocationItem[] items) {
        if (items.length == 0) {
            this.intermediates = null;
        } else {
            this.intermediates = items;
        }
    }
    
    /**
     * An empty label becomes null, and null stays null.
     */
    public final void setLabel(String label) {
        if (label != null && label.equals("")) {
            this.label = null;
        } else {
            this.label = label;
        }
    }

    public final void setRemark(String remark) {
        if (remark == null) {
            this.remark = "";
        } else {
            this.remark = remark;
        }
    }

    public final LocationItem getOrigin() {
        return this.origin;
    }
    
    public final LocationItem getDestination() {
        return this.destination;
    }
    
    public final TimeValue getTime() {
        return this.time;
    }
    
    /**
     * The key hashes names only and never the time. Kind 1 keys depend on origin and destination
     * alone. Kind 0 also adds via and the remark, or a fixed filler when the remark is empty.
     * toHexString treats the hash as unsigned, so the result has one to eight digits.
     */
    public final String getKey() {
        String key = this.origin.getName() + this.destination.getName();
        if (this.kind == 0) {
            if (this.via != null) {
                key = key + this.via.getName();
            }
            
            if (this.remark.equals("")) {
                key = key + "11111111111111";
            } else {
                key = key + this.remark;
            }
        }
        
        key = Integer.toHexString(key.hashCode());
        return key;
    }
    
    public final int getKind() {
        return this.kind;
    }
    
    public final boolean isValid() {
        return this.valid;
    }
}
