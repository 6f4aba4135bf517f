package app.ui;

import java.util.Vector;

/**
 * A radio button item
 */
public final class RadioItem extends TextCell {
    private String groupKey;
    private Vector group;

    public RadioItem(String text, String hint, String groupKey, String selectedKey, Vector group)
    {
        super(text);
        this.hint = hint;
        this.groupKey = groupKey;
        this.group = group;
        Icon offIcon = null;
        // The first item of an empty group is selected by default. A later item matching
        // selectedKey takes over the selection.
        if(groupKey.equals(selectedKey) || group.size() == 0)
            this.activate(true);
        else {
            try
            {
                offIcon = new Icon("buttons", "RADIO_AUS");
            }
            catch (Exception e)
            {
            }
            this.setLeftElement(offIcon);
        }
        // Added only after selecting, so the loop in activate does not reach this item.
        group.addElement(this);
    }

    /**
     * Always selects this item, whatever force is. Others get the off icon and null data, and
     * this item's data becomes groupKey. A failed icon load leaves a null icon.
     */
    public final void activate(boolean force) {
        Icon offIcon = null;
        try {
            offIcon = new Icon("buttons", "RADIO_AUS");
        }
        catch(Exception e) {
        }
        for(int i = 0; i < this.group.size(); ++i) {
            ((RadioItem)this.group.elementAt(i)).setLeftElement(offIcon);
            this.group.elementAt(i);
            ((RadioItem)this.group.elementAt(i)).data = null;
        }

        Icon onIcon = null;

        try {
            onIcon = new Icon("buttons", "RADIO_EIN");
        }
        catch(Exception e) {
        }
        this.setLeftElement(onIcon);
        this.data = this.groupKey;
    }
}
