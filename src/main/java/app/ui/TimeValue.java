package app.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Eine Zeitangabe, die auch mit Zeitzonen zurechtkommt.
 * Tage haben 24*60 Minuten, Stunden haben 60 Minuten.
 */
public final class TimeValue {
    /**
     * interne Repräsentation der Zeit in Millisekunden, einschließlich des
     * Nutzer-Offsets.
     */
    private long millis;
    /**
     * Die Millisekunden aufgespalten in Felder: Tag, Monat, Jahr, Stunde,
     * Minute, Sekunde und Millisekunde.
     */
    private int fields[] = null;
    /** Felder und Millisekunden stimmen überein, sonst müssen sie
     * synchronisiert werden. */
    private boolean fieldsSynced = false;
    /** Die Felder wurden berechnet oder gesetzt und können verwendet werden. */
    private boolean fieldsReady = false;
    /** Die Millisekunden sind aktuell und müssen nicht aus den Feldern
     * berechnet werden. */
    private boolean millisValid = true;

    /**
     * Kopiert eine andere Zeit.
     */
    public TimeValue(final TimeValue t) {
        // Only millis is taken over. getMillis folds any pending field edits of t into it, and
        // this copy rebuilds its own fields on first read.
        millis = t.getMillis();
    }

    /**
     * Initialisiert ein neues TimeValue mit der aktuellen Zeit.
     */
    public TimeValue() {
        // The stored time includes userOffset, so the fields show calibrated local wall time.
        // loadOffsets has to run before this for the offset to apply. toDate removes the offset
        // again.
        millis = System.currentTimeMillis()+userOffset;
    }

    /**
     * Berechnet Datum und Uhrzeit.
     */
    private void computeFields() {
        if ( fields == null )
            fields = new int[7];
        // Negative times are clamped to 0 in the stored value itself, so 1.1.1970 00:00 is the
        // earliest time the fields can show.
        if ( millis < 0 )
            millis = 0;
        int totalTime = (int)(millis / (1000*60));
        // 1052640 minutes are 731 days, covering 1968 and 1969, and the extra 1440 makes the count
        // start at 1. Millis 0 gives day 732, and the loop below then leaves year 2, day 1, which
        // is 1.1.1970.
        int totalDays = (totalTime+1052640+1440)/1440; // Tage seit dem 1.1.1968, ab 1 gezählt
        int cYear = 366;
        int year = 0;
        // Jahre ab 1968 abziehen, bis totalDays im aktuellen Jahr liegt
        while (totalDays > cYear) {
            ++year;
            totalDays -= cYear;
            // Every fourth year counted from 1968 is a leap year; no century rule applies.
            if (year%4 == 0) {
                cYear = 366;
            } else {
                cYear = 365;
            }
        }
        boolean isLJ = false;
        // Day 60 of a leap year is 29 February. Shifting later days back by one lets the
        // standard-year table serve, so day 61 becomes 60, which is 1 March.
        if ((year%4 == 0) && (totalDays >= 60)) {
            // Schalttag herausrechnen
            --totalDays;
            isLJ = true;
        }
        // Aktuellen Monat herausfiltern
        int mon = 11;
        while ( (mon>0 ) && (daysBeforeMonth[mon]>=totalDays) ) {
            --mon;
        }
        // Der 29. Februar im Schaltjahr
        if (isLJ && totalDays == 59) {
            // After the shift, 29 February sits at day 59 and was matched to February. Raising it
            // to 60 yields day 60 - 31 = 29.
            ++totalDays;
        }
        int day = totalDays - daysBeforeMonth[mon];
        ++mon;
        fields[ 2 ] = 1968+year;
        fields[ 1 ] = mon-1; // Monate wie bei Calendar ab 0 zählen
        fields[ 0 ] = day;
        fields[ 3 ] = (totalTime % 1440) / 60;
        fields[ 4 ] = totalTime % 60;
        fields[ 5 ] = (int) (millis % (1000*60))/1000;
        fields[ 6 ] = (int) (millis % 1000);
        fieldsSynced = true;
        fieldsReady = true;
    }

