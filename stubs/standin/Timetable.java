package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in timetable: stands in for the timetable data behind the app's servers. A small,
 * invented network kept in code, used by the stand-in server and by PlanWriter.
 *
 * Units, as the app reads them: coordinates are WGS84 micro degrees, x = longitude,
 * y = latitude; times are hhmm (values >= 2400 roll into the next day); days count from
 * 1.1.1980 = day 1. Every trip runs every day, so searches work for any date.
 */
public final class Timetable {

    /** LocationItem type codes: 1 station, 2 address, 3 POI. */
    public static final int STATION = 1, ADDRESS = 2, POI = 3;

    /** Leg types as in the plan: 2 ride, 1 footpath. */
    public static final int RIDE = 2, FOOTPATH = 1;

    /** Minimum time in minutes between arriving and departing at a change. */
    static final int MIN_CHANGE = 3;

    /** Longest wait in minutes at a change. */
    static final int MAX_WAIT = 60;

    public static final class Location {
        public final String name, id;
        public final int type, x, y;
        /** POI category code (config POIn "V:code:textkey"), null for other types. */
        public final String category;

        Location(String name, String id, int type, int x, int y, String category) {
            this.name = name;
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.category = category;
        }
    }

    public static final class Line {
        /** Product text and code, "RE 1#RE". */
        public final String product;
        final int[] stops;
        /** Per stop: minutes after the trip start of arrival and departure. */
        final int[] arr, dep;
        final String[] platforms;
        final int firstNumber;
        /** Notes on the line, each a two-letter code, a space and the text. */
        public final String[] attributes;

        Line(String product, int firstNumber, String[] attributes, int[] stops, int[] arr, int[] dep, String[] platforms) {
            this.product = product;
            this.firstNumber = firstNumber;
            this.attributes = attributes;
            this.stops = stops;
            this.arr = arr;
            this.dep = dep;
            this.platforms = platforms;
        }
    }

    public static final class Trip {
        public final Line line;
        /** Trip number, unique over the timetable. */
        public final String number;
        /** Start, minutes after midnight of the trip's day. */
        final int start;

        Trip(Line line, String number, int start) {
            this.line = line;
            this.number = number;
            this.start = start;
        }

        public int stopCount() {
            return line.stops.length;
        }

        public Location stop(int i) {
            return STATIONS[line.stops[i]];
        }

        /** Index of the station in this trip's stops, -1 if it does not stop there. */
        public int indexOf(String stationId) {
            for (int i = 0; i < line.stops.length; i++) {
                if (STATIONS[line.stops[i]].id.equals(stationId)) {
                    return i;
                }
            }
            return -1;
        }

        /** Arrival at stop i, hhmm; -1 at the first stop. */
        public int arr(int i) {
            return i == 0 ? -1 : hhmm(start + line.arr[i]);
        }

        /** Departure at stop i, hhmm; -1 at the last stop. */
        public int dep(int i) {
            return i == line.stops.length - 1 ? -1 : hhmm(start + line.dep[i]);
        }

        int arrMin(int i) {
            return start + line.arr[i];
        }

        int depMin(int i) {
            return start + line.dep[i];
        }

        public String platform(int i) {
            return line.platforms[i];
        }

        /** Name of the last stop. */
        public String direction() {
            return stop(line.stops.length - 1).name;
        }

        /** Realtime delay in minutes (all stops), 0 if on time. */
        public int delay() {
            for (int i = 0; i < DELAYS.length; i++) {
                if (DELAYS[i][0].equals(number)) {
                    return Integer.parseInt(DELAYS[i][1]);
                }
            }
            return 0;
        }

        /** Realtime platform at stop i, null if unchanged. */
        public String newPlatform(int i) {
            for (int k = 0; k < PLATFORM_CHANGES.length; k++) {
                if (PLATFORM_CHANGES[k][0].equals(number) && stop(i).id.equals(PLATFORM_CHANGES[k][1])) {
                    return PLATFORM_CHANGES[k][2];
                }
            }
            return null;
        }

