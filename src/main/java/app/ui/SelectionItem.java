package app.ui;

import java.util.Vector;

/**
 * Single-entry item. Most getters ignore their index and return constructor values.
 */
public final class SelectionItem extends ListModel {
    private String label;
    private String title;
    private String key;
    private String hint;
    private String value;
    private int state;
    private String tip;
    private String detail;
    Vector options;
    private int limit;
    private String[] optionRows;

    public SelectionItem(String label, String title, String key, String hint, int weight, int limit, String value, int state, String tip, String detail, String[] optionRows)
    {
        this.state = -1;
        this.label = label;
        this.title = title;
        this.key = key;
        this.hint = hint;
        // weight is stored in the inherited version field.
        this.version = weight;
        this.limit = limit;
        this.value = value;
        this.state = state;
        this.tip = tip;
        this.detail = detail;
        this.optionRows = optionRows;
    }

    public final String getTitle()
    {
        return detail;
    }

    public final int getSubItemCount(int index)
    {
        return limit;
    }

    public final int getItemType(int index)
    {
        return 2;
    }

    public final String getItemText(int index)
    {
        return title;
    }

    public final int getItemSize(int index) {
        if(optionRows == null) {
            return 0;
        }
        return optionRows.length;
    }
    /**
     * row must be below getItemSize(), and optionRows must not be null.
     */
    public final String getItemLabel(int index, int row)
    {
        return optionRows[row];
    }


    public final String getItemName(int index)
    {
        return hint;
    }

    public final String getItemDetail(int i) {
        return label;
    }

    public final String getItemSubtitle(int i) {
        return title;
    }

    public final String getItemCode(int i) {
        return extractName(this.key);
    }

    public final String getItemDescription(int i) {
        return padToWidth(this.key);
    }

    public final int getCount()
    {
        return 1;
    }

    public final boolean hasContent()
    {
        return true;
    }

    public final int getColumnCount()
    {
        return state;
    }

    public final String getEmptyText()
    {
        return tip;
    }

    public final int getItemWeight(int i) {
        // Option weights are 1-based: for three options, i=0..2 give 1..3, and i=3 or an empty
        // list gives 0.
        return (options == null || options.size() == 0 || i == options.size()) ? 0 : i + 1;
    }

    public final String getDisplayName(int index)
    {
        // index is 1-based. Each option is a String[] of name, icon and tooltip.
        return ((String[])options.elementAt(index - 1))[0];
    }

    public final String getIconName(int index)
    {
        return ((String[])options.elementAt(index - 1))[1];
    }

    public final String getTooltip(int index)
    {
        return ((String[])options.elementAt(index - 1))[2];
    }

    public final int getSelectedIndex()
    {
        // -2 passes through unchanged, any positive state becomes 5, and all else becomes 0.
        return state == -2 ? -2 : (state > 0 ? 5 : 0);
    }

    public final String describeItem(int index, boolean flag)
    {
        return value;
    }
}