    /**
     * Berechnet aus den Feldern die Millisekunden neu.
     */
    private void computeMillis() {
        int day = fields[ 0 ];
        int mon = fields[ 1 ]+1;
        int year = fields[ 2 ];
        // Years before 1970 are clamped, matching the clamping of negative millis in
        // computeFields.
        if (year < 1970)
            year = 1970;
        int numYears = year - 1968;
        // (numYears + 3) / 4 counts the leap years from 1968 before the given year. For 1.1.1970:
        // 2*365 + 1 = 731, plus day 1 gives 732, which the subtraction below turns into millis 0.
        int totalDays = numYears * 365 + (numYears + 3) / 4;
        // The month must be 0 to 11, or the table lookup throws. Day, hour, minute and second are
        // not range-checked; larger values simply add on, so minute 75 shows up as the next hour
        // after recomputation.
        totalDays += daysBeforeMonth[ mon-1 ];
        if ( mon >2 && numYears%4 == 0 )
            totalDays++;
        totalDays += day;
        millis = 1000l * 60 * ((long) (totalDays * 1440 - 1052640 - 1440)
                + (fields[3] * 60 + fields[4])) + 1000l * fields[5]
                + fields[6];
        millisValid = true;
    }

    /**
     * Gibt zu einem als Konstante gegebenen Feld den entsprechenden Index
     * im TimeValue zurück.
     */
    private static int fieldIndex( final int field ) {
        if (field == Calendar.YEAR)
            return 2;
        if (field == Calendar.MONTH)
            return 1;
        // DAY_OF_MONTH is the same constant as DATE and so also maps to index 0.
        if (field == Calendar.DATE)
            return 0;
        if (field == Calendar.HOUR_OF_DAY)
            return 3;
        if (field == Calendar.MINUTE)
            return 4;
        if (field == Calendar.SECOND)
            return 5;
        if (field == Calendar.MILLISECOND)
            return 6;
        return 6; // unbekannte Felder liefern die Millisekunden
    }

    /**
     * Setzt ein Feld auf den gegebenen Wert. Die Millisekunden werden erst
     * beim nächsten Abruf neu berechnet.
     */
    public final void setField( final int field, final int value ) {
        int idx = fieldIndex( field );
        // The fields are filled from millis first, so the other six fields keep the current time
        // when one is overwritten.
        if (!fieldsReady)
            computeFields();
        fields[ idx ] = value;
        fieldsSynced = false;
        fieldsReady = true;
        millisValid = false;
    }

    /**
     * Gibt ein Feld in der Standardeinteilung von Calendar zurück.
     * @param field Konstante aus Calendar
     * @return Feldwert aus der Zeit; für unbekannte Felder die Millisekunden.
     */
    public final int getField( final int field ) {
        int idx = fieldIndex( field );
        // Edited fields are normalised by a round trip through millis before reading, so
        // out-of-range values come back in range.
        if (fieldsReady && !fieldsSynced) {
            computeMillis();
            computeFields();
        } else if (!fieldsReady)
            computeFields();
        return fields[ idx ];
    }

    /**
     * Gibt die Zeit in Millisekunden zurück.
     * @return Zeit in ms
     */
    public final long getMillis() {
        // Only millis is rebuilt here; the fields stay unsynced until the next getField.
        if (!millisValid)
            computeMillis();
        return millis;
    }

    /**
     * Minuten seit 01.01.1970, auch hilfreich für Intervallberechnungen.
     */
    public final int getMinutes() {
        return (int) (getMillis() / (1000 * 60));
    }

    /**
     * Setzt die Zeit in Millisekunden.
     * @param millis Zeit in ms
     */
    public final void setMillis(final long millis) {
        this.millis = millis;
        fieldsSynced = false;
        fieldsReady = false;
        millisValid = true;
    }

    /**
     * Konvertiert in ein Date
     * @return entsprechendes Date
     */
    public final Date toDate() {
        // Removes the offset added at construction, so the Date holds system time.
        return new Date(getMillis() - userOffset);
    }

