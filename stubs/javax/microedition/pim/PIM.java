package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 (PIM optional package) class of the same name, which no registry
 * serves: opens the stand-in's one calendar, an EventList that keeps what is committed to it.
 */
public class PIM {

    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    /** Only event lists are kept; the mode does not change what the list does. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return new EventList();
    }
}
