package app.ui;

final class SearchKey {
    ListModel journey;
    private int day;
    int index;
    private boolean departure;

    public SearchKey(ListModel journey, int day, int index, boolean departure) {
        this.journey = journey;
        this.day = day;
        this.index = index;
        this.departure = departure;
    }

    /**
     * Keys match only when they hold the same journey instance, not an equal one, and day,
     * index and direction all agree.
     */
    public final boolean equals(Object otherObj) {
        SearchKey other;
        try {
            other = (SearchKey) otherObj;
        } catch (ClassCastException ce) {
            return false;
        }
        if (this.journey == other.journey
                && this.departure == other.departure
                && this.day == other.day
                && this.index == other.index) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // An arrival key adds 7*15*255 = 26775. For example, index 2, day 1, arrival gives
        // journey hash + 510 + 3825 + 26775.
        return journey.hashCode() + index * 255 + day * 15 * 255 + (departure ? 0 * 7 * 15 * 255 : 1 * 7 * 15 * 255);
    }
}
