package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Internationalisierung und Zeitformatierungen.
 */
public final class LocalizedText {
    /** Anzahl der Tage vor dem Monat in einem Standardjahr. */
    private final static int[] daysBeforeMonth = {
        0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
    };

    /** map für Lokalisierungen; null, solange keine geladen ist. */
    private static Hashtable texts = null;

    /**
     * Lädt die bevorzugte Lokalisierung, danach wird getText volle Auswirkungen
     * haben.
     *
     * @return true, wenn geladen wurde, false sonst.
     */
    public static boolean loadLocale() {
        // The stored locale wins. Any failure reading or parsing it, or a null result, falls back
        // to the bundled texte.properties. If both fail, texts stays null and getText returns the
        // keys.
        boolean ok = false;
        try { // gespeicherte Lokalisierung aus dem RMS
            RecordCache c;
            byte[] raw;
            c = RecordCache.getStore( "i18n" );
            raw = c.getBytes( "loc" );
            texts = Codec.parseProperties( raw );
        } catch ( final Exception e ) {
            texts = null;
        }
        if ( texts == null ) {
            // sonst die mitgelieferten Texte
            if (( texts = loadProperties("texte")) != null) {
                ok = true;
            }
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Lädt eine Propertiesdatei.
     * @param propertyName Name der Datei
     * @return geladene Properties
     */
    public static Hashtable loadProperties( final String propertyName ) {
        Hashtable retVal = null;
        String fileName = "";
        // The leading slash makes the resource name absolute instead of relative to the package of
        // the class that loads it.
        fileName = "/" + propertyName + ".properties";
        byte[] raw = readResource( fileName );
        if ( raw == null )
            return null;
        retVal = Codec.parseProperties( raw );
        return retVal;
    }

    /**
     * Lädt eine Propertiesdatei im String-Format.
     * @param propertyName Name der Datei
     * @return geladene Daten als String
     */
    public static String loadPropertiesText( final String propertyName ) {
        String fileName = "";
        fileName = "/" + propertyName + ".properties";
        byte[] raw = readResource( fileName );
        if ( raw == null )
            return null;
        return Codec.decodeText( raw );
    }

    /**
     * Lädt eine Ressource als Byte-array.
     */
    public static byte[] readResource( final String fileName ) {
        InputStream is = null;
        try {
            byte[] raw;
            is = Talnolor.app.getClass().getResourceAsStream( fileName );
            if ( is == null )
                return null;
            // der Eingabestrom wird schrittweise ausgelesen und zu byte[] 
            int i;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Read byte by byte because the stream length is unknown. Any exception returns null,
            // and the stream is closed in finally either way.
            while (( i = is.read()) != -1 ) {
                baos.write( i );
            }
            raw = baos.toByteArray();
            baos.close();
            return raw;
        } catch ( Exception e ) {
            return null;
        } finally {
            try {
                if ( is != null ) is.close();
            } catch ( Exception e ) {
            }
        }
    }

    /**
     * Gibt den lokalisierten Text für den Text key zurück.
     * @param key Text, dessen Gegenstück in den Lokalisierungen gesucht wird.
     * @return der lokalisierte Text, oder key, wenn keiner vorhanden ist.
     */
    public static String getText( final String key ) {
        // Returning the key itself lets callers detect a missing entry by comparing with the key,
        // as substituteLang does.
        String retVal = key;
        if ( texts != null && texts.containsKey( key ))
            retVal = (String) texts.get( key );
        return retVal;
    }

    /**
     * Ersetzt eine Wortdeklaration der Art <code>Hallo %s! %s, %s.</code>
     * durch die Texte aus params.
     * @param key Key des Platzhaltertexts
     * @param params Durch %s zu ersetzende Texte. Wenn params mehr Einträge
     * enthält als %s-Marker vorhanden sind, wird nur bis zum letzen Marker
     * gefüllt.
     */
    public static String format( final String key, final String[] params ) {
        String sb = getText( key );
        if ( sb != null ) {
            int i = 0;
            int pos = 0;
            // Each search starts at the beginning again, so a %s inside an inserted parameter is
            // filled by the next parameter. With fewer params than markers, the remaining markers
            // stay as %s.
            while ( i < params.length && (( pos = sb.indexOf( "%s" )) >= 0 ) ) {
                sb = sb.substring( 0, pos ) + params[ i ] + sb.substring( pos + 2 );
                ++i;
            }
        }
        return sb;
    }

    /**
     * Wandelt eine dezimal verschlüsselte Uhrzeit in Text.
     * Der Doppelpunkt wird lokalspezifisch eingesetzt.
     */
    public static String formatTime( final int time ) {
        return formatTime( time, false );
    }

    /**
     * Wandelt eine dezimal verschlüsselte Uhrzeit in Text.
     * Der Doppelpunkt wird lokalspezifisch eingesetzt.
     * @param suppressZero true: Stunden ohne führende Null und ohne Modulo 24.
     */
    public static String formatTime( final int time, final boolean suppressZero ) {
        // time is hhmm in decimal: 2605 gives "02:05" normally and "26:05" with suppressZero. Only
        // the hour is padded, and only without suppressZero.
        if ( time < 0 ) // negative Zeiten ergeben leeren Text
            return "";
        StringBuffer retVal = new StringBuffer();
        if ( suppressZero )
            retVal.append( time / 100 );
        else {
            retVal.append( (time / 100) % 24 );
            if ( (time / 100) % 24 < 10 )
                retVal.insert( 0, '0' );
        }
        // The separator comes from INT_ZEITSEP, which is the key itself if no locale is loaded.
        retVal.append( getText( "INT_ZEITSEP" ) );
        if ( time % 100 < 10 )
            retVal.append( '0' );
        retVal.append( time % 100 );
        return retVal.toString();
    }

    /**
     * Formatiert die Uhrzeit einer Zeit als Text, z. B. 14:05.
     */
    public static String formatTimeOf(final TimeValue time ) {
        return formatTime( time.getField( Calendar.HOUR_OF_DAY ) * 100
                + time.getField( Calendar.MINUTE ), false);
    }

    /**
     * Erzeugt aus Tagnummer und Uhrzeit eine TimeValue.
     * @param baseDay Tag ab dem 1.1.1980.
     * @param time Uhrzeit in vierstelliger Form, z. B. 1408 für 14:08.
     * @return TimeValue zur Zeit
     */
    public static TimeValue makeTimeValue(final int baseDay, final int time ) {
        TimeValue retVal;
        // Times of 2400 and above roll to later days: baseDay with 2530 gives the next day at
        // 01:30. Minutes are stored as given, and seconds and milliseconds come from the current
        // time.
        retVal = LocalizedText.dateFromDays( baseDay + (time / 2400) );
        retVal.setField( Calendar.HOUR_OF_DAY, (time % 2400) / 100 );
        retVal.setField( Calendar.MINUTE, time % 100 );
        return retVal;
    }
    
    /**
     * Erzeugt ein Datum aus der Tagnummer ab dem 1.1.1980.
     */
    public static TimeValue dateFromDays( final int dayCount ) {
        TimeValue retVal;
        int cYear = 366;
        // Day 1 is 1.1.1980, and the steps match TimeValue.computeFields. For example, 367 gives
        // 1.1.1981 and 60 gives 29.2.1980.
        int remaining = dayCount;
        int year = 0;
        // Jahre ab 1980 abziehen, bis das Jahr bestimmt ist
        while (remaining > cYear) {
            ++year;
            remaining -= cYear;
            if ( year % 4 == 0) {
                cYear = 366;
            } else
                cYear = 365;
        }
        boolean isLJ = false;
        if ( year % 4 == 0 && remaining >= 60 ) {
            // Schalttag herausrechnen
            --remaining;
            isLJ = true;
        }
        // Aktuellen Monat herausfiltern
        int mon = 11;
        while ( mon > 0 && daysBeforeMonth[ mon ] >= remaining )
            --mon;
        // Der 29. Februar im Schaltjahr
        if ( isLJ && remaining == 59 )
                 ++remaining;
        int day = remaining - daysBeforeMonth[ mon ];
        ++mon;
        retVal = new TimeValue();
        // Fields are only stored, not normalised, until read, so setting day 31 before the month
        // does not roll over.
        retVal.setField( Calendar.DATE, day );
        retVal.setField( Calendar.MONTH, mon-1 );
        retVal.setField(Calendar.YEAR, 1980+year);
        return retVal;
    }

    /**
     * Stellt den Tag als Zahl dar.
     * @param dateTime zu untersuchendes Datum
     * @return Tag ab 1.1.1980, womit Vergleiche einfacher sind.
     */
    public static int dayNumber( final TimeValue dateTime ) {
        int x = 0;
        // DAY_OF_MONTH is the same constant as DATE and so reaches the day field of TimeValue.
        int day = dateTime.getField( Calendar.DAY_OF_MONTH );
        int mon = dateTime.getField( Calendar.MONTH )+1;
        int year = dateTime.getField( Calendar.YEAR );
        // All dates before 1980 map to 0.
        if (year<1980) return 0;

        // Inverse of dateFromDays: 1.3.1980 gives 0 + 0 + 59 + 1 + 1 = 61.
        x += (year-1980)*365;              // Komplette Jahre, ohne Schaltjahre
        x += (year-1980+3)/4;              // Schaltjahre
        x += daysBeforeMonth[mon-1];       // Komplette Monate
        if ((mon>2)&&((year-1980)%4==0)) x++; // Schalttag im aktuellen Jahr
        x += day;

        return x;
    }

    /**
     * Stellt die Uhrzeit als Zahl dar, z. B. 1405 für 14:05.
     * @param dateTime zu untersuchendes Datum
     * @return Zeit als hhmm
     */
    public static int hhmmOf( final TimeValue dateTime ) {
        return dateTime.getField( Calendar.HOUR_OF_DAY )*100
        + dateTime.getField( Calendar.MINUTE );
    }

    /**
     * Formatiert ein Datum als Text aus Wochentag, Tag, Monat und Jahr.
     *
     * @param foo Zeit des Datums
     * @return z. B. Wochentag gefolgt von 23.01.2004
     */
    public static String formatDate(final TimeValue foo){
        // Day 1 (1.1.1980) gives index 1, so the INT_WE0 to INT_WE6 texts must follow this order.
        // Dates before 1980 all use INT_WE0.
        int tmpDay = dayNumber(foo) % 7;
        StringBuffer sb = new StringBuffer();
        sb.append( getText( "INT_WE" + tmpDay ));
        sb.append( " " );
        if( foo.getField( Calendar.DAY_OF_MONTH ) < 10 ) sb.append( '0' );
        sb.append( foo.getField( Calendar.DAY_OF_MONTH ));
        sb.append( getText( "INT_DATSEP" ));
        if( foo.getField( Calendar.MONTH ) + 1 < 10 ) sb.append( '0' );
        sb.append( foo.getField(Calendar.MONTH) + 1);
        sb.append( getText( "INT_DATSEP" ));
        sb.append( String.valueOf(foo.getField( Calendar.YEAR )));
        return sb.toString();
    }
    /**
     * Ersetzt die Texte mit neuen Texten und schreibt diese in den RMS
     * @param buffer
     */
    public static void saveLocale(final byte[] buffer ) {
        RecordCache c = RecordCache.getStore( "i18n" );
        c.put("loc", buffer);
        // Reloading makes the new texts take effect at once. If the buffer fails to parse, the
        // bundled texts are used.
        loadLocale();
    }

    /**
     * Platzhalter in einem Text durch die Sprache ersetzen.
     */
    public static String substituteLang ( String s ) {
        final String token = "<LANG>";
        int pos;
        // Only the first occurrence of each token is replaced, and a token at position 0 is left
        // as is. "<LANG>" never matches inside "<LANG2>", so the order of the two steps does not
        // matter.
        if ((pos = s.indexOf(token)) > 0 ) {
            String lang = LocalizedText.getText("CNF_LANG_KEY");
            // getText returns the key when no entry exists, which signals that no language code is
            // defined.
            if ( lang.equals("CNF_LANG_KEY")) {
                lang = "e";
                System.out.println("Kein CNF_LANG_KEY definiert!");
            }
            s = s.substring( 0, pos ) + lang + s.substring( pos + token.length());
        }
        final String tokenB = "<LANG2>";
        if ((pos = s.indexOf(tokenB)) > 0 ) {
            String lang = LocalizedText.getText("CNF_LANG_KEY2");
            if ( lang.equals("CNF_LANG_KEY2")) {
                lang = "en";
                System.out.println("Kein CNF_LANG_KEY2 definiert!");
            }            
            s = s.substring( 0, pos ) + lang + s.substring( pos + tokenB.length());
        }
        return s;
    }
    
    
    /**
     * Gibt ein Datum im Format jjjjmmtthhmm zurück.
     * 
     * @param tvDate z. B. 01.01.2001, 12:30
     * @return z. B. 200101011230
     */
    public static String formatCompactDateTime( final TimeValue tvDate ) {
        // The year is unpadded and the other parts are padded to two digits, so the result has 12
        // characters for four-digit years.
        String s = 
            (tvDate.getField(Calendar.YEAR))+""
            +(((tvDate.getField(Calendar.MONTH)+1)<10) 
                    ? "0"+(tvDate.getField(Calendar.MONTH)+1) 
                    : (tvDate.getField(Calendar.MONTH)+1)+"")
            +((tvDate.getField(Calendar.DAY_OF_MONTH)<10) 
                    ? "0"+(tvDate.getField(Calendar.DAY_OF_MONTH)) 
                    : ""+tvDate.getField(Calendar.DAY_OF_MONTH))
            +((tvDate.getField(Calendar.HOUR_OF_DAY)<10) 
                    ? "0"+(tvDate.getField(Calendar.HOUR_OF_DAY)) 
                    : ""+tvDate.getField(Calendar.HOUR_OF_DAY))
            +((tvDate.getField(Calendar.MINUTE)<10) 
                    ? "0"+(tvDate.getField(Calendar.MINUTE)) 
                    : ""+tvDate.getField(Calendar.MINUTE));
        return s;
    }
}
