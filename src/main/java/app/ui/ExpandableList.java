package app.ui;

import java.util.Vector;

/**
 * Ein- und Ausklappbares Element.
 */
public final class ExpandableList extends TextCell {
    
	// Instanzvariablen
    boolean expanded = false;

    private Vector items;

    private String moreText = "";
    private String lessText = "";

    /**
     * Gruppeneintrag erzeugen, zunächst zusammengeklappt
     * 
     * @param initialState
     *            wird nicht ausgewertet
     * @param items
     *            Einträge, die dem Gruppeneintrag zugeordnet sind
     */
    public ExpandableList(boolean initialState, Vector items)
    {
        this(LocalizedText.getText("CR_MORE"), LocalizedText.getText("CR_LESS"),
            false, items);
    }
    
    /**
     * Gruppeneintrag erzeugen
     * 
     * @param moreText
     *            Aufklappen-Text
     * @param lessText
     *            Zusammenklappen-Text
     * @param initialState
     *            Initialer Zustand (true: zunächst aufgeklappt)
     * @param items
     *            Einträge, die dem Gruppeneintrag zugeordnet sind
     */
    private ExpandableList(String moreText, String lessText,
            boolean initialState, Vector items)
    {
        super("");

        this.moreText = moreText;
        this.lessText = lessText;
        expanded = initialState;
        this.items = items;

        // Rahmenfarben setzen
        this.items = items;
        // The last item gets the closing frame colour, and all others get the member colour. An
        // empty vector sets none.
        for (int i = 0; i < this.items.size(); i++)
        {
            if (i == this.items.size() - 1)
                ((TextCell) this.items.elementAt(i))
                    .setStyle(LayoutStyles.groupLastKey);
            else
                ((TextCell) this.items.elementAt(i))
                    .setStyle(LayoutStyles.groupMemberKey);
        }

        // Items are shown or hidden to match the initial state.
        refresh(expanded);
    }

    /**
     * Bei Auswahl den Zustand umkehren
     * 
     * @param force
     *            true: aufklappen, false: Zustand umkehren
     */
    public final void activate(boolean force)
    {
        // true always expands, while false toggles the current state.
        expanded = force ? force : !expanded;
        
        refresh(expanded);
    }

    /**
     * Aktualisiert Text, Symbol und Rahmen je nach Zustand
     * 
     * @param expand
     *            Flag zum Aufklappen
     */
    private void refresh(boolean expand)
    {
        /*
         * Anzeigen des Mehr/Weniger-Texts
         */
        if (expand) 
        {
            // The text, icon and frame colour all switch together with the state, and the items
            // follow the expanded field.
            setTopLineColor(0);
            setBottomLineColor(-1);            
            setText(lessText);
            setLeftElement(new Icon("buttons", "WENIGER"));
            setStyle(LayoutStyles.groupTopKey);
        }
        else 
        {
            setTopLineColor(0);
            setBottomLineColor(0);
            setText(moreText);
            setLeftElement(new Icon("buttons", "MEHR"));
            setStyle(LayoutStyles.groupKey);
        }
        
        // Listeneinträge ein- oder ausblenden
        for (int i = 0; i < items.size(); i++) 
            ((TextCell)items.elementAt(i)).setVisible(expanded);
    }

}
