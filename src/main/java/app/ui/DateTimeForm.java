/*
 * Lets the user pick a date and a time on one multi-tap screen and, on accept, merges them into a
 * single TimeValue before returning to the screen it was opened from. The constructor builds the
 * date field, the time field, an accept cell and a two-line header. commandAction does the merge,
 * and only the OK command on the accept cell triggers it.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DateTimeForm extends MultiTapTextScreen implements CommandListener {
    /**
     * Screen shown again on back and after accepting; nothing changes it after construction.
     */
    private Displayable parent;
    private DateInputForm dateField;
    private TimeEditor timeField;

    public DateTimeForm(Displayable parentDisp) {
        this.parent = parentDisp;
        addCommand(ListScreen.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        Vector components = new Vector();
        this.dateField = new DateInputForm(LocalizedText.getText("CAL_DATE"), "inputDate", "", "", "", this);
        this.timeField = new TimeEditor(LocalizedText.getText("CAL_TIME"), "inputTime", "", "", "", this);
        components.addElement(this.dateField);
        components.addElement(this.timeField);
        TextCell btAccept = new TextCell(LocalizedText.getText("ACCEPT"));
        // commandAction finds this cell by its hint string, so the two must match.
        btAccept.setHint("ACCEPT");
        components.addElement(btAccept);
        TextCell[] comp = new TextCell[components.size()];
        components.copyInto(comp);
        setItemsAt(comp, 2);
        Vector headerItems = new Vector();
        TextCell headerCell = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("CNF_TIMEZONE"));
        headerCell.setMarked(true);
        headerCell.setLineStyles(new String[]{"B"});
        headerItems.addElement(headerCell);
        headerCell = new TextCell(LocalizedText.getText("TF_CHKTIME"));
        headerCell.setMarked(true);
        headerItems.addElement(headerCell);
        TextCell[] hc = new TextCell[headerItems.size()];
        headerItems.copyInto(hc);
        setHeaderItems(hc);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            Talnolor.showScreen(this.parent);
        } else if (c == ListScreen.okCommand && getSelectedItem().getHint().equals("ACCEPT")) {
            TimeValue dateValue = (TimeValue) this.dateField.getData();
            TimeValue timeValue = (TimeValue) this.timeField.getData();
            // take hour and minute from the time field
            dateValue.setField(Calendar.HOUR_OF_DAY, timeValue.getField(Calendar.HOUR_OF_DAY));
            // Only hour and minute are copied, so every other field of dateValue keeps what the
            // date field returned.
            dateValue.setField(Calendar.MINUTE, timeValue.getField(Calendar.MINUTE));
            TimeValue.calibrate(dateValue);
            Talnolor.showScreen(this.parent);
        }
    }
}
