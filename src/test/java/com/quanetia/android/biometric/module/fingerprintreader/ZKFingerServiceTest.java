/*
 * Checks, under Robolectric, that ZKFingerService's static enrol, store and match calls return the
 * library's results while the biometric type allows them. It also checks that setting type 0
 * through a sensor makes every call return -1 and leaves the stored templates as they were. Both
 * tests share the service's static store and type, so the @After method resets them after each
 * test.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static com.quanetia.android.biometric.module.fingerprintreader.FingerprintSdkJobTest.newSensor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanetia.zkfinger.FingerprintService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZKFingerService passes each call to the algorithm library, except while the biometric type is 0. */
@RunWith(RobolectricTestRunner.class)
public class ZKFingerServiceTest {
    private final byte[] finger1 = "template of finger 1".getBytes();
    private final byte[] finger2 = "template of finger 2".getBytes();

    @After
    public void enableAndEmpty() {
        // Type 1 is restored before clear() because clear() returns -1 without acting while type 0
        // from the second test is still set.
        ZKFingerService.setBiometricType(1);
        ZKFingerService.clear();
    }

    @Test
    public void enrolAndMatchPassThroughToTheLibrary() {
        byte[] registered = new byte[64];
        // Three identical captures merge successfully, and the result is the capture's length.
        assertEquals(finger1.length, ZKFingerService.merge(finger1, finger1.clone(), finger1.clone(), registered));
        // Captures that do not all agree fail with -1, since finger2 differs from finger1.
        assertEquals(-1, ZKFingerService.merge(finger1, finger2, finger1, registered));
        assertEquals(0, ZKFingerService.save(finger1, "1021"));
        assertEquals(1, ZKFingerService.count());

        byte[] stored = new byte[finger1.length];
        assertEquals(finger1.length, ZKFingerService.get(stored, "1021"));
        assertArrayEquals(finger1, stored);
        assertEquals(FingerprintService.MATCH_SCORE, ZKFingerService.verifyId(finger1, "1021"));
        assertEquals(0, ZKFingerService.verifyId(finger2, "1021"));
        assertEquals(FingerprintService.MATCH_SCORE, ZKFingerService.verify(finger2, finger2.clone()));

        // The candidate buffer holds the two templates back to back, finger2 first, so finger1 is
        // expected to be reported as 1.
        byte[] candidates = (new String(finger2) + new String(finger1)).getBytes();
        assertEquals(1, ZKFingerService.identify(finger1, candidates, candidates.length, 50));

        assertEquals(0, ZKFingerService.del("1021"));
        assertEquals(0, ZKFingerService.count());
    }

    @Test
    public void typeZeroRefusesEveryCallWithoutReachingTheLibrary() {
        ZKFingerService.save(finger1, "1021");
        FingerprintSensor sensor = newSensor();
        sensor.preSetBiometricType(0);
        sensor.preSetBiometricType(3);   // not a type: ignored

        assertEquals(-1, ZKFingerService.verify(finger1, finger1));
        assertEquals(-1, ZKFingerService.verifyId(finger1, "1021"));
        assertEquals(-1, ZKFingerService.identify(finger1, finger1, finger1.length, 50));
        assertEquals(-1, ZKFingerService.merge(finger1, finger1, finger1, new byte[64]));
        assertEquals(-1, ZKFingerService.save(finger2, "1034"));
        assertEquals(-1, ZKFingerService.get(new byte[64], "1021"));
        assertEquals(-1, ZKFingerService.del("1021"));
        assertEquals(-1, ZKFingerService.clear());
        assertEquals(-1, ZKFingerService.count());

        // Type 2 turns the service back on; a count of 1 then shows that the refused save, del and
        // clear left the store untouched.
        sensor.preSetBiometricType(2);
        assertEquals("the store was touched while refused", 1, ZKFingerService.count());
        assertEquals(FingerprintService.MATCH_SCORE, ZKFingerService.verifyId(finger1, "1021"));
    }
}
