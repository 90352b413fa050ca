/*
 * Gives BiometricFactory typed fingerprint entry points. Creation passes FingerprintSensor's
 * canonical class name with the context, transport and params, and lookup fetches a device by
 * name. Both cast the result to FingerprintSensor.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class FingerprintFactory extends BiometricFactory {

    public static FingerprintSensor createFingerprintSensor(Context context, TransportType type, Map<String, Object> params) {
        return (FingerprintSensor) createBiometricDevice(FingerprintSensor.class.getCanonicalName(),
                context, type, params);
    }

    /**
     * A device registered under devName that is not a FingerprintSensor makes the cast throw
     * ClassCastException. A null result passes through unchanged.
     */
    public static FingerprintSensor getExistingFingerprintSensor(String devName) {
        return (FingerprintSensor)getExistingBiometricDevice(devName);
    }

}
