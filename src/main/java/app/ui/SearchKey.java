package app.ui;

final class SearchKey {
    ListModel station;
    private int scale;
    int offset;
    private boolean forward;

    public SearchKey(ListModel station, int scale, int offset, boolean forward) {
        this.station = station;
        this.scale = scale;
        this.offset = offset;
        this.forward = forward;
    }

    /**
     * Keys match only when they hold the same station instance, not an equal one, and scale,
     * offset and direction all agree.
     */
    public final boolean equals(Object otherObj) {
        SearchKey other;
        try {
            other = (SearchKey) otherObj;
        } catch (ClassCastException ce) {
            return false;
        }
        if (this.station == other.station
                && this.forward == other.forward
                && this.scale == other.scale
                && this.offset == other.offset) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // A backward key adds 7*15*255 = 26775. For example, offset 2, scale 1, backward gives
        // station hash + 510 + 3825 + 26775.
        return station.hashCode() + offset * 255 + scale * 15 * 255 + (forward ? 0 * 7 * 15 * 255 : 1 * 7 * 15 * 255);
    }
}
