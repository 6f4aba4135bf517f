package standin;

/**
 * Stand-in for the phone and its network: the start command's entry point. Starts the stand-in
 * server on the port config.properties names, sets the system properties the app reads to offer
 * location, PIM and (emulated) Bluetooth, starts the GPS device stand-in and then runs
 * MicroEmulator with the arguments given (the MIDlet jar path).
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        StandInServer.start(StandInServer.configPort());
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("bluecove.stack", "emulator");
        // ---- GPS device stand-in: before anything else in the process uses Bluetooth ----
        GpsDevice.start();
        org.microemu.app.Main.main(args);
    }

    private Start() {
    }
}
