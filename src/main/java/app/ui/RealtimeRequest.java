/*
 * Builds the query for a realtime departure or arrival board of one station from configuration
 * entries, and carries five vectors for results, all empty at construction. findTime locates an
 * hh:mm time inside a text token.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

final class RealtimeRequest {

    Vector journeys;
    Vector legs;
    Vector days;
    Vector products;
    Vector times;
    UrlBuilder request;
    boolean departureBoard;

    public RealtimeRequest(String stationId, boolean departureBoard) {
        this.departureBoard = departureBoard;
        journeys = new Vector();
        legs = new Vector();
        days = new Vector();
        products = new Vector();
        times = new Vector();
        request = new UrlBuilder((String) Talnolor.config.get("URL_REALTIME_SERVER"), (String) Talnolor.config.get("URL_REALTIME_DOCUMENT"));
        Talnolor.addClientHeaders(request);
        // Extra parameters come from numbered pairs URL_REALTIME_KEY_i and URL_REALTIME_VAL_i,
        // read from 0 upward; the loop stops at the first missing key index, so pairs after a gap
        // are not sent.
        for (int i = 0; Talnolor.config.containsKey(new StringBuffer().append("URL_REALTIME_KEY_").append(i).toString()); ++i) {
            request.setParameter((String) Talnolor.config.get(new StringBuffer().append("URL_REALTIME_KEY_").append(i).toString()), (String) Talnolor.config.get(new StringBuffer().append("URL_REALTIME_VAL_").append(i).toString()));
        }
        request.setParameter((String) Talnolor.config.get("URL_REALTIME_STATION_KEY"), new StringBuffer().append("#").append(stationId).toString());
        request.setParameter((String) Talnolor.config.get("URL_REALTIME_BOARD_KEY"), (String) Talnolor.config.get(departureBoard ? "URL_REALTIME_BOARD_VAL_DEPARTURE" : "URL_REALTIME_BOARD_VAL_ARRIVAL"));
    }

    // Returns the start index of an "hh:mm" time found after the given position, or -1.
    public static int findTime(String token, int from) {
        while (true) {
            // 58 is ':'; searching from from + 2 leaves room for two digits before the colon, so a
            // match starts no earlier than from. Example: "Ab 12:34" with from 0 finds the colon
            // at 5 and returns 3.
            int index = token.indexOf(58, from + 2);
            if (index == -1) {
                break;
            }
            int pos = index - 2;
            if (pos > token.length() - 5) {
                return -1;
            }
            if (Character.isDigit(token.charAt(pos)) && Character.isDigit(token.charAt(pos + 1)) && Character.isDigit(token.charAt(pos + 3)) && Character.isDigit(token.charAt(pos + 4))) {
                return pos;
            }
            // Setting from to pos + 1 restarts the colon search just past the colon that failed.
            from = pos + 1;
        }
        return -1;
    }
}
