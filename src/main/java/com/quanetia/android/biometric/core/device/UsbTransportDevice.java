package com.quanetia.android.biometric.core.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB transport of a biometric device. The devices with the vendor and product id given in the
 * params ("param.key.vid", "param.key.pid") are numbered in device-name order; device i is opened
 * on its first interface, and bulk reads use that interface's first bulk IN endpoint. Nothing is
 * opened before open(i), so the USB permission may still be pending when this is created.
 */
public class UsbTransportDevice {
    public static final String PARAM_KEY_VID = "param.key.vid";
    public static final String PARAM_KEY_PID = "param.key.pid";

    // Attempts per control transfer while the retry flag is on.
    private static final int CTL_ATTEMPTS = 3;

    private final Context context;
    private final int vendorId;
    private final int productId;
    private UsbManager usbManager;
    private final List<UsbDevice> devices = new ArrayList<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private UsbDeviceConnection lastConnection;
    private volatile boolean ctlRetry = true;

    /** An opened device: its connection (null once closed), claimed interface and IN endpoint. */
    private static class Channel {
        UsbDeviceConnection connection;
        UsbInterface usbInterface;
        UsbEndpoint inEndpoint;
    }

    public UsbTransportDevice(Context context, Map<String, Object> params) {
        this.context = context;
        vendorId = (Integer) params.get(PARAM_KEY_VID);
        productId = (Integer) params.get(PARAM_KEY_PID);
    }

    /** Lists the attached devices that match the vendor and product id. */
    public synchronized void init() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        devices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                devices.add(device);
            }
        }
        Collections.sort(devices, new Comparator<UsbDevice>() {
            @Override
            public int compare(UsbDevice a, UsbDevice b) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });
    }

    /** Opens device number index; an index already open stays as it is. */
    public synchronized void open(int index) throws BiometricTransportException {
        if (channels.containsKey(index)) {
            return;
        }
        if (index < 0 || index >= devices.size()) {
            throw new BiometricTransportException(String.format("No USB device %04x:%04x number %d",
                    vendorId, productId, index), BiometricTransportException.DEVICE_NOT_FOUND, 0);
        }
        UsbDevice device = devices.get(index);
        if (!usbManager.hasPermission(device)) {
            throw new BiometricTransportException("No permission for USB device " + device.getDeviceName(),
                    BiometricTransportException.NO_PERMISSION, 0);
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new BiometricTransportException("Cannot open USB device " + device.getDeviceName(),
                    BiometricTransportException.OPEN_FAILED, 0);
        }
        Channel channel = new Channel();
        channel.usbInterface = device.getInterface(0);
        for (int i = 0; i < channel.usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = channel.usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                channel.inEndpoint = endpoint;
                break;
            }
        }
        if (channel.inEndpoint == null || !connection.claimInterface(channel.usbInterface, true)) {
            connection.close();
            throw new BiometricTransportException("Cannot claim interface 0 of USB device " + device.getDeviceName(),
                    BiometricTransportException.OPEN_FAILED, 0);
        }
        channel.connection = connection;
        channels.put(index, channel);
        lastConnection = connection;
    }

    /** Releases the interface and closes the connection of device index. */
    public synchronized void close(int index) throws BiometricTransportException {
        Channel channel = channel(index);
        channel.connection.releaseInterface(channel.usbInterface);
        channel.connection.close();
        if (lastConnection == channel.connection) {
            lastConnection = null;
        }
        channel.connection = null;
    }

    /** Forgets device index after close. */
    public synchronized void free(int index) {
        channels.remove(index);
    }

    /** Turns retrying of failed control transfers on or off (on at first). */
    public synchronized void setCtlRetryFlag(boolean retry) {
        ctlRetry = retry;
    }

    /**
     * A control transfer on device index; returns the bytes transferred. A negative result from
     * the host, after the retries, throws with that result as internal error code.
     */
    public int controlEx(int index, int requestType, int request, int value, int wIndex, byte[] buffer,
                         int length, int timeout) throws BiometricTransportException {
        UsbDeviceConnection connection = channel(index).connection;
        int attempts = ctlRetry ? CTL_ATTEMPTS : 1;
        int ret = -1;
        for (int i = 0; i < attempts && ret < 0; i++) {
            ret = connection.controlTransfer(requestType, request, value, wIndex, buffer, length, timeout);
        }
        if (ret < 0) {
            throw new BiometricTransportException(String.format("Control transfer 0x%02x failed", request),
                    BiometricTransportException.TRANSFER_FAILED, ret);
        }
        return ret;
    }

    /** A bulk IN read on device index; returns what the host returns (bytes read, or negative). */
    public int read(int index, byte[] buf, int length, int timeout) throws BiometricTransportException {
        Channel channel = channel(index);
        return channel.connection.bulkTransfer(channel.inEndpoint, buf, length, timeout);
    }

    /** The serial number of device index, or null when it is not open. */
    public synchronized String getSerialNumber(int index) {
        Channel channel = channels.get(index);
        if (channel == null || channel.connection == null) {
            return null;
        }
        return channel.connection.getSerial();
    }

    /** The connection of the device opened last, or null once it is closed. */
    public synchronized UsbDeviceConnection getConnectionService() {
        return lastConnection;
    }

    /** Closes every open device and forgets all of them. */
    public synchronized void destroy() {
        for (Channel channel : channels.values()) {
            if (channel.connection != null) {
                channel.connection.releaseInterface(channel.usbInterface);
                channel.connection.close();
            }
        }
        channels.clear();
        devices.clear();
        lastConnection = null;
    }

    private synchronized Channel channel(int index) throws BiometricTransportException {
        Channel channel = channels.get(index);
        if (channel == null || channel.connection == null) {
            throw new BiometricTransportException("USB device number " + index + " is not open",
                    BiometricTransportException.NOT_OPENED, 0);
        }
        return channel;
    }
}
