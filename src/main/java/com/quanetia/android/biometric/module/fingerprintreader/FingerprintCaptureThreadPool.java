package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.util.HashMap;
import java.util.Map;

/**
 * One capture thread per sensor and index. The thread calls sensor.capture(index, buf) over and
 * over and hands each image, or the error (no finger, timeout, ...), to the listener registered
 * for the index at that moment, then tries again until it is cancelled. start runs under the
 * sensor's deviceLock and only starts the thread; cancel and destroy only signal threads and never
 * wait for them, so they cannot block on deviceLock.
 */
public class FingerprintCaptureThreadPool {
    // Pause between two capture attempts.
    private static final long CAPTURE_INTERVAL_MS = 100;

    private static final Map<FingerprintSensor, Map<Integer, CaptureThread>> threads = new HashMap<>();

    /** Starts capturing on sensor index, unless it already is. */
    public static synchronized void start(FingerprintSensor sensor, int index) {
        Map<Integer, CaptureThread> byIndex = threads.get(sensor);
        if (byIndex == null) {
            byIndex = new HashMap<>();
            threads.put(sensor, byIndex);
        }
        if (byIndex.containsKey(index)) {
            return;
        }
        CaptureThread thread = new CaptureThread(sensor, index);
        byIndex.put(index, thread);
        thread.start();
    }

    /** Stops capturing on sensor index; only a result already being handed on still arrives. */
    public static synchronized void cancel(FingerprintSensor sensor, int index) {
        Map<Integer, CaptureThread> byIndex = threads.get(sensor);
        if (byIndex == null) {
            return;
        }
        CaptureThread thread = byIndex.remove(index);
        if (thread != null) {
            thread.cancel();
        }
        if (byIndex.isEmpty()) {
            threads.remove(sensor);
        }
    }

    /** Stops every capture thread of every sensor. */
    public static synchronized void destroy() {
        for (Map<Integer, CaptureThread> byIndex : threads.values()) {
            for (CaptureThread thread : byIndex.values()) {
                thread.cancel();
            }
        }
        threads.clear();
    }

    private static class CaptureThread extends Thread {
        private final FingerprintSensor sensor;
        private final int index;
        private volatile boolean cancelled = false;

        CaptureThread(FingerprintSensor sensor, int index) {
            super("FingerprintCapture-" + index);
            this.sensor = sensor;
            this.index = index;
            setDaemon(true);
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        @Override
        public void run() {
            String key = FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + index;
            try {
                while (!cancelled) {
                    byte[] image = new byte[sensor.getImageWidth() * sensor.getImageHeight()];
                    FingerprintException error = null;
                    try {
                        sensor.capture(index, image);
                    } catch (FingerprintException e) {
                        error = e;
                    }
                    FingerprintCaptureListener listener = sensor.getFingerprintCaptureListenerList().get(key);
                    if (!cancelled && listener != null) {
                        if (error == null) {
                            listener.captureOK(image);
                        } else {
                            listener.captureError(error);
                        }
                    }
                    pause();
                }
            } catch (RuntimeException e) {
                // FingerprintSensor.destroy() drops the sensor's state under a running capture;
                // a thread cancelled by it just ends.
                if (!cancelled) {
                    throw e;
                }
            }
        }

        private synchronized void pause() {
            if (!cancelled) {
                try {
                    wait(CAPTURE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
        }
    }
}
