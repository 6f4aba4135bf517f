package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the btspp:// (Bluetooth serial port, JSR-82) connection of a phone.
 * MicroEmulator opens a URL through org.microemu.cldc.&lt;scheme&gt;.Connection; this one hands
 * btspp:// URLs on to BlueCove, whose stack (e.g. the emulated one, bluecove.stack=emulator)
 * makes the connection.
 */
public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
