package javax.microedition.location;

/**
 * Stand-in for the JSR-179 (Location API) class of the same name, which no registry serves:
 * what a caller asks of a LocationProvider. The stand-in's one provider meets any criteria.
 */
public class Criteria {

    public Criteria() {
    }

    public void setCostAllowed(boolean costAllowed) {
        // the stand-in's provider costs nothing, so either answer is met
    }
}