    /**
     * Beschreibt die Zeit relativ zur aktuellen Zeit in Worten, z. B. als
     * Minuten oder Stunden bis dahin, oder als Tag und Uhrzeit.
     */
    public final String toRelativeText() {
        String retVal;
        TimeValue curTime = new TimeValue();
        TimeValue time = this;
        // diff starts as the current time. It is reused below for differences and for the midnight
        // reference.
        long diff = curTime.getMillis();
        retVal = new String();
        long hours;
        // The branches are tested in order, so the current instant itself lands here and shows 0
        // minutes rather than TIM_NOW.
        if ((diff <= getMillis()) && (getMillis() < diff + 55 * 60 * 1000)) {
            // In den nächsten 55 Minuten
            diff = (getMillis()-diff+59999) / (60*1000); // aufrunden
            if (diff == 1)
                retVal = LocalizedText.getText("TIM_IN_CA") + " "
                        + diff + " " + LocalizedText.getText("TIM_1MIN");
            else
                retVal = LocalizedText.getText("TIM_IN_CA") + " "
                        + diff + " " + LocalizedText.getText("TIM_MIN");
        } else if ((diff + 55*60*1000 <= time.getMillis())
                && (getMillis() < diff + 4 * 60 * 60 * 1000)) {
            // bis 4 Stunden, auf volle Stunden gerundet
            hours = (getMillis() - diff + (1000*60*30)) / (60*60*1000);
            // hours was rounded half up: 55 minutes give 1, 3 h 29 give 3, 3 h 59 give 4.
            retVal = LocalizedText.getText("TIM_IN_CA") + " " + hours;
            if (hours == 1) {
                retVal = retVal + " "
                        + LocalizedText.getText("TIM_1STD");
            } else {
                retVal = retVal + " "
                + LocalizedText.getText("TIM_STD");
            }
        } else if ((diff >= getMillis()) && (diff < getMillis() + 60 * 60 * 1000)) {
            // innerhalb der letzten Stunde oder gerade jetzt
            retVal = LocalizedText.getText("TIM_NOW");
        } else {
            // Bezug ist Mitternacht des aktuellen Tages
            time = curTime;
            // This changes curTime, not this. Hour, minute, second and millisecond are zeroed.
            time.setField(Calendar.HOUR_OF_DAY, 0);
            time.setField(Calendar.MINUTE, 0);
            time.setField(Calendar.SECOND, 0);
            time.setField(Calendar.MILLISECOND, 0);
            diff = time.getMillis();
            if ((diff <= getMillis()) && (getMillis() < diff + 24 * 60 * 60 * 1000))
                retVal = retVal + LocalizedText.getText("CAL_HEUTE");
            else if ((diff - 24 * 60 * 60 * 1000 <= getMillis())
                    && (getMillis() < diff))
                retVal = retVal + LocalizedText.getText("CAL_GESTERN");
            else if ((diff + 24*60*60*1000 <= getMillis())
                    && (getMillis() < diff + 48 * 60 * 60 * 1000))
                retVal = retVal + LocalizedText.getText("CAL_MORGEN");
            else {
                retVal = retVal + LocalizedText.formatDate(this);
            }
            retVal = retVal + " " + LocalizedText.formatTimeOf(this);
        }
        return retVal;
    }

