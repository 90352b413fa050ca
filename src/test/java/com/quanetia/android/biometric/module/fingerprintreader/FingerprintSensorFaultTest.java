package com.quanetia.android.biometric.module.fingerprintreader;

import static com.quanetia.android.biometric.module.fingerprintreader.FingerprintSdkJobTest.newSensor;
import static com.quanetia.android.biometric.module.fingerprintreader.FingerprintSdkJobTest.plugIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.reader.ShadowReaderConnection;

/** FingerprintSensor's error paths, the FingerprintException codes they give, and the EEPROM sums. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorFaultTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The reader's USB link stalls the init command (the host returns -1). */
    @Implements(UsbDeviceConnection.class)
    public static class StallingInitConnection extends ShadowReaderConnection {
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            return request == 0xE0 ? -1 : super.controlTransfer(requestType, request, value, index, buffer, length,
                    timeout);
        }
    }

    /** The reader's USB link, keeping each camera register write as the wire carries it (16-bit value and index). */
    @Implements(UsbDeviceConnection.class)
    public static class CameraRegistersConnection extends ShadowReaderConnection {
        static final Map<Integer, Integer> camera = new HashMap<>();

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            if (request == 0xE3) {
                camera.put(index & 0xFFFF, value & 0xFFFF);
            }
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }

    private interface Call {
        void run() throws FingerprintException;
    }

    private static FingerprintException expectFailure(Call call) {
        try {
            call.run();
        } catch (FingerprintException e) {
            return e;
        }
        fail("no FingerprintException");
        return null;
    }

    @Test
    public void openWithNoReaderPluggedInFails() {
        FingerprintSensor sensor = newSensor();
        assertEquals(-20001, expectFailure(() -> sensor.open(0)).getErrorCode());
    }

    @Test
    @Config(shadows = StallingInitConnection.class)
    public void openFailureKeepsTheTransportCode() {
        FingerprintSensor sensor = plugIn("1.5", null);
        FingerprintException e = expectFailure(() -> sensor.open(0));
        assertEquals(-20001, e.getErrorCode());
        assertEquals(-1, e.getInternalErrorCode());
    }

    /** Open writes the EEPROM's gains (0x40) and exposure (0x01F4) to the camera registers they belong to. */
    @Test
    @Config(shadows = CameraRegistersConnection.class)
    public void openWritesGainsAndExposureToTheirRegisters() throws Exception {
        CameraRegistersConnection.camera.clear();
        FingerprintSensor sensor = plugIn("1.4", null);
        sensor.open(0);
        sensor.close(0);
        Map<Integer, Integer> expected = new HashMap<>();
        for (int register = 0xa3; register <= 0xaa; register++) {
            expected.put(register, 0x40);
        }
        expected.put(0x03, 0x01);
        expected.put(0x04, 0xF4);
        assertEquals(expected, CameraRegistersConnection.camera);
    }

    @Test
    public void captureBeforeOpenFails() {
        FingerprintSensor sensor = plugIn("1.5", null);
        assertEquals(-20007, expectFailure(() -> sensor.capture(0, new byte[1])).getErrorCode());
    }

    @Test
    public void secondCloseFails() throws Exception {
        FingerprintSensor sensor = plugIn("1.5", null);
        sensor.open(0);
        sensor.close(0);
        assertEquals(-20002, expectFailure(() -> sensor.close(0)).getErrorCode());
    }

    /** capture() reports every failure as -20007, with the code of the step that failed inside. */
    @Test
    public void captureWithNoFingerOnThePlatenFails() throws Exception {
        File blank = folder.newFile("blank.png");
        BufferedImage image = new BufferedImage(256, 320, BufferedImage.TYPE_BYTE_GRAY);
        int[] grey = new int[256 * 320];
        Arrays.fill(grey, 180);
        image.getRaster().setPixels(0, 0, 256, 320, grey);
        ImageIO.write(image, "png", blank);

        // 1.5: the sensor reports no image ready (-20007); 1.4: no finger seen within the capture (-20006)
        String[][] cases = {{"1.5", "-20007"}, {"1.4", "-20006"}};
        for (String[] c : cases) {
            FingerprintSensor sensor = plugIn(c[0], blank.getPath());
            sensor.open(0);
            FingerprintException e = expectFailure(() -> sensor.capture(0, new byte[256 * 320]));
            assertEquals(c[0], -20007, e.getErrorCode());
            assertEquals(c[0], Integer.parseInt(c[1]), e.getInternalErrorCode());
            sensor.close(0);
        }
    }

    @Test
    public void captureThreadNeedsAListenerForItsIndex() {
        FingerprintSensor sensor = plugIn("1.5", null);
        assertEquals(-20012, expectFailure(() -> sensor.startCapture(0)).getErrorCode());
        sensor.setFingerprintCaptureListener(0, null);
        assertEquals(-20013, expectFailure(() -> sensor.stopCapture(1)).getErrorCode());
    }

    /** A changed byte in any summed EEPROM region makes every read attempt fail, so open fails. */
    @Test
    public void eepromRegionWithABadSumFailsOpen() throws Exception {
        // distortion, perspective, exposure, LED
        for (int addr : new int[]{5, 40, 50, 113}) {
            FingerprintSensor sensor = plugIn("1.4", null);
            changeEeprom(addr, 1, -1);
            FingerprintException e = expectFailure(() -> sensor.open(0));
            assertEquals("EEPROM byte " + addr, -20015, e.getErrorCode());
        }
        // the fake-detect point carries no sum
        FingerprintSensor sensor = plugIn("1.4", null);
        changeEeprom(107, 1, -1);
        sensor.open(0);
        sensor.close(0);
    }

    /** The option flags in bits 12-15 of the stored target width do not reach the image size. */
    @Test
    public void widthFlagsInEepromLeaveTheImageSize() throws Exception {
        FingerprintSensor sensor = plugIn("1.4", null);
        changeEeprom(5, 0xF0, 24);   // high byte of the width, sum at 24
        sensor.open(0);
        assertEquals(256, sensor.getImageWidth());
        sensor.capture(0, new byte[256 * 320]);
        sensor.close(0);
    }

    /**
     * Adds delta to one EEPROM byte, and to the 16-bit sum at sumAddr unless that is negative,
     * with the reader's own read and write commands.
     */
    private static void changeEeprom(int addr, int delta, int sumAddr) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = usb.openDevice(usb.getDeviceList().values().iterator().next());
        add(connection, addr, delta);
        if (sumAddr >= 0) {
            int sum = read(connection, sumAddr) + (read(connection, sumAddr + 1) << 8) + delta;
            connection.controlTransfer(0x40, 0xE6, sum & 0xFF, sumAddr, null, 0, 500);
            connection.controlTransfer(0x40, 0xE6, (sum >> 8) & 0xFF, sumAddr + 1, null, 0, 500);
        }
        connection.close();
    }

    private static int read(UsbDeviceConnection connection, int addr) {
        byte[] value = new byte[1];
        connection.controlTransfer(0xC0, 0xE7, 0, addr, value, 1, 500);
        return value[0] & 0xFF;
    }

    private static void add(UsbDeviceConnection connection, int addr, int delta) {
        connection.controlTransfer(0x40, 0xE6, (read(connection, addr) + delta) & 0xFF, addr, null, 0, 500);
    }

    /**
     * With the fake check on, one live finger must read alike in both modes: 1.4 takes the status
     * from the host's check (0x1F live), 1.5 builds it from the sensor's anti-fake report.
     */
    @Test
    public void liveFingerReadsAlikeInBothFakeCheckModes() throws Exception {
        int[] status = new int[2];
        String[] firmwares = {"1.4", "1.5"};
        for (int i = 0; i < 2; i++) {
            FingerprintSensor sensor = plugIn(firmwares[i], null);
            sensor.setFakeFunOn(1);
            sensor.open(0);
            sensor.capture(0, new byte[sensor.getImageWidth() * sensor.getImageHeight()]);
            status[i] = sensor.getFakeStatus() & 0x1F;
            sensor.close(0);
        }
        assertEquals("fake status 1.4 vs 1.5", status[0], status[1]);
    }
}
