package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 (PIM optional package) interface of the same name, which no registry
 * serves, with only the members the app calls.
 */
public interface PIMList {

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
