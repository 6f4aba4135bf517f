package app.ui;

import java.util.Vector;

/**
 * Abstract list model that caches one item list per entry, tied to a version.
 */
public abstract class ListModel
{
    /**
     * Per-entry cache, created on the first setItemList call and valid only while cacheVersion
     * equals version.
     */
    Vector[] itemLists;
    
    int[] firstIndices;
    
    int[] lastIndices;
    
    // Version fields
    private int cacheVersion;
    
    protected int version = 0;
    
    // Accessors
    
    public final int getVersion()
    {
        return version;
    }
    
    public final void setVersion(int newVersion)
    {
        version = newVersion;
    }
    
    // Properties
    
    public boolean isSelectable(int index)
    {
        return false;
    }
    
    public abstract String getTitle();
    
    public abstract int getSubItemCount(int index);
    
    public int getDefaultIndex(int parentIndex)
    {
        return -1;
    }
    
    public abstract int getItemType(int index);
    
    public abstract String getItemText(int index);
    
    public abstract int getItemSize(int index);
    
    public abstract String getItemLabel(int index, int column);
    
    public abstract String getItemName(int index);
    
    public String getPlaceholder(int index)
    {
        return "---";
    }
    
    public abstract String getItemDetail(int index);
    
    public int getOffset(int selectedIndex)
    {
        return 0;
    }
    
    public abstract String getItemSubtitle(int index);
    
    public int getIndentLevel(int index)
    {
        return 0;
    }
    
    public abstract String getItemCode(int index);
    
    /**
     * Takes the text after the first '#' (the whole string if there is none) and keeps its leading
     * run of letters, hyphens and characters above 192. Case is tested but not changed, so
     * "AB#foo-bar 12" gives "foo-bar".
     */
    protected static String extractName(String string)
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
     * Joins codes with single spaces, skipping null codes. An empty model gives "".
     */
    public final String joinItems()
    {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < getCount(); i++)
        {
            String name = getItemCode(i);
            if (name != null)
            {
                buffer.append(" ").append(name);
            }
        }
        
        return buffer.toString().trim();
    }
    
    public abstract String getItemDescription(int index);
    
    /**
     * Drops everything from '#' on, then pads with spaces to 8 characters, so "ICE#123" gives "ICE
     * ". Longer text is left as is.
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
    
    public final String getCompactText(int index)
    {
        StringBuffer text = new StringBuffer(getItemDescription(index));
        
        int idx;
        // Removes one space of each double space until none is left, so "a   b " gives "a b".
        while ((idx = text.toString().indexOf("  ")) != -1)
        {
            text.deleteCharAt(idx);
        }
        
        return text.toString().trim();
    }
    
    // Size
    
    public abstract int getCount();
    
    public int getFirstSelectable()
    {
        return 0;
    }
    
    public abstract boolean hasContent();
    
    public abstract int getColumnCount();
    
    public abstract int getSelectedIndex();
    
    public String getEmptyText()
    {
        return "---";
    }
    
    public abstract String describeItem(int index, boolean fullDescription);
    
    public abstract int getItemWeight(int index);
    
    /**
     * The first call records the version and sizes the array by getCount() at that moment. Later
     * indices must stay below that size until reset().
     */
    public final void setItemList(Vector list, int index)
    {
        if (itemLists == null)
        {
            cacheVersion = version;
            itemLists = new Vector[getCount()];
        }
        itemLists[index] = list;
    }
    
    /**
     * Unloaded type-2 entries report -1. For other types itemLists must already hold the entry
     * when no index arrays are set.
     */
    public final int getFirstIndex(int index)
    {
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
        
        return lastIndices == null ? itemLists[index].size() - 1 : lastIndices[index];
    }
    
    public final Vector getItemList(int index)
    {
        return itemLists[index];
    }
    
    /**
     * This is false before any setItemList call. Only type-2 entries must be loaded, and the
     * isLoaded check may clear the cache.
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
     * A version change clears all caches here. The next setItemList call then starts a new cache
     * under the current version.
     */
    public final boolean isLoaded(int index)
    {
        if (cacheVersion != version)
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
        cacheVersion = -1;
    }
    
    public int getGroupIndex(int index)
    {
        return -1;
    }
    
    public int getAnchorIndex()
    {
        return -1;
    }
    
    public abstract String getDisplayName(int index);
    
    public abstract String getIconName(int index);
    
    public abstract String getTooltip(int index);
    
    /**
     * Returns the first and last index whose type is not 1. It returns null when the list is empty
     * or every item is type 1.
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
