/*
 * Stand-in for SourceAFIS's FingerprintTransparency, as TransparencyZip needs it: no served
 * sourceafis version takes streamsupport's java8.util.function.Supplier in log(), so the
 * base class is supplied here with only the members TransparencyZip overrides.
 */
package com.machinezoo.sourceafis;

import java.nio.ByteBuffer;
import java.util.Map;

import java8.util.function.Supplier;

/**
 * Receives the items logged during fingerprint processing. This base class drops them; a
 * subclass (TransparencyZip) overrides log to keep them and close to finish its output.
 */
public class FingerprintTransparency {
    protected FingerprintTransparency() {
    }

    protected void log(String name, Map<String, Supplier<ByteBuffer>> entries) {
    }

    public void close() {
    }
}
