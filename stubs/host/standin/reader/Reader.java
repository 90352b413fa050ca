package standin.reader;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the optical fingerprint reader hardware (USB VID 6997 / PID 292) and its firmware.
 * plugIn registers the device with Robolectric's UsbManager; ShadowReaderConnection hands every
 * transfer on a connection opened to it to this class. The finger on the platen is the greyscale
 * image that -Dstandin.finger.image names. -Dstandin.reader.firmware is the firmware version:
 * above 1.4 the sensor corrects frames itself, 1.4 and older stream raw 1600x1200 frames.
 */
public class Reader {
    public static final int VID = 6997;
    public static final int PID = 292;
    static final String SERIAL = "SR6997-0292-0001";

    private static final int CMOS_WIDTH = 1600;
    private static final int CMOS_HEIGHT = 1200;
    private static final int BASE_DPI_CODE = 50;     // 500 DPI, sent as DPI / 10
    private static final int MIN_FINGER_CONTRAST = 10;

    private static volatile Reader plugged;

    private final UsbDevice device;
    private final int major;
    private final int minor;
    private final int width;
    private final int height;
    private final byte[] finger;
    private final int contrast;
    private final byte[] eeprom = new byte[256];
    private final Map<Integer, Integer> gpio = new HashMap<>();
    private byte[] pending = new byte[0];
    private int pendingPos;

    /** Plugs the reader in: the device shows in UsbManager.getDeviceList() with permission granted. */
    public static UsbDevice plugIn(Context context) {
        Reader reader = new Reader(System.getProperty("standin.finger.image", "stubs/data/fingerprint.png"),
                System.getProperty("standin.reader.firmware", "1.5"));
        plugged = reader;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ShadowUsbManager shadowUsbManager = Shadow.extract(usbManager);
        shadowUsbManager.addOrUpdateUsbDevice(reader.device, true);
        return reader.device;
    }

    /** The plugged-in reader if device is it, else null. */
    static Reader of(UsbDevice device) {
        Reader reader = plugged;
        return reader != null && device != null && reader.device.getDeviceName().equals(device.getDeviceName())
                ? reader : null;
    }

    private Reader(String imagePath, String firmware) {
        String[] version = firmware.split("\\.");
        major = Integer.parseInt(version[0]);
        minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;

        BufferedImage image;
        try {
            image = ImageIO.read(new File(imagePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new IllegalArgumentException("not an image: " + imagePath);
        }
        width = image.getWidth();
        height = image.getHeight();
        finger = grey(image);
        contrast = contrast(finger);

        writeEeprom();

        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, PID, 0, 0, 0, "Fingerprint",
                "Optical fingerprint reader", major + "." + minor, new UsbConfiguration[]{configuration},
                SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /** 8-bit grey levels, row by row. Grey images are taken as stored, colour ones by luminance. */
    private static byte[] grey(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] out = new byte[w * h];
        Raster raster = image.getRaster();
        boolean grey = raster.getNumBands() <= 2 && image.getColorModel().getColorSpace().getNumComponents() == 1;
        int shift = raster.getSampleModel().getSampleSize(0) - 8;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v;
                if (grey) {
                    int s = raster.getSample(x, y, 0);
                    v = shift >= 0 ? s >> shift : s * 255 / ((1 << (8 + shift)) - 1);
                } else {
                    int rgb = image.getRGB(x, y);
                    v = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                }
                out[y * w + x] = (byte) v;
            }
        }
        return out;
    }

    /** Standard deviation of the grey levels: an empty platen is even, a finger has ridges. */
    private static int contrast(byte[] image) {
        double sum = 0;
        double squares = 0;
        for (byte b : image) {
            int v = b & 0xFF;
            sum += v;
            squares += v * v;
        }
        double mean = sum / image.length;
        return (int) Math.round(Math.sqrt(Math.max(0, squares / image.length - mean * mean)));
    }

    /** The calibration data, laid out as FingerprintSensor's EEPROM constants and the meta classes read it. */
    private void writeEeprom() {
        // distortion @0: the finger fills the whole raw frame, so the grid is the frame's corners
        int[] distortion = {CMOS_WIDTH, CMOS_HEIGHT, width, height,
                0, 0, CMOS_WIDTH - 1, 0, 0, CMOS_HEIGHT - 1, CMOS_WIDTH - 1, CMOS_HEIGHT - 1};
        putWords(0, distortion);
        putWord(24, sum(0, 24));
        // perspective @38: no trapezoid to undo
        putWords(38, new int[]{0, 0, 0, 0});
        putWord(46, sum(38, 8));
        // exposure @48: exposure time, red, green1, green2, blue gains
        putWords(48, new int[]{0x01F4, 0x40, 0x40, 0x40, 0x40});
        putWord(58, sum(48, 10));
        // fake-detect stripe reference point @106
        putWords(106, new int[]{CMOS_WIDTH / 2, CMOS_HEIGHT / 2});
        // LED levels @112: main1, main2, side1, side2, anti1, anti2
        byte[] led = {0x20, 0x20, 0x10, 0x10, 0x08, 0x08};
        System.arraycopy(led, 0, eeprom, 112, led.length);
        putWord(118, sum(112, 6));
    }

    private void putWords(int addr, int[] values) {
        for (int i = 0; i < values.length; i++) {
            putWord(addr + 2 * i, values[i]);
        }
    }

