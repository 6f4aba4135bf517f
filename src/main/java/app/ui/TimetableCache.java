/*
 * Holds the timetable slots read from a ResourceReader and answers time-based queries over them,
 * across a range of days from firstDay to lastDay. findSlot locates the first slot in array order
 * that departs at or after a time of day. update rotates the slots from that point, giving wrapped
 * slots the next day, and keeps those that run on their day in entries. findNext and findPrevious
 * walk the slots in a circle across day boundaries. getEarliest and getLatest scan the day range
 * for each slot. update, findNext and findPrevious are synchronized, because update changes the
 * day stored in the shared slot records.
 */
package app.ui;

public final class TimetableCache {
   /**
    * This holds the slots selectable after the last update, starting from the current time, with
    * entryCount valid entries; entryCount stays -1 until the first update.
    */
   ListModel[] entries;
   int entryCount = -1;
   private int firstDay;
   private int lastDay;
   private int slotCount;
   private TimeValue current;
   private ListModel[] slots;
   /**
    * This stays null unless the header names an active slot.
    */
   ListModel activeSlot = null;

   public TimetableCache(ResourceReader reader) {
      this.firstDay = reader.readShort(40);
      this.lastDay = reader.readShort(42);
      this.slotCount = reader.readShort(30);
      this.slots = new ListModel[this.slotCount];

      int slot;
      for(slot = 0; slot < this.slotCount; ++slot) {
         this.slots[slot] = new TimetableRecord(reader, slot);
      }

      // The slot stays -1 when the pointer is zero or the value stored there is below 32.
      slot = -1;
      int offset = reader.readInt(70);
      if (offset != 0 && reader.readInt(offset) >= 32) {
         slot = reader.readShort(offset + 30);
         // 65535 marks "no active slot"
         if (slot == 65535) {
            slot = -1;
         }
      }

      if (slot != -1) {
         this.activeSlot = this.slots[slot];
      }

   }

   public final TimeValue getCurrent() {
      return this.current == null ? null : new TimeValue(this.current);
   }

   /**
    * For each slot, finds the first selectable day in 0..lastDay-firstDay; if none is
    * selectable, the last day is used. Returns millis 0 when there are no slots.
    */
   public final TimeValue getEarliest() {
      long earliest = 0L;

      for(int i = 0; i < this.slots.length; ++i) {
         int day;
         for(day = 0; !this.slots[i].runsOnDay(day) && day < this.lastDay - this.firstDay; ++day) {
            ;
         }

         TimeValue time = LocalizedText.makeTimeValue(day + this.firstDay, this.slots[i].getDepartureTime(0));
         if (earliest == 0L || time.getMillis() < earliest) {
            earliest = time.getMillis();
         }
      }

      TimeValue result = new TimeValue();
      result.setMillis(earliest);
      return result;
   }

   /**
    * For each slot, this scans backward from the last day to day 0 and uses day 0 if no day is
    * selectable; it returns millis 0 when there are no slots.
    */
   public final TimeValue getLatest() {
      long latest = 0L;

      for(int i = 0; i < this.slots.length; ++i) {
         int day;
         for(day = this.lastDay - this.firstDay; !this.slots[i].runsOnDay(day) && day != 0; --day) {
            ;
         }

         TimeValue time = LocalizedText.makeTimeValue(day + this.firstDay, this.slots[i].getDepartureTime(0));
         if (time.getMillis() > latest) {
            latest = time.getMillis();
         }
      }

      TimeValue result = new TimeValue();
      result.setMillis(latest);
      return result;
   }

   public final int getMaxLevel() {
      // The result is the highest level over all slots with realtime data. A delay under 5 gives
      // 1, a delay of at least 5 or state 5 gives 2, and state -2 gives 3. For example, delays 2
      // and 7 give 2.
      int level = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         if (this.slots[i].hasRealtimeData()) {
            if (this.slots[i].getDelay() < 5 && level < 1) {
               level = 1;
            }

            if (this.slots[i].getDelay() >= 5 && level < 2) {
               level = 2;
            }

            if (this.slots[i].getRealtimeState() == 5 && level < 2) {
               level = 2;
            }

            if (this.slots[i].getRealtimeState() == -2 && level < 3) {
               level = 3;
            }
         }
      }

