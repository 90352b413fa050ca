package com.quanetia.android.biometric;

import android.hardware.usb.UsbDeviceConnection;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the vendor's native helper of readers that encrypt their images: it binds to the
 * reader's USB connection and switches the decryption on (active 1) and off (active 0). Handles
 * start at 1; 0 means no handle.
 */
public class ZKSensorHelper {
    private static final Map<Long, Boolean> active = new HashMap<>();
    private static final Map<Long, UsbDeviceConnection> connections = new HashMap<>();
    private static long nextHandle = 1;

    /** Binds to the connection; returns the handle, or 0 without a connection. */
    public static synchronized long openDevice(UsbDeviceConnection connection) {
        if (connection == null) {
            return 0;
        }
        long handle = nextHandle++;
        connections.put(handle, connection);
        active.put(handle, false);
        return handle;
    }

    /** Switches the device on (1) or off (0); 0 = done, -1 for an unknown handle. */
    public static synchronized int active(long handle, int on) {
        if (!connections.containsKey(handle)) {
            return -1;
        }
        active.put(handle, on != 0);
        return 0;
    }

    public static synchronized int closeDevice(long handle) {
        active.remove(handle);
        return connections.remove(handle) != null ? 0 : -1;
    }
}
