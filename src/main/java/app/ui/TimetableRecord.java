/*
 * Reads one connection record, chosen by index, out of a binary buffer held by a ResourceReader,
 * and serves the ListModel getters from it. Every getter rebuilds absolute byte positions from
 * header fields at fixed offsets and from recordIndex, then reads shorts, ints or strings. The
 * record header is 12 bytes at 74 + 12 * recordIndex, and its rows, stops, points, entries and
 * attributes sit in tables reached through that header or through ints at fixed buffer positions.
 * When sections is set, its two slots replace the buffer's point and entry data for the first and
 * last rows. The public two-argument constructor must be used before any getter, because it sets
 * the buffer and finds the optional realtime block.
 */
package app.ui;

/**
 * A list of timetable rows read from a binary resource buffer.
 *
 * <p>
 * {@link #getItemType(int)} can be used to distinguish the rows into subgroups.
 */
public final class TimetableRecord extends ListModel {

    /**
     * Selects this record's 12-byte header and its 2-byte slots in the extension and message
     * tables. hashCode also returns it.
     */
    private int recordIndex;
    private ResourceReader buffer;
    /**
     * Absolute position of this record's realtime block, or 0 when there is none. getDelay,
     * getRealtimeState and getRealtimePlatform read from it without checking, so callers test
     * hasRealtimeData first.
     */
    private int dataOffset;
    /**
     * Optional overrides for row 0 (slot 0) and the last row (slot 1). A null array or slot falls
     * back to the buffer. The field is package-visible, so it is filled from outside this class.
     */
    RouteSegmentData[] sections;

    public TimetableRecord(ResourceReader buffer, int index) {
        // Chains to the private constructor so that recordIndex is set before the extension
        // lookup, which needs index.
        this(index);
        this.buffer = buffer;
        this.dataOffset = buffer.extOffset;
        // An extOffset of 0 means the buffer has no extension area, so dataOffset stays 0 and no
        // realtime data is reported.
        if (dataOffset > 0) {
            // The short read here is a position relative to extOffset. A value of 0 means this
            // record has no extension data, so dataOffset is reset to 0 and hasRealtimeData() returns
            // false.
            int v = buffer.readShort(dataOffset + (buffer.extOffset == 0 ? 0 : buffer.getDepth() == 0 ? 4 : buffer.readShort(buffer.extOffset + 4)) + (index * 2));
            if (v != 0) {
                dataOffset += v;
            } else {
                dataOffset = 0;
            }
        }
    }

    private TimetableRecord(int index) {
        this.recordIndex = index;
    }

    public TimetableRecord() {
    }

