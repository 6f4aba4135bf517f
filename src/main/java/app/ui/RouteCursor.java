/*
 * Presents timetable entries from two sources, a RequestHandler's connection cache and a
 * RouteHolder's index, as one indexed list, and moves both sources through time together.
 * setPosition() reloads both sources for a new time. It then recomputes the bounds that decide
 * which primary entries are replaced by the secondary entries, and size() and getItem() read
 * through those bounds. seekPrevious() and seekNext() pick the closest earlier or later entry from
 * either source, looking into the adjacent day when a source has none. findMatching() pairs a
 * secondary record with a primary one through a shared stop id.
 */
package app.ui;

import java.util.Calendar;

public final class RouteCursor {
    RequestHandler primary;
    public JourneyKey owner;
    private RouteHolder secondary;
    /**
     * startIndex is the first primary entry at or after secondary.first, and endIndex is the first
     * primary entry after secondary.last. Primary entries between them are hidden behind the
     * secondary entries.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Last time passed to setPosition(); it is null until then and is pushed into a source when
     * that source is attached.
     */
    TimeValue position = null;

    public RouteCursor(JourneyKey owner, RouteHolder secondary, RequestHandler primary) {
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * The new source is moved to the current position before the bounds are recomputed, so both
     * sources reflect the same time.
     */
    public final void setSecondary(RouteHolder secondary) {
        this.secondary = secondary;
        if (this.secondary != null && this.position != null) {
            this.secondary.update(this.position);
        }

        this.updateBounds();
    }

    public final void setPrimary(RequestHandler primary) {
        this.primary = primary;
        if (this.primary != null && this.position != null) {
            this.primary.update(this.position);
        }

        // With no primary, zero bounds make getItem() map every index straight onto the secondary
        // entries.
        if (this.primary == null) {
            this.startIndex = 0;
            this.endIndex = 0;
        }

        this.updateBounds();
    }

    /**
     * Returns null when no primary is attached; getSecondaryReader() does the same for the
     * secondary.
     */
    public final ResourceReader getPrimaryReader() {
        return this.primary != null ? this.primary.parser : null;
    }

    public final ResourceReader getSecondaryReader() {
        return this.secondary != null ? this.secondary.resource : null;
    }

    /**
     * Skips all reloading when the new time has the same minute count as the stored one. The
     * bounds are recomputed after both sources update, and the position is stored last.
     */
    public final void setPosition(TimeValue time) {
        if (this.position == null || time.getMinutes() != this.position.getMinutes()) {
            if (this.primary != null) {
                this.primary.update(time);
            }

            if (this.secondary != null) {
                this.secondary.update(time);
            }

            this.updateBounds();
            this.position = time;
        }

    }

    /**
     * Each source proposes the entry before its current one. When it has none, the source is
     * loaded at 00:00 of the previous day and its last entry's time is taken. The later of the two
     * proposals wins. The method returns false without moving when neither source proposes
     * anything.
     */
    public final synchronized boolean seekPrevious() {
        TimeValue secondaryTime = null;
        TimeValue current;
        TimeValue dayStart;
        if (this.secondary != null) {
            current = this.secondary.index.getCurrent();
            if ((secondaryTime = this.secondary.index.findPrevious(current)) == null) {
                // nothing earlier: load the previous day and take its last entry
                dayStart = LocalizedText.dateFromDays(LocalizedText.dayNumber(current) - 1);
                dayStart.setField(Calendar.HOUR_OF_DAY, 0);
                dayStart.setField(Calendar.MINUTE, 0);
                this.secondary.update(dayStart);
                if (this.secondary.index.entryCount != 0) {
                    TimetableCache cache = this.secondary.index;
                    int lastIndex = this.secondary.index.entryCount - 1;
                    ListModel entry = cache.entries[lastIndex];
                    // The entry time is built from the day in getDay() and the hhmm in
                    // getDepartureTime(0), the same pair that indexAt compares.
                    secondaryTime = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                }

                // Reloads the source at its original time, so only the proposal is taken from the
                // previous day and the source does not stay on it.
                this.secondary.update(current);
            }
        }

        TimeValue primaryTime = null;
        if (this.primary != null) {
            current = this.primary.connectionTree.getCurrent();
            if ((primaryTime = this.primary.connectionTree.findPrevious(current)) == null) {
                dayStart = LocalizedText.dateFromDays(LocalizedText.dayNumber(current) - 1);
                dayStart.setField(Calendar.HOUR_OF_DAY, 0);
                dayStart.setField(Calendar.MINUTE, 0);
                this.primary.update(dayStart);
                if (this.primary.connectionTree.entryCount != 0) {
                    TimetableCache cache = this.primary.connectionTree;
                    int lastIndex = this.primary.connectionTree.entryCount - 1;
                    ListModel entry = cache.entries[lastIndex];
                    primaryTime = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                }

                this.primary.update(current);
            }
        }

        // A primary proposal inside the secondary's first..last range is dropped, because those
        // primary entries are hidden from the merged list.
        if (secondaryTime != null && primaryTime != null && primaryTime.getMinutes() <= this.secondary.last.getMinutes() && primaryTime.getMinutes() >= this.secondary.first.getMinutes()) {
            primaryTime = null;
        }

        TimeValue target = secondaryTime;
        if (secondaryTime == null || primaryTime != null && primaryTime.getMinutes() > secondaryTime.getMinutes()) {
            target = primaryTime;
        }

        if (target == null) {
            return false;
        } else {
            this.setPosition(target);
            return true;
        }
    }

    /**
     * Works like seekPrevious(), except that proposals come from findNext() or from the first
     * entry of the next day, and the earlier proposal wins.
     */
    public final synchronized boolean seekNext() {
        TimeValue secondaryTime = null;
        TimeValue current;
        TimeValue dayStart;
        if (this.secondary != null) {
            current = this.secondary.index.getCurrent();
            if ((secondaryTime = this.secondary.index.findNext(current)) == null) {
                // nothing later: load the next day and take its first entry
                dayStart = LocalizedText.dateFromDays(LocalizedText.dayNumber(current) + 1);
                dayStart.setField(Calendar.HOUR_OF_DAY, 0);
                dayStart.setField(Calendar.MINUTE, 0);
                this.secondary.update(dayStart);
                if (this.secondary.index.entryCount != 0) {
                    TimetableCache cache = this.secondary.index;
                    ListModel entry = cache.entries[0];
                    secondaryTime = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                }

                this.secondary.update(current);
            }
        }

        TimeValue primaryTime = null;
        if (this.primary != null) {
            current = this.primary.connectionTree.getCurrent();
            if ((primaryTime = this.primary.connectionTree.findNext(current)) == null) {
                dayStart = LocalizedText.dateFromDays(LocalizedText.dayNumber(current) + 1);
                dayStart.setField(Calendar.HOUR_OF_DAY, 0);
                dayStart.setField(Calendar.MINUTE, 0);
                this.primary.update(dayStart);
                if (this.primary.connectionTree.entryCount != 0) {
                    TimetableCache cache = this.primary.connectionTree;
                    ListModel entry = cache.entries[0];
                    primaryTime = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                }

                this.primary.update(current);
            }
        }

        // The primary proposal is dropped when its minute count plus 1380 + 59 lies between the
        // secondary's first and last.
        if (secondaryTime != null && primaryTime != null && primaryTime.getMinutes() + 1380 + 59 <= this.secondary.last.getMinutes() && primaryTime.getMinutes() + 1380 + 59 >= this.secondary.first.getMinutes()) {
            primaryTime = null;
        }

        TimeValue target = secondaryTime;
        if (secondaryTime == null || primaryTime != null && primaryTime.getMinutes() < secondaryTime.getMinutes()) {
            target = primaryTime;
        }

        if (target == null) {
            return false;
        } else {
            this.setPosition(target);
            return true;
        }
    }

    /**
     * Does nothing unless both sources are present. Both bounds default to the primary entry
     * count, so if no primary entry reaches secondary.first, every primary entry comes before the
     * secondary ones. The second scan continues from startIndex.
     */
    private void updateBounds() {
        if (this.primary != null && this.secondary != null) {
            this.startIndex = this.primary.connectionTree.entryCount;
            this.endIndex = this.primary.connectionTree.entryCount;

            int i;
            for(i = 0; i < this.primary.connectionTree.entryCount; ++i) {
                TimetableCache cache = this.primary.connectionTree;
                ListModel entry = cache.entries[i];
                TimeValue time = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                if (time.getMinutes() >= this.secondary.first.getMinutes()) {
                    this.startIndex = i;
                    break;
                }
            }

            while(i < this.primary.connectionTree.entryCount) {
                TimetableCache cache = this.primary.connectionTree;
                ListModel entry = cache.entries[i];
                TimeValue time = LocalizedText.makeTimeValue(entry.getDay(), entry.getDepartureTime(0));
                if (time.getMinutes() > this.secondary.last.getMinutes()) {
                    this.endIndex = i;
                    return;
                }

                ++i;
            }

        }
    }

    /**
     * Linear scan for the first merged item on a later day, or on the same day departing at or
     * after the time's hhmm. Returns 0 when no item qualifies, including when the list is empty.
     */
    public final int indexAt(TimeValue time) {
        int day = LocalizedText.dayNumber(time);
        int hhmm = LocalizedText.hhmmOf(time);

        for(int i = 0; i < this.size(); ++i) {
            int itemDay;
            if ((itemDay = this.getItem(i).getDay()) > day || itemDay == day && this.getItem(i).getDepartureTime(0) >= hhmm) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Merged order: primary entries below startIndex, then all secondary entries, then primary
     * entries from endIndex on. With startIndex 3, endIndex 6 and 4 secondary entries, index 5
     * reads secondary entry 2, and index 8 reads primary entry 6 + 8 - 7 = 7.
     */
    public final ListModel getItem(int index) {
        if (this.secondary != null && index >= this.startIndex) {
            if (this.primary == null) {
                return this.secondary.index.entries[index];
            } else {
                return index < this.startIndex + this.secondary.index.entryCount ? this.secondary.index.entries[index - this.startIndex] : this.primary.connectionTree.entries[this.endIndex + index - (this.startIndex + this.secondary.index.entryCount)];
            }
        } else {
            return this.primary.connectionTree.entries[index];
        }
    }

    /**
     * With 10 primary entries, startIndex 3, endIndex 6 and 4 secondary entries, the size is 3 +
     * (10 - 6) + 4 = 11.
     */
    public final int size() {
        int count = 0;
        if (this.primary != null && this.primary.connectionTree != null) {
            count += this.startIndex + (this.primary.connectionTree.entryCount - this.endIndex);
        }

        if (this.secondary != null && this.secondary.index != null) {
            count += this.secondary.index.entryCount;
        }

        return count;
    }

    public final JourneyKey getOwner() {
        return this.owner;
    }

    /**
     * Matches only records read from the secondary source, and only when a primary cache exists.
     * With fromStart, getIntField(0, 8) must return 1 and the first element's arrival stop id is
     * the key. Otherwise the last element is tested the same way and its departure stop id is the
     * key. Returns the first primary entry, in cache order, that passes the same test with the
     * same stop id, or null.
     */
    public final TimetableRecord findMatching(TimetableRecord record, boolean fromStart) {
        if (record.getBuffer() != this.getSecondaryReader()) {
            return null;
        } else if (this.primary != null && this.primary.connectionTree != null) {
            int key;
            if (fromStart) {
                if (record.getIntField(0, 8) != 1) {
                    return null;
                }

                key = record.getArrivalStopId(0);
            } else {
                int lastIndex = record.getCount() - 1;
                if (record.getIntField(lastIndex, 8) != 1) {
                    return null;
                }

                key = record.getDepartureStopId(lastIndex);
            }

            int count = this.primary.connectionTree.entryCount;
            for(int i = 0; i < count; ++i) {
                TimetableRecord candidate = (TimetableRecord)this.primary.connectionTree.entries[i];
                if (fromStart) {
                    if (candidate.getIntField(0, 8) == 1 && key == candidate.getArrivalStopId(0)) {
                        return candidate;
                    }
                } else {
                    int lastIndex = candidate.getCount() - 1;
                    if (candidate.getIntField(lastIndex, 8) == 1 && key == candidate.getDepartureStopId(lastIndex)) {
                        return candidate;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }
}
