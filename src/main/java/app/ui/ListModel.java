/*
 * Serves as the abstract base for a list of entries addressed by index. Subclasses supply counts,
 * times, stops, platforms, categories and messages, and several non-abstract getters return
 * placeholders (-1, 0, "---" or false) until overridden. This class adds text helpers and a
 * per-entry cache of Vector lists tied to a day. setItemList creates the cache for the current
 * day, and isLoaded, called by getFirstIndex, getLastIndex and isComplete, drops it once day
 * differs. Entries of type 2 need a cached list before their index range is known, and
 * getValidRange skips type 1 entries at both ends.
 */
package app.ui;

import java.util.Vector;

/**
 * One connection or departure on a travel day: its legs with times, stops, platforms and products,
 * its realtime data and messages, and the stopover list of each leg, cached for that day.
 */
public abstract class ListModel
{
    /**
     * Per-entry cache, created on the first setItemList call and valid only while cacheDay
     * equals day.
     */
    Vector[] itemLists;
    
    /**
     * When null, getFirstIndex reports 0 and getLastIndex the last index of the cached list; reset
     * sets both arrays back to null.
     */
    int[] firstIndices;
    
    int[] lastIndices;
    
    // Travel day (days since 1.1.1980)
    private int cacheDay;
    
    /**
     * Compared with cacheDay on each isLoaded call; changing it does not clear the cache until
     * that call.
     */
    protected int day = 0;
    
    // Accessors
    
    public final int getDay()
    {
        return day;
    }
    
    public final void setDay(int newDay)
    {
        day = newDay;
    }
    
    // Properties
    
    public boolean runsOnDay(int index)
    {
        return false;
    }
    
    public abstract String getServiceDays();
    
    public abstract int getDepartureTime(int index);
    
    public int getArrivalTime(int index)
    {
        return -1;
    }
    
    public abstract int getItemType(int index);
    
    public abstract String getDirection(int index);
    
    public abstract int getAttributeCount(int index);
    
    public abstract String getAttribute(int index, int attribute);
    
    public abstract String getDeparturePlatform(int index);
    
    public String getArrivalPlatform(int index)
    {
        return "---";
    }
    
    public abstract String getDepartureStop(int index);
    
    public int getDepartureStopId(int index)
    {
        return 0;
    }
    
    public abstract String getArrivalStop(int index);
    
    public int getArrivalStopId(int index)
    {
        return 0;
    }
    
    public abstract String getProductCategory(int index);
    
    /**
     * Keeps the text after the first '#', or the whole string without one, and returns its leading
     * run of letters, '-' and characters above 192. The case test uses lower case, but the
     * returned text keeps its case. Example: "x#RE5 y" gives "RE".
     */
    protected static String extractCategory(String string)
    {
        String code = string.substring(string.indexOf('#') + 1);
        
        int idx = 0;
        for (int i = 0; i < code.length(); i++)
        {
            char c = Character.toLowerCase(code.charAt(i));
            if ((c < 'a' || c > 'z') && c != '-' && c <= 192)
            {
                break;
            }
            idx = i + 1;
        }
        
        return code.substring(0, idx);
    }
    
    /**
     * Names are joined by single spaces, null categories are skipped, and an empty list gives "".
     */
    public final String joinCategories()
    {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < getCount(); i++)
        {
            String name = getProductCategory(i);
            if (name != null)
            {
                buffer.append(" ").append(name);
            }
        }
        
