package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) class of the same name, which no registry serves.
 * Its one provider reports the position given by the system properties
 * standin.location.lat and standin.location.lon (WGS84 degrees, read anew for every report)
 * to its listener on a thread of its own, once per interval. While they give no position the
 * provider is out of service.
 */
public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int OUT_OF_SERVICE = 3;

    /** Interval in seconds used when the caller asks for the default (-1). */
    private static final int DEFAULT_INTERVAL = 1;

    /** The thread reporting to the current listener; a new listener stops the old thread. */
    private Thread reporter;

    private LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (readLocation() == null) {
            throw new LocationException("no position set in standin.location.lat/lon");
        }
        return new LocationProvider();
    }

    /**
     * Reports to listener every interval seconds (-1: the default); null stops the reports.
     * Timeout and maximum age do not matter, as every report is read at once.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        reporter = null;
        if (listener == null) {
            return;
        }
        final long period = 1000L * (interval == -1 ? DEFAULT_INTERVAL : interval);
        Thread thread = new Thread("standin-location") {
            public void run() {
                int state = AVAILABLE;
                while (isReporter(this)) {
                    Location location = readLocation();
                    int newState = location == null ? OUT_OF_SERVICE : AVAILABLE;
                    if (newState != state) {
                        state = newState;
                        listener.providerStateChanged(LocationProvider.this, state);
                    }
                    if (location != null) {
                        listener.locationUpdated(LocationProvider.this, location);
                    }
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        reporter = thread;
        thread.start();
    }

    private synchronized boolean isReporter(Thread thread) {
        return reporter == thread;
    }

    /** The position the properties give now, or null when either is missing or no number. */
    private static Location readLocation() {
        try {
            double lat = Double.parseDouble(System.getProperty("standin.location.lat"));
            double lon = Double.parseDouble(System.getProperty("standin.location.lon"));
            return new Location(new QualifiedCoordinates(lat, lon, Float.NaN));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
