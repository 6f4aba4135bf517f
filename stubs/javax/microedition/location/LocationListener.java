package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) interface of the same name, which no registry serves:
 * receives a LocationProvider's position reports and state changes.
 */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