    /** Anzahl der Tage vor dem Monat in einem Standardjahr. */
    private final static int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181,
            212, 243, 273, 304, 334};

    /** Gesamter Offset zur Systemzeit: Zeitzone plus gespeicherte
      * Kalibrierung. */
    private static long userOffset = 0;
    /** Zeitzonenzuschlag. toDate nimmt den Offset wieder heraus. */
    private static long zoneOffset = 0;
    /** Gespeicherter PIM-Offset. */
    private static long pimOffset = 0;

    /**
     * Gleicht die Uhr mit einer vorgegebenen Zeit ab. Der Offset wird auf
     * halbe Stunden gerundet, auf weniger als einen Tag begrenzt und
     * gespeichert.
     */
    public static void calibrate( final TimeValue internalTime ) {
        // offset first holds a millisecond difference without the zone part. It then becomes a
        // count of half hours.
        long offset = (internalTime.getMillis() - System.currentTimeMillis()
                - zoneOffset);
        // auf halbe Stunden runden
        if (offset < 0)
            offset = (offset-(30*30*1000)) / (60*30*1000);
        else
            offset = (offset+(30*30*1000)) / (60*30*1000);
        // Rounding is to the nearest half hour, with ties away from zero (900000 ms is a quarter
        // hour, 1800000 a half hour). +44 min gives 1 half hour, +45 min gives 2, and -20 min
        // gives -1.
        long millis = offset*30*60*1000;
        // auf weniger als einen Tag begrenzen
        if (millis >= 24 * 60 * 60 * 1000) {
            // The offset stays strictly within one day, capped at ±23:30.
            millis = 24 * 60 * 60 * 1000 - (30 * 60 * 1000);
        }
        if (millis <= 24 * 60 * 60 * -1000) {
            millis = 24 * 60 * 60 * -1000 + (30 * 60 * 1000);
        }
        RecordCache cache = RecordCache.getStore( "MyCalendar" );
        // Stored without zoneOffset, so loadOffsets can add the zone offset of the day it runs on.
        cache.putString( "offset", String.valueOf( millis ) );
        userOffset = millis + zoneOffset;
    }
    
    /**
     * Gibt an, ob zwei Zeiten und die aktuelle Zeit in der gleichen
     * Sommerzeitperiode (oder Winterzeitperiode) liegen.
     *
     * @param s1 Erste Zeit.
     * @param s2 Zweite Zeit.
     * @return true, wenn alle drei Zeiten in der gleichen Periode liegen.
     */
    public static boolean sameDstPeriod( final long s1, final long s2 ) {
        TimeValue t = new TimeValue();
        // The current time carries userOffset, while s1 and s2 are used as given.
        boolean t2 = isSummerTime( t.getMillis() );
        boolean t1 = isSummerTime( s1 );
        boolean t3 = isSummerTime( s2 );
        if ( t2 != t1 || t2 != t3 )
            return false;
        return true;
    }

    /**
     * Hilfsmethode für sameDstPeriod. Stellt fest, ob ein gegebener Zeitpunkt
     * in der Sommerzeit liegt.
     */
    private static boolean isSummerTime( final long millis ) {
        Calendar c = Calendar.getInstance();
        c.setTime( new Date( millis ) );
        final int month = c.get( Calendar.MONTH );
        final int day = c.get( Calendar.DATE );
        // Months are zero-based: 2 is March, 9 is October. The last Sunday of a month always falls
        // on the 25th or later, so earlier days need no search.
        if ( month < 2 || month > 9 ) // vor März oder nach Oktober
            return false;
        if ( month > 2 && month < 9 ) // April bis September
            return true;
        if ( month == 2 && day < 25 ) // Anfang März
            return false;
        if ( month == 9 && day < 25 ) // Anfang Oktober
            return true;
        // Ab dem 25. März bzw. Oktober: letzten Sonntag des Monats suchen
        Calendar c2 = Calendar.getInstance();
        c2.set( Calendar.YEAR, c.get( Calendar.YEAR ) );
        c2.set( Calendar.MONTH, month );
        // i ends as the day of month of the Sunday found by counting down.
        c2.set( Calendar.DATE, 31 ); // letzter Tag im März bzw. Oktober
        int i = 31;
        while ( c2.get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY )
            c2.set( Calendar.DATE, --i ); // vorherigen Tag probieren
        // Am i. März/Oktober um 2 Uhr wird umgestellt
        if ( month == 2 ) {
            if ( i > c.get( Calendar.DATE ) )
                return false; // Umstellungstag noch nicht erreicht
            if ( i < c.get( Calendar.DATE ) )
                return true; // nach dem Umstellungstag
            // On the changeover day, hour 2 itself counts as winter time in both months.
            if ( c.get( Calendar.HOUR_OF_DAY ) > 2 )
                return true; // Tag der Umstellung, bereits vorgestellt
        } else if ( month == 9 ) {
            if ( i > c.get( Calendar.DATE ) )
                return true; // noch Sommerzeit
            if ( i < c.get( Calendar.DATE ) )
                return false; // nach dem Umstellungstag
            if ( c.get( Calendar.HOUR_OF_DAY ) < 2 )
                return true; // Tag der Umstellung, noch nicht zurückgestellt
        }
        return false;
    }

    /** die Offsets laden */
    public static void loadOffsets() {
        Calendar calendar = Calendar.getInstance();
        // Era 1 is AD. The zone offset is read once here and is not updated when daylight saving
        // changes later.
        zoneOffset = TimeZone.getDefault()
                .getOffset(
                        1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.DAY_OF_WEEK),
                        ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
                                + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND));
        userOffset = zoneOffset;
        RecordCache cache = RecordCache.getStore( "MyCalendar" );
        String str = cache.getString( "offset" );
        if ( str != null ) {
            try {
                // A missing or malformed stored value leaves userOffset at the plain zone offset.
                userOffset += Integer.parseInt( str );
            } catch ( NumberFormatException e ) {
            }
        }
        str = cache.getString( "pimoffset" );
        if ( str != null ) {
            try {
                // A value outside int range fails to parse and leaves the previous pimOffset.
                pimOffset = Integer.parseInt( str );
            } catch ( NumberFormatException e ) {
            }
        }
    }

    /** definiert den PIM-offset und speichert ihn */
    public static void setPimOffset( final long offset ) {
        pimOffset = offset;
        RecordCache cache = RecordCache.getStore( "MyCalendar" );
        cache.putString( "pimoffset", String.valueOf( pimOffset ) );
    }
    
    public static long getPimOffset() {
        return pimOffset;
    }

    /**
     * Gibt die Zeit mit PIM-Offset statt Zeitzonen-Offset zurück.
     * @return Zeit in ms
     */
    public final long getPimMillis() {
        // Replaces the zone part of userOffset with the PIM offset; the calibration part stays.
        return getMillis()+pimOffset-zoneOffset;
    }

}
