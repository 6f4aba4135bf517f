package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) class of the same name, which no registry serves:
 * coordinates with their horizontal accuracy in meters (NaN when not known).
 */
public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;

    QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
        super(latitude, longitude);
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
