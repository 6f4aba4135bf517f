package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Eingabefeld für eine Uhrzeit, optional begrenzt durch eine Unter- und
 * Obergrenze.
 */
public final class TimeEditor extends InputDialog implements CommandListener {
    /**
     * Position der nächsten Eingabe im Anzeigetext.
     */
    private int cursor;
    /**
     * Bildschirm, zu dem zurückgekehrt wird.
     */
    private Displayable previous;

    /**
     * Es wurde eine Eingabe gemacht, die noch übernommen werden muss.
     */
    private boolean edited;

    /** Unter- und Obergrenze für die Zeit */
    private int timeMin = 0, timeMax = 0;

    /**
     * Auswahlbildschirm für die Uhrzeit.
     */
    private DateTimeEditor dateTimeEditor;
    /**
     * Zurück-Kommando des Auswahlbildschirms.
     */
    private Command pickerBackCommand;
    /**
     * OK-Kommando des Auswahlbildschirms.
     */
    private Command pickerOkCommand;

    /**
     * Erzeugt einen neuen TimeEditor.
     *
     * @param intro
     *            Titel des Eingabefelds
     * @param hint
     *            Hinweistext
     * @param inital
     *            voreingetragene Zeit (wenn leer, wird die Untergrenze oder
     *            die aktuelle Zeit angezeigt)
     * @param min
     *            Untergrenze, leer für keine
     * @param max
     *            Obergrenze, leer für keine
     * @param back
     *            Bildschirm, zu dem zurückgekehrt wird
     */
    public TimeEditor(final String intro, final String hint,
            String inital, final String min, final String max, final Displayable back) {
        super(intro, 5);
        pickerBackCommand = new Command(LocalizedText.getText("CMD_BACK"), Command.BACK, 1);
        pickerOkCommand = new Command(LocalizedText.getText("CMD_OK"), Command.OK, 0);
        this.previous = back;
        this.hint = hint;
        try {
            // 0 stands for "no limit", so a limit of 00:00 has the same effect as none.
            if (min.length() != 0) {
                timeMin =
                        LocalizedText.hhmmOf(parseTime(min));
            }
            if (max.length() != 0) {
                timeMax =
                        LocalizedText.hhmmOf(parseTime(max));
            }
            // ungültige Grenzen verwerfen
            if (timeMax != 0 && timeMax < timeMin) {
                timeMin = 0;
                timeMax = 0;
            }
            // wurde eine initiale Zeit angegeben?
            if (inital.length() != 0) {
                // Parse failures here are caught below, keeping whatever limits were parsed so
                // far and dropping the initial time.
                TimeValue tv = parseTime(inital);
                // ist die initiale Zeit innerhalb der Grenzen?
                if ((timeMin == 0 || timeMin <= LocalizedText.hhmmOf(tv))
                        && (timeMax == 0 || timeMax >= LocalizedText.hhmmOf(tv)))
                    setData(tv);
                else {
                    // sonst initiale Zeit ignorieren
                    inital = "";
                }
            }
        } catch (Exception x) {
            inital = "";
        }
        edited = true;
        if (inital.length() == 0) {
            // With a minimum, the min text is shown as given; otherwise the current time is used.
            if (timeMin != 0)
                updateText(min);
            else
                setData(new TimeValue());
        }
    }

    /**
     * Zeigt einen Bildschirm zum Einstellen der Uhrzeit.
     */
    public final void activate( boolean force ) {
        // A new picker is built on each call. Committing the typed text first lets it open on what
        // was entered so far.
        dateTimeEditor = new DateTimeEditor(2,
                LocalizedText.getText("CAL_TIME"), this, pickerOkCommand, pickerBackCommand);
        setData( stripMarkers( displayText ) );
        dateTimeEditor.setValue( (TimeValue) data );
        dateTimeEditor.setCommandListener( this );
        dateTimeEditor.addCommand( pickerBackCommand );
        dateTimeEditor.addCommand( pickerOkCommand );
        Talnolor.showScreen( dateTimeEditor );
    }

    /**
     * Verarbeitet eine Eingabe. Einzelne Zeichen überschreiben die Ziffer an
     * der Cursorposition, der Zeitseparator wird dabei übersprungen.
     */
    protected final void applyInput( final String text ) {
        // erstmal die Platzhalter entfernen
        displayText = stripMarkers( displayText );
        if ( text.length() >= 1 )
            edited = true;
        if ( text.length() == 1 ) {
            // ein Zeichen wurde eingetippt
            if ( cursor < displayText.length() - 1 ) {
                // The separator position is looked up in a freshly formatted time with the same
                // layout as displayText, and the separator must be a single character to match.
                // Typing '7' at cursor 1 of "14:05" gives "17:05" and moves the cursor to 3.
                String time = LocalizedText.formatTimeOf((TimeValue) data);
                // folgt auf die Cursorposition der Zeitseparator, wird er
                // übersprungen
                if ((time.charAt(cursor + 1)+"").equals(LocalizedText.getText("INT_ZEITSEP"))){
                    displayText = displayText.substring( 0, cursor )
                    + text.charAt( 0 ) + LocalizedText.getText("INT_ZEITSEP")
                    + displayText.substring( cursor + 2);
                    cursor += 2;
                }
                else {
                    displayText = displayText.substring( 0, cursor ) + text
                    + displayText.substring( cursor + 1 );
                    cursor++;
                }
                return;
            }
            // letzte Stelle erreicht: Zeit übernehmen
            setData( "" + displayText.substring( 0, cursor ) + text );
            return;
        }
        // leere Eingabe: bisherige Zeit wieder anzeigen
        if ( edited && text.length() == 0 ) {
            // An empty input restores the last accepted time and clears edited, so nothing is
            // committed below.
            displayText = LocalizedText.formatTimeOf((TimeValue) data);
            edited = false;
        }
        if ( edited ) {
            // Longer text is parsed as a whole; invalid or out-of-limit text leaves the previous
            // time.
            setData( text );
        }
    }

