package app.ui;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Liest in einem eigenen Thread Zeilen, die mit '$' beginnen, aus einer
 * Datenquelle und reicht sie an onLine weiter.
 */
public abstract class LineReader implements Runnable {
    /**
     * Quelle der Daten.
     */
    private GpsReceiver source;
    /**
     * Breitengrad der zuletzt gelesenen Position, für reportFix.
     */
    protected int latitude;
    /**
     * Längengrad der zuletzt gelesenen Position, für reportFix.
     */
    protected int longitude;

    /**
     * Erzeugt einen neuen Zeilenleser und startet ihn.
     *
     * @param source
     *            Quelle der Daten
     */
    public LineReader(final GpsReceiver source) {
        this.source = source;
        Thread t = new Thread(this);
        // The thread starts inside the constructor, so run may begin before a subclass constructor
        // has finished. onLine must not rely on fields set there.
        t.start();
    }

    /**
     * Liest je eine Zeile und übergibt sie an onLine, solange die Quelle
     * einen Eingabestrom liefert und dieser nicht zu Ende ist.
     */
    public void run() {
        try {
            // One line is handled per pass, and the stream is fetched again each time. A null
            // stream ends the thread.
            while (source.getDataInput() != null) {
                DataInputStream i = source.getDataInput();
                final char BEGIN_LINE = '$';
                final int BUFFER_SIZE = 100;
                // A fresh buffer for each line. At most 98 characters follow the '$', so
                // buffer[99] stays 0 and every line is zero-terminated for splitFields. The '\n'
                // is kept.
                char[] buffer = new char[BUFFER_SIZE];
                int itr2 = 0; // Nr des zu schreibenden Zeichens
                while (true) {
                    int c;
                    char[] sp;
                    if ((c = i.read()) > -1) {
                        // bis zum Zeilenanfang überspringen
                        if (c != BEGIN_LINE)
                            continue;
                        buffer[0] = (char) c;
                        // bis zum Zeilenumbruch lesen
                        while (c != '\n' && itr2 < BUFFER_SIZE - 2) {
                            c = i.read();
                            // A stream ending mid-line still passes on the partial line. The next
                            // read then returns -1 and ends the thread.
                            if (c == -1)
                                break;
                            itr2++;
                            buffer[itr2] = (char) c;
                        }
                        sp = buffer;
                    } else {
                        sp = null;
                    }
                    if (sp != null) {
                        onLine(sp);
                        break;
                    }
                    // Ende des Stroms
                    return;
                }
            }
        } catch (Exception e) {
            // Any read error ends the thread after printing.
            e.printStackTrace();
        }
    }

    /**
     * Meldet die Position an die Quelle und wartet danach 10 Sekunden.
     */
    protected final void reportFix() {
        try {
            source.updateFix( "", latitude, longitude, 2 );
            Thread.sleep(10000);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Wird bei jeder gelesenen Zeile gerufen.
     *
     * @param line
     *            gelesene Zeile.
     *
     */
    public abstract void onLine( final char[] line );

    /**
     * Zerlegt eine nullterminierte Zeile an Kommas in Felder zu je 15
     * Zeichen.
     */
    protected static Vector splitFields( final char[] line,
            final char sep ) {
        Vector v = new Vector();
        final char delim = ','; // Abgrenzungszeichen
        final int MAX_COLLUM = 15; // Maximale Feldlänge
        // gehe Zeile durch
        int i = 0;
        // Reading stops at the first 0 character. Each field is a fresh 15-character array: longer
        // values are cut, shorter ones zero-padded, and an empty field between two commas yields
        // an all-zero array.
        while (i < line.length && line[i] != 0) {
            // Spalteninhalt
            final char[] spalte = new char[MAX_COLLUM];
            int j = 0; // Anzahl auf Spalte Eingelesenes
            while (i < line.length && !((line[i] == delim) || (line[i] == 0))) {
                if (j < MAX_COLLUM)
                    spalte[j++] = line[i];
                i++;
            }
            // Skips the comma, so a trailing comma adds no empty field.
            i++;
            v.addElement(spalte);
        }
        return v;
    }

    /** Vergleicht die ersten fünf Zeichen zweier Zeilen. */
    protected static boolean matchesHeader( final char[] zeichen,
            final char[] header ) {
        int j = 0;
        // Both arrays need at least five characters, counting the leading '$'.
        for (; j < 5; j++)
            if (zeichen[j] != header[j])
                return false;
        return true;
    }
}