      return level;
   }

   /**
    * It returns slotCount when every slot departs earlier. For example, with slots at 800 and 1200
    * and a time of 1300, the result is 2.
    */
   private synchronized int findSlot(int time) {
      int found = -1;

      int i;
      for(i = 0; found == -1 && i < this.slotCount; ++i) {
         if (this.slots[i].getDepartureTime(0) >= time) {
            found = i;
         }
      }

      if (found == -1) {
         found = i;
      }

      return found;
   }

   public final synchronized TimeValue findPrevious(TimeValue time) {
      int dayOfTime = LocalizedText.dayNumber(time);
      int slot = this.findSlot(LocalizedText.hhmmOf(time));
      int day = dayOfTime;
      // Past the last slot, the search restarts at slot 0 of the next day, so the first decrement
      // lands on the last slot of the original day.
      if (slot == this.slots.length) {
         slot = 0;
         day = dayOfTime + 1;
      }

      // At most one full cycle is checked. For example, with 3 slots and a start of 1, the order
      // is slot 0 that day, then slot 2 and slot 1 of the day before; null means none of them
      // runs.
      for(int i = 0; i < this.slots.length; ++i) {
         --slot;
         if (slot < 0) {
            slot = this.slots.length - 1;
            --day;
         }

         if (this.slots[slot].runsOnDay(day - this.firstDay)) {
            return LocalizedText.makeTimeValue(day, this.slots[slot].getDepartureTime(0));
         }
      }

      return null;
   }

   /**
    * This walks forward from the findSlot result through at most one cycle of slots; the returned
    * time is one minute after the found departure.
    */
   public final synchronized TimeValue findNext(TimeValue time) {
      int dayOfTime = LocalizedText.dayNumber(time);
      int slot = this.findSlot(LocalizedText.hhmmOf(time));
      int day = dayOfTime;
      if (slot == this.slots.length) {
         slot = 0;
         day = dayOfTime + 1;
      }

      for(int i = 0; i < this.slots.length; ++i) {
         if (this.slots[slot].runsOnDay(day - this.firstDay + 1)) {
            TimeValue result = LocalizedText.makeTimeValue(day, this.slots[slot].getDepartureTime(0));
            result.setMillis(result.getMillis() + 60000L);
            return result;
         }

         ++slot;
         if (slot > this.slots.length - 1) {
            slot = 0;
            ++day;
         }
      }

      return null;
   }

   public final synchronized boolean update(TimeValue time) {
      this.current = time;
      int day = LocalizedText.dayNumber(this.current);
      int firstSlot = this.findSlot(LocalizedText.hhmmOf(this.current));
      // For example, with 4 slots and firstSlot 2, the order is 2, 3 on the current day, then 0, 1
      // on the next day. With firstSlot equal to slotCount, every slot moves to the next day.
      ListModel[] ordered = new ListModel[this.slotCount];

      int i;
      for(i = 0; i < this.slotCount; ++i) {
         if (firstSlot + i < this.slotCount) {
            ordered[i] = this.slots[firstSlot + i];
            ordered[i].setDay(day);
         } else {
            ordered[i] = this.slots[firstSlot + i - this.slotCount];
            ordered[i].setDay(day + 1);
         }
      }

      ListModel[] oldEntries = this.entries;
      int oldCount = this.entryCount;
      // The capacity is one more than slotCount, while at most slotCount entries are ever filled.
      this.entries = new ListModel[this.slotCount + 1];
      this.entryCount = 0;

      for(i = 0; i < this.slotCount; ++i) {
         if (ordered[i].runsOnDay(ordered[i].getDay() - this.firstDay)) {
            this.entries[this.entryCount] = ordered[i];
            ++this.entryCount;
         }
      }

      // Returns true when the selectable list differs from the previous call. The first call
      // always returns true, because entryCount starts at -1.
      if (oldCount != this.entryCount) {
         return true;
      } else {
         for(i = 0; i < oldCount; ++i) {
            if (oldEntries[i] != this.entries[i]) {
               return true;
            }
         }

         return false;
      }
   }
}
