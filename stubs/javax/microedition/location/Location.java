package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) class of the same name, which no registry serves:
 * one position report of a LocationProvider.
 */
public class Location {

    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
