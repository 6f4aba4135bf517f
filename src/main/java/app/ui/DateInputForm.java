/*
 * Holds one date for a form cell, kept within optional lower and upper bounds stored as day
 * numbers, where 0 means that side has no bound. The constructor reads the bounds and the preset
 * from "-"-separated text. After that, setData is where a new date is checked against the bounds,
 * stored in data and redrawn into displayText. applyInput overwrites displayText one key at a time
 * and commits the text through setData, while activate and commandAction let the user pick a date
 * in a DateTimeEditor instead. The fields data, displayText, cursor and edited are shared by these
 * paths, and each setData resets cursor and edited.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Datums-(Tabellen-)Element
 */
public final class DateInputForm extends InputDialog implements CommandListener
{
    /**
     * Index in displayText where the next typed character goes; resetLastInput puts it just after
     * the first space, or at 0 if there is none.
     */
    private int cursor;
    
    private DateTimeEditor editor;

    private Displayable parent;

    /**
     * untergrenze (Typ siehe Bezugstext)
     */
    private int minValue = 0;

    /**
     * obergrenze (Typ siehe Bezugstext)
     */
    private int maxValue = 0;

    /**
     * True while typed or constructor state may differ from the stored date, so applyInput and
     * updateCursor know to commit it.
     */
    private boolean edited;

    private Command backCommand = new Command(LocalizedText.getText("CMD_BACK"),
        Command.BACK, 1);

    private Command okCommand = new Command(LocalizedText.getText("CMD_OK"),
        Command.OK, 0);
      
    /**
     * Konstruktor
     * 
     * @param caption
     *            Title-Text
     * @param groupText
     *            Hinweistext
     * @param inhalt
     *            Preset-Datum
     * @param minStr
     *            Gültiges Anfangsdatum
     * @param maxStr
     *            Gültiges Enddatum
     * @param screen
     *            Rücksprung-Anzeige
     */
    public DateInputForm (String caption, String groupText, String inhalt,
        String minStr, String maxStr, Displayable screen)
    {
        super(caption, 4);

        parent = screen;
        hint = groupText;

        // Any parse failure, from the bounds or the preset, drops the preset so the default below
        // is used; bounds already parsed before the failure are kept.
        try {
            if (minStr.length() != 0)
                minValue = LocalizedText.dayNumber(DateInputForm.parseDate(minStr,
                    "-"));
            if (maxStr.length() != 0)
                maxValue = LocalizedText.dayNumber(DateInputForm.parseDate(maxStr,
                    "-"));
            // A maximum below the minimum makes the range empty, so both bounds are dropped and
            // any date is accepted.
            if (maxValue != 0 && maxValue < minValue)
            {
                minValue = 0;
                maxValue = 0;
            }

            if (inhalt.length() != 0)
            {
                TimeValue d = DateInputForm.parseDate(inhalt, "-");

                // A preset outside the bounds is discarded rather than clamped, so the default
                // below replaces it.
                if (!(minValue != 0 && minValue > LocalizedText.dayNumber(d))
                    && !(maxValue != 0 && maxValue < LocalizedText.dayNumber(d)))
                    setData(d);
                else
                    inhalt = "";
            }
        } catch (Exception ex) { inhalt = ""; }
        
        
        edited = true;

        // default-Wert setzen
        if (inhalt.length() == 0)
        {
            // With no preset, the lower bound is used. Without a lower bound, a new TimeValue is
            // used.
            if (minValue != 0)
            {
                updateText(LocalizedText.formatDate(
                    LocalizedText.dateFromDays(minValue)));
            }
            else
                setData(new TimeValue());
        }
    }

