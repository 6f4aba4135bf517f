package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for a Bluetooth GPS receiver: a device of BlueCove's emulated Bluetooth stack (in
 * this process) that offers a serial port (btspp) service named "GPS Receiver". To each
 * client that connects it sends an NMEA 0183 $GPRMC and $GPGGA line
 * every second for the position given by the system properties standin.location.lat and
 * standin.location.lon (WGS84 degrees, read anew each second); while they give no position,
 * the lines report no fix.
 */
public final class GpsDevice implements Runnable {

    /** Serial port service class; its record also lists RFCOMM (0x0003), which the app searches. */
    private static final String SERVICE_URL = "btspp://localhost:" + new UUID(0x1101)
            + ";name=GPS Receiver";

    private final StreamConnection connection;

    /** Sends on the connection when run; also the receiver on the serial port stand-in (comm:). */
    public GpsDevice(StreamConnection connection) {
        this.connection = connection;
    }

    /**
     * Starts the in-process Bluetooth emulator with two devices: the phone's, which every thread
     * of the process uses from then on, and, on a thread of its own, the GPS receiver. Returns
     * once the receiver is discoverable and offers its service. Call it before anything else in
     * the process uses Bluetooth.
     */
    public static void start() throws IOException {
        // Two devices in one process need a stack per thread; threads without one use the phone's.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        final CountDownLatch ready = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        Thread device = new Thread("standin-gps-device") {
            public void run() {
                StreamConnectionNotifier service;
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator();
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    service = (StreamConnectionNotifier) MicroeditionConnector.open(SERVICE_URL);
                } catch (IOException e) {
                    failure[0] = e;
                    return;
                } finally {
                    ready.countDown();
                }
                try {
                    while (true) {
                        Thread client = new Thread(new GpsDevice(service.acceptAndOpen()),
                                "standin-gps-client");
                        client.setDaemon(true);
                        client.start();
                    }
                } catch (IOException e) {
                    // the emulator was shut down
                }
            }
        };
        device.setDaemon(true);
        device.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            throw new IOException("interrupted while starting the GPS device");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Sends to one client until it goes away. */
    public void run() {
        OutputStream out = null;
        try {
            out = connection.openOutputStream();
            while (true) {
                out.write(nmeaLines().getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // the client closed the connection
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // the link is released only when both the stream and the connection are closed
            try {
                if (out != null) {
                    out.close();
                }
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /** A $GPRMC and a $GPGGA line for now and the position the properties give now. */
    static String nmeaLines() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String time = String.format("%02d%02d%02d.00", now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        String date = String.format("%02d%02d%02d", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        String position;
        try {
            double lat = Double.parseDouble(System.getProperty("standin.location.lat"));
            double lon = Double.parseDouble(System.getProperty("standin.location.lon"));
            position = angle(lat, 2) + (lat < 0 ? ",S," : ",N,") + angle(lon, 3) + (lon < 0 ? ",W" : ",E");
        } catch (RuntimeException e) {
            position = null;
        }
        if (position == null) {
            return sentence("GPRMC," + time + ",V,,,,,,," + date + ",,")
                    + sentence("GPGGA," + time + ",,,,,0,,,,M,,M,,");
        }
        return sentence("GPRMC," + time + ",A," + position + ",,," + date + ",,")
                + sentence("GPGGA," + time + "," + position + ",1,,,,M,,M,,");
    }

    /** degrees as NMEA (d)ddmm.mmmm without sign, with degreeDigits digits of whole degrees. */
    private static String angle(double degrees, int degreeDigits) {
        long tenThousandthMinutes = Math.round(Math.abs(degrees) * 600000);
        long whole = tenThousandthMinutes / 600000;
        long minutes = tenThousandthMinutes % 600000;
        return String.format("%0" + degreeDigits + "d%02d.%04d", whole, minutes / 10000,
                minutes % 10000);
    }

    /** body framed as an NMEA sentence: '$', body, '*', XOR checksum of body, CR LF. */
    private static String sentence(String body) {
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, checksum);
    }
}
