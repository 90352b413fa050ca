package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

import java.util.Map;

/**
 * A biometric device reached through a transport. The transport is only created here; the
 * device subclass opens it in open().
 */
public abstract class BiometricDevice {
    protected UsbTransportDevice transportDevice;

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> params) {
        // USB is the only transport type.
        transportDevice = new UsbTransportDevice(context, params);
    }

    public abstract void open(int index) throws BiometricHandleException;

    public abstract void close(int index) throws BiometricHandleException;

    public abstract void destroy();
}
