/*
 * Answers HTTP requests for the app's server paths by dispatching on the request path in handle,
 * which parses the query into a map, builds a byte body and content type per path, replies 404 for
 * an unknown path and 500 when a RuntimeException escapes. The constructor binds the HttpServer to
 * an ephemeral port on HOST and puts a SecurePort on the given port in front of it; start then
 * starts the HttpServer, and stop closes the front before stopping the HttpServer. A trip search
 * keeps no server state: its request and window travel in the encoded Search string, and each
 * earlier or later request decodes it, widens start or end by up to PAGE journeys and encodes it
 * again. P2W and departure-board registrations return a result URL numbered by the registrations
 * counter; the shared polled set makes the first ask of each distinct result URL answer "time=1m"
 * and any later ask point to the matching data URL.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's servers (config URL_*_SERVER, URL_BASE_LAGEPLAN, UPDATE_JAD): trip search
 * with earlier/later, P2W and departure-board registration with result and data URLs, departures,
 * stopovers, footpaths, location and POI search, realtime text, map window and tiles, floor plans,
 * ticket shop (also over https, see SecurePort) and the update JAD. Every answer is computed
 * from the stand-in Timetable; plans are written by PlanWriter. Request and reply formats follow
 * the app's request and parse code.
 *
 * Settings (system properties): standin.ticketPassword (default "secret"), standin.midletVersion
 * (default 1.0.0).
 */
public final class StandInServer {

    static final String HOST = "127.0.0.1";

    /** Connections added by one earlier/later step, and on the first page. */
    static final int PAGE = 4;

    /** Departures in one departure list answer. */
    static final int BOARD = 15;

    /** Product codes by their position in the 14-character product masks. */
    static final String[] MASK_PRODUCTS = {"ICE", "IC", "RE", "RB", "S", "Bus", "Tram", "U"};

    /** Info block code the app shows as "no connections found" (TALNOLOR_SERVER_ERROR_8). */
    static final int NO_CONNECTION = 9360;

    /** Metres per micro degree of latitude. */
    static final double M_PER_UDEG = 0.11132;

    private final HttpServer http;
    private final SecurePort front;
    private final String base;
    /** Result URLs asked once already: the next ask gets the data URL. */
    private final Set<String> polled = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger registrations = new AtomicInteger();

    private StandInServer(int port) throws IOException {
        base = "http://" + HOST + ":" + port;
        // the port given takes http and https; both reach the server on a port of its own
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/", this::handle);
        front = new SecurePort(new InetSocketAddress(HOST, port), http.getAddress().getPort());
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        front.close();
        http.stop(0);
    }

    /** Starts on the port given, else on the one config.properties names. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : configPort());
    }

    /** The port of URL_TALNOLOR_SERVER in /config.properties on the class path. */
    public static int configPort() throws IOException {
        String server = resource("/config.properties").get("URL_TALNOLOR_SERVER");
        return Integer.parseInt(server.substring(server.indexOf(':') + 1).trim());
    }