    private void putWord(int addr, int value) {
        eeprom[addr] = (byte) value;
        eeprom[addr + 1] = (byte) (value >> 8);
    }

    private int sum(int addr, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += eeprom[addr + i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * One control transfer. Returns the bytes transferred, or -1 (a stall) for a request the
     * firmware does not know.
     */
    synchronized int control(int request, int value, int index, byte[] buffer, int length) {
        switch (request) {
            case 0xE0: // init
                gpio.clear();
                queue(new byte[0]);
                return 0;
            case 0xE1: // set GPIO: value to kind
                gpio.put(index & 0xFF, value & 0xFFFF);
                return 0;
            case 0xE2: // get GPIO of a kind
                return getGpio(index & 0xFF, buffer, length);
            case 0xE3: // camera register write (exposure, gains): frames show the image as it is
                return 0;
            case 0xE5: // grab a frame for the bulk pipe
                queue(frame());
                return 0;
            case 0xE6: // EEPROM byte write
                eeprom[index & 0xFF] = (byte) value;
                return 0;
            case 0xE7: // EEPROM byte read
                buffer[0] = eeprom[index & 0xFF];
                return 1;
            case 0xEA: // image ready? 10 status bytes, then the frame on the bulk pipe
                return detImage(buffer, length);
            case 0xF3: // license check
                return checkLicense(value, index, buffer, length);
            case 0x80: // handshake: status 0 then the challenge echoed on the bulk pipe
                byte[] reply = new byte[4 + length];
                System.arraycopy(buffer, 0, reply, 4, length);
                queue(reply);
                return length;
            default:
                return -1;
        }
    }

    /** A bulk IN read of what the last command left on the pipe; -1 (timeout) when it is empty. */
    synchronized int read(byte[] buffer, int length) {
        int count = Math.min(length, pending.length - pendingPos);
        if (count <= 0) {
            return -1;
        }
        System.arraycopy(pending, pendingPos, buffer, 0, count);
        pendingPos += count;
        return count;
    }

    String serial() {
        return SERIAL;
    }

    private int getGpio(int kind, byte[] buffer, int length) {
        byte[] reply = new byte[length];
        switch (kind) {
            case 0x55: // firmware version: minor, major
                reply[0] = (byte) minor;
                reply[1] = (byte) major;
                break;
            case 0x01: // sensor state: non-zero while a finger lies on the platen
                reply[0] = (byte) (fingerPresent() ? 1 : 0);
                break;
            default: // 0x40 anti-fake data: status bits 2 and 3 set while a live finger lies there
                reply[0] = (byte) (fingerPresent() ? 0x0C : 0);
                break;
        }
        System.arraycopy(reply, 0, buffer, 0, length);
        return length;
    }

    private int detImage(byte[] buffer, int length) {
        byte[] status = new byte[Math.max(length, 10)];
        // a frame is ready in detect mode (work mode 0x30 not idle) with a finger present
        if (gpio.containsKey(0x30) && gpio.get(0x30) != 0 && fingerPresent()) {
            status[0] = 1;
            int quality = Math.min(contrast * 4, 0xFFFF);   // 4 x standard deviation
            status[8] = (byte) quality;
            status[9] = (byte) (quality >> 8);
            queue(frame());
        }
        System.arraycopy(status, 0, buffer, 0, length);
        return length;
    }

    /** A licensed sensor confirms the action id (high half in value, low half in index), 32-bit LE. */
    private int checkLicense(int value, int index, byte[] buffer, int length) {
        int actionId = ((value & 0xFFFF) << 16) | (index & 0xFFFF);
        for (int i = 0; i < length && i < 4; i++) {
            buffer[i] = (byte) (actionId >> (8 * i));
        }
        return length;
    }

    private boolean fingerPresent() {
        return contrast >= MIN_FINGER_CONTRAST;
    }

    /**
     * The frame as the output mode (GPIO 0x31) asks: corrected on the sensor (only firmware above
     * 1.4) at the EEPROM size scaled by the DPI code of GPIO 0x33, or raw: the finger stretched
     * over the whole 1600x1200 CMOS.
     */
    private byte[] frame() {
        boolean onSensor = (4 < minor || 1 < major) && gpio.containsKey(0x31) && gpio.get(0x31) == 1;
        if (onSensor) {
            int dpi = gpio.containsKey(0x33) ? gpio.get(0x33) : BASE_DPI_CODE;
            return scale(width * dpi / BASE_DPI_CODE, height * dpi / BASE_DPI_CODE);
        }
        return scale(CMOS_WIDTH, CMOS_HEIGHT);
    }

    /** Nearest-neighbour resampling of the finger to w x h, corner pixels onto corner pixels. */
    private byte[] scale(int w, int h) {
        if (w == width && h == height) {
            return finger.clone();
        }
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int sy = h > 1 ? (int) ((long) y * (height - 1) * 2 + (h - 1)) / (2 * (h - 1)) : 0;
            for (int x = 0; x < w; x++) {
                int sx = w > 1 ? (int) ((long) x * (width - 1) * 2 + (w - 1)) / (2 * (w - 1)) : 0;
                out[y * w + x] = finger[sy * width + sx];
            }
        }
        return out;
    }

    private void queue(byte[] data) {
        pending = data;
        pendingPos = 0;
    }
}
