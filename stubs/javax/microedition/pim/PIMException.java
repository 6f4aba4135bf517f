package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 (PIM optional package) exception of the same name, which no registry
 * serves: a PIM operation failed for the reason given.
 */
public class PIMException extends Exception {

    public static final int GENERAL_ERROR = 1;

    private final int reason;

    public PIMException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
