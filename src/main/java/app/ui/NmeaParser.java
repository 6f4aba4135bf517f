package app.ui;

import java.util.Vector;

public final class NmeaParser extends LineReader {
    private static char[] ggaHeader = new char[]{'$', 'G', 'P', 'G', 'G', 'A'};
    private static char[] rmcHeader = new char[]{'$', 'G', 'P', 'R', 'M', 'C'};

    public NmeaParser(GpsReceiver receiver) {
        super(receiver);
    }

    /**
     * An RMC line is used only when field 2 is 'A'; latitude is then in field 3 and longitude in
     * field 5. A GGA line is used only when field 6 is not '0'; latitude is then in field 2 and
     * longitude in field 4. Either kind stores both values and calls reportFix().
     */
    public final void onLine(char[] line) {
        Vector fields;
        char[] first;
        char[] second;
        if (matchesHeader(rmcHeader, line)) {
            fields = splitFields(line, ',');
            first = (char[])fields.elementAt(2);
            if (first[0] == 'A') {
                first = (char[])fields.elementAt(3);
                second = (char[])fields.elementAt(5);
                this.latitude = parseCoordinate(first);
                this.longitude = parseCoordinate(second);
                reportFix();
            }
        }

        if (matchesHeader(ggaHeader, line)) {
            fields = splitFields(line, ',');
            first = (char[])fields.elementAt(6);
            if (first[0] != '0') {
                first = (char[])fields.elementAt(2);
                second = (char[])fields.elementAt(4);
                this.latitude = parseCoordinate(first);
                this.longitude = parseCoordinate(second);
                this.reportFix();
            }
        }

    }

    /**
     * Converts a ddmm.mmm or dddmm.mmm value to millionths of a degree, and an empty value to -1.
     * It needs two digits before the point and three after it. For example, "4807.038" gives
     * 48000000 + 7000000/60 + 38000/60 = 48000000 + 116666 + 633 = 48117299. Each term is
     * truncated on its own.
     */
    private int parseCoordinate(char[] value) {
        if (value.length == 0) {
            return -1;
        } else {
            char separator = '.';
            int i = 0;

            int dotIndex;
            while(true) {
                if (i >= value.length) {
                    dotIndex = 0;
                    break;
                }

                if (value[i] == separator) {
                    dotIndex = i;
                    break;
                }

                ++i;
            }

            // whole part before the two digits left of the point, those two digits, and three digits after the point
            int end = dotIndex + 3 + 1;
            char[] degrees = new char[end - 6];
            char[] minutes = new char[2];
            char[] fraction = new char[3];

            for(i = 0; i < end; ++i) {
                if (i < end - 6) {
                    degrees[i] = value[i];
                }

                if (i >= end - 6 && i < end - 4) {
                    minutes[i - end + 6] = value[i];
                }

                if (i > end - 4) {
                    fraction[i - end + 3] = value[i];
                }
            }

            int[] parts = new int[3];
            parts[0] = Integer.parseInt(new String(degrees));
            parts[1] = Integer.parseInt(new String(minutes));
            parts[2] = Integer.parseInt(new String(fraction));
            return 1000000 * parts[0] + 1000000 * parts[1] / 60 + 1000 * parts[2] / 60;
        }
    }
}
