/*
 * Exercises the reader SDK end to end against the USB reader that Reader.plugIn attaches, with
 * firmware and image chosen through system properties. plugIn sets those properties only for the
 * plug-in call, then restores them, and creates a sensor through FingerprintFactory. Captured
 * frames are not compared byte for byte. They are scored with ZKIDFprService.imageMatch against
 * the source PNG resampled to the frame size, and must reach 85. One test runs open, capture at
 * 500 and 600 DPI, and close for firmware 1.5 and 1.4. The other checks that the listener-driven
 * capture thread delivers frames and goes quiet after stopCapture.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.reader.Reader;

/** The reader SDK finds, opens and reads the USB reader in both firmware modes. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSdkJobTest {

    /** Plugs in a reader running firmware (and showing image, if not null); returns a new sensor for it. */
    static FingerprintSensor plugIn(String firmware, String image) {
        Context context = RuntimeEnvironment.getApplication();
        // The previous values are saved so properties given to the JVM are put back for later
        // tests.
        String oldFirmware = System.getProperty("standin.reader.firmware");
        String oldImage = System.getProperty("standin.finger.image");
        System.setProperty("standin.reader.firmware", firmware);
        if (image != null) {
            System.setProperty("standin.finger.image", image);
        }
        try {
            Reader.plugIn(context);
        } finally {
            // Restored in finally, even if plugIn throws, so the properties only affect what
            // plugIn reads while plugging in.
            restore("standin.reader.firmware", oldFirmware);
            restore("standin.finger.image", oldImage);
        }
        return newSensor();
    }

    static FingerprintSensor newSensor() {
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 6997);
        params.put("param.key.pid", 292);
        return FingerprintFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), TransportType.USB, params);
    }

    private static void restore(String key, String value) {
        // A null saved value means the property was unset, so it is cleared rather than set.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static BufferedImage finger() throws Exception {
        return ImageIO.read(new File(System.getProperty("standin.finger.image", "stubs/data/fingerprint.png")));
    }

    /** The finger as 8-bit grey, resampled (nearest pixel) to w x h. */
    private static byte[] finger(int w, int h) throws Exception {
        BufferedImage image = finger();
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest pixel, with the source coordinate x * srcWidth / w: for a 256-wide
                // source at w = 307, x = 306 maps to 255. Band 0 is the grey value, and the byte
                // cast keeps its low 8 bits.
                out[y * w + x] = (byte) image.getRaster().getSample(
                        x * image.getWidth() / w, y * image.getHeight() / h, 0);
            }
        }
        return out;
    }

    private static void assertShowsFinger(String what, byte[] image, int w, int h) throws Exception {
        // The float array receives a second result, which is not checked here.
        int score = ZKIDFprService.imageMatch(image, finger(w, h), new float[1]);
        assertTrue(what + ": match score " + score, score >= 85);
    }

    @Test
    public void bothFirmwareModesGiveTheFingerAtTheSetDpi() throws Exception {
        int w = finger().getWidth();
        int h = finger().getHeight();
        for (String firmware : new String[]{"1.5", "1.4"}) {
            FingerprintSensor sensor = plugIn(firmware, null);
            // The factory hands back the sensor plugIn just created, looked up by the class's
            // canonical name.
            assertSame(sensor, FingerprintFactory.getExistingFingerprintSensor(
                    FingerprintSensor.class.getCanonicalName()));
            sensor.open(0);
            assertEquals(firmware, sensor.getFirmwareVersion());

            // At the default 500 DPI the frame is the size of the source PNG.
            assertEquals(firmware, w, sensor.getImageWidth());
            assertEquals(firmware, h, sensor.getImageHeight());
            byte[] image = new byte[w * h];
            sensor.capture(0, image);
            assertShowsFinger(firmware + " at 500 DPI", image, w, h);

            sensor.setImageDPI(0, 600);
            // 600 / 500 = 6/5. Multiplying before dividing truncates only once: a 256 x 320 source
            // gives 307 x 384.
            int w6 = w * 6 / 5;
            int h6 = h * 6 / 5;
            assertEquals(firmware, w6, sensor.getImageWidth());
            assertEquals(firmware, h6, sensor.getImageHeight());
            image = new byte[w6 * h6];
            sensor.capture(0, image);
            assertShowsFinger(firmware + " at 600 DPI", image, w6, h6);

            sensor.close(0);
            // Each firmware's sensor is closed and destroyed before the next plugIn, so the next
            // pass checks a newly made sensor.
            sensor.destroy();
        }
    }

    @Test
    public void captureThreadHandsImagesToTheListenerUntilStopped() throws Exception {
        FingerprintSensor sensor = plugIn("1.5", null);
        sensor.open(0);
        // The listener runs on the capture thread, and the blocking queue hands its results to the
        // test thread; poll returns null after 10 seconds, which the assertions below catch.
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            @Override
            public void captureOK(byte[] fpImage) {
                results.add(fpImage);
            }

            @Override
            public void captureError(FingerprintException e) {
                results.add(e);
            }
        });
        sensor.startCapture(0);
        Object first = results.poll(10, TimeUnit.SECONDS);
        Object second = results.poll(10, TimeUnit.SECONDS);
        // Capture is stopped before asserting, so the checks below look at frames already taken.
        sensor.stopCapture(0);

        assertNotNull("no capture result", first);
        assertTrue("not an image: " + first, first instanceof byte[]);
        assertTrue("not an image: " + second, second instanceof byte[]);
        assertShowsFinger("listener image", (byte[]) first, sensor.getImageWidth(), sensor.getImageHeight());

        // The 300 ms pause lets a frame already under way land before clearing; any frame arriving
        // in the next 500 ms means capture continued after stopCapture.
        Thread.sleep(300);
        results.clear();
        assertNull("capture went on after stopCapture", results.poll(500, TimeUnit.MILLISECONDS));
        sensor.close(0);
        sensor.destroy();
    }
}
