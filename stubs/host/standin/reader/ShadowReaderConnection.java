package standin.reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the USB link to the fingerprint reader: a Robolectric shadow of UsbDeviceConnection
 * (Robolectric's own fills no buffer on a control transfer). Control and bulk transfers on a
 * connection opened to the plugged-in Reader go to it; other devices keep Robolectric's behaviour.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private Reader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return Reader.of(device);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        Reader reader = reader();
        if (reader == null) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        return reader.control(request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Reader reader = reader();
        if (reader == null) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        return reader.read(buffer, length);
    }

    @Implementation
    protected String getSerial() {
        Reader reader = reader();
        return reader == null ? null : reader.serial();
    }
}
