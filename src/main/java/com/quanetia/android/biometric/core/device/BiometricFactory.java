package com.quanetia.android.biometric.core.device;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates biometric devices by class name and keeps the last one created under that name.
 */
public class BiometricFactory {
    private static final Map<String, BiometricDevice> devices = new HashMap<>();

    /**
     * Builds the named class through its (Context, TransportType, Map) constructor. A device
     * created again under the same name replaces the earlier one.
     */
    protected static BiometricDevice createBiometricDevice(String name, Context context, TransportType type,
                                                           Map<String, Object> params) {
        BiometricDevice device;
        try {
            device = (BiometricDevice) Class.forName(name)
                    .getConstructor(Context.class, TransportType.class, Map.class)
                    .newInstance(context, type, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create biometric device " + name, e);
        }
        synchronized (devices) {
            devices.put(name, device);
        }
        return device;
    }

    /**
     * Returns the device last created under devName (its class name), or null.
     */
    protected static BiometricDevice getExistingBiometricDevice(String devName) {
        synchronized (devices) {
            return devices.get(devName);
        }
    }
}