    /**
     * Übernimmt diese Zeit in die Eingabe, sofern sie innerhalb der Grenzen
     * liegt.
     *
     * @param time TimeValue oder Text der Zeit
     */
    public final void setData( final Object time ) {
        // A time outside the limits is dropped and the previous data stays. Only when there is no
        // data yet does the current time take its place, regardless of the limits.
        if (time instanceof TimeValue ) {
            if (( timeMin == 0 && timeMax == 0 )
                    || ( timeMin == 0 && timeMax != 0 && LocalizedText.hhmmOf( (TimeValue) time ) <= timeMax )
                    || ( timeMin != 0 && timeMax == 0 && LocalizedText.hhmmOf( (TimeValue) time ) >= timeMin )
                    || ( timeMin != 0 && timeMax != 0
                            && LocalizedText.hhmmOf( (TimeValue) time ) >= timeMin
                            && LocalizedText.hhmmOf( (TimeValue) time ) <= timeMax
                            ))
                data = new TimeValue( (TimeValue) time);
        } else if (time instanceof String ) {
            try {
                TimeValue tmpTV = parseTime((String) time );
                if (( timeMin == 0 && timeMax == 0 )
                        || ( timeMin != 0 && timeMax == 0 && LocalizedText.hhmmOf( tmpTV ) >= timeMin )
                        || ( timeMin == 0 && timeMax != 0 && LocalizedText.hhmmOf( tmpTV ) <= timeMax )
                        || ( timeMin != 0 && timeMax != 0
                                && LocalizedText.hhmmOf( tmpTV ) >= timeMin
                                && LocalizedText.hhmmOf( tmpTV ) <= timeMax
                                )) {
                        data = tmpTV;
                }
            } catch ( Exception x ) {
            }
        }
        if ( data == null )
            data = new TimeValue();
        edited = false;
        // Each commit starts a new entry at the first digit.
        cursor = 0;
        displayText = LocalizedText.formatTimeOf((TimeValue) data );
        updateText( displayText );
    }

    /**
     * Kommandos des Auswahlbildschirms.
     */
    public final void commandAction(final Command c, final Displayable d ) {
        if (c == pickerBackCommand && d == dateTimeEditor ) {
            Talnolor.showScreen( previous );
            return;
        }
        if (c == pickerOkCommand && d == dateTimeEditor ) {
            // Without a value, the picker stays open.
            if ( dateTimeEditor.getValue() == null )
                return;
            setData( dateTimeEditor.getValue() );
            Talnolor.showScreen( previous );
        }
    }
    
    /**
     * Entfernt alle '<'-Zeichen aus einem String.
     */
    private static String stripMarkers( String text ) {
        // Removes the '<' that getDisplayText puts in front, so the text can be parsed.
        if (( text == null ) || ( text.length() == 0 ) )
            return text;
        int i = 0;
        char c = '<';
        while (( i = text.indexOf( c )) != -1 )
            text = text.substring( 0, i ) + text.substring( i + 1 );
        return text;
    }

    /**
     * Wandelt einen Zeittext in eine Zeit am heutigen Tag.
     *
     * @param time
     *            Text aus Stunden und Minuten, getrennt durch den
     *            lokalisierten Zeitseparator
     * @return TimeValue Zeit
     */
    public static TimeValue parseTime( final String time ) {
        // The date is today, and seconds and milliseconds are those of now. Text without a
        // separator or with non-digits throws, and callers catch this.
        TimeValue eingabe = new TimeValue();
        String ss[] = Codec.split(time, LocalizedText.getText("INT_ZEITSEP"));
        eingabe.setField( Calendar.HOUR_OF_DAY, Integer.parseInt( ss[ 0 ] ));
        eingabe.setField( Calendar.MINUTE, Integer.parseInt( ss[ 1 ] ));
        // Copying folds the fields into millis, so 25:00 reads as 01:00 of the next day.
        eingabe = new TimeValue( eingabe );
        return eingabe;
    }

    protected final void updateCursor() {
        if ((!focused) && (edited)) {
            setData( stripMarkers( displayText ));
        }
    }

    public final void resetLastInput() {
        cursor = 0;
    }

    public final String getDisplayText() {
        // Only the digits typed so far are shown behind the marker.
        return "< "
            + displayText.substring(0, cursor);
    }
    
    public final String getRawValue()
    {
        return "";
    }
    
    public final void setSuffix(String s) {
        
    }
    
    /**
     * Springt zur nächsten bzw. vorherigen vollen Stunde.
     */
    public final void onScrollLimit( boolean b ) {
        TimeValue cD;
        if ( b ) {
            cD = new TimeValue( (TimeValue)getData() );
            // Forward: 14:20 and 14:00 both become 15:00. Backward: 14:20 becomes 14:00 and 14:00
            // becomes 13:00.
            cD.setMillis( cD.getMillis() + 1000 * 60 * 60 );
            cD.setField( Calendar.MINUTE, 0 );
        } else {
            cD = new TimeValue( (TimeValue)getData() );
            if ( cD.getField( Calendar.MINUTE ) == 0 ) {
                cD.setMillis( cD.getMillis() - 1000 * 60 * 60 );
            } else {
                cD.setField( Calendar.MINUTE, 0 ); 
            }            
        }
        // The result still passes the limits in setData and is dropped if outside them.
        setData( cD );
    }
}
