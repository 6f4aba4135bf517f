package app.ui;

import java.util.Vector;

public final class LocationItem {

    /**
     * The index in this array is the type code that selectTypeByLabel stores. The labels are read
     * from LocalizedText once, when the class loads.
     */
    public static final String[] typeLabels = new String[]{
        LocalizedText.getText("LOC_ALLTYPE"),
        LocalizedText.getText("LOC_STATION"),
        LocalizedText.getText("LOC_ADDRESS"),
        LocalizedText.getText("LOC_POI")
    };
    private String name = null;
    private String subtitle = null;
    private String categoryKey = null;
    private int distance;
    private String info = null;
    private int type = 0;
    private boolean selected = false;

    private int originX = 0;
    private int originY = 0;


    /**
     * Creates a new instance of location
     */
    public LocationItem(String name, String id) {
        new Vector();
        this.name = name;      
        info = id;
    }

    public LocationItem(String name) {
        new Vector();
        this.name = name;
    }

    public LocationItem() {
        new Vector();
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(String id) {
        info = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final int getType() {
        return type;
    }

    /**
     * Type 98 also overwrites the name with the LOC_CURRENT text framed by "<<< " and " >>>".
     */
    public final void setType(int type) {
        this.type = type;
        if (98 == type) {
            this.name = "<<< " + LocalizedText.getText("LOC_CURRENT") + " >>>";
        }
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public final String getCategoryKey() {
        return categoryKey;
    }

    public final int getDistance() {
        return distance;
    }

    public final void setDistance(int distance) {
        this.distance = distance;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets the type to the index of the matching label. With no match the type is unchanged; with
     * several matches the last one wins.
     */
    public final void selectTypeByLabel(String label) {
        for (int i = 0; i < LocationItem.typeLabels.length; i++) {
            if (LocationItem.typeLabels[i].equals(label)) {
                this.setType(i);
            }
        }
    }


    /**
     * Equality and the hash code depend only on name, and a null name here throws
     * NullPointerException.
     */
    public final boolean equals(Object other) {
        boolean eq = false;
        if (other instanceof LocationItem) {
            LocationItem that = (LocationItem) other;
            eq = this.name.equals(that.name);
        }
        return eq;
    }

    public final int hashCode() {
        return name.hashCode();
    }

    public final String toString() {
        return name;
    }

    public final int getOriginX() {
        return originX;
    }

    public final void setOriginX(int originX) {
        this.originX = originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final void setOriginY(int originY) {
        this.originY = originY;
    }

    /**
     * Joins info, type, originX and originY in that order with "§". The name is not included.
     */
    public final String serialize() {
        return Codec.join(new String[]{
            info,
            String.valueOf(type),
            String.valueOf(originX),
            String.valueOf(originY)
        }, "§");
    }

    /**
     * The name comes from location, not from data, and null data gives null. The type is read only
     * when there is more than one part and otherwise stays 0; coordinates are read only when there
     * are more than three parts and otherwise stay 0. The type goes through setType, so 98 renames
     * the item.
     */
    public static LocationItem deserialize(String location, String data) {
        LocationItem loc = null;
        if (data != null) {
            String[] parts = Codec.split(data, "\n§");
            if (parts.length > 0) {
                loc = new LocationItem(location);
                loc.info = parts[0];
                if (parts.length > 1) {
                    loc.setType(Integer.parseInt(parts[1]));
                }
                if (parts.length > 3) {
                    loc.originX = Integer.parseInt(parts[2]);
                    loc.originY = Integer.parseInt(parts[3]);
                }
            }
        }
        return loc;
    }
}
