/*
 * Runs a full-screen editor for a time of day, a date or a signed duration, chosen by the mode
 * passed in (2, 1 or MODE_DURATION). The value is held as a char array of digits and separators.
 * setValue fills it through formatValue, keys and arrow taps change it through onKeyPressed,
 * moveCursor and adjustField, and parseDigits turns it back into a TimeValue. That value is kept
 * in pendingValue only when it formats back to the same digits. In duration mode the signed millis
 * field holds the state and the digits are rebuilt from it. paint draws the digits centred beside
 * a label or sign, with arrow triangles from computeArrowBounds; the pointer handler reuses that
 * geometry for hit tests, and accept or cancel go to the listener, which reads the result with
 * getValue.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The code expects time and duration digits in five characters with digits at 0, 1, 3 and 4, and
 * date digits in ten characters with the day at 0-1, the month at 3-4 and the year at 6-9; limits,
 * adjustField and computeArrowBounds all index by these positions.
 */
public final class DateTimeEditor extends MenuCanvas
{
    // Static variables
    public static int MODE_DURATION = 4;
    
    // Current element values
    private char[] digits;
    
    // Mode of the editor
    private int mode;
    
    // Text shown before the digits
    private String label;
    
    // Digit limits
    private int limits[];
    
    // Cursor position
    private int cursor = 0;
    
    /**
     * Width of one character cell, set in each paint and read by computeArrowBounds, so arrow
     * geometry follows the last paint.
     */
    private int digitWidth;
    
    // Initial value
    private TimeValue initialValue = null;
    
    // Pending value
    private TimeValue pendingValue = null;
    
    /**
     * Receives acceptCommand on FIRE or a tap on the accept button, and cancelCommand on a tap on
     * the back area of the title.
     */
    private CommandListener listener = null;
    
    // Commands
    private Command acceptCommand = null;
    
    private Command cancelCommand = null;
    
    // Title cell
    private TextCell titleCell = null;
    
    private TextCell acceptButton = null;
    
    /**
     * Canvas size seen at the last layout; a difference makes paint measure the title and button
     * heights again.
     */
    private int lastWidth = 0;
    
    private int lastHeight = 0;
    
    private int titleHeight = 0;
    
    /**
     * Stays 0 without pointer events, because acceptButton is then never created, so the content
     * starts right under the title.
     */
    private int acceptHeight = 0;
    
    /**
     * Room kept left of the digits for the label or sign; it stays 0 in mode 2, so no label is
     * drawn there.
     */
    private int labelWidth = 0;
    
    private Font font;
    
    // Arrow animation fields
    private volatile int pressState = -1;
    
    private static final int STATE_MAX = 255;
    
    private static final int ARROW_UPPER = 0;
    
    private static final int ARROW_LOWER = 1;
    
    // Duration specific fields
    private long millis = 0;
    
    // Construction
    
