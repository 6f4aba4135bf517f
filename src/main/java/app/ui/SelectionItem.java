package app.ui;

import java.util.Vector;

/**
 * One departure of a departure board, as a single-leg model. Most getters ignore their index and
 * return constructor values.
 */
public final class SelectionItem extends ListModel {
    private String departureStop;
    private String direction;
    private String product;
    private String platform;
    private String realtimePlatform;
    private int delay;
    private String delayReason;
    private String serviceDays;
    Vector messages;
    private int departureTime;
    private String[] attributes;

    public SelectionItem(String departureStop, String direction, String product, String platform, int day, int departureTime, String realtimePlatform, int delay, String delayReason, String serviceDays, String[] attributes)
    {
        this.delay = -1;
        this.departureStop = departureStop;
        this.direction = direction;
        this.product = product;
        this.platform = platform;
        // The travel day is stored in the inherited day field.
        this.day = day;
        this.departureTime = departureTime;
        this.realtimePlatform = realtimePlatform;
        this.delay = delay;
        this.delayReason = delayReason;
        this.serviceDays = serviceDays;
        this.attributes = attributes;
    }

    public final String getServiceDays()
    {
        return serviceDays;
    }

    public final int getDepartureTime(int index)
    {
        return departureTime;
    }

    public final int getItemType(int index)
    {
        return 2;
    }

    public final String getDirection(int index)
    {
        return direction;
    }

    public final int getAttributeCount(int index) {
        if(attributes == null) {
            return 0;
        }
        return attributes.length;
    }
    /**
     * row must be below getAttributeCount(), and attributes must not be null.
     */
    public final String getAttribute(int index, int row)
    {
        return attributes[row];
    }


    public final String getDeparturePlatform(int index)
    {
        return platform;
    }

    public final String getDepartureStop(int i) {
        return departureStop;
    }

    public final String getArrivalStop(int i) {
        return direction;
    }

    public final String getProductCategory(int i) {
        return extractCategory(this.product);
    }

    public final String getPaddedProduct(int i) {
        return padToWidth(this.product);
    }

    public final int getCount()
    {
        return 1;
    }

    public final boolean hasRealtimeData()
    {
        return true;
    }

    public final int getDelay()
    {
        return delay;
    }

    public final String getDelayReason()
    {
        return delayReason;
    }

    public final int getNextMessage(int i) {
        // Message indices are 1-based: for three messages, i=0..2 give 1..3, and i=3 or an empty
        // list gives 0.
        return (messages == null || messages.size() == 0 || i == messages.size()) ? 0 : i + 1;
    }

    public final String getMessageHeader(int index)
    {
        // index is 1-based. Each message is a String[] of header, text and icon.
        return ((String[])messages.elementAt(index - 1))[0];
    }

    public final String getMessageText(int index)
    {
        return ((String[])messages.elementAt(index - 1))[1];
    }

    public final String getMessageIcon(int index)
    {
        return ((String[])messages.elementAt(index - 1))[2];
    }

    public final int getRealtimeState()
    {
        // -2 passes through unchanged, any positive state becomes 5, and all else becomes 0.
        return delay == -2 ? -2 : (delay > 0 ? 5 : 0);
    }

    public final String getRealtimePlatform(int index, boolean flag)
    {
        return realtimePlatform;
    }
}