    @Override
    public final boolean runsOnDay(int idx) {
        // v points to this record's day block under readInt(32). The block holds a string position
        // at +0, a first byte index m at +2, a byte length at +4 and a bitmap from +6. Day idx
        // counts only when m * 8 <= idx < (m + length) * 8.
        int v = buffer.readShort((12 * recordIndex) + 74);
        int m = this.buffer.readShort(buffer.readInt(32) + v + 2);
        if (((m << 3) <= idx) && (((m << 3) + (this.buffer.readShort(buffer.readInt(32) + v + 4) << 3)) > idx)) {
            // Bits are taken most significant first. With m = 2 and idx = 21, idx2 = 5, which
            // selects bitmap byte 0 and mask 1 << 2 = 4.
            int idx2 = idx - (m << 3);
            if ((buffer.data[buffer.readInt(32) + v + 6 + (idx2 >> 3)] & (1 << (7 - (idx2 & 7)))) != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getServiceDays() {
        // The first short of the day block is the position of the service-days text.
        int v = buffer.readShort((12 * recordIndex) + 74);
        return buffer.readString(buffer.readShort(buffer.readInt(32) + v));
    }

    /**
     * Rows are 20 bytes each, starting at 74 plus the int stored at header + 2. field is a byte
     * offset within the row. For row 3 and field 8, the read is at base + 74 + 60 + 8. Callers use
     * 0, 2, 4, 6, 8, 10, 12, 14, 16 and 18.
     */
    int getIntField(int itemIndex, int field) {
        return buffer.readShort(20 * itemIndex + 74 + buffer.readInt((recordIndex * 12) + 74 + 2) + field);
    }

    /**
     * Same address as getIntField, but the short read there is used as a string position for
     * readString.
     */
    private String getStringField(int itemIndex, int field) {
        return buffer.readString(buffer.readShort(20 * itemIndex + 74 + buffer.readInt((recordIndex * 12) + 74 + 2) + field));
    }

    @Override
    public final int getDepartureTime(int itemIndex) {
        return getIntField(itemIndex, 0);
    }

    @Override
    public final int getArrivalTime(int itemIndex) {
        return getIntField(itemIndex, 4);
    }

    @Override
    public final int getItemType(int itemIndex) {
        return getIntField(itemIndex, 8);
    }

    @Override
    public final int getWalkMinutes(int itemIndex) {
        // Stays -1 for type-2 rows and whenever the field-16 text fails to parse, because the
        // exception is swallowed.
        int result = -1;
        if (getItemType(itemIndex) != 2) {
            try {
                result = Integer.parseInt(getStringField(itemIndex, 16));
                // Reads the number as HHMM. For example, "130" becomes 1 * 60 + 30 = 90 minutes.
                result = result / 100 * 60 + result % 100;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    @Override
    public final String getDirection(int itemIndex) {
        // At most one prefix is removed, tested in this order. Text without any of these prefixes
        // is returned unchanged.
        String routeId = getStringField(itemIndex, 16);
        if (routeId.startsWith("nach ")) {
            routeId = routeId.substring(5);
        } else if (routeId.startsWith("to ")) {
            routeId = routeId.substring(3);
        } else if (routeId.startsWith("Dir. ")) {
            routeId = routeId.substring(5);
        } else if (routeId.startsWith("Kier. ")) {
            routeId = routeId.substring(6);
        }
        return routeId;
    }

    @Override
    public final int getAttributeCount(int itemIndex) {
        // Field 18 is an offset into the attribute table at readInt(58). Its first short is the
        // count, followed by 2-byte string positions that getAttribute reads.
        int offset = getIntField(itemIndex, 18);
        return buffer.readShort(buffer.readInt(58) + offset);
    }

    public final int getPointCount(int itemIndex) {
        // With a single row, index 0 is both first and last, and sections[0] wins because it is
        // checked first.
        if (sections != null) {
            if (itemIndex == 0 && sections[0] != null) {
                RouteSegmentData section = sections[0];
                return section.segmentCoords.size();
            }
            if (itemIndex == getCount() - 1 && sections[1] != null) {
                RouteSegmentData section = sections[1];
                return section.segmentCoords.size();
            }
        }
        // A zero table base means no row has points, so the row field is not read at all.
        if (buffer.readInt(62) == 0) {
            return 0;
        }
        int offset = getIntField(itemIndex, 14);
        return buffer.readShort(buffer.readInt(62) + offset);
    }

    public final int[] getPoint(int itemIndex, int segIdx) {
        int s;
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            return sections[0].getCoords(segIdx);
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return sections[1].getCoords(segIdx);
        }
        // For segIdx 2, the pair is read at base + offset + 2 + 16 and base + offset + 2 + 20.
        int offset = getIntField(itemIndex, 14);
        // Each point is a pair of ints stored after the 2-byte count.
        s = buffer.readInt(62) + offset + 2 + (segIdx << 3);
        return new int[]{buffer.readInt(s), buffer.readInt(s + 4)};
    }

    private int entryOffset(int itemIndex) {
        // Called only after the sections checks have failed, so getPointCount below also reads the
        // buffer for this row.
        int offset = getIntField(itemIndex, 14);
        // The entry block starts right after the point table, which is a 2-byte count followed
        // by 8 bytes per point. With 3 points, it starts at base + 2 + 24.
        return buffer.readInt(62) + offset + 2 + (getPointCount(itemIndex) << 3);
    }

    public final int getEntryCount(int itemIndex) {
        if (sections != null) {
            if (itemIndex == 0 && sections[0] != null) {
                RouteSegmentData section = sections[0];
                return section.segments.size();
            }
            if (itemIndex == getCount() - 1 && sections[1] != null) {
                RouteSegmentData section = sections[1];
                return section.segments.size();
            }
        }
        // Entries exist only when bit 0 of the int at 66 is set and the row has at least one
        // point.
        if ((buffer.readInt(66) & 1) == 1 && getPointCount(itemIndex) > 0) {
            // The entry block begins with a 2-byte count, and the 12-byte entries follow from +2.
            int n = entryOffset(itemIndex);
            n = buffer.readShort(n);
            return n;
        }
        return 0;
    }

    public final String getEntryIcon(int itemIndex, int entryIndex) {
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            return sections[0].getSegmentField(entryIndex, 0);
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return sections[1].getSegmentField(entryIndex, 0);
        }
        int n = entryOffset(itemIndex);
        // Entries take 12 bytes each: icon at +0, start point at +2, end point at +4, label at +6
        // and note at +8.
        return buffer.readString(buffer.readShort(n + 2 + entryIndex * 12));
    }

    public final int getEntryStart(int itemIndex, int entryIndex) {
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            // Section fields map as 0 icon, 1 label, 2 note, 3 start and 4 end. Start and end are
            // stored as text, so a non-numeric value throws NumberFormatException to the caller.
            return Integer.parseInt(sections[0].getSegmentField(entryIndex, 3));
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return Integer.parseInt(sections[1].getSegmentField(entryIndex, 3));
        }
        int n = entryOffset(itemIndex);
        // For entryIndex 1, the start short is at n + 2 + 12 + 2 = n + 16.
        return buffer.readShort(n + 2 + entryIndex * 12 + 2);
    }

    public final int getEntryEnd(int itemIndex, int entryIndex) {
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            return Integer.parseInt(sections[0].getSegmentField(entryIndex, 4));
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return Integer.parseInt(sections[1].getSegmentField(entryIndex, 4));
        }
        int n = entryOffset(itemIndex);
        return buffer.readShort(n + 2 + entryIndex * 12 + 4);
    }

    public final String getEntryLabel(int itemIndex, int entryIndex) {
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            return sections[0].getSegmentField(entryIndex, 1);
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return sections[1].getSegmentField(entryIndex, 1);
        }
        int n = entryOffset(itemIndex);
        return buffer.readString(buffer.readShort(n + 2 + entryIndex * 12 + 6));
    }

    public final String getEntryNote(int itemIndex, int entryIndex) {
        if (itemIndex == 0 && sections != null && sections[0] != null) {
            return sections[0].getSegmentField(entryIndex, 2);
        }
        if (itemIndex == getCount() - 1 && sections != null && sections[1] != null) {
            return sections[1].getSegmentField(entryIndex, 2);
        }
        int n = entryOffset(itemIndex);
        return buffer.readString(buffer.readShort(n + 2 + entryIndex * 12 + 8));
    }

    @Override
    public final String getAttribute(int itemIndex, int stopIndex) {
        int offset = getIntField(itemIndex, 18);
        // Skips the 2-byte count and reads the stopIndex-th 2-byte slot, whose value is handed to
        // readString as a position.
        int len = buffer.readShort(buffer.readInt(58) + offset + 2 + stopIndex * 2);
        return buffer.readString(len);
    }

    @Override
    public final String getDeparturePlatform(int itemIndex) {
        // Platforms are kept only for type-2 rows, with at most one leading prefix removed. Other
        // row types get "---".
        if (getItemType(itemIndex) == 2) {
            String s = getStringField(itemIndex, 12);
            if (s.startsWith("Gleis ")) {
                s = s.substring(6);
            } else if (s.startsWith("Voie ")) {
                s = s.substring(5);
            } else if (s.startsWith("Bin. ")) {
                s = s.substring(5);
            } else if (s.startsWith("Per. ")) {
                s = s.substring(5);
            } else if (s.startsWith("Pl. ")) {
                s = s.substring(4);
            }
            return s;
        }
        return "---";
    }

    @Override
    public final String getArrivalPlatform(int itemIndex) {
        // Same prefix stripping as getDeparturePlatform, but on field 14. Non-type-2 rows fall
        // back to the superclass result.
        if (getItemType(itemIndex) == 2) {
            String s = getStringField(itemIndex, 14);
            if (s.startsWith("Gleis ")) {
                s = s.substring(6);
            } else if (s.startsWith("Voie ")) {
                s = s.substring(5);
            } else if (s.startsWith("Bin. ")) {
                s = s.substring(5);
            } else if (s.startsWith("Per. ")) {
                s = s.substring(5);
            } else if (s.startsWith("Pl. ")) {
                s = s.substring(4);
            }
            return s;
        }
        return super.getArrivalPlatform(itemIndex);
    }

    @Override
    public final String getDepartureStop(int itemIndex) {
        // The stop table at readInt(54) has 14-byte entries: a text position at +0, an int id at
        // +2 and two ints at +6 and +10. Departure getters index it with row field 2, and arrival
        // getters with field 6.
        int index = getIntField(itemIndex, 2);
        int offset = buffer.readInt(54);
        return buffer.readString(buffer.readShort(offset + index * 14));
    }

    public final int[] getDeparturePosition(int itemIndex) {
        int index = getIntField(itemIndex, 2);
        int offset = buffer.readInt(54);
        int[] result = {
            buffer.readInt(offset + index * 14 + 6), buffer.readInt(offset + index * 14 + 10)
        };
        return result;
    }

    public final int[] getArrivalPosition(int itemIndex) {
        int index = getIntField(itemIndex, 6);
        int offset = buffer.readInt(54);
        int[] result = {
            buffer.readInt(offset + index * 14 + 6), buffer.readInt(offset + index * 14 + 10)
        };
        return result;
    }

    @Override
    public final int getDepartureStopId(int itemIndex) {
        int index = getIntField(itemIndex, 2);
        int offset = buffer.readInt(54);
        return buffer.readInt(offset + index * 14 + 2);
    }

    @Override
    public final String getArrivalStop(int itemIndex) {
        int index = getIntField(itemIndex, 6);
        int offset = buffer.readInt(54);
        return buffer.readString(buffer.readShort(offset + index * 14));
    }

    @Override
    public final int getArrivalStopId(int itemIndex) {
        int index = getIntField(itemIndex, 6);
        int offset = buffer.readInt(54);
        return buffer.readInt(offset + index * 14 + 2);
    }

    @Override
    public final String getProductCategory(int itemIndex) {
        // Type-2 rows get the inherited extractCategory applied to field 10. Every other row type
        // gets null, while getPaddedProduct below pads field 10 for all types.
        if (getItemType(itemIndex) == 2) {
            String s = getStringField(itemIndex, 10);
            return extractCategory(s);
        }
        return null;
    }

    @Override
    public final String getPaddedProduct(int itemIndex) {
        String s = getStringField(itemIndex, 10);
        return padToWidth(s);
    }

    @Override
    public final int getDuration() {
        // The record header's layout is service-day offset at +0, row base at +2, row count at +6,
        // change count at +8 and duration at +10.
        return buffer.readShort((12 * recordIndex) + 74 + 10);
    }

    @Override
    public final int getCount() {
        return buffer.readShort((12 * recordIndex) + 74 + 6);
    }

    @Override
    public final int getChangeCount() {
        return buffer.readShort((12 * recordIndex) + 74 + 8);
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Always reads row 0, whatever getCount returns. The result is row 0's departure time plus
        // its compact text.
        int minutes = getIntField(0, 0);
        return sb.append(LocalizedText.formatTime(minutes)).append(" ").append(getCompactText(0)).toString();
    }

    @Override
    public final int hashCode() {
        return recordIndex;
    }

    @Override
    public final boolean hasRealtimeData() {
        return dataOffset > 0;
    }

    @Override
    public final int getDelay() {
        // The delay is bits 16 to 23 of the block's first int, with 255 mapped to -1. For
        // 0x00050002, the delay is 5 and the state byte is 2.
        int r = (buffer.readInt(dataOffset) >> 16) & 255;
        if (r == 255) {
            return -1;
        }
        return r;
    }

    @Override
    public final int getRealtimeState() {
        // Maps the low byte of the same int: 2 and 4 give -2, 1 gives 5, and anything else gives
        // 0.
        int v = buffer.readInt(dataOffset) & 255;
        if (v == 2) {
            return -2;
        }
        if (v == 1) {
            return 5;
        }
        if (v == 4) {
            return -2;
        }
        return 0;
    }

    @Override
    public final String getRealtimePlatform(int index, boolean isDetail) {
        // The platform entries follow a header that is 8 bytes at depth 0, or the size in the
        // short at extOffset + 6 otherwise. At depth 0 with index 2, the text position is read at
        // dataOffset + 8 + 16 + 4.
        int baseOffset = dataOffset + (buffer.extOffset == 0 ? 0 : (buffer.getDepth() == 0 ? 8 : buffer.readShort(buffer.extOffset + 6)));
        // Steps on to the entry at index. Each entry is 8 bytes at depth 0; otherwise its size is
        // the short at extOffset + 8.
        baseOffset += index * (buffer.extOffset == 0 ? 0 : (buffer.getDepth() == 0 ? 8 : buffer.readShort(buffer.extOffset + 8)));
        return this.buffer.readString(this.buffer.readShort(4 + baseOffset));
    }

    @Override
    public final String getMessageHeader(int index) {
        return buffer.getMessageTitle(index);
    }

    @Override
    public final String getMessageText(int index) {
        return buffer.getMessageText(index);
    }

    @Override
    public final String getMessageIcon(int index) {
        // index is an absolute buffer position, not a list index. The short there gives the icon
        // text's position.
        return buffer.readString(buffer.readShort(index));
    }

    @Override
    public final int getNextMessage(int index) {
        // Returns an absolute position, or 0 when there is no root table or the slot is empty.
        // Index 0 reads this record's slot at rootOffset + 2 + 2 * recordIndex, and any other
        // index reads the short at 16 + index.
        int rootOffset = buffer.getRootOffset();
        if (rootOffset == 0) {
            return 0;
        }
        int sub;
        if (index == 0) {
            sub = buffer.readShort(rootOffset + 2 + (recordIndex * 2));
        } else {
            sub = buffer.readShort(16 + index);
        }
        if (sub == 0) {
            return 0;
        }
        return rootOffset + sub;
    }

    protected final ResourceReader getBuffer() {
        return buffer;
    }

    /**
     * Builds a hex checksum over the times, offsets and texts of all rows of type 2.
     */
    public final String getChecksum() {
        // Only type-2 rows contribute to the checksum, and row order matters because of the swaps
        // below.
        long r = 0L;
        for (int i = 0; i < getCount(); i++) {
            if (getItemType(i) == 2) {
                int t = getIntField(i, 0);
                // Converts the HHMM value to minutes and adds one day per day number. With t = 1230
                // and day 1, this adds 750 + 1440 = 2190.
                r += t / 100 * 60 + t % 100 + day * 60 * 24;
                // Swaps the two 16-bit halves of the low 32 bits. Any bits above bit 31 are
                // dropped by the mask.
                r = ((r & 0xffff0000L) >> 16) + ((r & 65535) << 16);
                t = getIntField(i, 4);
                r += t / 100 * 60 + t % 100 + day * 60 * 24;
                // Swaps the two bytes inside each 16-bit half. For example, 0x11223344 becomes
                // 0x22114433.
                r = ((r & 0xff000000L) >> 8) + ((r & 16711680) << 8) + ((r & 65280) >> 8) + ((r & 255) << 8);
                r += getDepartureStopId(i);
                r += getArrivalStopId(i);
                String s = getCompactText(i);
                int v = 1;
                // Adds the non-space characters, weighted 1, 2, 3, and so on. The weight restarts
                // for each row and skips spaces.
                for (int k = 0; k < s.length(); k++) {
                    if (s.charAt(k) != ' ') {
                        r += v * s.charAt(k);
                        v++;
                    }
                }
            }
        }
        String s = Integer.toHexString((int) (r & 4294967295L));
        // Zero-pads the low 32 bits to 8 hex digits. For example, "1a2b" becomes "00001A2B_3"
        // after the steps below.
        String s2 = ("00000000".substring(0, 8 - s.length())) + s;
        s2 = s2.toUpperCase();
        s2 += "_3";
        return s2;
    }
}
