package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 (PIM optional package) Event, which no registry serves: one calendar
 * entry, holding for each field a list of values (String or Long date in milliseconds).
 * countValues, getString and getDate read the values back.
 */
public class Event {

    public static final int ATTR_NONE = 0;

    public static final int END = 102;
    public static final int NOTE = 104;
    public static final int START = 106;
    public static final int SUMMARY = 107;

    /** Field number to Vector of values. */
    private final Hashtable fields = new Hashtable();

    Event() {
    }

    public void addString(int field, int attributes, String value) {
        values(field).addElement(value);
    }

    public void addDate(int field, int attributes, long value) {
        values(field).addElement(Long.valueOf(value));
    }

    public void removeValue(int field, int index) {
        values(field).removeElementAt(index);
    }

    public int countValues(int field) {
        return values(field).size();
    }

    public String getString(int field, int index) {
        return (String) values(field).elementAt(index);
    }

    public long getDate(int field, int index) {
        return ((Long) values(field).elementAt(index)).longValue();
    }

    /** Stores the event in the calendar. */
    public void commit() throws PIMException {
        EventList.commit(this);
    }

    private synchronized Vector values(int field) {
        Integer key = Integer.valueOf(field);
        Vector values = (Vector) fields.get(key);
        if (values == null) {
            values = new Vector();
            fields.put(key, values);
        }
        return values;
    }
}