        public boolean cancelled() {
            for (int i = 0; i < CANCELLED.length; i++) {
                if (CANCELLED[i].equals(number)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class Footpath {
        public final Location from, to;
        public final int minutes;
        /** Route points, {x, y} each, from first to last. */
        public final int[][] points;
        /** Segments: icon key, first and last point index, label, note. */
        public final String[][] segments;

        Footpath(Location from, Location to, int minutes, int[][] points, String[][] segments) {
            this.from = from;
            this.to = to;
            this.minutes = minutes;
            this.points = points;
            this.segments = segments;
        }
    }

    /** A disruption (HIM) message. */
    public static final class Message {
        public final String header, lead;
        /** Ids of the stations it concerns. */
        public final String[] stationIds;

        Message(String header, String lead, String[] stationIds) {
            this.header = header;
            this.lead = lead;
            this.stationIds = stationIds;
        }
    }

    public static final class Leg {
        public final int type;
        public final Location from, to;
        /** hhmm relative to the journey's day; >= 2400 on the next day. */
        public final int dep, arr;
        /** Ride: product "RE 1#RE", platforms, direction, trip; footpath: the footpath. */
        public final String product, depPlatform, arrPlatform, direction;
        public final Trip trip;
        public final int fromIndex, toIndex;
        public final Footpath footpath;
        final int depMin, arrMin;

        Leg(Trip trip, int fromIndex, int toIndex, int dayOffset) {
            this.type = RIDE;
            this.trip = trip;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.from = trip.stop(fromIndex);
            this.to = trip.stop(toIndex);
            this.depMin = dayOffset + trip.depMin(fromIndex);
            this.arrMin = dayOffset + trip.arrMin(toIndex);
            this.dep = 0;
            this.arr = 0;
            this.product = trip.line.product;
            this.depPlatform = trip.platform(fromIndex);
            this.arrPlatform = trip.platform(toIndex);
            this.direction = trip.direction();
            this.footpath = null;
        }

        Leg(Footpath f, boolean reverse, int depMin) {
            this.type = FOOTPATH;
            this.footpath = f;
            this.from = reverse ? f.to : f.from;
            this.to = reverse ? f.from : f.to;
            this.depMin = depMin;
            this.arrMin = depMin + f.minutes;
            this.dep = 0;
            this.arr = 0;
            this.product = null;
            this.depPlatform = null;
            this.arrPlatform = null;
            this.direction = null;
            this.trip = null;
            this.fromIndex = -1;
            this.toIndex = -1;
        }

        Leg(Leg l, int shift) {
            this.type = l.type;
            this.from = l.from;
            this.to = l.to;
            this.depMin = l.depMin;
            this.arrMin = l.arrMin;
            this.dep = hhmm(l.depMin - shift);
            this.arr = hhmm(l.arrMin - shift);
            this.product = l.product;
            this.depPlatform = l.depPlatform;
            this.arrPlatform = l.arrPlatform;
            this.direction = l.direction;
            this.trip = l.trip;
            this.fromIndex = l.fromIndex;
            this.toIndex = l.toIndex;
            this.footpath = l.footpath;
        }
    }

    public static final class Journey {
        /** Day of the first departure (1.1.1980 = 1). */
        public final int day;
        public final Leg[] legs;

        Journey(List<Leg> raw) {
            int first = raw.get(0).depMin;
            int d = Math.floorDiv(first, 1440);
            day = d;
            legs = new Leg[raw.size()];
            for (int i = 0; i < legs.length; i++) {
                legs[i] = new Leg(raw.get(i), d * 1440);
            }
        }

        public int dep() {
            return legs[0].dep;
        }

        public int arr() {
            return legs[legs.length - 1].arr;
        }

        /** Number of rides minus one (a footpath is no change). */
        public int changes() {
            int rides = 0;
            for (int i = 0; i < legs.length; i++) {
                if (legs[i].type == RIDE) {
                    rides++;
                }
            }
            return Math.max(0, rides - 1);
        }

        /** Travel time as hhmm. */
        public int duration() {
            return hhmm(legs[legs.length - 1].arrMin - legs[0].depMin);
        }

        int depAbs() {
            return legs[0].depMin;
        }

        int arrAbs() {
            return legs[legs.length - 1].arrMin;
        }
    }

    // ---- the data ----

    private static Location st(String name, String id, int x, int y) {
        return new Location(name, id, STATION, x, y, null);
    }

    public static final Location[] STATIONS = {
        st("Talstadt Hbf", "8000101", 9181200, 48784100),
        st("Talstadt Nord", "8000102", 9190500, 48801900),
        st("Bergheim", "8000103", 9262300, 48742600),
        st("Waldau", "8000104", 9352800, 48698100),
        st("Seedorf", "8000105", 9104700, 48832400),
        st("Seedorf Hafen", "8000106", 9110900, 48836200),
    };

    static final int HBF = 0, NORD = 1, BERGHEIM = 2, WALDAU = 3, SEEDORF = 4, HAFEN = 5;

    /** Addresses and POIs for location and POI searches. */
    public static final Location[] PLACES = {
        new Location("Talstadt, Bahnhofstr. 1", "A=2@O=Talstadt, Bahnhofstr. 1@X=9181900@Y=48784600", ADDRESS, 9181900, 48784600, null),
        new Location("Talstadt, Marktplatz 3", "A=2@O=Talstadt, Marktplatz 3@X=9178400@Y=48778900", ADDRESS, 9178400, 48778900, null),
        new Location("Bergheim, Lindenweg 12", "A=2@O=Bergheim, Lindenweg 12@X=9265100@Y=48744000", ADDRESS, 9265100, 48744000, null),
        new Location("Seedorf, Uferstr. 5", "A=2@O=Seedorf, Uferstr. 5@X=9108200@Y=48835100", ADDRESS, 9108200, 48835100, null),
        new Location("Hotel am Markt", "A=4@O=Hotel am Markt@X=9178700@Y=48779300", POI, 9178700, 48779300, "1"),
        new Location("Stadtmuseum Talstadt", "A=4@O=Stadtmuseum Talstadt@X=9183500@Y=48781200", POI, 9183500, 48781200, "2"),
        new Location("Burg Bergheim", "A=4@O=Burg Bergheim@X=9259800@Y=48746900", POI, 9259800, 48746900, "2"),
        new Location("Gasthaus Seeblick", "A=4@O=Gasthaus Seeblick@X=9111700@Y=48837000", POI, 9111700, 48837000, "3"),
    };

    /** Lines, each direction its own line; trips every interval minutes from first to last start. */
    static final Line[] LINES;
    public static final Trip[] TRIPS;

    private static final String[] RE_NOTES = {"FR Bicycles carried", "BT Bistro on board"};
    private static final String[] S_NOTES = {"FR Bicycles carried"};

    static {
        List<Line> lines = new ArrayList<Line>();
        List<Trip> trips = new ArrayList<Trip>();
        // RE 1 Talstadt Hbf - Bergheim - Waldau, every two hours at :10, 05:10..21:10
        addLine(lines, trips, new Line("RE 1#RE", 3100, RE_NOTES,
                new int[] {HBF, BERGHEIM, WALDAU},
                new int[] {0, 14, 29}, new int[] {0, 15, 29},
                new String[] {"5", "2", "1"}), 5 * 60 + 10, 120, 21 * 60 + 10);
        addLine(lines, trips, new Line("RE 1#RE", 3200, RE_NOTES,
                new int[] {WALDAU, BERGHEIM, HBF},
                new int[] {0, 14, 29}, new int[] {0, 15, 29},
                new String[] {"1", "1", "6"}), 5 * 60 + 40, 120, 21 * 60 + 40);
        // S 2 Talstadt Hbf - Talstadt Nord - Seedorf, every 30 minutes at :05/:35
        addLine(lines, trips, new Line("S 2#S", 2100, S_NOTES,
                new int[] {HBF, NORD, SEEDORF},
                new int[] {0, 6, 18}, new int[] {0, 7, 18},
                new String[] {"3", "1", "2"}), 5 * 60 + 5, 30, 23 * 60 + 35);
        addLine(lines, trips, new Line("S 2#S", 2200, S_NOTES,
                new int[] {SEEDORF, NORD, HBF},
                new int[] {0, 11, 18}, new int[] {0, 12, 18},
                new String[] {"2", "2", "3"}), 5 * 60 + 20, 30, 23 * 60 + 50);
        // Bus 42 Seedorf Hafen - Talstadt Nord - Bergheim, hourly at :05
        addLine(lines, trips, new Line("Bus 42#Bus", 4100, new String[0],
                new int[] {HAFEN, NORD, BERGHEIM},
                new int[] {0, 16, 41}, new int[] {0, 16, 41},
                new String[] {"A", "C", "B"}), 6 * 60 + 5, 60, 21 * 60 + 5);
        addLine(lines, trips, new Line("Bus 42#Bus", 4200, new String[0],
                new int[] {BERGHEIM, NORD, HAFEN},
                new int[] {0, 25, 41}, new int[] {0, 25, 41},
                new String[] {"B", "D", "A"}), 6 * 60 + 10, 60, 21 * 60 + 10);
        LINES = lines.toArray(new Line[0]);
        TRIPS = trips.toArray(new Trip[0]);
    }

    private static void addLine(List<Line> lines, List<Trip> trips, Line l, int first, int interval, int last) {
        lines.add(l);
        int n = 0;
        for (int t = first; t <= last; t += interval) {
            trips.add(new Trip(l, String.valueOf(l.firstNumber + n++), t));
        }
    }

    /** The footpath between Seedorf and Seedorf Hafen, usable both ways. */
    public static final Footpath[] FOOTPATHS = {
        new Footpath(STATIONS[SEEDORF], STATIONS[HAFEN], 6,
                new int[][] {{9104700, 48832400}, {9105600, 48833900}, {9108900, 48834300}, {9110900, 48836200}},
                new String[][] {
                    {"fuss", "0", "1", "Station square", "---"},
                    {"fuss", "1", "3", "Uferstr.", "Steps at the end"},
                }),
    };

    // Realtime facts, the same every day.
    /**
     * Trip number, delay in minutes: RE 1 from Talstadt Hbf 07:10, S 2 from Seedorf 07:50, RE 1
     * from Talstadt Hbf 17:10.
     */
    static final String[][] DELAYS = {{"3101", "7"}, {"2205", "3"}, {"3106", "12"}};
    /**
     * Trip number, station id, new platform: S 2 from Talstadt Hbf 07:35 leaves from 4, S 2 from
     * Talstadt Hbf 18:05 from 7.
     */
    static final String[][] PLATFORM_CHANGES = {{"2105", "8000101", "4"}, {"2126", "8000101", "7"}};
    /** Cancelled: RE 1 from Waldau 11:40, RE 1 from Talstadt Hbf 19:10. */
    static final String[] CANCELLED = {"3203", "3107"};

    public static final Message[] MESSAGES = {
        new Message("Engineering works at Bergheim",
                "Until further notice trains between Bergheim and Waldau run a few minutes late. In Bergheim bus 42 stops at the replacement stop Lindenweg.",
                new String[] {"8000103", "8000104"}),
    };

    // ---- lookups ----

    public static Location station(String idOrName) {
        for (int i = 0; i < STATIONS.length; i++) {
            if (STATIONS[i].id.equals(idOrName) || STATIONS[i].name.equalsIgnoreCase(idOrName)) {
                return STATIONS[i];
            }
        }
        // a place given by its coordinates ("A=<type>@O=<name>@X=<x>@Y=<y>": an address, a place
        // of interest, the app's GPS position): its nearest station
        int x = idOrName == null || !idOrName.startsWith("A=") ? -1 : idOrName.indexOf("@X="), y = x < 0 ? -1 : idOrName.indexOf("@Y=", x);
        if (y > 0) {
            int px = Integer.parseInt(idOrName.substring(x + 3, y));
            int py = Integer.parseInt(idOrName.substring(y + 3).split("@")[0]);
            Location nearest = STATIONS[0];
            for (Location s : STATIONS) {
                if (StandInServer.distance(s, px, py) < StandInServer.distance(nearest, px, py)) {
                    nearest = s;
                }
            }
            return nearest;
        }
        return null;
    }

    /** Trip by number, null if unknown. */
    public static Trip trip(String number) {
        for (int i = 0; i < TRIPS.length; i++) {
            if (TRIPS[i].number.equals(number)) {
                return TRIPS[i];
            }
        }
        return null;
    }

    /**
     * Departures at the station from hhmm on (into the next day), up to count, in order: each
     * {index into TRIPS, stop index in the trip, 0 same day or 1 next day}.
     */
    public static List<int[]> departures(String stationId, int hhmm, int count) {
        List<int[]> out = new ArrayList<int[]>();
        int from = minutes(hhmm);
        for (int d = 0; d < 2 && out.size() < count; d++) {
            List<int[]> day = new ArrayList<int[]>();
            for (int t = 0; t < TRIPS.length; t++) {
                int i = TRIPS[t].indexOf(stationId);
                if (i >= 0 && i < TRIPS[t].stopCount() - 1 && d * 1440 + TRIPS[t].depMin(i) >= from) {
                    day.add(new int[] {t, i, d});
                }
            }
            Collections.sort(day, (a, b) -> TRIPS[a[0]].depMin(a[1]) - TRIPS[b[0]].depMin(b[1]));
            for (int k = 0; k < day.size() && out.size() < count; k++) {
                out.add(day.get(k));
            }
        }
        return out;
    }

    /** A journey of one ride on the trip, from stop index to stop index, the trip starting on day. */
    public static Journey ride(Trip trip, int fromIndex, int toIndex, int day) {
        List<Leg> l = new ArrayList<Leg>();
        l.add(new Leg(trip, fromIndex, toIndex, day * 1440));
        return new Journey(l);
    }

    /**
     * Journeys from one station to another: direct rides, rides with one change (at a station
     * or over a footpath), or, between the two ends of a footpath, only the walk. With earlier false, the first count
     * journeys departing at or after day/hhmm; with earlier true, the last count departing
     * before it. Sorted by departure.
     */
    public static List<Journey> connections(String fromId, String toId, int day, int hhmm, int count, boolean earlier) {
        Location from = station(fromId), to = station(toId);
        List<Journey> out = new ArrayList<Journey>();
        if (from == null || to == null || from == to) {
            return out;
        }
        int at = day * 1440 + minutes(hhmm);
        for (Footpath f : FOOTPATHS) {
            if ((f.from == from && f.to == to) || (f.to == from && f.from == to)) {
                // a walk can start any time: offer it at the asked time
                List<Leg> l = new ArrayList<Leg>();
                l.add(new Leg(f, f.to == from, earlier ? at - f.minutes : at));
                out.add(new Journey(l));
                // walking is the answer here; rides round about are not offered
                return out;
            }
        }
        List<Journey> found = new ArrayList<Journey>();
        for (int d = earlier ? day - 1 : day; d <= (earlier ? day : day + 1); d++) {
            search(from, to, d, found);
        }
        Collections.sort(found, (a, b) -> a.depAbs() != b.depAbs() ? a.depAbs() - b.depAbs() : a.arrAbs() - b.arrAbs());
        // drop journeys another one beats: leaves no earlier, arrives no later
        List<Journey> good = new ArrayList<Journey>();
        for (Journey j : found) {
            boolean beaten = false;
            for (Journey k : found) {
                if (k != j && k.depAbs() >= j.depAbs() && k.arrAbs() <= j.arrAbs()
                        && (k.depAbs() > j.depAbs() || k.arrAbs() < j.arrAbs() || k.legs.length < j.legs.length)) {
                    beaten = true;
                    break;
                }
            }
            if (!beaten) {
                good.add(j);
            }
        }
        if (earlier) {
            List<Journey> before = new ArrayList<Journey>();
            for (Journey j : good) {
                if (j.depAbs() < at) {
                    before.add(j);
                }
            }
            out.addAll(before.subList(Math.max(0, before.size() - count), before.size()));
        } else {
            for (Journey j : good) {
                if (j.depAbs() >= at && out.size() < count) {
                    out.add(j);
                }
            }
        }
        Collections.sort(out, (a, b) -> a.depAbs() - b.depAbs());
        return out;
    }

    /** All ride journeys with at most one change whose first trip starts on day d. */
    private static void search(Location from, Location to, int d, List<Journey> found) {
        int off = d * 1440;
        for (Trip a : TRIPS) {
            int i = a.indexOf(from.id);
            if (i < 0 || i == a.stopCount() - 1) {
                continue;
            }
            for (int k = i + 1; k < a.stopCount(); k++) {
                Leg first = new Leg(a, i, k, off);
                if (a.stop(k) == to) {
                    found.add(journey(first, null, null));
                    continue;
                }
                // change at this stop, or walk on from it
                Location x = a.stop(k);
                Leg walk = null;
                for (Footpath f : FOOTPATHS) {
                    if (f.from == x || f.to == x) {
                        walk = new Leg(f, f.to == x, first.arrMin);
                        if (walk.to == to) {
                            found.add(journey(first, walk, null));
                        } else {
                            addNext(first, walk, walk.to, walk.arrMin, to, off, found);
                        }
                    }
                }
                addNext(first, null, x, first.arrMin + MIN_CHANGE, to, off, found);
            }
        }
    }

    /** Adds the first ride of another line from x to the target leaving at or after minute t. */
    private static void addNext(Leg first, Leg walk, Location x, int t, Location to, int off, List<Journey> found) {
        Leg best = null;
        for (int dd = 0; dd <= 1440 && best == null; dd += 1440) {
            for (Trip b : TRIPS) {
                if (b.line == first.trip.line || b.line.product.equals(first.trip.line.product)) {
                    continue;
                }
                int i = b.indexOf(x.id), k = b.indexOf(to.id);
                if (i < 0 || k <= i) {
                    continue;
                }
                int dep = off + dd + b.depMin(i);
                if (dep >= t && dep <= t + MAX_WAIT && (best == null || dep < best.depMin)) {
                    best = new Leg(b, i, k, off + dd);
                }
            }
        }
        if (best != null) {
            found.add(journey(first, walk, best));
        }
    }

    private static Journey journey(Leg a, Leg b, Leg c) {
        List<Leg> l = new ArrayList<Leg>();
        l.add(a);
        if (b != null) {
            l.add(b);
        }
        if (c != null) {
            l.add(c);
        }
        return new Journey(l);
    }

    // ---- time helpers ----

    /** hhmm to minutes. */
    public static int minutes(int hhmm) {
        return hhmm / 100 * 60 + hhmm % 100;
    }

    /** Minutes to hhmm (>= 2400 past midnight). */
    public static int hhmm(int minutes) {
        return minutes / 60 * 100 + minutes % 60;
    }

    private Timetable() {
    }
}
