/*
 * Edits a TimeValue, kept in data, through one line of text made of a formatted time, a space and
 * a formatted date. Optional lower and upper day bounds come from the constructor. setData
 * enforces them for both TimeValue and String input, then rebuilds the text and resets the cursor.
 * applyInput writes typed digits over the text at the cursor, skips separators, and commits the
 * text through setData once the last position is filled. onScrollLimit steps the time by whole
 * hours, and activate hands the value to a TimeDialog.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Date-and-time field edited digit by digit over its "time date" text. minDay and maxDay are day
 * numbers, and 0 means no bound on that side.
 */
public final class DateTimeInput extends InputDialog {
    
    /**
     * Screen passed on to each TimeDialog that activate opens.
     */
    Displayable parentScreen;
    private TimeDialog dialog;
    
    private int minDay = 0;
    private int maxDay = 0;
    
    /**
     * editing is true while typed characters are not yet committed through setData. cursor is the
     * index in displayText of the next character to overwrite.
     */
    private boolean editing;
    private int cursor;
    
    public DateTimeInput(String header, String hint, String val, String minTime, String maxTime, Displayable disp) {
        super(header, 4);
        new Command(LocalizedText.getText("CMD_BACK"), Command.BACK, 1);
        new Command(LocalizedText.getText("CMD_OK"), Command.OK, 0);
        this.parentScreen = disp;
        this.hint = hint;
        
        try {
            if (minTime.length() != 0) {
                this.minDay = LocalizedText.dayNumber(parseDateTime(minTime));
            }
        
            if (maxTime.length() != 0) {
                this.maxDay = LocalizedText.dayNumber(parseDateTime(maxTime));
            }
            
            // An upper bound below the lower one drops both bounds, so the field becomes unbounded
            // rather than unusable.
            if (this.maxDay != 0 && this.maxDay < this.minDay) {
               this.maxDay = (this.minDay = 0);
            }
            
            if (val.length() != 0) {
                TimeValue initial = parseDateTime(val);
                // An initial value outside the bounds is discarded. Any exception in this block
                // discards it too, so the fallback below chooses the start value.
                if ((this.minDay == 0 || this.minDay <= LocalizedText.dayNumber(initial)) && (this.maxDay == 0 || this.maxDay >= LocalizedText.dayNumber(initial))) {
                    this.setData(initial);
                } else {
                    val = "";
                }
            }
        
        } catch (Exception ignored) {
            val = "";
        }
        
        // Set before the fallback: when the initial value was accepted, editing stays true, but
        // the fallback's setData call resets it to false.
        this.editing = true;
        if (val.length() == 0) {
            // With no usable initial value, the field starts on the lower bound's day, or at a new
            // TimeValue when there is no lower bound.
            if (this.minDay != 0) {
                this.setData(LocalizedText.dateFromDays(this.minDay));
            } else {
                this.setData(new TimeValue());
            }
        }
    }
    
    public final void activate(boolean force) {
        // A fresh dialog is made on each call and seeded with the current value.
        this.dialog = new TimeDialog(this, this.parentScreen);
        this.dialog.setCurrentTime((TimeValue)this.data);
        Talnolor.showScreen(this.dialog);
    }
    
    protected final void applyInput(String s) {
        this.displayText = stripMarkers(this.displayText);
        
        if (s.length() >= 1) {
            this.editing = true;
        }
        
        if (s.length() == 1) {
            // Typing into the last position hands the typed prefix plus the new character to
            // setData. setData parses it, commits it if it lies within bounds, and moves the
            // cursor back to 0.
            if (this.cursor >= this.displayText.length() - 1) {
                this.setData(this.displayText.substring(0, this.cursor) + s);
                return;
            }
            
            String nextChar;
            // The character after the cursor is looked up in text freshly formatted from data, so
            // displayText must keep the same layout. A separator found there is rewritten and
            // skipped, so the cursor lands on the next digit.
            if ((nextChar = (LocalizedText.formatTimeOf((TimeValue)this.data) + " " + LocalizedText.formatDate((TimeValue)this.data)).charAt(this.cursor + 1) + "").equals(LocalizedText.getText("INT_DATSEP"))) {
                this.displayText = this.displayText.substring(0, this.cursor) + s + LocalizedText.getText("INT_DATSEP") + this.displayText.substring(this.cursor + 2);
                this.cursor += 2;
            } else if (nextChar.equals(LocalizedText.getText("INT_ZEITSEP"))) {
                this.displayText = this.displayText.substring(0, this.cursor) + s + LocalizedText.getText("INT_ZEITSEP") + this.displayText.substring(this.cursor + 2);
                this.cursor += 2;
            } else if (nextChar.equals(" ")) {
                // After the last time digit the cursor jumps five places, past the space and the
                // three characters after it. Together the two substrings equal everything from
                // cursor + 2 on.
                this.displayText = this.displayText.substring(0, this.cursor) + s + " " + this.displayText.substring(this.cursor + 2, this.cursor + 5) + this.displayText.substring(this.cursor + 5);
                this.cursor += 5;
            } else { 
                this.displayText = this.displayText.substring(0, this.cursor) + s + this.displayText.substring(this.cursor + 1);
                ++this.cursor;
            }
        } else {
            // An empty string cancels an open edit by restoring the text of the stored value. A
            // longer string typed while editing is parsed as a whole.
            if (this.editing && s.length() == 0) {
                this.displayText = LocalizedText.formatTimeOf((TimeValue)this.data) + " " + LocalizedText.formatDate((TimeValue)this.data);
                this.editing = false;
            }
            
            if (this.editing) {
                this.setData(s);
            }
            
            this.cursor = 0;
        }
    }
    
