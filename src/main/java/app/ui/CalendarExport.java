/*
 * Writes a journey into the device's PIM event list as a single event. The first leg's departure
 * and the last leg's arrival bound the event. A summary names the end stops, the number of changes
 * and the duration, and a note lists every leg. Each field is added only when the opened list
 * supports it. The method returns 0 when any exception occurs, 1 when start and end fall in the
 * same DST period, and 2 otherwise.
 */
package app.ui;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class CalendarExport
{
    // Adds the journey as an event to the calendar; returns 0 if that failed
    public static int exportJourney (ListModel journeyOverview)
    {
        // Declared outside the try so the finally block can close it; it stays null if opening
        // fails, and then nothing is closed.
        PIMList calendar = null;
        boolean sameDstPeriod;
        try {
            TimeValue start = LocalizedText.makeTimeValue(journeyOverview.getDay(), journeyOverview.getDepartureTime(0));
            long startMillis = start.getMillis ();
            TimeValue end = LocalizedText.makeTimeValue(journeyOverview.getDay(), journeyOverview.getArrivalTime(journeyOverview.getCount() - 1));
            long endMillis = end.getMillis ();
            // Computed before the list is opened; the return value after the finally block depends
            // on it, and the catch returns 0 first, so it is always assigned when read.
            sameDstPeriod = TimeValue.sameDstPeriod (startMillis, endMillis);
            // open main calendar
            PIM pim = PIM.getInstance();
            EventList events = (EventList) pim.openPIMList (PIM.EVENT_LIST, PIM.WRITE_ONLY);
            calendar = events;
            Event overview = events.createEvent ();
            if (calendar.isSupportedField (Event.SUMMARY))
                overview.addString (Event.SUMMARY, Event.ATTR_NONE, LocalizedText.getText("CAL_FAHRT") + " " + LocalizedText.getText("FROM") + " " + journeyOverview.getDepartureStop(0) + " " + LocalizedText.getText("TO") + " " + journeyOverview.getArrivalStop(journeyOverview.getCount() - 1) + "; " + LocalizedText.getText("OV_HEAD_UM") + ": " + journeyOverview.getChangeCount() + "x" + "; " + LocalizedText.getText("OV_HEAD_DAUER") + ": " + LocalizedText.formatTime(journeyOverview.getDuration ()));
            if (calendar.isSupportedField (Event.START))
                overview.addDate (Event.START, Event.ATTR_NONE, LocalizedText.makeTimeValue(journeyOverview.getDay(), journeyOverview.getDepartureTime(0)).getPimMillis ());
            if (calendar.isSupportedField (Event.END))
                overview.addDate (Event.END, Event.ATTR_NONE, LocalizedText.makeTimeValue(journeyOverview.getDay(), journeyOverview.getArrivalTime(journeyOverview.getCount () - 1)).getPimMillis ());
            if (calendar.isSupportedField (Event.NOTE)) {
                String note = "";
                // Each leg becomes "n) text ->  <dep label> time stop[, platform] <arr label> time
                // stop[, platform]", with ";  " between legs; platforms equal to "---" are left
                // out.
                for (int i = 0; i < journeyOverview.getCount (); i++) {
                    note += (i + 1) + ") " + journeyOverview.getCompactText (i) + " -> ";
                    note += " " + LocalizedText.getText("OV_HEAD_AB") + " " + LocalizedText.formatTime(journeyOverview.getDepartureTime (i)) + " " + journeyOverview.getDepartureStop (i);
                    if (! journeyOverview.getDeparturePlatform(i).equals("---"))
                        note += ", " + journeyOverview.getDeparturePlatform(i);
                    note += " " + LocalizedText.getText("OV_HEAD_AN") + " " + LocalizedText.formatTime(journeyOverview.getArrivalTime(i)) + " " + journeyOverview.getArrivalStop (i);
                    if (! journeyOverview.getArrivalPlatform(i).equals("---"))
                        note += ", " + journeyOverview.getArrivalPlatform(i);
                    if (i != journeyOverview.getCount () - 1)
                        note += ";  ";
                }
                overview.addString (Event.NOTE, Event.ATTR_NONE, note);
            }
            // A commit failing with GENERAL_ERROR is retried once without the note; any other
            // reason, or a second failure, reaches the outer catch and gives 0.
            try {
                overview.commit ();
            } catch (PIMException e) {
                // retry without the note
                if (e.getReason () == PIMException.GENERAL_ERROR) {
                    overview.removeValue (Event.NOTE, Event.ATTR_NONE);
                    overview.commit ();
                } else
                    throw e;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            // Errors from close are swallowed so they cannot change the result.
            try { if (calendar != null) calendar.close (); } catch (Exception e) { }
        }
        if (sameDstPeriod)
            return 1;
        else
            return 2;
    }
}