    /**
     * Öffnet bei Auswahl den Datumseditor.
     */
    public final void activate(boolean force)
    {
        // A new editor is built on each activation and starts from the date parsed out of the
        // current text, so uncommitted keypad input is committed first.
        editor = new DateTimeEditor(1,
            LocalizedText.getText("CAL_DATE"), this, okCommand, backCommand);
        setData(stripMarkers(displayText));
        editor.setValue((TimeValue)data);
        editor.setCommandListener(this);
        editor.addCommand(backCommand);
        editor.addCommand(okCommand);
        Talnolor.showScreen(editor);
    }
    
    
    protected final void applyInput(String c)
    {
        displayText = stripMarkers(displayText);

        // beabsichtigte Eingabe
        if (c.length() >= 1)
            edited = true;

        // ein Zeichen eingegeben
        if (c.length() == 1)
        {
            // Typing before the last position overwrites in place; a separator that follows in the
            // formatted date is kept and skipped, so the cursor jumps by 2.
            if (cursor < displayText.length() - 1)
            {
                // skip Datenseparatoren
                if ((LocalizedText.formatDate((TimeValue) data).charAt(cursor + 1)
                    + "").equals(LocalizedText.getText("INT_DATSEP")))
                {
                    // Example: cursor on the last digit of a field whose next formatted character
                    // is the separator: the digit is replaced and the cursor lands on the first
                    // digit of the next field.
                    displayText = displayText.substring(0, cursor) + c
                        + LocalizedText.getText("INT_DATSEP")
                        + displayText.substring(cursor + 2);
                    cursor += 2;
                }
                else
                {
                    displayText = displayText.substring(0, cursor) + c
                        + displayText.substring(cursor + 1);
                    cursor++;
                }
            }
            else
                setData(displayText.substring(0, cursor) + c);
            return;
        }
        // leere Eingabe: Anzeige auf das aktuelle Datum zurücksetzen
        else if (edited && c.length() == 0)
        {
            displayText = LocalizedText.formatDate((TimeValue) data);
            edited = false;
        }

        // Input of two or more characters is taken as a whole date string and parsed by setData.
        if (edited)
            setData(c);

        resetLastInput();
    }

    /**
     * Setze Daten auf parsebaren Inhalt
     */
    public final void setData(Object data)
    {
        // A date is taken only if its day number is within every nonzero bound; otherwise the
        // previous value stays.
        if (data instanceof TimeValue)
        {
            if ((minValue == 0 && maxValue == 0)
                || (minValue != 0 && maxValue == 0 && LocalizedText
                    .dayNumber((TimeValue) data) >= minValue)
                || (minValue == 0 && maxValue != 0 && LocalizedText
                    .dayNumber((TimeValue) data) <= maxValue)
                || (minValue != 0
                    && maxValue != 0
                    && LocalizedText.dayNumber((TimeValue) data) >= minValue
                    && LocalizedText.dayNumber((TimeValue) data) <= maxValue))
                this.data = new TimeValue((TimeValue) data);
        }
        else if (data instanceof String)
        {
            // Text is split on the localized separator, unlike the constructor, which uses "-".
            try
            {
                TimeValue d = DateInputForm.parseDate((String) data,
                    LocalizedText.getText("INT_DATSEP"));

                if ((minValue == 0 && maxValue == 0)
                    || (minValue == 0 && maxValue != 0 && LocalizedText
                        .dayNumber(d) <= maxValue)
                    || (minValue != 0 && maxValue == 0 && LocalizedText
                        .dayNumber(d) >= minValue)
                    || (minValue != 0 && maxValue != 0
                        && LocalizedText.dayNumber(d) >= minValue && LocalizedText
                        .dayNumber(d) <= maxValue))
                    this.data = d;
            } catch (Exception ex)
            {
                // Eingabe ignorieren
            }
        }

        // Only when no date has ever been accepted does a fresh TimeValue stand in.
        if (this.data == null)
            this.data = new TimeValue();
        // Every setData resets edited and the cursor and redraws from the stored date, so the
        // text always shows an accepted date.
        edited = false;
        resetLastInput();
        displayText = LocalizedText.formatDate((TimeValue) this.data);
        updateText(displayText);
    }