        return buffer.toString().trim();
    }
    
    public abstract String getPaddedProduct(int index);
    
    /**
     * Cuts at the first '#' and pads with spaces to 8 characters; longer text stays as it is.
     * Example: "S1#a" gives "S1" followed by six spaces.
     */
    protected static String padToWidth(String string)
    {
        int idx = string.indexOf('#');
        if (idx != -1)
        {
            string = string.substring(0, idx);
        }
        
        StringBuffer buffer = new StringBuffer(string);
        while (buffer.length() < 8)
        {
            buffer.append(" ");
        }
        
        return buffer.toString();
    }
    
    /**
     * Deleting one character of each double space until none remain collapses every run of spaces
     * to one, and trim then removes the ends.
     */
    public final String getCompactText(int index)
    {
        StringBuffer text = new StringBuffer(getPaddedProduct(index));
        
        int idx;
        while ((idx = text.toString().indexOf("  ")) != -1)
        {
            text.deleteCharAt(idx);
        }
        
        return text.toString().trim();
    }
    
    // Size
    
    public abstract int getCount();
    
    public int getChangeCount()
    {
        return 0;
    }
    
    public abstract boolean hasRealtimeData();
    
    public abstract int getDelay();
    
    public abstract int getRealtimeState();
    
    public String getDelayReason()
    {
        return "---";
    }
    
    public abstract String getRealtimePlatform(int index, boolean fullDescription);
    
    public abstract int getNextMessage(int index);
    
    /**
     * The first call records the day and sizes the array by getCount() at that moment. Later
     * indices must stay below that size until reset().
     */
    public final void setItemList(Vector list, int index)
    {
        if (itemLists == null)
        {
            cacheDay = day;
            itemLists = new Vector[getCount()];
        }
        itemLists[index] = list;
    }
    
    public final int getFirstIndex(int index)
    {
        // Type 2 entries report -1 until their list is cached; isLoaded may clear the whole cache
        // first if the day changed.
        if (getItemType(index) == 2 && !isLoaded(index))
        {
            return -1;
        }
        
        return firstIndices == null ? 0 : firstIndices[index];
    }
    
    public final int getLastIndex(int index)
    {
        if (getItemType(index) == 2 && !isLoaded(index))
        {
            return -1;
        }
        
        // Outside type 2 entries, this needs a list already stored for this index by setItemList.
        return lastIndices == null ? itemLists[index].size() - 1 : lastIndices[index];
    }
    
    public final Vector getItemList(int index)
    {
        return itemLists[index];
    }
    
    /**
     * Only type 2 entries are checked, over the array length fixed by the first setItemList call;
     * before any list is cached the answer is false.
     */
    public final boolean isComplete()
    {
        if (itemLists == null)
        {
            return false;
        }
        
        for (int i = 0; i < itemLists.length; i++)
        {
            if (getItemType(i) == 2 && !isLoaded(i))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * A day change clears all caches here. The next setItemList call then starts a new cache
     * for the current day.
     */
    public final boolean isLoaded(int index)
    {
        // After reset, every call returns false until setItemList runs again: either the days
        // differ or itemLists is null.
        if (cacheDay != day)
        {
            reset();
            return false;
        }
        
        return itemLists != null && itemLists[index] != null;
    }
    
    public final void reset()
    {
        itemLists = null;
        firstIndices = null;
        lastIndices = null;
        // -1 makes the next isLoaded call treat the cache as stale.
        cacheDay = -1;
    }
    
    public int getWalkMinutes(int index)
    {
        return -1;
    }
    
    public int getDuration()
    {
        return -1;
    }
    
    public abstract String getMessageHeader(int index);
    
    public abstract String getMessageText(int index);
    
    public abstract String getMessageIcon(int index);
    
    /**
     * Returns the first and last index whose type is not 1, or null when the list is empty or all
     * entries have type 1; if a first index is found a last one is too. Example: types 1, 2, 0, 1
     * give {1, 2}.
     */
    public final int[] getValidRange()
    {
        int firstIndex = -1;
        for (int i = 0; i < getCount(); i++)
        {
            if (getItemType(i) != 1)
            {
                firstIndex = i;
                break;
            }
        }
        
        int lastIndex = -1;
        for (int i = getCount() - 1; i >= 0; i--)
        {
            if (getItemType(i) != 1)
            {
                lastIndex = i;
                break;
            }
        }
        
        if (firstIndex == -1 || lastIndex == -1)
        {
            return null;
        }
        
        return new int[] { firstIndex, lastIndex};
    }
}