    /** A bundled properties resource read as the app reads it: split at the first '=', Latin-1. */
    private static Map<String, String> resource(String name) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in != null) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0;) {
                    all.write(chunk, 0, n);
                }
                for (String line : new String(all.toByteArray(), StandardCharsets.ISO_8859_1).split("[\r\n]+")) {
                    if (line.indexOf('=') > 0) {
                        p.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    }
                }
            }
        }
        return p;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = query(raw);
            byte[] body;
            String type = "text/plain; charset=ISO-8859-1";
            if (path.equals("/trip")) {
                body = trip(q);
                type = "application/octet-stream";
            } else if (path.equals("/p2w") || path.equals("/board")) {
                body = register(q, path.equals("/p2w") ? 0 : 1);
            } else if (path.equals("/sync/result")) {
                body = result(raw, q);
            } else if (path.equals("/sync/data")) {
                body = data(q);
                type = "application/octet-stream";
            } else if (path.equals("/ez")) {
                body = departures(q);
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/tr")) {
                body = stopovers(q);
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/fw")) {
                body = footpath(q);
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/location")) {
                body = locations(decode(raw == null ? "" : raw));
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/poi")) {
                body = pois(q);
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/rt")) {
                body = realtime(q);
            } else if (path.equals("/map")) {
                body = mapWindow(q);
            } else if (path.equals("/map/tiles")) {
                body = tiles(q.get("t"), num(q.get("w"), 50), num(q.get("h"), 50));
                type = "image/png";
            } else if (path.startsWith("/lageplan/")) {
                String[] part = path.substring("/lageplan/".length()).split("/");
                if (part.length == 4) {
                    body = tiles(part[3], 150, 150);
                    type = "image/png";
                } else {
                    body = floorPlan(part);
                }
            } else if (path.equals("/ticket")) {
                body = ticket(q);
            } else if (path.equals("/shop")) {
                body = shop(q);
                type = "text/html; charset=ISO-8859-1";
            } else if (path.equals("/update.jad")) {
                body = latin1("MIDlet-Name: Talnolor\nMIDlet-Vendor: Talnolor\nMIDlet-Version: "
                        + System.getProperty("standin.midletVersion", "1.0.0") + "\n");
                type = "text/vnd.sun.j2me.app-descriptor";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // ---- trip search (URL_TALNOLOR_SERVER) ----

    /** A search session, carried in the plan as SNAM: the request and the window delivered. */
    static final class Search {
        String from, to, via, prod;
        /** First and last departure delivered, minutes since day 0. */
        int start, end;

        String encode() {
            return from + ";" + to + ";" + via + ";" + prod + ";" + start + ";" + end;
        }

        /** A new search from the request's from, to, via and prod. */
        static Search of(Map<String, String> q) {
            Search r = new Search();
            r.from = q.get("from");
            r.to = q.get("to");
            r.via = q.containsKey("via") ? q.get("via") : "";
            r.prod = q.containsKey("prod") ? q.get("prod") : "";
            return r;
        }

        static Search decode(String s) {
            String[] f = s.split(";", -1);
            Search r = new Search();
            r.from = f[0];
            r.to = f[1];
            r.via = f[2];
            r.prod = f[3];
            r.start = Integer.parseInt(f[4]);
            r.end = Integer.parseInt(f[5]);
            return r;
        }

        /** Journeys from minute at on (earlier: before it), as the request filters them. */
        List<Timetable.Journey> find(int at, boolean earlier) {
            List<Timetable.Journey> out = new ArrayList<Timetable.Journey>();
            for (Timetable.Journey j : Timetable.connections(from, to, Math.floorDiv(at, 1440),
                    Timetable.hhmm(Math.floorMod(at, 1440)), 200, earlier)) {
                if (passes(j, via) && allowed(j, prod)) {
                    out.add(j);
                }
            }
            return out;
        }

        /** The journeys of the window. */
        List<Timetable.Journey> window() {
            List<Timetable.Journey> out = new ArrayList<Timetable.Journey>();
            for (Timetable.Journey j : find(start, false)) {
                if (j.depAbs() <= end) {
                    out.add(j);
                }
            }
            return out;
        }
    }

    private byte[] trip(Map<String, String> q) {
        Search s;
        int seq = 1;
        if (q.containsKey("snam")) {
            s = Search.decode(q.get("snam"));
            seq = num(q.get("sseq"), 0) + 1;
            if ("1".equals(q.get("scroll"))) {
                List<Timetable.Journey> later = s.find(s.end + 1, false);
                if (!later.isEmpty()) {
                    s.end = later.get(Math.min(PAGE, later.size()) - 1).depAbs();
                }
            } else {
                List<Timetable.Journey> earlier = s.find(s.start, true);
                if (!earlier.isEmpty()) {
                    s.start = earlier.get(Math.max(0, earlier.size() - PAGE)).depAbs();
                }
            }
        } else {
            s = Search.of(q);
            if (unknown(s.from, s.to, s.via.isEmpty() ? null : s.via) != 0) {
                return failure(s.from, s.to, 0);
            }
            List<Timetable.Journey> first = s.find(day(q.get("date")) * 1440 + Timetable.minutes(hhmm(q.get("time"))), false);
            if (first.isEmpty()) {
                return failure(s.from, s.to, NO_CONNECTION);
            }
            s.start = first.get(0).depAbs();
            s.end = first.get(Math.min(PAGE, first.size()) - 1).depAbs();
        }
        PlanWriter.Plan p = new PlanWriter.Plan();
        p.origin = Timetable.station(s.from);
        p.dest = Timetable.station(s.to);
        p.journeys.addAll(s.window());
        p.firstDay = Math.floorDiv(s.start, 1440);
        p.lastDay = Math.floorDiv(s.end, 1440);
        p.realtime = true;
        p.footpaths = false;
        p.info = new PlanWriter.Info();
        p.info.sequence = seq;
        p.info.session = s.encode();
        if (!s.via.isEmpty()) {
            p.info.via = Timetable.station(s.via).name;
            p.info.viaId = s.via;
        }
        return PlanWriter.write(p);
    }

    /** A plan without connections, status 40, with the code given (NO_CONNECTION or 0). */
    private static byte[] failure(String from, String to, int code) {
        PlanWriter.Plan p = new PlanWriter.Plan();
        p.origin = location(from);
        p.dest = location(to);
        p.firstDay = p.lastDay = p.creationDay;
        p.info = new PlanWriter.Info();
        p.info.status = 40;
        p.info.code = code;
        return PlanWriter.write(p);
    }

    private static Timetable.Location location(String id) {
        Timetable.Location l = id == null ? null : Timetable.station(id);
        return l != null ? l : new Timetable.Location(id == null ? "---" : id, id == null ? "---" : id, Timetable.STATION, 0, 0, null);
    }

    /** Whether a journey passes the via station (empty: any). */
    static boolean passes(Timetable.Journey j, String via) {
        if (via.isEmpty()) {
            return true;
        }
        for (Timetable.Leg l : j.legs) {
            if (l.type == Timetable.RIDE) {
                for (int i = l.fromIndex; i <= l.toIndex; i++) {
                    if (l.trip.stop(i).id.equals(via)) {
                        return true;
                    }
                }
            } else if (l.from.id.equals(via) || l.to.id.equals(via)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the product mask (empty: all) allows every ride of the journey. */
    static boolean allowed(Timetable.Journey j, String mask) {
        for (Timetable.Leg l : j.legs) {
            if (l.type == Timetable.RIDE && !allowed(l.product, mask)) {
                return false;
            }
        }
        return true;
    }

    static boolean allowed(String product, String mask) {
        String code = product.substring(product.indexOf('#') + 1);
        for (int i = 0; i < MASK_PRODUCTS.length; i++) {
            if (MASK_PRODUCTS[i].equals(code)) {
                return i >= mask.length() || mask.charAt(i) == '1';
            }
        }
        return true;
    }

    // ---- P2W and departure-board registration (URL_P2W_SERVER, URL_ABFAHRTSTAFEL_SERVER) ----

    private byte[] register(Map<String, String> q, int kind) {
        int error = kind == 0 ? unknown(q.get("from"), q.get("to"), q.get("via")) : unknown(q.get("station"));
        if (error != 0) {
            return latin1("error=" + error + "\n");
        }
        StringBuilder url = new StringBuilder(base).append("/sync/result?k=").append(kind)
                .append("&n=").append(registrations.incrementAndGet());
        for (String key : kind == 0 ? new String[] {"from", "to", "via", "prod"} : new String[] {"station", "prodf", "dirf", "textf"}) {
            if (q.containsKey(key)) {
                url.append('&').append(key).append('=').append(encode(q.get(key)));
            }
        }
        return latin1("time=1m\nurl=" + url + "\nq=0\nstarttext=" + Timetable.STATIONS.length + " stations, "
                + Timetable.TRIPS.length + " trips a day\n");
    }

    /**
     * 0 when every id given is a station (null ids pass), else the error number of the first
     * unknown one: 2 origin, 3 destination, 4 via (TALNOLOR_SERVER_ERROR_n).
     */
    private static int unknown(String... ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null && Timetable.station(ids[i]) == null) {
                return 2 + i;
            }
        }
        return 0;
    }

    private byte[] result(String raw, Map<String, String> q) {
        int error = "0".equals(q.get("k")) ? unknown(q.get("from"), q.get("to"), q.get("via")) : unknown(q.get("station"));
        if (error != 0) {
            return latin1("error=" + error + "\n");
        }
        if (polled.add(raw)) {
            return latin1("time=1m\n");
        }
        return latin1("error=0\nurl=" + base + "/sync/data?" + raw + "\n");
    }

    /** The plan of a registration: a week of the relation, or of the station's departures. */
    private byte[] data(Map<String, String> q) {
        int today = PlanWriter.day(LocalDate.now());
        PlanWriter.Plan p = new PlanWriter.Plan();
        p.firstDay = today;
        p.lastDay = today + 6;
        p.daily = true;
        p.id = "SI" + q.get("n");
        p.info = new PlanWriter.Info();
        if ("0".equals(q.get("k"))) {
            Search s = Search.of(q);
            p.origin = Timetable.station(s.from);
            p.dest = Timetable.station(s.to);
            for (Timetable.Journey j : s.find(today * 1440, false)) {
                if (j.day == today) {
                    p.journeys.add(j);
                }
            }
            if (!s.prod.isEmpty()) {
                p.info.remark = s.prod;
            }
            if (!s.via.isEmpty()) {
                p.info.via = Timetable.station(s.via).name;
                p.info.viaId = s.via;
            }
        } else {
            p.departureBoard = true;
            p.origin = Timetable.station(q.get("station"));
            String prod = q.containsKey("prodf") ? q.get("prodf").substring(q.get("prodf").indexOf(':') + 1) : "";
            Timetable.Location dir = direction(q.get("dirf"));
            String text = q.get("textf");
            p.dest = new Timetable.Location(dir != null ? dir.name : "---", "-1", 99, 0, 0, null);
            for (int[] d : Timetable.departures(p.origin.id, 0, 1000)) {
                Timetable.Trip t = Timetable.TRIPS[d[0]];
                int to = dir == null ? t.stopCount() - 1 : t.indexOf(dir.id);
                if (d[2] == 0 && to > d[1] && allowed(t.line.product, prod) && matches(t, text)) {
                    List<Timetable.Leg> legs = new ArrayList<Timetable.Leg>();
                    legs.add(new Timetable.Leg(t, d[1], to, today * 1440));
                    p.journeys.add(new Timetable.Journey(legs));
                }
            }
            if (text != null) {
                p.info.via = text;
            }
            if (dir != null) {
                p.info.viaId = dir.id;
            }
        }
        p.name = p.origin.name + " - " + p.dest.name;
        return PlanWriter.write(p);
    }

    /** A direction filter: "A=1@L=<id>", a plain id or a station name; null if none or unknown. */
    static Timetable.Location direction(String filter) {
        if (filter == null) {
            return null;
        }
        int l = filter.indexOf("L=");
        if (l >= 0) {
            int end = filter.indexOf('@', l);
            filter = filter.substring(l + 2, end < 0 ? filter.length() : end);
        }
        return Timetable.station(filter);
    }

    /** Text filter on the product text ("RE 1"); null matches all. */
    static boolean matches(Timetable.Trip t, String text) {
        return text == null || productText(t).toLowerCase().contains(text.trim().toLowerCase());
    }

    static String productText(Timetable.Trip t) {
        String p = t.line.product;
        return p.indexOf('#') < 0 ? p : p.substring(0, p.indexOf('#'));
    }

    // ---- departures (URL_EZ_SERVER) ----

    private byte[] departures(Map<String, String> q) {
        String id = q.containsKey("station") ? q.get("station") : strip(q.get("stid"));
        Timetable.Location station = Timetable.station(id);
        if (station == null) {
            return xml("<Err code=\"1\" text=\"" + attr("unknown station " + id) + "\"/>");
        }
        LocalDate date = date(q.get("date"));
        String prod = q.containsKey("prodf") ? q.get("prodf") : "";
        Timetable.Location dir = q.containsKey("locf") ? Timetable.station(q.get("locf")) : direction(q.get("locft"));
        StringBuilder sb = new StringBuilder("<Departures>");
        for (Timetable.Message m : Timetable.MESSAGES) {
            if (concerns(m, station.id)) {
                sb.append(him(m, true));
            }
        }
        int n = 0;
        for (int[] d : Timetable.departures(station.id, hhmm(q.get("time")), 1000)) {
            Timetable.Trip t = Timetable.TRIPS[d[0]];
            int i = d[1];
            if (n == BOARD || !allowed(t.line.product, prod) || !matches(t, q.get("textf"))
                    || (dir != null && t.indexOf(dir.id) <= i)) {
                continue;
            }
            n++;
            sb.append("<Journey fpTime=\"").append(time(t.dep(i))).append("\" fpDate=\"")
                    .append(date(date.plusDays(d[2] + t.dep(i) / 2400))).append("\" delay=\"").append(delay(t))
                    .append("\" platform=\"").append(attr(t.platform(i))).append('"');
            if (t.newPlatform(i) != null) {
                sb.append(" newpl=\"").append(attr(t.newPlatform(i))).append('"');
            }
            sb.append(" targetLoc=\"").append(attr(t.direction())).append("\" prod=\"").append(attr(productText(t)))
                    .append("\" depStation=\"").append(attr(station.name)).append('"');
            Timetable.Message reason = later(t, i, station.id);
            if (reason != null && (t.delay() > 0 || t.cancelled())) {
                sb.append(" delayReason=\"").append(attr(reason.header)).append('"');
            }
            sb.append("/>");
            if (reason != null) {
                sb.append(him(reason, false));
            }
        }
        return xml(sb.append("</Departures>").toString());
    }

    /** A message concerning a stop of the trip after stop i (not the station itself), or null. */
    static Timetable.Message later(Timetable.Trip t, int i, String stationId) {
        for (Timetable.Message m : Timetable.MESSAGES) {
            if (concerns(m, stationId)) {
                continue;
            }
            for (int k = i + 1; k < t.stopCount(); k++) {
                if (concerns(m, t.stop(k).id)) {
                    return m;
                }
            }
        }
        return null;
    }

    static boolean concerns(Timetable.Message m, String stationId) {
        for (String s : m.stationIds) {
            if (s.equals(stationId)) {
                return true;
            }
        }
        return false;
    }

    private static String him(Timetable.Message m, boolean global) {
        return "<HIMMessage header=\"" + attr(m.header) + "\" lead=\"" + attr(m.lead) + "\" display=\""
                + PlanWriter.HIM_ICON + "\"" + (global ? " global=\"1\"" : "") + "/>";
    }

    /** Realtime delay attribute: "cancel" or "+N". */
    static String delay(Timetable.Trip t) {
        return t.cancelled() ? "cancel" : "+" + t.delay();
    }

    // ---- stopovers (URL_TR_SERVER) ----

    private byte[] stopovers(Map<String, String> q) {
        String id = q.containsKey("station") ? q.get("station") : strip(q.get("stid"));
        int at = Timetable.minutes(hhmm(q.get("time")));
        int[] found = findTrip(id, at, q.get("textf"), false);
        if (found == null) {
            // a replacement product: any trip leaving then towards the section's end
            found = findTrip(id, at, null, false);
            String end = q.get("locf");
            if (found != null && end != null && Timetable.TRIPS[found[0]].indexOf(end) <= found[1]) {
                found = null;
            }
        }
        if (found == null) {
            return xml("<Err code=\"1\" text=\"no trip\"/>");
        }
        Timetable.Trip t = Timetable.TRIPS[found[0]];
        StringBuilder sb = new StringBuilder("<Stops>");
        for (int i = 0; i < t.stopCount(); i++) {
            sb.append("<St evaId=\"").append(t.stop(i).id).append("\" name=\"").append(attr(t.stop(i).name)).append('"');
            if (t.arr(i) >= 0) {
                sb.append(" arrTime=\"").append(time(t.arr(i))).append("\" adelay=\"").append(delay(t)).append('"');
            }
            if (t.dep(i) >= 0) {
                sb.append(" depTime=\"").append(time(t.dep(i))).append("\" ddelay=\"").append(delay(t)).append('"');
            }
            sb.append(" platform=\"").append(attr(t.platform(i))).append('"');
            if (t.newPlatform(i) != null) {
                sb.append(" newpl=\"").append(attr(t.newPlatform(i))).append('"');
            }
            for (Timetable.Message m : Timetable.MESSAGES) {
                if (concerns(m, t.stop(i).id)) {
                    sb.append(" realinfo=\"").append(attr(m.header)).append('"');
                    break;
                }
            }
            sb.append("/>");
        }
        return xml(sb.append("</Stops>").toString());
    }

    /**
     * The trip calling at the station at minute of day at (departure, or arrival), with the
     * product text given (null: any): {index into TRIPS, stop index}, null if none.
     */
    static int[] findTrip(String stationId, int at, String product, boolean arrival) {
        for (int k = 0; k < Timetable.TRIPS.length; k++) {
            Timetable.Trip t = Timetable.TRIPS[k];
            int i = t.indexOf(stationId);
            int min = i < 0 ? -1 : Timetable.minutes(arrival ? t.arr(i) : t.dep(i));
            if (i >= 0 && min >= 0 && min % 1440 == at
                    && (product == null || productText(t).equalsIgnoreCase(product.trim()))) {
                return new int[] {k, i};
            }
        }
        return null;
    }

    // ---- footpaths (URL_FW_SERVER) ----

    private byte[] footpath(Map<String, String> q) {
        int element = num(q.get("element"), -1);
        Timetable.Leg walk = null;
        try {
            for (Timetable.Journey j : Search.decode(q.get("ident")).window()) {
                if (element >= 0 && element < j.legs.length && j.legs[element].footpath != null) {
                    walk = j.legs[element];
                    break;
                }
            }
        } catch (RuntimeException e) {
            // not a session of this server
        }
        if (walk == null) {
            return xml("<Err code=\"1\" text=\"no footpath\"/>");
        }
        Timetable.Footpath f = walk.footpath;
        boolean reverse = walk.from != f.from;
        int last = f.points.length - 1;
        StringBuilder sb = new StringBuilder("<Footpath>");
        for (int k = 0; k < f.segments.length; k++) {
            String[] s = f.segments[reverse ? f.segments.length - 1 - k : k];
            int a = Integer.parseInt(s[1]), b = Integer.parseInt(s[2]);
            sb.append("<segment icon=\"").append(attr(s[0])).append("\" text1=\"").append(attr(s[3]))
                    .append("\" text2=\"").append(attr(s[4].equals("---") ? "" : s[4]))
                    .append("\" startIdx=\"").append(reverse ? last - b : a)
                    .append("\" endIdx=\"").append(reverse ? last - a : b).append("\"/>");
        }
        for (int k = 0; k <= last; k++) {
            int[] pt = f.points[reverse ? last - k : k];
            sb.append("<koord x=\"").append(pt[0]).append("\" y=\"").append(pt[1]).append("\"/>");
        }
        return xml(sb.append("</Footpath>").toString());
    }

    // ---- locations and POIs (URL_LOCATION_SERVER, URL_POI_SERVER) ----

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The request is XML: one MLc element with name n, type t and id i or r. */
    private byte[] locations(String request) {
        int at = request.indexOf("<MLc ");
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(at < 0 ? "" : request.substring(at, request.indexOf('>', at)));
        while (m.find()) {
            a.put(m.group(1), unescape(m.group(2)));
        }
        String id = a.containsKey("r") ? a.get("r") : a.get("i");
        String type = a.containsKey("t") ? a.get("t") : "ALLTYPE";
        String[] words = a.containsKey("n") ? a.get("n").toLowerCase().split("[\\s,]+") : new String[0];
        StringBuilder sb = new StringBuilder("<ResC>");
        for (Timetable.Location l : all()) {
            boolean hit;
            if (id != null) {
                hit = l.id.equals(id);
            } else {
                hit = type.equals("ALLTYPE") || type.equals(TYPES[l.type]);
                for (String w : words) {
                    hit &= l.name.toLowerCase().contains(w);
                }
            }
            if (hit) {
                sb.append(mlc(l, -1));
            }
        }
        return xml(sb.append("</ResC>").toString());
    }

    private static final String[] TYPES = {"ALLTYPE", "ST", "ADR", "POI"};

    private static List<Timetable.Location> all() {
        List<Timetable.Location> l = new ArrayList<Timetable.Location>();
        Collections.addAll(l, Timetable.STATIONS);
        Collections.addAll(l, Timetable.PLACES);
        return l;
    }

    /** loc: 2 stations, 4 POIs of the categories in type ("1|3", absent: all), 6 both. */
    private byte[] pois(Map<String, String> q) {
        int loc = num(q.get("loc"), 6), x = num(q.get("x"), 0), y = num(q.get("y"), 0);
        List<String> cats = q.containsKey("type") ? Arrays.asList(q.get("type").split("\\|")) : null;
        List<Timetable.Location> near = new ArrayList<Timetable.Location>();
        for (Timetable.Location l : all()) {
            if ((l.type == Timetable.STATION && (loc & 2) != 0)
                    || (l.type == Timetable.POI && (loc & 4) != 0 && (cats == null || cats.contains(l.category)))) {
                near.add(l);
            }
        }
        near.sort((a, b) -> distance(a, x, y) - distance(b, x, y));
        StringBuilder sb = new StringBuilder("<ResC>");
        for (Timetable.Location l : near) {
            sb.append(mlc(l, distance(l, x, y)));
        }
        return xml(sb.append("</ResC>").toString());
    }

    /** An MLc result; stations get category 0 (config POI1), dist only when given. */
    private static String mlc(Timetable.Location l, int dist) {
        StringBuilder sb = new StringBuilder("<MLc n=\"").append(attr(l.name)).append("\" i=\"").append(attr(l.id))
                .append("\" t=\"").append(TYPES[l.type]).append("\" x=\"").append(l.x).append("\" y=\"").append(l.y).append('"');
        if (l.type != Timetable.ADDRESS) {
            sb.append(" cat=\"").append(l.type == Timetable.STATION ? "0" : l.category).append('"');
        }
        if (dist >= 0) {
            sb.append(" dist=\"").append(dist).append('"');
        }
        return sb.append("/>").toString();
    }

    /** Metres between a location and a point (micro degrees). */
    static int distance(Timetable.Location l, int x, int y) {
        double dx = (l.x - x) * M_PER_UDEG * Math.cos(Math.toRadians(y / 1e6));
        double dy = (l.y - y) * M_PER_UDEG;
        return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
    }

    // ---- realtime (URL_REALTIME_SERVER) ----

    /**
     * Text: the disruption messages of the station as text= lines, then per trip asked (rtN time,
     * rzN product) "HH:MM <product padded to 8> <status>" with status 0, + N, cancel or - (unknown),
     * then newpl and a text= remark when there are.
     */
    private byte[] realtime(Map<String, String> q) {
        String station = strip(q.get("station"));
        boolean arrival = "arr".equals(q.get("board"));
        StringBuilder sb = new StringBuilder();
        for (Timetable.Message m : Timetable.MESSAGES) {
            if (concerns(m, station)) {
                sb.append("text=").append(m.header).append(": ").append(m.lead).append('\n');
            }
        }
        for (int n = 1; q.containsKey("rt" + n); n++) {
            String product = q.containsKey("rz" + n) ? q.get("rz" + n) : "";
            sb.append(q.get("rt" + n)).append(' ').append(product);
            for (int k = product.length(); k < 8; k++) {
                sb.append(' ');
            }
            int[] found = findTrip(station, Timetable.minutes(hhmm(q.get("rt" + n))), product, arrival);
            if (found == null) {
                sb.append(" -\n");
                continue;
            }
            Timetable.Trip t = Timetable.TRIPS[found[0]];
            sb.append(t.cancelled() ? " cancel" : t.delay() > 0 ? " + " + t.delay() : " 0");
            if (t.newPlatform(found[1]) != null) {
                sb.append(" newpl ").append(t.newPlatform(found[1]));
            }
            Timetable.Message reason = later(t, found[1], station);
            if (reason != null && (t.delay() > 0 || t.cancelled())) {
                sb.append(" text=").append(reason.header);
            }
            sb.append('\n');
        }
        return latin1(sb.toString());
    }

    // ---- map and floor plans (URL_MAP_SERVER, URL_BASE_LAGEPLAN) ----

    /** The window around the centre: REQMapScaling metres across REQMapWidth pixels. */
    private byte[] mapWindow(Map<String, String> q) {
        int w = num(q.get("REQMapWidth"), 1200), h = num(q.get("REQMapHeight"), 1200);
        int cx = num(q.get("REQMapCenterX"), 0), cy = num(q.get("REQMapCenterY"), 0);
        double metres = num(q.get("REQMapScaling"), 2600);
        int halfY = (int) (metres * h / w / 2 / M_PER_UDEG);
        int halfX = (int) (metres / 2 / M_PER_UDEG / Math.cos(Math.toRadians(cy / 1e6)));
        return latin1("X1=" + (cx - halfX) + "\nY1=" + (cy - halfY) + "\nX2=" + (cx + halfX) + "\nY2=" + (cy + halfY)
                + "\nTileUrl=" + base + "/map/tiles?w=" + num(q.get("REQMapTileWidth"), 50)
                + "&h=" + num(q.get("REQMapTileHeight"), 50) + "&t=[TILENUMBER]\n");
    }

    /** Tiles asked as "12|13": one PNG, or several each after its 4-byte little-endian length. */
    private static byte[] tiles(String numbers, int w, int h) throws IOException {
        byte[] png = png(w, h);
        int count = numbers == null ? 1 : numbers.split("\\|").length;
        if (count == 1) {
            return png;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            out.write(new byte[] {(byte) png.length, (byte) (png.length >> 8), (byte) (png.length >> 16), (byte) (png.length >> 24)});
            out.write(png);
        }
        return out.toByteArray();
    }

    private static byte[] png(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Floor plan window of lageplan.properties' entry "<name>=<station id>/[EBENE]/[ZOOM]":
     * 3 by 2 tiles of 150 pixels, for each floor the entry lists a label of.
     */
    private static byte[] floorPlan(String[] part) throws IOException {
        Map<String, String> plans = resource("/lageplan.properties");
        Timetable.Location station = Timetable.station(part[0]);
        boolean listed = false;
        if (station != null && part.length == 3 && String.valueOf(plans.get(station.name)).startsWith(station.id + "/")) {
            for (String key : plans.keySet()) {
                listed |= key.startsWith(station.name + "_" + part[1] + "_");
            }
        }
        if (!listed) {
            return latin1("error=1\n");
        }
        return latin1("X1=3\nY1=2\nX2=" + (3 + 3 * 150) + "\nY2=" + (2 + 2 * 150) + "\nTileUrl="
                + part[0] + "/" + part[1] + "/" + part[2] + "/[TILENUMBER]\n");
    }

    // ---- ticket (URL_TICKET_SERVER) ----

    private byte[] ticket(Map<String, String> q) {
        int error = unknown(String.valueOf(q.get("start")), String.valueOf(q.get("ziel")));
        if (error != 0) {
            return latin1("error=" + error + "\n");
        }
        if (q.containsKey("pw") && !q.get("pw").equals(System.getProperty("standin.ticketPassword", "secret"))) {
            return latin1("error=9\n");
        }
        int travellers = 0;
        while (q.containsKey("rtype." + (travellers + 1))) {
            travellers++;
        }
        return latin1("url=" + base + "/shop?start=" + encode(q.get("start")) + "&ziel=" + encode(q.get("ziel"))
                + "&time=" + encode(String.valueOf(q.get("time"))) + "&kl=" + encode(String.valueOf(q.get("kl")))
                + "&n=" + Math.max(1, travellers) + "\n");
    }

    private byte[] shop(Map<String, String> q) {
        String from = location(q.get("start")).name, to = location(q.get("ziel")).name;
        return latin1("<html><head><title>Ticket</title></head><body><p>" + attr(from) + " - " + attr(to) + ", "
                + attr(String.valueOf(q.get("time"))) + ", class " + attr(String.valueOf(q.get("kl"))) + ", "
                + attr(String.valueOf(q.get("n"))) + " traveller(s)</p></body></html>");
    }

    // ---- helpers ----

    /** Query pairs, percent-decoded as Latin-1; '+' stays literal. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    static String decode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02x", (int) c & 0xFF));
            }
        }
        return sb.toString();
    }

    static String strip(String stid) {
        return stid != null && stid.startsWith("#") ? stid.substring(1) : stid;
    }

    static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** "HH:MM" to hhmm. */
    static int hhmm(String s) {
        return Integer.parseInt(s.substring(0, s.indexOf(':'))) * 100 + Integer.parseInt(s.substring(s.indexOf(':') + 1));
    }

    /** hhmm to "HH:MM", the hour taken mod 24. */
    static String time(int hhmm) {
        return String.format("%02d:%02d", hhmm / 100 % 24, hhmm % 100);
    }

    /** "dd.MM.yyyy". */
    static LocalDate date(String s) {
        String[] f = s.split("\\.");
        return LocalDate.of(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));
    }

    static String date(LocalDate d) {
        return String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    static int day(String ddmmyyyy) {
        return PlanWriter.day(date(ddmmyyyy));
    }

    static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