    /**
     * Befehlshandling
     * 
     * @param cmd
     *            Befehl
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        // Back returns without changing the date; OK returns and passes the editor value through
        // setData, so an out-of-range pick is ignored.
        if (cmd == backCommand && disp == editor)
        {
            Talnolor.showScreen(parent);
        }
        else if (cmd == okCommand && disp == editor)
        {            
            if (editor.getValue() != null)
            {
                Talnolor.showScreen(parent);
                setData(editor.getValue());
            }
        }
    }

    public final void resetLastInput()
    {
        cursor = displayText.indexOf(' ') + 1;
    }

    /**
     * Entfernt alle potentiellen Marker aus dem
     * Datumsfeld, so dass die Bearbeitung mit Cursor- und KeyPad-Tasten
     * problemlos möglich ist.
     * 
     * @param text
     *            Darzustellender Text, ggf. mit gefangenem '<'.
     */
    private static String stripMarkers(String text)
    {
        String buffer = text;

        // Removes every '<', not just the first; null or empty text is returned as is.
        if (buffer != null && buffer.length() != 0)
        {
            int index;

            while ((index = buffer.indexOf('<')) != -1)
                buffer = buffer.substring(0, index) + buffer.substring(index + 1);
        }

        return buffer;
    }

    /**
     * parsedatum
     * 
     * @param datestr
     *            Datumstext
     * @param sep
     *            Datumtrennzeichen
     */
    public static TimeValue parseDate(String datestr, String sep)
    {
        // Any prefix up to the first space is skipped; with no space, indexOf gives -1 and the
        // whole string is parsed.
        String s = datestr.substring(datestr.indexOf(' ') + 1);

        TimeValue d = new TimeValue();
        String[] x = Codec.split(s, sep);
        int year, day;

        // A four-character first field means year-month-day, else day-month-year. Example:
        // "2024-03-15" with "-" gives year 2024, month index 2, day 15.
        if (x[0].length() == 4)
        {
            year = Integer.parseInt(x[0]);
            day = Integer.parseInt(x[2]);
        }
        else
        {
            year = Integer.parseInt(x[2]);
            day = Integer.parseInt(x[0]);
        }

        // Years below 1000 are rejected, as are fewer than three fields or non-numeric parts (by
        // exception); every caller catches these.
        if (year < 1000)
            throw new RuntimeException();

        // Felder: 1 = Jahr, 5 = Tag, 2 = Monat
        d.setField(Calendar.YEAR, year);
        d.setField(Calendar.DATE, day);
        d.setField(Calendar.MONTH, Integer.parseInt(x[1]) - 1);

        TimeValue c = new TimeValue();
        c.setMillis(d.getMillis());

        return c;
    }
    
    /**
     * liefert Text
     */
    public final String getDisplayText()
    {
        // Shows only the text typed so far, up to the cursor, after a "< " marker.
        return "< " + displayText.substring(0, cursor);
    }

    /**
     * liefert Rohwert
     */
    public final String getRawValue()
    {
        return "";
    }

    public final void setSuffix(String s)
    {
    }

    protected final void updateCursor()
    {
        // On losing focus, pending text is committed; text that does not parse brings back the
        // stored date.
        if (!focused && edited)
            setData(stripMarkers(displayText));
    }

    /**
     * Verschiebt das Datum um einen Tag
     * 
     * @param forward
     *            true: einen Tag vor, false: einen Tag zurück
     */
    public final void onScrollLimit(boolean forward)
    {
        if (forward)
        {
            TimeValue d = new TimeValue((TimeValue) getData());
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. setData checks the bounds, so a step
            // past a bound leaves the date unchanged.
            d.setMillis(d.getMillis() + 86400000L);

            setData(d);

        }
        else
        {
            TimeValue d = new TimeValue((TimeValue) getData());
            d.setMillis(d.getMillis() - 86400000L);

            setData(d);
        }
    }
}