    public DateTimeEditor(int mode, String title, CommandListener messageReceiver, Command refCommand, Command backCommand)
    {
        // Standard properties
        this.mode = mode;
        this.listener = messageReceiver;
        this.acceptCommand = refCommand;
        this.cancelCommand = backCommand;
        
        // Fonts
        int fontSize = TextCell.getFontSize();
        // TextCell's font size setting picks the bold editor font: 2 gives large, 0 gives small,
        // any other value medium.
        if (fontSize == 2)
        {
            font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else if (fontSize == 0)
        {
            font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else
        {
            font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        
        // Runs before the title cell is built so digits and limits exist from the start;
        // formatValue needs mode, which is assigned above.
        TimeValue tmpTime = new TimeValue();
        setValue(tmpTime);
        
        titleCell = new TextCell(new Icon(Talnolor.logoImage), title);
        titleCell.setWidth(getWidth());
        titleCell.setLineStyles(new String[]
        { "B" });
        titleCell.setStyle(LayoutStyles.titleKey);
        titleCell.setExpandedLayout(1);
        
        // The accept button and the back icon exist only with pointer events, so key-only devices
        // get no button row.
        if (hasPointerEvents())
        {
            acceptButton = new TextCell(LocalizedText.getText("ACCEPT"));
            acceptButton.setWidth(getWidth());
            acceptButton.setStyle(LayoutStyles.buttonType1Key);
        }
        
        if (hasPointerEvents() && Talnolor.backImage != null)
        {
            Icon rightIcon = new Icon(Talnolor.backImage);
            titleCell.setRightElement(rightIcon);
        }
        
        // Mode 1 reserves the width of the widest of the texts INT_WE0 to INT_WE6 plus a space, so
        // any of them fits left of the digits; duration mode reserves room for a sign.
        if (mode == 1)
        {
            for (int pos = 0; pos < 7; pos++)
            {
                labelWidth = Math.max(labelWidth, font.stringWidth(LocalizedText.getText("INT_WE" + pos) + " "));
            }
        } else if (mode == MODE_DURATION)
        {
            labelWidth = font.stringWidth("- ");
        }
    }
    
    // Initial composition
    public final void setValue(TimeValue value)
    {
        // Set the initial value
        if (mode != MODE_DURATION)
        {
            // Both start at the given value, so parseDigits has fields to copy and getValue has a
            // fallback.
            initialValue = value;
            pendingValue = value;
        }
        
        // Display the current value
        String tmpValue = formatValue(value);
        // formatValue also sets limits and label, which duration mode needs even though its digits
        // are replaced below.
        digits = tmpValue.toCharArray();
        
        if (mode == MODE_DURATION)
        {
            // The digits are rebuilt from the absolute value, so the sign lives only in millis.
            // Example: -5400000 ms gives hours 1 and minutes 30, written as '0','1','3','0' with a
            // minus shown before them.
            millis = value.getMillis();
            
            long hours = Math.abs(millis) / (60L * 60L * 1000L);
            long minutes = (Math.abs(millis) % (60L * 60L * 1000L)) / (60L * 1000L);
            
            // The formatted sample serves only as a template for length and separator; positions
            // 0, 1, 3 and 4 are overwritten below.
            tmpValue = LocalizedText.formatTime(20 * 60 + 30);
            digits = tmpValue.toCharArray();
            
            digits[0] = (char) ('0' + Math.abs(hours) / 10L);
            digits[1] = (char) ('0' + Math.abs(hours) % 10L);
            digits[3] = (char) ('0' + Math.abs(minutes) / 10L);
            digits[4] = (char) ('0' + Math.abs(minutes) % 10L);
        }
        
        repaint();
    }
    
    // Drawing
    
    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Bar heights are recomputed only when the canvas size changes. Pointer hit tests and
        // computeArrowBounds read titleHeight, acceptHeight and digitWidth as left by the last
        // paint.
        if (lastWidth != getWidth() || lastHeight != getHeight())
        {
            lastWidth = getWidth();
            lastHeight = getHeight();
            
            if (titleCell != null)
            {
                titleCell.setWidth(getWidth());
                titleHeight = titleCell.getHeight();
            }
            
            if (acceptButton != null)
            {
                acceptButton.setWidth(getWidth());
                acceptHeight = acceptButton.getHeight();
            }
        }
        
        if (titleCell != null)
        {
            titleCell.drawAt(g, 0, 0, getWidth(), titleHeight);
        }
        
        if (acceptButton != null)
        {
            acceptButton.drawAt(g, 0, titleHeight, getWidth(), acceptHeight);
        }
        
        int contentHeight = getHeight() - titleHeight - acceptHeight;
        
        // Each character gets an equal share of the width but at least the width of "00", then
        // shrinks if digits and label would overflow. Example: width 240, ten date digits and
        // labelWidth 60 give 24, and since 240 exceeds 180 the cell shrinks to 18.
        digitWidth = Math.max(getWidth() / digits.length, font.stringWidth("00"));
        if (digitWidth * digits.length > getWidth() - labelWidth)
        {
            digitWidth = (getWidth() - labelWidth) / digits.length;
        }
        
        int arrowPointer;
        // One buffer for every arrow; the gradient loop moves its x entries inward, so
        // computeArrowBounds refills it on each pass.
        int computeBuffer[] = new int[6];
        // Left x of the last lower arrow drawn. In date mode positions 0-2, 3-4 and 6-9 each share
        // one arrow x, so both arrows of later positions in a group are skipped.
        int prevArrowX = -1;
        g.setFont(font);
        
        for (int pos = 0; pos < digits.length; pos++)
        {
            g.setColor(0xFF0000);
            if (pos == cursor)
            {
                // Frame around the cursor cell, reaching 5 px above and below the text.
                g.drawRect(labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2 + pos * digitWidth,
                        titleHeight + acceptHeight + ((contentHeight - font.getHeight()) / 2) - 5, digitWidth - 1, font.getHeight() + 10);
            }
            
            g.setColor(0x000000);
            // The row starts at labelWidth plus half the width left over, which centres the digits
            // in the space right of the label; each character is centred in its cell.
            g.drawChar(digits[pos], labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2 + pos * digitWidth + digitWidth / 2, titleHeight
                    + acceptHeight + ((contentHeight - font.getHeight()) / 2), Graphics.TOP | Graphics.HCENTER);
            
            // Pass 0 draws the upper arrow and pass 1 the lower, matching ARROW_UPPER (0) and
            // ARROW_LOWER (1) in pressState.
            for (arrowPointer = 0; arrowPointer < 2; arrowPointer++)
            {
                if (computeArrowBounds(pos, computeBuffer, (arrowPointer == ARROW_UPPER), contentHeight))
                {
                    // Avoid painting over previous arrow
                    if (computeBuffer[0] == prevArrowX)
                    {
                        continue;
                    }
                    
                    if (arrowPointer == ARROW_LOWER)
                    {
                        // Recorded before the gradient loop shifts computeBuffer[0], so it holds
                        // the arrow's original left x.
                        prevArrowX = computeBuffer[0];
                    }
                    
                    int strength, strengthStep;
                    // Only the held arrow at the cursor is inverted: it starts white and darkens
                    // toward the centre, while every other arrow starts black and lightens.
                    if (arrowPointer == pressState && pos == cursor)
                    {
                        strength = STATE_MAX;
                        strengthStep = -15;
                    } else
                    {
                        strength = 0;
                        strengthStep = +15;
                    }
                    
                    // Shrinking triangles with a grey gradient, clamped to 0..255
                    while (computeBuffer[0] < computeBuffer[2])
                    {
                        int color = strength;
                        g.setColor(color, color, color);
                        // Each pass narrows the base by one pixel per side and keeps the tip.
                        // Example: an arrow 24 px wide takes 12 passes with greys 0, 15, up to
                        // 165.
                        g.fillTriangle(computeBuffer[0]++, computeBuffer[1], computeBuffer[2]--, computeBuffer[3], computeBuffer[4], computeBuffer[5]);
                        
                        strength += strengthStep;
                        if (strength > STATE_MAX)
                        {
                            strength = STATE_MAX;
                        } else if (strength < 0)
                        {
                            strength = 0;
                        }
                    }
                }
            }
        }
        
        g.setColor(0x000000);
        // Duration mode shows '-' for negative millis and '+' otherwise, zero included.
        if (labelWidth > 0)
        {
            if (mode == 1)
            {
                g.drawString(label, 0, titleHeight + acceptHeight + ((contentHeight - font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
            } else if (mode == MODE_DURATION)
            {
                g.drawString(millis < 0 ? "-" : "+", 0, titleHeight + acceptHeight + ((contentHeight - font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
            }
        }
        
        super.paint(g);
    }
    
    // Input handling
    
    protected final void onKeyPressed(int keyCode)
    {
        // A digit key writes at the cursor only when it does not exceed limits[cursor], then
        // advances; a larger digit changes nothing. Example: in time mode typing 3 at position 0
        // is refused because its limit is 2.
        if ((keyCode >= '0') && (keyCode <= '9'))
        {
            boolean validDigit = false;
            int typed = (keyCode - '0');
            
            // Check for valid digits
            if (typed > limits[cursor])
            {
                validDigit = false;
            } else
            {
                digits[cursor] = (char) (typed + '0');
                
                TimeValue newValue;
                // pendingValue changes only when the new digits parse and format back the same.
                // Example in duration mode: typing 2 then 9 at the hours gives 29 hours, which
                // parseDigits clamps and rewrites as 24 hours.
                if ((newValue = parseDigits()) != null)
                {
                    pendingValue = newValue;
                }
                
                validDigit = true;
            }
            
            if (validDigit)
            {
                moveCursor(true);
            }
            
            repaint();
            return;
        } else if (ListScreen.safeGameAction(this, keyCode) == Canvas.LEFT)
        {
            moveCursor(false);
            
            repaint();
            return;
        } else if (ListScreen.safeGameAction(this, keyCode) == Canvas.RIGHT)
        {
            moveCursor(true);
            
            repaint();
            return;
        } else if (ListScreen.safeGameAction(this, keyCode) == Canvas.UP)
        {
            adjustField(true);
            
            repaint();
            return;
        } else if (ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN)
        {
            adjustField(false);
            
            repaint();
            return;
        } else if (ListScreen.safeGameAction(this, keyCode) == Canvas.FIRE && listener != null)
        {
            // Confirm data
            listener.commandAction(acceptCommand, this);
            return;
        }
        
        // Any key not handled above, including FIRE when listener is null, flips the duration
        // sign; zero stays zero and keeps showing '+'.
        if (mode == MODE_DURATION)
        {
            millis = -millis;
            repaint();
        }
    }
    
    /**
     * Steps one position, skipping non-digit characters, and wraps to the other end. The wrapped
     * index is not checked, so the first and last characters are expected to be digits. Example:
     * in time mode, cursor 1 moving right skips the separator at 2 and lands on 3.
     */
    private void moveCursor(boolean increase)
    {
        if (!increase)
        {
            cursor--;
            while ((cursor >= 0) && (!Character.isDigit(digits[cursor])))
            {
                cursor--;
            }
            
            if (cursor < 0)
            {
                cursor = digits.length - 1;
            }
        } else
        {
            cursor++;
            while ((cursor < digits.length) && (!Character.isDigit(digits[cursor])))
            {
                cursor++;
            }
            
            if (cursor >= digits.length)
            {
                cursor = 0;
            }
        }
    }
    
    /**
     * Hit-tests each arrow's bounding box, between the base corners horizontally and between base
     * and tip vertically with edges excluded, in position order. The first hit moves the cursor
     * there, steps the field and marks the arrow held until release; because date positions share
     * arrows, a tap on the year arrow puts the cursor at 6.
     */
    protected final void onContentPressed(int pointerX, int pointerY)
    {
        int contentHeight = getHeight() - titleHeight - acceptHeight;
        int computeBuffer[] = new int[6];
        for (int pos = 0; pos < digits.length; pos++)
        {
            // Test upper arrow
            if (computeArrowBounds(pos, computeBuffer, true, contentHeight))
            {
                if (pointerX > computeBuffer[0] && pointerX < computeBuffer[2] && pointerY > computeBuffer[5] && pointerY < computeBuffer[1])
                {
                    cursor = pos;
                    adjustField(true);
                    
                    pressState = ARROW_UPPER;
                    
                    repaint();
                    return;
                }
            }
            
            // Test lower arrow
            if (computeArrowBounds(pos, computeBuffer, false, contentHeight))
            {
                if (pointerX > computeBuffer[0] && pointerX < computeBuffer[2] && pointerY < computeBuffer[5] && pointerY > computeBuffer[1])
                {
                    cursor = pos;
                    adjustField(false);
                    
                    pressState = ARROW_LOWER;
                    
                    repaint();
                    return;
                }
            }
        }
        
        // Back pressed
        if (pointerY < titleHeight && pointerX > (getWidth() - (Talnolor.backImage == null ? 20 : Talnolor.backImage.getWidth())))
        {
            if (listener != null)
            {
                listener.commandAction(cancelCommand, this);
            }
        } else if (acceptButton != null && pointerY > titleHeight && pointerY < titleHeight + acceptHeight)
        {
            // Confirm data
            if (listener != null)
            {
                listener.commandAction(acceptCommand, this);
            }
        }
    }
    
    protected final void onContentReleased(int pointerX, int pointerY)
    {
        // Releasing anywhere ends the held-arrow highlight.
        pressState = -1;
        
        repaint();
    }
    
    // Result
    
    public final TimeValue getValue()
    {
        // Duration mode returns a new TimeValue built from millis. Other modes return null when
        // the digits no longer parse or format back the same, after resetting the display to
        // pendingValue, or to a fresh TimeValue if there is none.
        if (mode == MODE_DURATION)
        {
            TimeValue resultValue = new TimeValue();
            resultValue.setMillis(millis);
            
            return resultValue;
        } else
        {
            TimeValue newValue = parseDigits();
            
            if (newValue == null)
            {
                // setValue also makes this value the new initialValue and pendingValue and reads
                // the label again.
                setValue(pendingValue != null ? pendingValue : new TimeValue());
            }
            
            return newValue;
        }
    }
    
    // Helpers
    
    private String formatValue(TimeValue value)
    {
        // Besides returning the digit string, this sets limits and, in modes 1 and 2, label;
        // parseDigits relies on that side effect when it formats a candidate. Other modes return
        // an empty string and leave limits as they were.
        String formattedValue = "";
        
        // Make a text from the value
        if (mode == 2)
        {
            limits = new int[]
            { 2, 9, 0, 5, 9 };
            formattedValue = LocalizedText.formatTimeOf(value);
        } else if (mode == 1)
        {
            limits = new int[]
            { 3, 9, 0, 1, 9, 0, 3, 9, 9, 9 };
            formattedValue = LocalizedText.formatDate(value);
        } else if (mode == MODE_DURATION)
        {
            limits = new int[]
            { 2, 9, 0, 5, 9 };
            formattedValue = LocalizedText.formatTime((int) ((millis / (1000L * 60L * 60L)) + ((millis % (1000L * 60L * 60L)) / (1000L * 60L))));
        }
        
        // Split off the leading label and keep the digits
        if (mode == 2 || mode == 1)
        {
            // Everything before the first digit becomes label; if the text has no digit, label
            // keeps its previous value and the whole text is returned.
            for (int pos = 0; pos < formattedValue.length(); pos++)
            {
                if (Character.isDigit(formattedValue.charAt(pos)))
                {
                    label = formattedValue.substring(0, pos);
                    formattedValue = formattedValue.substring(pos);
                    break;
                }
            }
        }
        
        return formattedValue;
    }
    
    private TimeValue parseDigits()
    {
        // Any exception while parsing or copying fields makes the result null, so callers only
        // need a null check.
        try
        {
            TimeValue newValue;
            if (mode == 2)
            {
                newValue = TimeEditor.parseTime(new String(digits));
                
                // Keep date
                newValue.setField(Calendar.DATE, initialValue.getField(Calendar.DATE));
                newValue.setField(Calendar.MONTH, initialValue.getField(Calendar.MONTH));
                newValue.setField(Calendar.YEAR, initialValue.getField(Calendar.YEAR));
            } else if (mode == 1)
            {
                newValue = DateInputForm.parseDate(" " + new String(digits), LocalizedText.getText("INT_DATSEP"));
                
                // Keep time
                newValue.setField(Calendar.HOUR_OF_DAY, initialValue.getField(Calendar.HOUR_OF_DAY));
                newValue.setField(Calendar.MINUTE, initialValue.getField(Calendar.MINUTE));
            } else if (mode == MODE_DURATION)
            {
                String value = new String(digits);
                
                // Hours come from positions 0-1 and minutes from position 3 onward; the sign is
                // not in the digits and is taken from millis.
                long newMillis = Integer.parseInt(value.substring(0, 2)) * 1000 * 60 * 60 + Integer.parseInt(value.substring(3)) * 1000 * 60;
                // Anything over 24 hours is cut to exactly 24 hours. Example: 29 h 30 min becomes
                // 24 h 0 min.
                if (newMillis > 24 * 1000L * 60L * 60L)
                {
                    newMillis = 24 * 1000L * 60L * 60L;
                }
                
                // Keep the current sign
                if (millis < 0)
                {
                    newMillis = -newMillis;
                }
                millis = newMillis;
                
                newValue = new TimeValue();
                newValue.setMillis(millis);
                
                // Duration mode skips the round trip: setValue rebuilds the digits from the
                // clamped millis and the method returns here.
                setValue(newValue);
                return newValue;
            } else
            {
                return null;
            }
            
            // Comparing with formatValue's output rejects any candidate whose formatting differs
            // from the typed digits; the call also replaces label and limits with those of the
            // candidate.
            if (formatValue(newValue).equals(new String(digits)))
            {
                // Accept only values that format back to the entered digits
                return newValue;
            } else
            {
                return null;
            }
        } catch (Exception e)
        {
            // Input is not parsable
        }
        
        return null;
    }
    
    private void adjustField(boolean increase)
    {
        // A NumberFormatException from non-digit text ends the step silently; the cursor is
        // restored around each carry so the caller keeps its position.
        try
        {
            String value = new String(digits);
            
            if (mode == 2)
            {
                if (cursor <= 1)
                {
                    int hours = Integer.parseInt(value.substring(0, 2));
                    
                    if (cursor == 0)
                    {
                        // The tens position steps the hour by 10. Past 23 it becomes 0 going up
                        // and 23 going down; below 0 it becomes 23. Example: 15 + 10 = 25 gives
                        // 00, and 05 - 10 = -5 gives 23.
                        hours = increase ? hours + 10 : hours - 10;
                    } else
                    {
                        hours = increase ? hours + 1 : hours - 1;
                    }
                    
                    if (hours > 23)
                    {
                        hours = increase ? 0 : 23;
                    } else if (hours < 0)
                    {
                        hours = 23;
                    }
                    
                    digits[0] = (char) ('0' + hours / 10);
                    digits[1] = (char) ('0' + hours % 10);
                } else if (cursor >= 3)
                {
                    int minutes = Integer.parseInt(value.substring(3));
                    
                    if (cursor == 3)
                    {
                        minutes = increase ? minutes + 10 : minutes - 10;
                    } else
                    {
                        minutes = increase ? minutes + 1 : minutes - 1;
                    }
                    
                    // Leaving 0 to 59 resets the minutes instead of keeping the remainder and
                    // carries one hour. Example: 55 + 10 = 65 gives minutes 00 and the hour plus
                    // one; 03 - 10 gives 59 and the hour minus one.
                    if (minutes > 59)
                    {
                        minutes = 0;
                        // The inner call writes the hour digits and parses the half-updated text;
                        // the parse at the end of this call replaces its pendingValue when it
                        // succeeds.
                        int savedCursor = cursor;
                        cursor = 1;
                        adjustField(true); // Increment hours
                        cursor = savedCursor;
                    }
                    if (minutes < 0)
                    {
                        minutes = 59;
                        int savedCursor = cursor;
                        cursor = 1;
                        adjustField(false); // Decrement hours
                        cursor = savedCursor;
                    }
                    
                    digits[3] = (char) ('0' + minutes / 10);
                    digits[4] = (char) ('0' + minutes % 10);
                }
            } else if (mode == 1)
            {
                if (cursor <= 2)
                {
                    // Both day positions step by one day. The range is fixed at 1 to 31 whatever
                    // the month, and leaving it carries into the month. Days the month lacks are
                    // then rejected by the round trip in parseDigits.
                    int day = Integer.parseInt(value.substring(0, 2));
                    day = increase ? day + 1 : day - 1;
                    
                    // Example: day 31 plus one becomes 01 and the month moves on; day 01 minus one
                    // becomes 31 and the month moves back.
                    if (day > 31)
                    {
                        day = 31;
                        if (increase)
                        {
                            day = 1;
                            int savedCursor = cursor;
                            cursor = 3;
                            adjustField(true); // Increment month
                            cursor = savedCursor;
                        }
                    }
                    if (day < 1)
                    {
                        day = 31;
                        int savedCursor = cursor;
                        cursor = 3;
                        adjustField(false); // Decrement month
                        cursor = savedCursor;
                    }
                    
                    digits[0] = (char) ('0' + day / 10);
                    digits[1] = (char) ('0' + day % 10);
                } else if (cursor >= 3 && cursor <= 4)
                {
                    int month = Integer.parseInt(value.substring(3, 5));
                    month = increase ? month + 1 : month - 1;
                    
                    // The month wraps from 12 to 1 with a year carry going up and from 1 to 12
                    // with a year borrow going down, so day 31 of month 12 plus one day gives day
                    // 1 of month 1 in the next year.
                    if (month > 12)
                    {
                        month = 12;
                        if (increase)
                        {
                            month = 1;
                            int savedCursor = cursor;
                            cursor = 6;
                            adjustField(true); // Increment year
                            cursor = savedCursor;
                        }
                    }
                    if (month < 1)
                    {
                        month = 12;
                        int savedCursor = cursor;
                        cursor = 6;
                        adjustField(false); // Decrement year
                        cursor = savedCursor;
                    }
                    
                    digits[3] = (char) ('0' + month / 10);
                    digits[4] = (char) ('0' + month % 10);
                } else if (cursor >= 6 && cursor <= 9)
                {
                    // The year steps by one, stops at 0 going down, and is written back from
                    // thousands to units.
                    int year = Integer.parseInt(value.substring(6, 10));
                    year = increase ? year + 1 : year - 1;
                    
                    if (year < 0)
                    {
                        year = 0;
                    }
                    
                    digits[6] = (char) ('0' + year / 1000);
                    digits[7] = (char) ('0' + (year % 1000) / 100);
                    digits[8] = (char) ('0' + (year % 100) / 10);
                    digits[9] = (char) ('0' + year % 10);
                }
            } else if (mode == MODE_DURATION)
            {
                // Duration mode
                long delta = 0;
                
                // The cursor position picks the step: 10 h, 1 h, 10 min or 1 min; any other
                // position steps by 0.
                if (cursor == 0)
                {
                    delta = delta + (1000L * 60L * 60L * 10);
                } else if (cursor == 1)
                {
                    delta = delta + (1000L * 60L * 60L);
                } else if (cursor == 3)
                {
                    delta = delta + (1000L * 60L * 10);
                } else if (cursor == 4)
                {
                    delta = delta + (1000L * 60L);
                }
                
                millis = (increase) ? millis + delta : millis - delta;
                
                long lim = 1000L * 60L * 60L * 24L;
                // Both ends are clamped to 24 hours. Example: 23 h 30 min plus 10 h is cut to 24
                // h; 30 min minus 1 h gives -30 min, shown as 00 and 30 with a '-' sign.
                if (Math.abs(millis) > lim)
                {
                    millis = millis < 0 ? -lim : lim;
                }
                
                long hours = Math.abs(millis) / (60L * 60L * 1000L);
                long minutes = (Math.abs(millis) % (60L * 60L * 1000L)) / (60L * 1000L);
                
                digits[0] = (char) ('0' + Math.abs(hours) / 10L);
                digits[1] = (char) ('0' + Math.abs(hours) % 10L);
                digits[3] = (char) ('0' + Math.abs(minutes) / 10L);
                digits[4] = (char) ('0' + Math.abs(minutes) % 10L);
            }
            
            TimeValue newValue;
            // In duration mode this recomputes millis from the digits with the current sign,
            // dropping anything below a whole minute.
            if ((newValue = parseDigits()) != null)
            {
                // Update pending value
                pendingValue = newValue;
            }
        } catch (Exception e)
        {
            // Ignore unparsable input
        }
    }
    
    /**
     * 
     * Helper method for arrow computation.
     * 
     * @param selectedField
     *            Selected field in the digit list
     * @param position
     *            An array to store the arrow polygon [x1,y1,x2,y2,x3,y3].
     * @param upper
     *            True if upper arrow, false for lower arrow.
     * @return True if point is computed successfully
     */
    private boolean computeArrowBounds(int selectedField, int[] position, boolean upper, int contentHeight)
    {
        boolean ok = true;
        int arrowWidth = digitWidth;
        // In date mode an arrow spans two cells and serves a whole field: the day arrow starts at
        // cell 0, the month arrow at cell 3 and the year arrow at cell 7, over the middle two year
        // digits.
        if (mode == 1)
        {
            arrowWidth <<= 1;
        }
        
        if (position.length < 6)
        {
            return false;
        }
        
        int x = 0;
        int y = 0;
        // Relative y of arrow bottom
        int arrowY = upper ? -arrowWidth : arrowWidth;
        
        // Time and duration get one arrow per digit cell except the separator at 2; in date mode
        // the separator at 5 gets none, while position 2 returns the day arrow.
        if ((mode == 2 || mode == MODE_DURATION)
                && (selectedField != 2))
        {
            x = labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2 + selectedField * arrowWidth;
        } else if (mode == 1 && (selectedField <= 2))
        {
            x = labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2;
        } else if (mode == 1 && (selectedField > 2) && (selectedField != 5))
        {
            if (selectedField < 5)
            {
                x = labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2 + 3 * digitWidth;
            } else
            {
                x = labelWidth + (getWidth() - digits.length * digitWidth - labelWidth) / 2 + 7 * digitWidth;
            }
        } else
        {
            ok = false;
        }
        
        // The base sits 10 px above the text top for the upper arrow and 10 px below the text
        // bottom for the lower one; the tip lies one arrow width beyond the base.
        if (upper)
        {
            y = titleHeight + acceptHeight + ((contentHeight - font.getHeight()) / 2) - 2 * 5;
        } else
        {
            y = titleHeight + acceptHeight + ((contentHeight + font.getHeight()) / 2) + 2 * 5;
        }
        
        position[0] = x;
        position[1] = y;
        position[2] = x + arrowWidth;
        position[3] = y;
        position[4] = x + (arrowWidth / 2);
        position[5] = y + arrowY;
        
        // Only the tip is clamped to the content area, so on a short screen the arrow flattens
        // instead of reaching into the bars or past the bottom edge.
        if (position[5] < titleHeight + acceptHeight)
        {
            position[5] = titleHeight + acceptHeight;
        } else if (position[5] > titleHeight + contentHeight + acceptHeight)
        {
            position[5] = titleHeight + contentHeight + acceptHeight;
        }
        
        // The buffer is filled even when false is returned, so callers ignore its contents in that
        // case.
        return ok;
    }
}
