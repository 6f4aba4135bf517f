package javax.microedition.pim;

import java.util.Vector;

/**
 * Stand-in for the JSR-75 (PIM optional package) EventList, which no registry serves: the
 * calendar. Events committed to it are kept in memory for the rest of the run, where
 * getCommittedEvents (not part of JSR-75) reads them back.
 */
public class EventList implements PIMList {

    /** Committed events of all lists, oldest first. */
    private static final Vector committed = new Vector();

    EventList() {
    }

    public Event createEvent() {
        return new Event();
    }

    /** SUMMARY, START, END and NOTE are kept. */
    public boolean isSupportedField(int field) {
        return field == Event.SUMMARY || field == Event.START || field == Event.END
                || field == Event.NOTE;
    }

    public void close() throws PIMException {
    }

    /** The events committed so far in this run, oldest first. */
    public static Event[] getCommittedEvents() {
        synchronized (committed) {
            Event[] events = new Event[committed.size()];
            committed.copyInto(events);
            return events;
        }
    }

    /** Keeps event, once: committing it again after a change updates the kept event. */
    static void commit(Event event) {
        synchronized (committed) {
            if (!committed.contains(event)) {
                committed.addElement(event);
            }
        }
    }
}
