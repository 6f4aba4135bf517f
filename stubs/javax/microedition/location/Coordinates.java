package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) class of the same name, which no registry serves:
 * a point in WGS84 degrees, with only the members the app calls.
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;

    Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
