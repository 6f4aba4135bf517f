package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

import standin.GpsDevice;

/**
 * Stand-in for the comm: (serial port, CommConnection) connection of a phone with a GPS receiver
 * on its serial port. MicroEmulator opens a URL through org.microemu.cldc.&lt;scheme&gt;.Connection;
 * this one, whatever port and settings the URL names, is a serial line on which a GpsDevice sends
 * its NMEA lines: the app reads what the receiver writes to the line's output stream.
 */
public class Connection implements ClosedConnection, StreamConnection {

    private final PipedInputStream in = new PipedInputStream();

    private final PipedOutputStream out = new PipedOutputStream();

    public javax.microedition.io.Connection open(String name) throws IOException {
        out.connect(in);
        Thread receiver = new Thread(new GpsDevice(this), "standin-gps-serial");
        receiver.setDaemon(true);
        receiver.start();
        return this;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    /** The receiver's end of the line. */
    public OutputStream openOutputStream() {
        return out;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
    }

    public void close() {
    }
}
