package standin;

/**
 * Stand-in for the phone and its network: the start command's entry point. Starts the stand-in
 * server on the port config.properties names, sets the system properties the app reads to offer
 * location, PIM and (emulated) Bluetooth and the position both GPS stand-ins report, starts the
 * GPS device stand-in and then runs MicroEmulator with the arguments given (the MIDlet jar path).
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        StandInServer.start(StandInServer.configPort());
        SecurePort.trust();
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("bluecove.stack", "emulator");
        // the serial port the comm: stand-in offers, with a GPS receiver on it
        System.setProperty("microedition.commports", "COM1");
        // the position the location API and the GPS device report, unless given with -D: near
        // Talstadt Hbf
        if (System.getProperty("standin.location.lat") == null) {
            System.setProperty("standin.location.lat", "48.7841");
        }
        if (System.getProperty("standin.location.lon") == null) {
            System.setProperty("standin.location.lon", "9.1812");
        }
        // ---- GPS device stand-in: before anything else in the process uses Bluetooth ----
        GpsDevice.start();
        org.microemu.app.Main.main(args);
    }

    private Start() {
    }
}
