package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) exception of the same name, which no registry serves:
 * no location provider can be had.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
