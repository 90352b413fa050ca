package com.quanetia.android.biometric.core.device;

/**
 * How a biometric device is attached to the host.
 */
public enum TransportType {
    USB
}
