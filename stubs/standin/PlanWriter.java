package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Stand-in for the plan producer behind the app's servers: writes plans in the binary format the
 * app reads (ResourceReader, TimetableCache, TimetableRecord) from
 * journeys of the stand-in Timetable.
 *
 * Use: fill a {@link Plan} and call {@code PlanWriter.write(plan)}; the result is the zlib
 * compressed plan, ready to serve or bundle.
 * <ul>
 * <li>origin, dest: header locations; for a departure board set departureBoard and give dest
 * type 99 (dest name and id as the board request had them).</li>
 * <li>journeys: one connection each, written in order of first departure time of day.</li>
 * <li>firstDay..lastDay: validity (1.1.1980 = day 1, see {@link #day}); daily = every
 * connection runs on every valid day, else each runs only on its journey's day.</li>
 * <li>realtime: adds the realtime extension (delay, cancellation, today's platform of the first
 * leg) and the disruption messages concerning the connection's stations, from the Timetable.</li>
 * <li>footpaths: false writes walks without their routes.</li>
 * <li>info: the info block of server answers (status 30, session, sequence, load token...);
 * null writes none, as in bundled plans.</li>
 * </ul>
 * {@code java -cp target/classes standin.PlanWriter src/main/resources} writes the bundled
 * plandata, stamp and station.properties.
 */
public final class PlanWriter {

    /** Icon key (rt strip) given to disruption messages. */
    static final String HIM_ICON = "him";

    public static final class Plan {
        public Timetable.Location origin, dest;
        public final List<Timetable.Journey> journeys = new ArrayList<Timetable.Journey>();
        public int firstDay, lastDay, creationDay = day(LocalDate.now());
        public boolean daily;
        /** Service text of all connections ("runs"). */
        public String runs = "daily";
        public String name = "---";
        /** Up to 6 characters. */
        public String id = "";
        public boolean departureBoard, realtime;
        /**
         * false leaves out the walking routes (points and segments), as trip answers do: the app
         * asks URL_FW_SERVER for them.
         */
        public boolean footpaths = true;
        public Info info;
    }

    /** The info block; "---" means absent. */
    public static final class Info {
        /** 30 OK, 40 server error 1. */
        public int status = 30;
        /** Session sequence (SSEQ) and name (SNAM), load token (ld) for earlier/later. */
        public int sequence;
        public String session = "---", load = "---";
        /** 9360 server error 8, 895 accepted without showing. */
        public int code;
        /** Product remark. */
        public String remark = "---";
        /** Trip plans: via name and id; departure boards: text filter and direction id. */
        public String via = "---", viaId = "---";
        /** Index of the active connection, -1 none. */
        public int active = -1;
    }

    /** Day number of a date, 1.1.1980 = 1. */
    public static int day(LocalDate d) {
        return (int) (d.toEpochDay() - LocalDate.of(1979, 12, 31).toEpochDay());
    }

    public static byte[] write(Plan p) {
        return deflate(layout(p));
    }

    // ---- layout ----

    private static final class Buf {
        byte[] b = new byte[256];
        int n;

        void u8(int v) {
            if (n == b.length) {
                b = Arrays.copyOf(b, n * 2);
            }
            b[n++] = (byte) v;
        }

        void u16(int v) {
            if (v < 0 || v > 0xFFFF) {
                throw new IllegalArgumentException("u16 out of range: " + v);
            }
            u8(v);
            u8(v >> 8);
        }

        void i32(int v) {
            u8(v);
            u8(v >> 8);
            u8(v >> 16);
            u8(v >> 24);
        }

        void setI32(int at, int v) {
            b[at] = (byte) v;
            b[at + 1] = (byte) (v >> 8);
            b[at + 2] = (byte) (v >> 16);
            b[at + 3] = (byte) (v >> 24);
        }

        void put(Buf o) {
            for (int i = 0; i < o.n; i++) {
                u8(o.b[i]);
            }
        }
    }

    /** The string table; "---" at offset 0. Latin-1, NUL-terminated. */
    private static final class Strings {
        final Buf buf = new Buf();
        final Map<String, Integer> at = new HashMap<String, Integer>();

        Strings() {
            of("---");
        }

        int of(String s) {
            if (s == null) {
                s = "---";
            }
            Integer o = at.get(s);
            if (o == null) {
                o = buf.n;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    buf.u8(c > 0xFF ? '?' : c);
                }
                buf.u8(0);
                at.put(s, o);
            }
            return o;
        }
    }

    private static byte[] layout(Plan p) {
        Strings str = new Strings();
        List<Timetable.Journey> js = new ArrayList<Timetable.Journey>(p.journeys);
        Collections.sort(js, (a, b) -> a.dep() - b.dep());
        int n = js.size();

        // stops
        List<Timetable.Location> stops = new ArrayList<Timetable.Location>();
        Buf stopTab = new Buf();
        // service days
        Buf days = new Buf();
        Map<String, Integer> dayAt = new HashMap<String, Integer>();
        int[] dayOff = new int[n];
        // attributes: offset 0 is the empty list
        Buf attrs = new Buf();
        attrs.u16(0);
        Map<String, Integer> attrAt = new HashMap<String, Integer>();
        // footpaths: offset 0 is the empty route
        Buf paths = new Buf();
        paths.u16(0);
        boolean anyPath = false, anySegments = false;
        for (Timetable.Journey j : js) {
            for (Timetable.Leg l : j.legs) {
                if (p.footpaths && l.footpath != null && l.footpath.segments.length > 0) {
                    anySegments = true;
                }
            }
        }

        Buf legs = new Buf();
        int[] legPos = new int[n];
        for (int c = 0; c < n; c++) {
            Timetable.Journey j = js.get(c);
            legPos[c] = 12 * n + legs.n;
            byte[] bits = serviceDays(p, j);
            String key = Arrays.toString(bits);
            Integer off = dayAt.get(key);
            if (off == null) {
                off = days.n;
                days.u16(str.of(p.runs));
                days.u16(0);
                days.u16(bits.length);
                for (byte b : bits) {
                    days.u8(b);
                }
                dayAt.put(key, off);
            }
            dayOff[c] = off;
            for (Timetable.Leg l : j.legs) {
                legs.u16(l.dep);
                legs.u16(stopIndex(stops, stopTab, str, l.from));
                legs.u16(l.arr);
                legs.u16(stopIndex(stops, stopTab, str, l.to));
                legs.u16(l.type);
                String[] notes;
                if (l.type == Timetable.RIDE) {
                    legs.u16(str.of(l.product));
                    legs.u16(str.of(l.depPlatform));
                    legs.u16(str.of(l.arrPlatform));
                    legs.u16(str.of(l.direction));
                    notes = l.trip.line.attributes;
                } else {
                    legs.u16(str.of("Walk"));
                    legs.u16(0);
                    int po = 0;
                    if (p.footpaths && l.footpath != null && l.footpath.points.length > 0) {
                        anyPath = true;
                        po = paths.n;
                        writePath(paths, str, l.footpath, l.from != l.footpath.from, anySegments);
                    }
                    legs.u16(po);
                    int min = l.footpath != null ? l.footpath.minutes : Timetable.minutes(l.arr) - Timetable.minutes(l.dep);
                    legs.u16(str.of(String.valueOf(Timetable.hhmm(min))));
                    notes = new String[0];
                }
                String akey = Arrays.toString(notes);
                Integer ao = attrAt.get(akey);
                if (notes.length == 0) {
                    ao = 0;
                } else if (ao == null) {
                    ao = attrs.n;
                    attrs.u16(notes.length);
                    for (String s : notes) {
                        attrs.u16(str.of(s));
                    }
                    attrAt.put(akey, ao);
                }
                legs.u16(ao);
            }
        }

        // absolute positions
        int pos = 74 + 12 * n + legs.n;
        int daysPos = pos;
        pos += days.n;
        int stopPos = pos;
        pos += stopTab.n;
        int attrPos = pos;
        pos += attrs.n;
        int pathPos = anyPath ? pos : 0;
        if (anyPath) {
            pos += paths.n;
        }
        Buf info = new Buf();
        int infoPos = 0;
        if (p.info != null || p.realtime) {
            Info in = p.info != null ? p.info : new Info();
            infoPos = pos;
            Buf him = p.realtime ? himTable(js, str) : null;
            Buf rt = p.realtime ? realtime(js, str) : null;
            int himPos = him != null ? infoPos + 36 : 0;
            int rtPos = rt != null ? infoPos + 36 + him.n : 0;
            info.i32(36);
            info.i32(in.status);
            info.u16(in.sequence);
            info.u16(str.of(in.session));
            info.i32(rtPos);
            info.u16(in.code);
            info.u16(str.of(in.remark));
            info.i32(himPos);
            info.u16(0);
            info.u16(str.of(in.via));
            info.u16(str.of(in.viaId));
            info.u16(in.active < 0 ? 0xFFFF : in.active);
            info.u16(0);
            info.u16(str.of(in.load));
            if (him != null) {
                info.put(him);
                info.put(rt);
            }
            pos += info.n;
        }
        int strPos = pos;

        Buf out = new Buf();
        out.u16(5);
        location(out, str, p.origin);
        location(out, str, p.dest);
        out.u16(n);
        out.i32(daysPos);
        out.i32(strPos);
        out.u16(p.firstDay);
        out.u16(p.lastDay);
        out.u16(p.creationDay);
        out.u16(str.of(p.name));
        for (int i = 0; i < 6; i++) {
            out.u8(i < p.id.length() ? p.id.charAt(i) : 0);
        }
        out.i32(stopPos);
        out.i32(attrPos);
        out.i32(pathPos);
        out.i32((anySegments ? 1 : 0) | (p.departureBoard ? 2 : 0));
        out.i32(infoPos);
        for (int c = 0; c < n; c++) {
            Timetable.Journey j = js.get(c);
            out.u16(dayOff[c]);
            out.i32(legPos[c]);
            out.u16(j.legs.length);
            out.u16(j.changes());
            out.u16(j.duration());
        }
        out.put(legs);
        out.put(days);
        out.put(stopTab);
        out.put(attrs);
        if (anyPath) {
            out.put(paths);
        }
        out.put(info);
        if (out.n != strPos) {
            throw new IllegalStateException("layout " + out.n + " != " + strPos);
        }
        out.put(str.buf);
        if (str.buf.n > 0xFFFF) {
            throw new IllegalArgumentException("string table too large");
        }
        return Arrays.copyOf(out.b, out.n);
    }

    private static void location(Buf out, Strings str, Timetable.Location l) {
        out.u16(str.of(l.name));
        out.u16(str.of(l.id));
        out.u16(l.type);
        out.i32(l.x);
        out.i32(l.y);
    }

    /** Bit d (MSB first) = valid day first + d; one day more than the validity. */
    private static byte[] serviceDays(Plan p, Timetable.Journey j) {
        int span = p.lastDay - p.firstDay + 2;
        byte[] bits = new byte[(span + 7) / 8];
        for (int d = 0; d < span; d++) {
            if (p.daily || d == j.day - p.firstDay) {
                bits[d >> 3] |= 0x80 >> (d & 7);
            }
        }
        return bits;
    }

    private static int stopIndex(List<Timetable.Location> stops, Buf tab, Strings str, Timetable.Location l) {
        int i = stops.indexOf(l);
        if (i < 0) {
            i = stops.size();
            stops.add(l);
            tab.u16(str.of(l.name));
            int id = 0;
            try {
                id = Integer.parseInt(l.id);
            } catch (NumberFormatException e) {
                // addresses and POIs have no station number
            }
            tab.i32(id);
            tab.i32(l.x);
            tab.i32(l.y);
        }
        return i;
    }

    /**
     * Route points, then (when the plan has segments) the segments, 12 bytes each: icon, first and
     * last point, label, note, 2 spare bytes. Walked as given or backwards.
     */
    private static void writePath(Buf out, Strings str, Timetable.Footpath f, boolean reverse, boolean segments) {
        int last = f.points.length - 1;
        out.u16(f.points.length);
        for (int i = 0; i <= last; i++) {
            int[] pt = f.points[reverse ? last - i : i];
            out.i32(pt[0]);
            out.i32(pt[1]);
        }
        if (segments) {
            out.u16(f.segments.length);
            for (int i = 0; i < f.segments.length; i++) {
                String[] s = f.segments[reverse ? f.segments.length - 1 - i : i];
                int a = Integer.parseInt(s[1]), b = Integer.parseInt(s[2]);
                out.u16(str.of(s[0]));
                out.u16(reverse ? last - b : a);
                out.u16(reverse ? last - a : b);
                out.u16(str.of(s[3]));
                out.u16(str.of(s[4]));
                // entries are 12 bytes apart
                out.u16(0);
            }
        }
    }

    /**
     * Disruption messages, relative to the table start: u16 0, a chain head per connection,
     * then entries of 18 bytes (icon, leg index, options, 0, 0, name, header, text, next).
     */
    private static Buf himTable(List<Timetable.Journey> js, Strings str) {
        Buf heads = new Buf();
        Buf entries = new Buf();
        int base = 2 + 2 * js.size();
        heads.u16(0);
        for (Timetable.Journey j : js) {
            List<int[]> found = new ArrayList<int[]>();
            for (int m = 0; m < Timetable.MESSAGES.length; m++) {
                int leg = legAt(j, Timetable.MESSAGES[m].stationIds);
                if (leg >= 0) {
                    found.add(new int[] {m, leg});
                }
            }
            heads.u16(found.isEmpty() ? 0 : base + entries.n);
            for (int k = 0; k < found.size(); k++) {
                Timetable.Message msg = Timetable.MESSAGES[found.get(k)[0]];
                entries.u16(str.of(HIM_ICON));
                entries.u16(found.get(k)[1]);
                // bit 1: listed in the overview; bit 0 clear: tied to the leg
                entries.u16(2);
                entries.u16(0);
                entries.u16(0);
                entries.u16(str.of(msg.header));
                entries.u16(str.of(msg.header));
                entries.u16(str.of(msg.lead));
                entries.u16(k + 1 < found.size() ? base + entries.n + 2 : 0);
            }
        }
        heads.put(entries);
        return heads;
    }

    /** First ride leg calling at one of the stations, -1 if none. */
    private static int legAt(Timetable.Journey j, String[] stationIds) {
        for (int i = 0; i < j.legs.length; i++) {
            Timetable.Leg l = j.legs[i];
            if (l.type != Timetable.RIDE) {
                continue;
            }
            for (int s = l.fromIndex; s <= l.toIndex; s++) {
                if (Arrays.asList(stationIds).contains(l.trip.stop(s).id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Realtime extension, depth 0: u16 0, u16 0, per connection a u16 offset (relative to the
     * extension) of its record: i32 (delay << 16 | state), 4 bytes, then the first leg's entry:
     * 4 bytes, str today's departure platform, 2 bytes. Delay is the largest of the rides'; state
     * 2 marks a cancelled ride.
     */
    private static Buf realtime(List<Timetable.Journey> js, Strings str) {
        Buf out = new Buf();
        out.u16(0);
        out.u16(0);
        int base = 4 + 2 * js.size();
        for (int c = 0; c < js.size(); c++) {
            out.u16(base + 16 * c);
        }
        for (Timetable.Journey j : js) {
            int delay = 0, state = 0;
            for (Timetable.Leg l : j.legs) {
                if (l.type == Timetable.RIDE) {
                    delay = Math.max(delay, l.trip.delay());
                    if (l.trip.cancelled()) {
                        state = 2;
                    }
                }
            }
            Timetable.Leg first = j.legs[0];
            String platform = first.type == Timetable.RIDE ? first.trip.newPlatform(first.fromIndex) : null;
            out.i32(Math.min(delay, 254) << 16 | state);
            out.i32(0);
            out.i32(0);
            out.u16(str.of(platform));
            out.u16(0);
        }
        return out;
    }

    private static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!d.finished()) {
            out.write(chunk, 0, d.deflate(chunk));
        }
        d.end();
        return out.toByteArray();
    }

    // ---- bundled resources ----

    /** Writes plandata, stamp and station.properties into the directory given (default src/main/resources). */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        Plan p = new Plan();
        p.origin = Timetable.station("8000101");
        p.dest = Timetable.station("8000103");
        // valid for one year from the day it is written
        p.firstDay = day(LocalDate.now());
        p.lastDay = day(LocalDate.now().plusYears(1));
        p.daily = true;
        p.name = p.origin.name + " - " + p.dest.name;
        p.id = "TN0001";
        // one day's connections, 06:00 to 21:00
        int today = day(LocalDate.now());
        for (Timetable.Journey j : Timetable.connections(p.origin.id, p.dest.id, today, 600, 100, false)) {
            if (j.day == today && j.dep() <= 2100) {
                p.journeys.add(j);
            }
        }
        write(new File(dir, "plandata"), write(p));
        write(new File(dir, "stamp"), ("standin-" + LocalDate.now() + "\n").getBytes("ISO-8859-1"));
        StringBuilder sb = new StringBuilder();
        for (Timetable.Location s : Timetable.STATIONS) {
            sb.append(s.name).append('§').append(s.id).append('§').append(s.type)
                    .append('§').append(s.x).append('§').append(s.y).append('\n');
        }
        write(new File(dir, "station.properties"), sb.toString().getBytes("ISO-8859-1"));
    }

    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private PlanWriter() {
    }
}