    public final void setData(Object value) {
        if (value instanceof TimeValue) {
            // Rejects the value exactly when its day number falls outside whichever bounds are
            // set: below minDay when only that is set, above maxDay when only that is set, outside
            // either when both are, and never when neither is. A rejected TimeValue leaves data
            // unchanged.
            if ((this.minDay != 0 || this.maxDay != 0) && (this.minDay == 0 || this.maxDay != 0 || LocalizedText.dayNumber((TimeValue)value) < this.minDay) && (this.minDay != 0 || this.maxDay == 0 || LocalizedText.dayNumber((TimeValue)value) > this.maxDay) && (this.minDay == 0 || this.maxDay == 0 || LocalizedText.dayNumber((TimeValue)value) < this.minDay || LocalizedText.dayNumber((TimeValue)value) > this.maxDay)) {
                
            } else {
                this.data = new TimeValue((TimeValue)value);
            }
        } else if (value instanceof String) {
            try {
                TimeValue parsed = parseDateTime((String)value);
                if ((this.minDay != 0 || this.maxDay != 0) && (this.minDay == 0 || this.maxDay != 0 || LocalizedText.dayNumber(parsed) < this.minDay) && (this.minDay != 0 || this.maxDay == 0 || LocalizedText.dayNumber(parsed) > this.maxDay) && (this.minDay == 0 || this.maxDay == 0 || LocalizedText.dayNumber(parsed) < this.minDay || LocalizedText.dayNumber(parsed) > this.maxDay)) {
                    // Parse failures and out-of-bounds days are both swallowed here, so a rejected
                    // string also leaves data as it was.
                    throw new Exception();
                }
                
                this.data = parsed;
            } catch (Exception ignored) {
            }
        }
        
        // Reached with null only when no value has been accepted yet.
        if (this.data == null) {
            this.data = new TimeValue();
        }
        
        this.editing = false;
        this.cursor = 0;
        this.displayText = LocalizedText.formatTimeOf((TimeValue)this.data) + " " + LocalizedText.formatDate((TimeValue)this.data);
        this.updateText(this.displayText);
    }
    
    public final void resetLastInput() {
        this.cursor = 0;
    }
    
    private static String stripMarkers(String s) {
        if (s != null && s.length() != 0) {
            
            int index;
            // 60 is the character code of '<'; every occurrence is removed.
            while ((index = s.indexOf(60)) != -1) {
                s = s.substring(0, index) + s.substring(index + 1);
            }
            
            return s;
        } else {
            return s;
        }
     }
    
    // The time is the first and the date the third space-separated part; the date may start with the year or the day.
    private static TimeValue parseDateTime(String s) {
        TimeValue val = new TimeValue();
        String[] split;
        String[] dateParts;
        int year;
        int day;
        
        // A four-character first date part means year first, otherwise day first. With '.' as the
        // separator, both 2024.03.05 and 05.03.2024 give year 2024, month index 2 and day 5.
        if ((dateParts = Codec.split((split = Codec.split(s, " "))[2], LocalizedText.getText("INT_DATSEP")))[0].length() == 4) {
            year = Integer.parseInt(dateParts[0]);
            day = Integer.parseInt(dateParts[2]);
        } else {
            year = Integer.parseInt(dateParts[2]);
            day = Integer.parseInt(dateParts[0]);
        }
        
        int month = Integer.parseInt(dateParts[1]) - 1;
        
        // Years below 1000 are rejected, which also catches a two-digit year in the day-first
        // form.
        if (year < 1000) {
            throw new RuntimeException();
        }
        
        String[] timeParts = Codec.split(split[0], LocalizedText.getText("INT_ZEITSEP"));
        val.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        val.setField(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        val.setField(Calendar.YEAR, year);
        val.setField(Calendar.DATE, day);
        val.setField(Calendar.MONTH, month);
        TimeValue newVal = new TimeValue();
        newVal.setMillis(val.getMillis());
        return newVal;
    }
    
    public final String getDisplayText() {
        // Shows only the characters before the cursor, after a "< " prefix.
        return "< " + this.displayText.substring(0, this.cursor);
    }
    
    public final String getRawValue() {
        return "";
    }
    
    protected final void updateCursor() {
        // Leaving the field while an edit is open commits the text typed so far.
        if (!this.focused && this.editing) {
            this.setData(stripMarkers(this.displayText));
        }

    }
    
    public final void setSuffix(String suffix) {
    }
    
    public final void onScrollLimit(boolean forward) {
        // The on-screen text is committed first, so the step starts from it.
        this.setData(stripMarkers(this.displayText));
        TimeValue time;
        // Forward moves to the next full hour, so 10:25 and 10:00 both become 11:00. Backward
        // drops the minutes, turning 10:25 into 10:00, or goes back an hour when already on one,
        // turning 10:00 into 9:00. setData may still reject the result against the bounds.
        if (forward) {
            (time = new TimeValue((TimeValue)this.getData())).setMillis(time.getMillis() + 3600000L);
            time.setField(Calendar.MINUTE, 0);
        } else {
            if ((time = new TimeValue((TimeValue)this.getData())).getField(Calendar.MINUTE) == 0) {
               time.setMillis(time.getMillis() - 3600000L);
            } else {
               time.setField(Calendar.MINUTE, 0);
            }
        }
        this.setData(time);
    }
}
