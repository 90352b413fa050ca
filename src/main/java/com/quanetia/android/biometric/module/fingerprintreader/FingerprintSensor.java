/*
 * Drives a USB fingerprint reader through vendor control requests and bulk reads, and turns its
 * frames into finished fingerprint images. Opening reads calibration blocks from the reader's
 * EEPROM and picks an output mode from the firmware version. In corrected mode the firmware
 * detects the finger and returns the finished image. In origin mode the host polls for a finger,
 * switches the LEDs, reads full CMOS frames and uses SilkidService to check quality, test for fake
 * fingers and correct distortion. Transport requests lock deviceLock, and DeviceParams holds the
 * correction handle, buffers and fake status shared by open, capture and close.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.ZKSensorHelper;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.android.biometric.module.fingerprintreader.meta.DistortionParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.ExposureParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.FakeAntiData;
import com.quanetia.android.biometric.module.fingerprintreader.meta.FakeDectRectParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.LedParams;
import com.quanetia.android.biometric.module.fingerprintreader.meta.PerspAdjustParams;
import com.quanetia.android.biometric.util.SilkidService;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerLibSetting;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
    /**
     * Listener map keys are this prefix plus the finger index, so index 0 is stored under
     * "key.working.listener.0".
     */
    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";

    private static final String SDK_Version = "2.1.12\t20180218";

    /**
     * The DPI that the calibrated destination size refers to; imageWidth and imageHeight scale by
     * fDPI divided by this value.
     */
    static final float SENSOR_BASE_DPI = 500f;

    // USB
    private static final int REQUEST_TYPE_OUT = 0x40;
    /**
     * These are USB bmRequestType bytes: 0x40 is host-to-device, vendor type, device recipient,
     * which equals USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_ENDPOINT_OUT, and 0xC0 is the same
     * with the device-to-host bit set.
     */
    private static final int REQUEST_TYPE_IN = 0xC0;
    static final int USB_TYPE_STANDARD = 0x00 << 5;
    static final int USB_TYPE_CLASS = 0x01 << 5;
    static final int USB_TYPE_VENDOR = 0x02 << 5;
    static final int USB_TYPE_RESERVED = 0x03 << 5;
    static final int USB_RECIP_DEVICE = 0x00;
    static final int USB_RECIP_INTERFACE = 0x01;
    static final int USB_RECIP_ENDPOINT = 0x02;
    static final int USB_RECIP_OTHER = 0x03;
    static final int USB_ENDPOINT_IN = 0x80;
    static final int USB_ENDPOINT_OUT = 0x00;

    // EEPROM layout
    static final int SILKID_DISTORTION_PARAM_ADDR = 0;
    /**
     * Each EEPROM block is read one byte per request from ADDR to ADDR + LEN - 1, giving
     * distortion 0-29, perspective 38-47, exposure 48-59, fake rectangle 106-109 and LED 112-121.
     */
    static final int SILKID_DISTORTION_PARAM_LEN = 30;
    static final int SILKID_PERSPECTIVE_PARAM_ADDR = 38;
    static final int SILKID_PERSPECTIVE_PARAM_LEN = 10;
    static final int SILKID_EXPOSURE_ADDR = 48;
    static final int SILKID_EXPOSURE_LEN = 12;
    static final int SILKID_FAKE_DETECT_RECT_ADDR = 106;
    static final int SILKID_FAKE_DETECT_RECT_LEN = 4;
    static final int SILKID_LED_ADDR = 112;
    static final int SILKID_LED_LEN = 10;

    /**
     * The DPI requested by setImageDPI. It is kept even before open, and tryOpenDevice applies it
     * again once the base size is known.
     */
    private float fDPI = SENSOR_BASE_DPI;
    /**
     * These parameter objects are filled from the EEPROM by InitCorrectParam during open, and
     * destroy sets them all to null.
     */
    DistortionParams distortionParams = new DistortionParams();
    PerspAdjustParams perspAdjustParams = new PerspAdjustParams();
    FakeDectRectParams fakeDectRect = new FakeDectRectParams();
    LedParams ledCfg = new LedParams();
    DeviceParams deviceParams = new DeviceParams();
    ExposureParams exposureParams = new ExposureParams();
    /**
     * Open, close, startCapture and every ZKFPI_ request method except ZKFPI_CheckSensor lock this
     * object. Java monitors are reentrant, so the request methods can still lock it when
     * tryOpenDevice calls them while it already holds the lock.
     */
    protected Object deviceLock = new Object();
    private ZKFPCallBack zkfpCallBack = null;
    /**
     * GPIO kind that receives the DPI divided by 10, for example 50 for 500 DPI.
     */
    static final int IMAGE_DPI = 0x33;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * The calibrated destination size with the flag bits removed, set during open. The scaled
     * imageWidth and imageHeight are derived from it, and capture copies imageWidth * imageHeight
     * bytes to the caller.
     */
    private int baseImageWidth = 0;
    private int baseImageHeight = 0;

    static final int BLOCK_SCORE_MIN = 10;

    /**
     * Size of one raw origin-mode frame, 1,920,000 bytes per ZKFPI_GetImage call.
     */
    static final int CMOS_WIDTH = 1600;
    static final int CMOS_HEIGHT = 1200;

    static final int SENSOR_IMAGE_AREA_VALID = 0;
    static final int SENSOR_IMAGE_AREA_FULL = 1;

    static final int MODE_ORIGIN_IMAGE = 0;
    static final int MODE_CORRECT_IMAGE = 1;

    /**
     * Filled only through the protected setters and read back by the public getters.
     */
    private int lastTempLen = 0;
    private String lastTempBase64 = "";
    /**
     * Handle from ZKSensorHelper.openDevice; 0 means no encrypted helper is open, and capture and
     * close use the helper only when this is nonzero.
     */
    private long mhDevice = 0;
    private int MajorVer = 0;
    private int MinorVer = 0;
    /**
     * Chosen from the firmware version in tryOpenDevice, and it decides whether correction runs on
     * the host and how capture, close and FreeCorrectParam behave.
     */
    private int outputMode = MODE_ORIGIN_IMAGE;
    /**
     * Parameter code passed to FingerprintService.setParameter by setTemplateFormat.
     */
    private int ParamCodeFmt = 5010;
    private int nBiometricFmt = 1;
    private String strSerialNumber = "";
    private int lastQuality = 0;
    private boolean mbDeviceSupportEncrypted;
    private int nBiometricType = 1;
    /**
     * Keyed by KEY_CAPTURE_LISTENER_PREFIX plus the finger index. startCapture and stopCapture
     * compare the index with the size of this map.
     */
    private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap<>();

    public FingerprintSensor(Context appContext, TransportType transportType, Map<String, Object> params) {
        super(appContext, transportType, params);
    }

    /**
     * 设置DPI，裁剪图像尺寸会随着DPI调整，没有调用这个接口的默认为DPI=500
     *
     * @param value DPI
     */
    public void setImageDPI(int fingerIndex, float value) {
        // Zero or negative DPI is ignored and leaves every size unchanged.
        if (value <= 0) {
            return;
        }
        fDPI = value;
        // Before open the base size is 0, so both sizes stay 0. After open, a base width of 256 at
        // 750 DPI gives 256 * 1.5 = 384.
        imageWidth = (int) (baseImageWidth * (value / SENSOR_BASE_DPI));
        imageHeight = (int) (baseImageHeight * (value / SENSOR_BASE_DPI));

        if (0 != deviceParams.hCorrect)
            SilkidService.sizeTarget(deviceParams.hCorrect, imageWidth, imageHeight);

        try {
            // The device takes DPI in tens, so 508 DPI is sent as 50. A failed write is only
            // printed, and the new sizes stay in effect.
            int tempdpi = (int) (value / 10);
            ZKFPI_SetGPIO(fingerIndex, IMAGE_DPI, tempdpi);
        } catch (FingerprintException e) {
            e.printStackTrace();
        }
    }

    public int getBiometricType() {
        return nBiometricType;
    }

    /**
     * Only 0, 1 and 2 are accepted; any other value returns without changing anything.
     * tryOpenDevice and close read nBiometricType, so the choice applies from the next open, and
     * type 0 skips FingerprintService entirely.
     */
    public void preSetBiometricType(int value) {
        if (value != 0
                && 1 != value
                && 2 != value) {
            return;
        }

        nBiometricType = value;
        ZKFingerService.setBiometricType(value);

        // Type 0 keeps whatever library name ZKFingerLibSetting already holds.
        if (1 == value)
            ZKFingerLibSetting.sFingerLibName = "zkfinger10";
        else if (2 == value)
            ZKFingerLibSetting.sFingerLibName = "zkfinger.iso";
    }

    /**
     * Read during tryOpenDevice, so it must be set before open for the encrypted helper to be
     * opened.
     */
    public void setEncryptDevice(Boolean b) {
        mbDeviceSupportEncrypted = b;
    }

    /**
     * The format is stored so that tryOpenDevice can send it again after FingerprintService.init
     * when the type is 2.
     */
    public void setTemplateFormat(int format) {
        nBiometricFmt = format;
        FingerprintService.setParameter(ParamCodeFmt, format);
    }

    protected void setLastTempLen(int len) {
        lastTempLen = len;
    }

    protected void setLastTempBase64(String base64) {
        lastTempBase64 = base64;
    }


    /**
     * Vendor request codes placed in the bRequest field of controlEx. Kinds, register addresses
     * and values travel in the index and value fields.
     */
    static final int CMD_INIT = 0xE0;
    static final int CMD_SET_GPIO = 0xE1;
    static final int CMD_GET_GPIO = 0xE2;
    static final int CMD_SET_CMOS = 0xE3;
    static final int CMD_GET_CMOS = 0xE4;
    static final int CMD_GET_IMAGE = 0xE5;
    static final int CMD_SET_NVM = 0xE6;
    static final int CMD_GET_NVM = 0xE7;
    static final int CMD_SET_IIC = 0xE8;
    static final int CMD_GET_IIC = 0xE9;
    static final int CMD_DET_IMAGE = 0xEA;
    static final int CMD_CLR_IMAGE = 0xEB;
    static final int CMD_CHECK_LIC = 0xF3;
    static final int CMD_ENCRYPT = 0x80;

    static final int REG_LED = 0x15;
    static final int REG_STATE = 0x01;

    static final int SENSOR_CAPTURE_MODE_AUTO = 0x00;
    static final int SENSOR_CAPTURE_MODE_STREAM = 0x01;

    static final int WORK_MODE = 0x30;
    static final int IDLE_MODE = 0;
    static final int MAIN_MODE = 1;
    static final int FAKE_MODE = 2;
    static final int DETECT_MODE = 3;

    static final int GET_VERSION = 0x55;        // get version information
    static final int OUTPUT_MODE = 0x31;

    static final int QUALITY_LEVEL_LOW = 100;
    static final int QUALITY_LEVEL_MIDDLE = 200;
    static final int QUALITY_LEVEL_HIGH = 300;
    static final int SENSOR_PARAM_CODE_POWER_LOW = 0x01;
    static final int SENSOR_PARAM_CODE_IMAGE_ARE = 0x06;

    static final int POWER_MODE = 0x53;

    static final int OPEN_FAKE_LED = 0x30;    //00110000
    static final int OPEN_MAIN_LED = 0x0f;    //00001111
    static final int CLOSE_ALL_LED = 0x00;

    static final int ANTI_FAKE = 0x32;
    static final int ANTI_FAKE_OFF = 0x00;
    static final int ANTI_FAKE_ON = 0x01;
    static final int ANTI_FAKE_LEVEL_LOW = 0x00;
    static final int ANTI_FAKE_LEVEL_MID = 0x01;
    static final int ANTI_FAKE_LEVEL_HIGH = 0x02;

    static final int GET_ANTI_FAKE = 0x40;
    static final int REAL_FINGER = 0x01;
    static final int FAKE_FINGER = 0x00;

    /**
     * Bulk reads are taken in chunks of at most this many bytes. Control requests wait TIME_OUT
     * ms, and image reads wait twice that.
     */
    static final int MAX_DATA_LENGTH = 16 * 1024;
    static final int TIME_OUT = 500;


    /**
     * Per-device state shared by open, capture, correction and close. hCorrect is the
     * SilkidService correction handle and is 0 when none exists, which is always so in corrected
     * output mode.
     */
    class DeviceParams {
        public long hCorrect = 0;
        public int checkFakeFunOn = 0;
        public int AntiFakeLevel;

        /**
         * Stays -1 until a capture with fake checking sets it, and getFakeStatus returns it
         * unchanged.
         */
        public int FingerFakeStatus = -1;

        public int bUniform;

        public int captureMode = SENSOR_CAPTURE_MODE_AUTO;   //抓捕图像模式
        public int imageArea = SENSOR_IMAGE_AREA_VALID;
        public float dpi = SENSOR_BASE_DPI;
        public int correct_quality = 0;                    //图像矫正质量

        public int invert = 0;
        public int denoise = 0;
        public int flip = 0;
        public int mirror = 0;

        /**
         * Both buffers are allocated in tryOpenDevice at origin width * origin height. capture
         * passes oriBuffer to DetectFinger as the image buffer.
         */
        public byte[] oriBuffer = null;
        public byte[] CorrectUniformBlack = null;

        public int lastNFIQ = 0;
    }

    /**
     * Opens the transport, runs the handshake and reads the firmware version, loads calibration
     * with retries, then configures LEDs, exposure, image size, the optional encrypted helper and
     * FingerprintService. Any failure releases the transport before throwing. The whole sequence
     * runs under deviceLock.
     */
    private void tryOpenDevice(int fingerIndex) throws FingerprintException {
        synchronized (deviceLock) {
            LogHelper.d("fingerprintsensor open enter\r\n");
            try {
                transportDevice.init();
                transportDevice.open(fingerIndex);
                try {
                    // CMD_INIT is the first vendor request after the transport opens. If it fails,
                    // the transport is closed and freed here before the exception leaves.
                    transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_INIT, 0, 0, null, 0, TIME_OUT);
                } catch (BiometricTransportException e) {
                    transportDevice.close(fingerIndex);
                    transportDevice.free(fingerIndex);
                    throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
                }
                try {
                    // Waits 100 ms before the handshake. An interrupt only prints a stack trace
                    // and the open continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The boolean result of the handshake is not checked, so the open continues
                // whatever it returns.
                ZKFPI_Handeshake(fingerIndex);

                byte fwInfo[] = new byte[2];
                // The version reply has two bytes, with the minor version in byte 0 and the major
                // version in byte 1.
                ZKFPI_GetGPIO(fingerIndex, (byte) GET_VERSION, fwInfo, 2);

                LogHelper.i("major version=" + fwInfo[1] + ",minor version=" + fwInfo[0]);
                MajorVer = fwInfo[1];
                MinorVer = fwInfo[0];

                // Firmware 1.5 (minor above 4) or 2.0 (major above 1) gives corrected mode, and
                // 1.4 gives origin mode. outputMode must be known before InitCorrectParam, which
                // builds host correction only in origin mode.
                if (4 < fwInfo[0] || 1 < fwInfo[1]) {
                    outputMode = MODE_CORRECT_IMAGE;
                } else {
                    outputMode = MODE_ORIGIN_IMAGE;
                }

                ZKFPI_SetGPIO(fingerIndex, POWER_MODE, 1);

                transportDevice.setCtlRetryFlag(false);

                // Up to five attempts. The loop breaks with i below 5 on success, so i equals 5
                // only when every attempt returned 0.
                int i = 0;
                for (i = 0; i < 5; i++) {
                    if (1 == InitCorrectParam(fingerIndex)) {
                        break;
                    }
                }

                if (i >= 5) {
                    transportDevice.close(fingerIndex);
                    transportDevice.free(fingerIndex);
                    throw FingerprintException.SetCorrectParamsFail(0);
                }

                transportDevice.setCtlRetryFlag(false);

                ZKFPI_SetGPIO(fingerIndex, SENSOR_PARAM_CODE_IMAGE_ARE, 0x8001);
                ZKFPI_SetGPIO(fingerIndex, 0x07, 0x8001);

                // Capture settings are reset on each open, so the mode checks further down always
                // see automatic capture at this point.
                deviceParams.captureMode = SENSOR_CAPTURE_MODE_AUTO;
                deviceParams.imageArea = SENSOR_IMAGE_AREA_VALID;
                deviceParams.dpi = SENSOR_BASE_DPI;

                // These write the LED and exposure values that InitCorrectParam just loaded from
                // the EEPROM, so they must come after it. Failed writes here do not stop the open.
                SetLEDParameters(fingerIndex);
                SetExposureParameters(fingerIndex);

                // The destination width from GetDistortionParam already has its flag bits removed.
                // At the default 500 DPI the image size equals the base size.
                baseImageWidth = distortionParams.getDstWidth();
                baseImageHeight = distortionParams.getDstHeight();
                imageWidth = (int) (baseImageWidth * (fDPI / SENSOR_BASE_DPI));
                imageHeight = (int) (baseImageHeight * (fDPI / SENSOR_BASE_DPI));

                if (0 != deviceParams.hCorrect)
                    SilkidService.sizeTarget(deviceParams.hCorrect, imageWidth, imageHeight);
                try {
                    // The DPI goes to the device the same way as in setImageDPI, and a failure is
                    // ignored.
                    int tempdpi = (int) (fDPI / 10);
                    ZKFPI_SetGPIO(fingerIndex, IMAGE_DPI, tempdpi);
                } catch (FingerprintException e) {
                    ;
                }

                // The helper handle is kept in mhDevice, which capture and close use afterwards.
                if (mbDeviceSupportEncrypted)
                    mhDevice = ZKSensorHelper.openDevice(transportDevice.getConnectionService());

                // The callback is created and registered once per open and removed in close. If
                // FingerprintService.init returns nonzero, the transport is released and the code
                // is passed up in the exception.
                if (nBiometricType != 0) {
                    if (zkfpCallBack == null) {
                        zkfpCallBack = new ZKFPCallBack(this);
                        FingerprintService.SetCallBack(zkfpCallBack);
                    }
                    int[] handle = new int[1];
                    LogHelper.d("FingerprintService init enter\r\n");
                    int ret = FingerprintService.init(handle);
                    LogHelper.d("FingerprintService init leave\r\n");
                    if (0 != ret) {
                        LogHelper.e("Init zkfinger10 fail");
                        transportDevice.close(fingerIndex);
                        transportDevice.free(fingerIndex);
                        throw FingerprintException.initFpServiceFailed(ret);
                    }

                    byte[] szVer = new byte[128];
                    FingerprintService.setParameter(1, 30);

                    FingerprintService.version(szVer);
                    System.out.println("version=" + new String(szVer));
                }

                // Sized from the origin dimensions read from the EEPROM, so they are reallocated
                // on every open.
                deviceParams.oriBuffer = new byte[distortionParams.getOrgWidth() * distortionParams.getOrgHeight()];
                deviceParams.CorrectUniformBlack = new byte[distortionParams.getOrgWidth() * distortionParams.getOrgHeight()];

                // In corrected mode the firmware gets the fake-check switch, output mode 1 and the
                // detect work mode, so it finds the finger itself. In origin mode the LEDs start
                // off and DetectFinger switches the main LED on once REG_STATE reports a finger.
                if (MODE_CORRECT_IMAGE == outputMode) {
                    ZKFPI_SetGPIO(fingerIndex, ANTI_FAKE, deviceParams.checkFakeFunOn);
                    ZKFPI_SetGPIO(fingerIndex, OUTPUT_MODE, 1);
                    if (deviceParams.captureMode == SENSOR_CAPTURE_MODE_AUTO) {
                        ZKFPI_SetGPIO(fingerIndex, WORK_MODE, DETECT_MODE);
                    } else {
                        ZKFPI_SetGPIO(fingerIndex, WORK_MODE, MAIN_MODE);
                    }
                } else {
                    if (deviceParams.captureMode == SENSOR_CAPTURE_MODE_AUTO)
                        ZKFPI_SetGPIO(fingerIndex, REG_LED, CLOSE_ALL_LED);
                    else
                        ZKFPI_SetGPIO(fingerIndex, REG_LED, OPEN_MAIN_LED);

                    ZKFPI_SetGPIO(fingerIndex, OUTPUT_MODE, 0);
                }

                // Only the ISO library type sends the stored template format again after init.
                if (2 == nBiometricType) {
                    setTemplateFormat(nBiometricFmt);
                }

                LogHelper.d("fingerprintsensor open leave\r\n");

            } catch (BiometricTransportException e) {
                LogHelper.e("Open fingerprint sensor " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                // Transport failures anywhere in the open become openFingerprintSensorFailed,
                // keeping the transport's internal code.
                throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
            } catch (FingerprintException e) {
                // A step after the transport opened failed: it is released as the steps above
                // release it themselves, and a transport they closed already is left as it is.
                try {
                    transportDevice.close(fingerIndex);
                } catch (BiometricTransportException closed) {
                    LogHelper.d("transport " + fingerIndex + " already closed");
                }
                transportDevice.free(fingerIndex);
                throw e;
            }
        }
    }

    @Override
    public void open(int fingerIndex) throws FingerprintException {
        tryOpenDevice(fingerIndex);
    }

    @Override
    public void close(int fingerIndex) throws FingerprintException {
        // Steps run in this order: firmware to idle, helper off and closed, transport closed and
        // freed, host correction freed, then FingerprintService closed. A transport exception
        // skips every step after it and surfaces as closeFingerprintSensorFailed.
        synchronized (deviceLock) {
            try {

                // Only corrected-mode firmware is put back into the idle work mode, and a failure
                // there does not stop the close.
                if (MODE_CORRECT_IMAGE == outputMode) {
                    try {
                        ZKFPI_SetGPIO(fingerIndex, WORK_MODE, IDLE_MODE);
                    } catch (FingerprintException e) {
                        ;
                    }
                }

                // The helper is switched off before its handle is closed, and the handle is reset
                // to 0 so it is not used again.
                if (0 != mhDevice) {
                    ZKSensorHelper.active(mhDevice, 0);
                    ZKSensorHelper.closeDevice(mhDevice);
                    mhDevice = 0;
                }

                transportDevice.close(fingerIndex);
                transportDevice.free(fingerIndex);

                FreeCorrectParam();

                // Removing the callback before FingerprintService.close and clearing the field
                // lets the next open register a new one.
                if (nBiometricType != 0) {
                    FingerprintService.ResetCallBack(zkfpCallBack);
                    FingerprintService.close();
                    zkfpCallBack = null;
                }

            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }


    @Override
    public void setFingerprintCaptureListener(int fingerIndex, FingerprintCaptureListener listener) {
        // Putting a second listener with the same index replaces the first, so the map size counts
        // distinct indexes.
        fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + fingerIndex, listener);
    }

    @Override
    public void startCapture(int fingerIndex) throws FingerprintException {
        synchronized (deviceLock) {
            // The index must lie between 0 and the number of listeners minus one. With a single
            // listener stored for index 0 the map size is 1, so only index 0 starts a capture
            // thread.
            if (fingerIndex >= 0 && fingerprintCaptureListenerList.size() > 0 && fingerIndex < fingerprintCaptureListenerList.size()) {
                FingerprintCaptureThreadPool.start(this, fingerIndex);
                LogHelper.d("Start fingerprint capture thread " + fingerIndex + " OK");
            } else {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerprintException.startCaptureThreadFailed();
            }
        }
    }

    @Override
    public void destroy() {
        // Releases host correction, FingerprintService, the capture threads, the listeners and the
        // transport, then sets the state objects to null. After this, any method that reads
        // deviceParams or locks deviceLock throws NullPointerException, so the sensor cannot be
        // used again.
        synchronized (deviceLock) {
            FreeCorrectParam();
            if (nBiometricType != 0) {
                if (null != zkfpCallBack) {
                    FingerprintService.ResetCallBack(zkfpCallBack);
                    zkfpCallBack = null;
                }
                FingerprintService.close();
            }
            FingerprintCaptureThreadPool.destroy();
            fingerprintCaptureListenerList.clear();
            transportDevice.destroy();

            distortionParams = null;
            perspAdjustParams = null;
            fakeDectRect = null;
            ledCfg = null;
            deviceParams = null;
            exposureParams = null;
        }
        deviceLock = null;
    }

    @Override
    public void stopCapture(int fingerIndex) throws FingerprintException {
        // Uses the same index test as startCapture but does not take deviceLock.
        if (fingerIndex >= 0 && fingerprintCaptureListenerList.size() > 0 && fingerIndex < fingerprintCaptureListenerList.size()) {
            FingerprintCaptureThreadPool.cancel(this, fingerIndex);
        } else {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerprintException.stopCaptureThreadFailed();
        }
    }


    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }


    public int getFakeStatus(){
        return deviceParams.FingerFakeStatus;
    }

    /**
     * Not locked as a whole. Each ZKFPI_ request inside DetectFinger takes deviceLock for its own
     * transfer.
     */
    public void capture(int fingerIndex, byte[] image_bytes) throws FingerprintException {
        try {
            // The image is built in oriBuffer at the current DPI-scaled size, and any failure
            // comes out as DetIMAGEFail.
            DetectFinger(fingerIndex, deviceParams.oriBuffer, imageWidth, imageHeight, deviceParams.captureMode);

            // The caller's array must hold at least imageWidth * imageHeight bytes, or
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(deviceParams.oriBuffer, 0, image_bytes, 0, imageWidth * imageHeight);
            // The encrypted helper is activated after each successful capture when a helper handle
            // exists.
            if (0 != mhDevice) {
                ZKSensorHelper.active(mhDevice, 1);
            }

        } catch (FingerprintException e) {
            throw e;
        }
    }

    public String getSDK_Version() {
        return SDK_Version;
    }

    public int getLastTempLen() {
        return lastTempLen;
    }

    public void setFakeFunOn(int value) {
        deviceParams.checkFakeFunOn = value;
    }

    public int getFakeFunOn() {
        return deviceParams.checkFakeFunOn;
    }

    public String getLastTempBase64() {
        return lastTempBase64;
    }

    public int getLastQuality() {
        return lastQuality;
    }

    public String getStrSerialNumber() {
        // Returns the transport's serial for index 0, whatever finger index was used to open and
        // whatever strSerialNumber holds.
        return transportDevice.getSerialNumber(0);
    }

    public String getFirmwareVersion() {
        // Built from the bytes read at open, so it reads "0.0" before the first open.
        return MajorVer+"."+MinorVer;
    }

    public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
        // Returns the live map, so changes made through it change the index checks in startCapture
        // and stopCapture.
        return fingerprintCaptureListenerList;
    }


    private void ZKFPI_GetGPIO(int fingerIndex, byte cKind, byte[] gpio, int gpiosize) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // The kind goes in the index field and the reply fills gpio up to gpiosize bytes.
                // A transport failure becomes GetGPIOFail.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_IN, CMD_GET_GPIO, 0, cKind, gpio, gpiosize, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Get GPIO " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.GetGPIOFail(e.getInternalErrorCode());
            }
        }
    }

    protected int ZKFPI_CheckSensor(int fingerIndex, int actionID) {
        int ret = -1;

        try {
            byte tmp[] = new byte[4];
            LogHelper.d("ZKFPI_CheckSensor code=" + actionID);
            // The 32-bit action ID is split with the high half in the value field and the low half
            // in the index field, so 0x00020005 sends value 2 and index 5. This request does not
            // lock deviceLock.
            transportDevice.controlEx(fingerIndex, REQUEST_TYPE_IN, CMD_CHECK_LIC, (actionID >> 16) & 0xffff, actionID & 0xFFFF, tmp, 4, TIME_OUT);
            // The four reply bytes are read little-endian, so {0x01, 0x00, 0x00, 0x00} gives 1.
            // ret stays -1 if the transfer throws.
            ret = ((tmp[0] & 0xFF) + ((tmp[1] << 8) & 0xFF00) + ((tmp[2] << 16) & 0xFF0000) + ((tmp[3] << 24) & 0xFF000000));

        } catch (BiometricTransportException e) {

        }
        return ret;
    }

    private void ZKFPI_WriteCamera(int fingerIndex, int addr, int Value) {
        synchronized (deviceLock) {
            try {
                // Writes one CMOS register, with the value in the value field and the register
                // address in the index field. Failures are logged and never thrown, so
                // SetExposureParameters cannot fail.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_SET_CMOS, Value, addr, null, 0, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Set GPIO " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
            }
        }
    }

    private void ZKFPI_SetGPIO(int fingerIndex, int cKind, int gpio) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // The value goes in the value field and the kind in the index field. For example,
                // an LED write sends (level << 8) + 1 as the value and the LED number as the kind.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_SET_GPIO, gpio, cKind, null, 0, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Set GPIO " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.SetGPIOFail(e.getInternalErrorCode());
            }
        }
    }

    private void ZKFPI_WriteEPRom(int fingerIndex, int addr, int val) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // Writes one EEPROM byte the same way as a GPIO write, and a failure is reported
                // as SetGPIOFail.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_SET_NVM, val, addr, null, 0, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Set GPIO " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.SetGPIOFail(e.getInternalErrorCode());
            }
        }
    }

    private void ZKFPI_ReadEeprom(int fingerIndex, byte addr, byte[] buffer) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // Reads one byte per request. The block addresses used here go no higher than 121,
                // so the byte-typed address stays positive.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_IN, CMD_GET_NVM, 0, addr, buffer, 1, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("read eepron " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.ReadEepromFail(e.getInternalErrorCode());
            }
        }
    }

    private void ZKFPI_GetImage(int fingerIndex, byte[] buffer, int size) throws FingerprintException {

        synchronized (deviceLock) {
            try {

                // The image request is sent first, and the data then comes back over bulk reads.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_GET_IMAGE, 0, 0, null, 0, TIME_OUT);

                // rx
                byte[] tmp = new byte[MAX_DATA_LENGTH];
                int readlen = 0;
                int readsize = 0;
                // Reads in 16 KiB chunks until size bytes arrive or a read returns 0 or less. A
                // 1,920,000-byte frame takes 117 full chunks and a last chunk of 3,072 bytes.
                while (readsize < size) {
                    int len = size - readsize;

                    if (len > MAX_DATA_LENGTH) {
                        len = MAX_DATA_LENGTH;
                    }
                    readlen = transportDevice.read(fingerIndex, tmp, len, TIME_OUT * 2);
                    if (readlen <= 0) {
                        break;
                    }

                    System.arraycopy(tmp, 0, buffer, readsize, readlen);
                    readsize += readlen;
                }

                // A partial image is accepted if at least one byte arrived. Only an empty read
                // raises the -20009 failure.
                if (readsize <= 0) {
                    LogHelper.e("Get Image eepron " + fingerIndex + " failed!Reason: Read Failed");
                    throw FingerprintException.DetIMAGEFail(-20009);
                }

                LogHelper.i("ZKFPI_GetImage readsize =" + readsize);
            } catch (BiometricTransportException e) {
                LogHelper.e("Get Image eepron " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.GetIMAGEFail(e.getInternalErrorCode());
            }
        }
    }

    private void ZKFPI_DetImage(int fingerIndex, byte[] buffer, int size) throws FingerprintException {
        LogHelper.e("Det Image eepron " + fingerIndex + "! -lock before--");

        synchronized (deviceLock) {
            try {
                byte status[] = new byte[10];
                byte[] tmp = new byte[MAX_DATA_LENGTH];
                int readlen = 0;
                int readsize = 0;
                int len = 0;

                LogHelper.e("Det Image eepron " + fingerIndex + "! -in--");

                // The 10-byte status reply comes before any image data. Byte 0 must be 1 and bytes
                // 8 and 9 hold the quality.
                transportDevice.controlEx(fingerIndex, REQUEST_TYPE_IN, CMD_DET_IMAGE, 0, 0, status, 10, TIME_OUT);
                LogHelper.e("Det Image eepron " + fingerIndex + " ! -out--, status=" + status[0]);

                // Any status other than 1 fails with -20007 before any image bytes are read.
                if (1 != status[0]) {
                    LogHelper.e("Det Image eepron " + fingerIndex + " failed!Reason: Status =" + status[0]);
                    throw FingerprintException.DetIMAGEFail(-20007);
                }

                // The quality is stored little-endian, so bytes 0x2C and 0x01 give 300.
                lastQuality = byteArray2Short(status, 8);

                while (readsize < size) {
                    len = size - readsize;

                    if (len > MAX_DATA_LENGTH) {
                        len = MAX_DATA_LENGTH;
                    }

                    readlen = transportDevice.read(fingerIndex, tmp, len, TIME_OUT * 2);

                    if (readlen <= 0) {
                        break;
                    }

                    System.arraycopy(tmp, 0, buffer, readsize, readlen);
                    readsize += readlen;
                }

                if (readsize <= 0) {
                    LogHelper.e("Det Image eepron " + fingerIndex + " failed!Reason: Read Failed");
                    throw FingerprintException.DetIMAGEFail(-20009);
                }

                LogHelper.i("ZKFPI_DetImage readsize =" + readsize);
            } catch (BiometricTransportException e) {
                LogHelper.e("Det Image eepron " + fingerIndex + " failed!Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
            }
        }
    }

    private void ReadEEPROM(int fingerIndex, int addr, int size, byte[] data) throws FingerprintException {
        try {
            byte[] buffer = new byte[1];
            // data must hold at least size bytes. The first failed byte stops the loop and the
            // exception is passed on.
            for (int i = 0; i < size; i++) {
                ZKFPI_ReadEeprom(fingerIndex, (byte) (addr + i), buffer);
                data[i] = buffer[0];

            }

        } catch (FingerprintException e) {
            LogHelper.e("ReadEEPROM FAIL");
            throw e;
        }
    }

    private int GetDistortionParam(int fingerIndex) {

        byte[] ptr = new byte[SILKID_DISTORTION_PARAM_LEN];

        try {
            // Returns 1 only when both the distortion and perspective blocks read back and pass
            // their checksums, and any failure returns 0 so the open can retry.
            ReadEEPROM(fingerIndex, SILKID_DISTORTION_PARAM_ADDR, SILKID_DISTORTION_PARAM_LEN, ptr);
        } catch (FingerprintException e) {
            return 0;
        }

        distortionParams.unPacket(ptr);

        if (!distortionParams.checkDataSum()) {
            return 0;
        }

        // the high bits of the stored width carry the image option flags
        deviceParams.invert = (distortionParams.getDstWidth() & 0x1000) >> 12;
        deviceParams.denoise = (distortionParams.getDstWidth() & 0x2000) >> 13;
        deviceParams.flip = (distortionParams.getDstWidth() & 0x4000) >> 14;
        deviceParams.mirror = (distortionParams.getDstWidth() & 0x8000) >> 15;
        // A stored width of 0x9100 gives invert 1, denoise 0, flip 0 and mirror 1, and leaves a
        // width of 0x100, which is 256.
        distortionParams.setDstWidth(distortionParams.getDstWidth() & 0x0FFF);

        ptr = new byte[SILKID_PERSPECTIVE_PARAM_LEN];
        try {
            ReadEEPROM(fingerIndex, SILKID_PERSPECTIVE_PARAM_ADDR, SILKID_PERSPECTIVE_PARAM_LEN, ptr);
        } catch (FingerprintException e) {
            return 0;
        }

        // The perspective corners are later given to SilkidService.correctPerspective in origin
        // mode.
        perspAdjustParams.unPacket(ptr);

        if (!perspAdjustParams.checkDataSum()) {
            return 0;
        }
        return 1;
    }

    /**
     * This block has no checksum, so any successful read returns 1.
     */
    private int GetFakeDetectRectInfo(int fingerIndex) {
        byte[] ptr = new byte[SILKID_FAKE_DETECT_RECT_LEN];
        try {
            ReadEEPROM(fingerIndex, SILKID_FAKE_DETECT_RECT_ADDR, SILKID_FAKE_DETECT_RECT_LEN, ptr);
        } catch (FingerprintException e) {
            return 0;
        }
        fakeDectRect.unPacket(ptr);

        return 1;
    }

    /**
     * Returns 1 only if the block is read and its checksum passes.
     */
    private int GetLEDParameters(int fingerIndex) {

        byte[] ptr = new byte[SILKID_LED_LEN];

        try {
            ReadEEPROM(fingerIndex, SILKID_LED_ADDR, SILKID_LED_LEN, ptr);
        } catch (FingerprintException e) {
            return 0;
        }
        ledCfg.unPacket(ptr);

        if (!ledCfg.checkDataSum()) {
            return 0;
        }

        return 1;
    }

    private int SetLEDParameters(int fingerIndex) throws FingerprintException {
        try {
            // LEDs 0 to 5 get level << 8 plus 1, so level 0x20 sends 0x2001, and a level of 0 or
            // less is skipped. The first failed write skips the remaining LEDs, and the method
            // still returns 1.
            if (ledCfg.getMain1LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 0, (ledCfg.getMain1LED() << 8) + 1);
            if (ledCfg.getMain2LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 1, (ledCfg.getMain2LED() << 8) + 1);

            if (ledCfg.getSide1LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 2, (ledCfg.getSide1LED() << 8) + 1);
            if (ledCfg.getSide2LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 3, (ledCfg.getSide2LED() << 8) + 1);

            if (ledCfg.getAnti1LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 4, (ledCfg.getAnti1LED() << 8) + 1);
            if (ledCfg.getAnti2LED() > 0)
                ZKFPI_SetGPIO(fingerIndex, 5, (ledCfg.getAnti2LED() << 8) + 1);
        } catch (FingerprintException e) {

        }

        return 1;
    }

    private int GetExposureParameters(int fingerIndex) {

        byte[] ptr = new byte[SILKID_EXPOSURE_LEN];

        try {
            ReadEEPROM(fingerIndex, SILKID_EXPOSURE_ADDR, SILKID_EXPOSURE_LEN, ptr);
        } catch (FingerprintException e) {
            return 0;
        }
        exposureParams.unPacket(ptr);

        if (!exposureParams.checkDataSum()) {
            return 0;
        }

        return 1;
    }

    private int SetExposureParameters(int fingerIndex) {

        // Each gain is written to a pair of camera registers, and only when positive. The exposure
        // is split big-endian across registers 0x03 and 0x04. For example, 0x01F4 becomes 0x01
        // then 0xF4. Addresses and values go as unsigned bytes. Write failures are only logged.
        int exposure = exposureParams.getSensorExposure() & 0x0000FFFF;

        if (exposureParams.getSensorRedGain() > 0) {
            ZKFPI_WriteCamera(fingerIndex, 0xa5, (exposureParams.getSensorRedGain() & 0xFF));
            ZKFPI_WriteCamera(fingerIndex, 0xa6, (exposureParams.getSensorRedGain() & 0xFF));
        }

        if (exposureParams.getSensorGreenGain1() > 0) {
            ZKFPI_WriteCamera(fingerIndex, 0xa3, (exposureParams.getSensorGreenGain1() & 0xFF));
            ZKFPI_WriteCamera(fingerIndex, 0xa4, (exposureParams.getSensorGreenGain1() & 0xFF));
        }

        if (exposureParams.getSensorGreenGain2() > 0) {
            ZKFPI_WriteCamera(fingerIndex, 0xa9, (exposureParams.getSensorGreenGain2() & 0xFF));
            ZKFPI_WriteCamera(fingerIndex, 0xaa, (exposureParams.getSensorGreenGain2() & 0xFF));
        }

        if (exposureParams.getSensorBlueGain() > 0) {
            ZKFPI_WriteCamera(fingerIndex, 0xa7, (exposureParams.getSensorBlueGain() & 0xFF));
            ZKFPI_WriteCamera(fingerIndex, 0xa8, (exposureParams.getSensorBlueGain() & 0xFF));
        }

        if (exposure > 0) {
            ZKFPI_WriteCamera(fingerIndex, 0x03, (exposure >> 8) & 0xFF);
            ZKFPI_WriteCamera(fingerIndex, 0x04, exposure & 0x0FF);
        }

        // Always returns 1, because ZKFPI_WriteCamera only logs its failures.
        return 1;
    }

    /**
     * Loads the four EEPROM blocks in order and stops with 0 at the first failure, so the open can
     * retry. In origin mode it then builds the host correction handle from those values.
     */
    private int InitCorrectParam(int fingerIndex) {

        if (GetDistortionParam(fingerIndex) < 1) {
            LogHelper.e("GetDistortionParam fail");
            return 0;
        }

        if (GetFakeDetectRectInfo(fingerIndex) < 1) {
            LogHelper.e("GetFakeDetectRectInfo fail");
            return 0;
        }

        if (GetExposureParameters(fingerIndex) < 1) {
            LogHelper.e("GetExposureParameters fail");
            return 0;
        }

        if (GetLEDParameters(fingerIndex) < 1) {
            LogHelper.e("GetLEDParameters fail");
            return 0;
        }

        // Corrected-mode firmware applies its own correction, so hCorrect stays 0 and later size
        // updates skip the library.
        if (outputMode == MODE_ORIGIN_IMAGE) {
            SilkidService.silkidAntiFakeInit(fakeDectRect.getStripe_Reference_Point_X(),
                    fakeDectRect.getStripe_Reference_Point_Y());
            // The quality, perspective, option, source size, grid and target calls all configure
            // this handle, so they must follow correctInit.
            deviceParams.hCorrect = SilkidService.correctInit();
            SilkidService.correctQuality(deviceParams.hCorrect, deviceParams.correct_quality);

            SilkidService.correctPerspective(deviceParams.hCorrect, perspAdjustParams.getLeft(),
                    perspAdjustParams.getTop(), perspAdjustParams.getRight(), perspAdjustParams.getBottom());

            SilkidService.correctOption(deviceParams.hCorrect, 1, deviceParams.denoise, 1, 0, 0, 0);
            SilkidService.correctSizeorigin(deviceParams.hCorrect, distortionParams.getOrgWidth(),
                    distortionParams.getOrgHeight());
            // The four corner points of the distortion grid are passed in the order left-top,
            // right-top, left-bottom, right-bottom, each as an x and y pair.
            SilkidService.correctGrid(deviceParams.hCorrect, distortionParams.getLeftTopX(),
                    distortionParams.getLeftTopY(), distortionParams.getRightTopX(),
                    distortionParams.getRightTopY(), distortionParams.getLeftBottomX(),
                    distortionParams.getLeftBottomY(), distortionParams.getRightBottomX(),
                    distortionParams.getRightBottomY());
            if (0 != SilkidService.sizeTarget(deviceParams.hCorrect, distortionParams.getDstWidth(),
                    distortionParams.getDstHeight())) {
                // The open retries this whole step, which allocates them again.
                FreeCorrectParam();
                return 0;
            }
        }

        return 1;
    }

    private int FreeCorrectParam() {
        int ret = 1;
        // Frees the handle only in origin mode when one exists, then resets it to 0. A second
        // call, as from close and then destroy, returns 1 without doing anything.
        if ((outputMode == MODE_ORIGIN_IMAGE) && (0 != deviceParams.hCorrect)) {
            ret = SilkidService.correctFree(deviceParams.hCorrect);
            SilkidService.silkidAntiFakeFree();
            deviceParams.hCorrect = 0;
        }
        return ret;
    }

    private int UpdateTargetSize() {
        int ret = -1;
        // Returns 1 only when a handle exists and sizeTarget returns 0. With no handle ret stays
        // -1, so it returns 0.
        if (0 != deviceParams.hCorrect)
            ret = SilkidService.sizeTarget(deviceParams.hCorrect, distortionParams.getDstWidth(), distortionParams.getDstHeight());
        // This uses the undistorted destination size, not the DPI-scaled size that setImageDPI
        // sends.
        if (0 != ret) {
            return 0;
        }
        return 1;
    }

    /**
     * Corrects the raw sensor image into the output image.
     *
     * @param imageIn       image in
     * @param imageOut      image out
     * @return the number of output pixels, or 0 on failure
     */
    private int CorrectFingerImage(byte[] imageIn, byte[] imageOut, int originBufferSize, int originWidth, int originHeight) {
        // DetectFinger passes the output width and height and their product as the buffer size, so
        // the check passes and the result is that product.
        int srcPixelCount = originWidth * originHeight;

        if (originBufferSize < srcPixelCount) {
            return 0;
        }
        // When bUniform is 1, uniform correction with CorrectUniformBlack is applied to the handle
        // before the image is corrected.
        if (deviceParams.bUniform == 1) {
            SilkidService.correctUniform(deviceParams.hCorrect, deviceParams.CorrectUniformBlack, null);
        }
        if (0 > SilkidService.correctImage(deviceParams.hCorrect, imageIn, imageOut)) {
            return 0;
        }

        return srcPixelCount;
    }

    private void DetectFinger(int fingerIndex, byte[] data, int output_width, int output_height, int imageType) throws FingerprintException {
        try {

            byte status[] = new byte[1];
            status[0] = 0;
            int stds[] = new int[4];
            long st_ticks = 0;
            // In origin automatic mode, a finger still below the quality threshold more than 2000
            // ms after detection sends the loop back to mode 0 with the LEDs off.
            int expireTicks = 2000;
            int qualityCheck = 0;
            int mode = 0;
            int outSize = 0;

            // The number of output pixels. It sizes correctedImage and is the length the
            // corrected-mode reads ask for.
            int image_size = (output_width * output_height);

            byte[] correctedImage = new byte[image_size];
            int fflevel = ANTI_FAKE_LEVEL_HIGH;
            int quality = 0;

            // A level outside 0 to 2 falls back to the high level of 2.
            if( (deviceParams.AntiFakeLevel<0) || (deviceParams.AntiFakeLevel>2) )
                fflevel = ANTI_FAKE_LEVEL_HIGH;
            else
                fflevel = deviceParams.AntiFakeLevel;

            // keeps looping only while a capture sequence is in progress
            do {
                if (SENSOR_CAPTURE_MODE_AUTO == imageType) {
                    if (MODE_CORRECT_IMAGE == outputMode) {
                        // In corrected automatic mode the firmware detects the finger and returns
                        // the finished image in one pass, because mode stays 0.
                        ZKFPI_DetImage(fingerIndex, data, image_size);

                        if (0 < deviceParams.checkFakeFunOn) {
                            byte tmp_data[] = new byte[24];
                            FakeAntiData anti_data = new FakeAntiData();

                            ZKFPI_GetGPIO(fingerIndex, (byte) (GET_ANTI_FAKE), tmp_data, 24);

                            anti_data.UnPacket(tmp_data);

                            // 0xFFFFFFE7 is all ones with bits 3 and 4 clear. Status bit 2 goes to
                            // bit 4 and status bit 3 to bit 3, so status 0x04 gives 0xFFFFFFF7 and
                            // 0x08 gives 0xFFFFFFEF.
                            deviceParams.FingerFakeStatus = 0xFFFFFFE7;
                            deviceParams.FingerFakeStatus |= (((anti_data.getStatus() & 0x3F) >> 2) & 0x01) << 4;
                            deviceParams.FingerFakeStatus |= (((anti_data.getStatus() & 0x3F) >> 3) & 0x01) << 3;
                        }

                        outSize = image_size;
                    } else {
                        // Origin automatic capture is a state machine: 0 polls for a finger, 1
                        // reads frames until the quality passes, 2 checks for a fake finger, and 3
                        // copies out the image and switches the LEDs off.
                        switch (mode) {
                            case 0:
                                ZKFPI_GetGPIO(fingerIndex, (byte) (REG_STATE), status, 1);
                                // With no finger, mode stays 0, so the loop exits with outSize 0
                                // and the call ends in the -20006 failure rather than waiting.
                                if (0 == status[0]) {
                                    outSize = 0;
                                    mode = 0;
                                } else {
                                    ZKFPI_SetGPIO(fingerIndex, REG_LED, OPEN_MAIN_LED);

                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    deviceParams.FingerFakeStatus = 0x0;
                                    st_ticks = System.currentTimeMillis();
                                    mode = 1;
                                }
                                break;
                            case 1:
                                //get finger image
                                ZKFPI_GetImage(fingerIndex, data, CMOS_WIDTH * CMOS_HEIGHT);

                                // The four block scores are computed only when fake checking is
                                // on, and otherwise they stay 0 and the block check below is
                                // skipped.
                                if (0 < deviceParams.checkFakeFunOn) {
                                    SilkidService.silkidComputeMainFIQEx(deviceParams.hCorrect, data, distortionParams.getOrgWidth(), distortionParams.getOrgHeight(),
                                            distortionParams.getDstWidth(), distortionParams.getDstHeight(), stds);
                                }
                                quality = SilkidService.silkidComputeMainFIQ(data, CMOS_WIDTH, CMOS_HEIGHT);

                                qualityCheck = check_quality(quality, (int) (System.currentTimeMillis() - st_ticks));

                                LogHelper.i("check_quality quality=" + quality + ",ret=" + qualityCheck);

                                LogHelper.i("std[0]:" + stds[0] + ",std[1]:" + stds[1] + ",std[2]:" + stds[2] + ",std[3]:" + stds[3]);
                                // With fake checking on, any block score below 10 fails the frame,
                                // even when the overall quality passes.
                                if ((0 < deviceParams.checkFakeFunOn) && ((stds[0] < BLOCK_SCORE_MIN) || (stds[1] < BLOCK_SCORE_MIN) ||
                                        (stds[2] < BLOCK_SCORE_MIN) || (stds[3] < BLOCK_SCORE_MIN)) ) {
                                    qualityCheck = 0;
                                }

                                // A failed frame within 2000 ms of detection leaves mode at 1, so
                                // another frame is read. Past that time the loop exits with
                                // outSize 0.
                                if (1 != qualityCheck) {
                                    if ((int) (System.currentTimeMillis() - st_ticks) > expireTicks) {
                                        mode = 0;

                                        ZKFPI_SetGPIO(fingerIndex, REG_LED, CLOSE_ALL_LED);
                                        outSize = 0;
                                    }
                                } else {
                                    deviceParams.lastNFIQ = quality;
                                    lastQuality = quality;
                                    // The frame just taken under the main LED is passed to
                                    // anti-fake with flag 1, before smoothing changes data, and
                                    // the fake LED is switched on for the next frame.
                                    if (0 < deviceParams.checkFakeFunOn) {
                                        ZKFPI_SetGPIO(fingerIndex, REG_LED, OPEN_FAKE_LED);
                                        SilkidService.silkidAntiFakeSetImage(data, CMOS_WIDTH, CMOS_HEIGHT, 1);
                                    }

                                    SilkidService.silkidBayerSmoothWithGreenOnly(data, CMOS_WIDTH, CMOS_HEIGHT);

                                    // correctedImage holds the corrected image from here until mode 3 copies
                                    // it into data. Mode 2 overwrites data with fresh sensor
                                    // frames, so the copy must wait until mode 3.
                                    outSize = CorrectFingerImage(data, correctedImage, image_size, output_width, output_height);
                                    mode = 2;
                                }
                                break;
                            case 2:
                                //check fake finger
                                if (0 < deviceParams.checkFakeFunOn) {
                                    int[] faking_dec = new int[1];
                                    // This frame is taken under the fake LED, and the main LED is
                                    // then switched back on for the quality re-check below.
                                    ZKFPI_GetImage(fingerIndex, data, CMOS_WIDTH * CMOS_HEIGHT);
                                    ZKFPI_SetGPIO(fingerIndex, REG_LED, OPEN_MAIN_LED);
                                    int fakeResult = SilkidService.silkidAntiFakeSetImage(data, CMOS_WIDTH, CMOS_HEIGHT, 0);
                                    // The status is set from the library only for a positive
                                    // result. If the re-check quality then fails, the status
                                    // becomes 0.
                                    if (0 < fakeResult) {
                                        SilkidService.silkidAntiFakeGetStatus(faking_dec, fflevel);
                                        deviceParams.FingerFakeStatus = faking_dec[0];
                                        ZKFPI_GetImage(fingerIndex, data, CMOS_WIDTH * CMOS_HEIGHT);
                                        quality = SilkidService.silkidComputeMainFIQ(data, CMOS_WIDTH, CMOS_HEIGHT);

                                        qualityCheck = check_quality(quality, (int) (System.currentTimeMillis() - st_ticks));

                                        LogHelper.i("check_quality quality 2=" + quality + ",ret=" + qualityCheck);
                                        if (0 == qualityCheck) {
                                            deviceParams.FingerFakeStatus = 0;
                                        }
                                    }
                                }
                                mode = 3;
                                break;
                            case 3:
                                // Copies outSize bytes, which is 0 if correction failed. The call
                                // then still ends in the -20006 failure after the LEDs are
                                // switched off.
                                System.arraycopy(correctedImage, 0, data, 0, outSize);
                                ZKFPI_SetGPIO(fingerIndex, REG_LED, CLOSE_ALL_LED);
                                mode = 0;
                                break;
                        }
                    }
                } else {
                    // Stream mode takes one pass: a direct read of the output size in corrected
                    // mode, or a full frame that is smoothed and corrected on the host in origin
                    // mode.
                    if (MODE_CORRECT_IMAGE == outputMode) {
                        ZKFPI_GetImage(fingerIndex, data, image_size);
                        outSize = image_size;
                    } else {
                        ZKFPI_GetImage(fingerIndex, data, CMOS_WIDTH * CMOS_HEIGHT);
                        quality = SilkidService.silkidComputeMainFIQ(data, CMOS_WIDTH, CMOS_HEIGHT);

                        deviceParams.lastNFIQ = quality;
                        lastQuality = quality;

                        SilkidService.silkidBayerSmoothWithGreenOnly(data, CMOS_WIDTH, CMOS_HEIGHT);
                        outSize = CorrectFingerImage(data, correctedImage, image_size, output_width, output_height);
                        System.arraycopy(correctedImage, 0, data, 0, outSize);
                        mode = 0;
                    }
                }
            } while (mode > 0);

            // The -20006 failure is caught just below like every other failure and comes out as
            // DetIMAGEFail with the same internal code.
            if (outSize <= 0) {
                throw FingerprintException.GetIMAGEFail(-20006);
            }
        } catch (FingerprintException e) {
            LogHelper.e("DetectFinger " + fingerIndex + " failed!Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
        }
    }

    /**
     * Little-endian 16-bit read: bytes 0x2C and 0x01 give 300. A null buffer or one with fewer
     * than start + 2 bytes gives 0.
     */
    public static int byteArray2Short(byte[] buffer, int start) {
        if (buffer == null) {
            return 0;
        }
        if (buffer.length < start + 2) {
            return 0;
        }
        return (buffer[0 + start] & 0xFF) + ((buffer[1 + start] << 8) & 0xFF00);
    }

    /**
     * Little-endian 32-bit read: {0x01, 0x00, 0x00, 0x00} gives 1, and a top byte of 0xFF gives a
     * negative int. A null or short buffer gives 0.
     */
    public static int byteArray2Int(byte[] buffer, int start) {
        if (buffer == null) {
            return 0;
        }
        if (buffer.length < start + 4) {
            return 0;
        }

        return 0
                + (buffer[0 + start] & 0xFF)
                + ((buffer[1 + start] << 8) & 0xFF00)
                + ((buffer[2 + start] << 16) & 0xFF0000)
                + ((buffer[3 + start] << 24) & 0xFF000000);
    }

    /**
     * Sends 16 zero bytes with CMD_ENCRYPT and then reads the reply for up to 1000 ms. It returns
     * true only when more than 4 bytes arrive and the first four decode to 0. A transport failure
     * returns false.
     */
    private boolean ZKFPI_Handeshake(int fingerIndex) {
        byte[] data = new byte[16];
        boolean ret = false;
        try {
            transportDevice.controlEx(fingerIndex, REQUEST_TYPE_OUT, CMD_ENCRYPT, 0, 0, data, data.length, TIME_OUT);
            byte[] tmp = new byte[MAX_DATA_LENGTH];

            int readlen = transportDevice.read(fingerIndex, tmp, MAX_DATA_LENGTH, 1000);

            if (readlen <= 4)
                return false;

            ret = (0 == byteArray2Int(tmp, 0));
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns 0 only for scores below 100 and 1 for anything else, so 99 gives 0 while 150 and 300
     * give 1.
     */
    private int check_quality(int score, int elapse) {
        if( score>= QUALITY_LEVEL_HIGH  )
            return 1;
        if( (score< QUALITY_LEVEL_MIDDLE) && (score< QUALITY_LEVEL_LOW) )
            return 0;
        return 1;
    }

    /**
     * Little-endian 32-bit write, the reverse of byteArray2Int, so 0x01F4 gives {0xF4, 0x01, 0x00,
     * 0x00}.
     */
    public static byte[] int2ByteArray(int value) {
        byte[] ret = new byte[4];

        ret[0] = (byte) (value & 0x0FF);
        ret[1] = (byte) ((0xFF00 & value) >> 8);
        ret[2] = (byte) ((0xFF0000 & value) >> 16);
        ret[3] = (byte) ((0xFF000000 & value) >> 24);

        return ret;
    }

    /**
     * Registered with FingerprintService in tryOpenDevice and removed in close or destroy, and it
     * lets the library send sensor checks back to this reader.
     */
    class ZKFPCallBack implements FingerprintService.CBInterface {
        FingerprintSensor fingerprintSensor = null;

        ZKFPCallBack(FingerprintSensor sensor) {
            fingerprintSensor = sensor;
        }

        @Override
        public int CheckSensor(int actionID) {
            LogHelper.d("ZKFPCallBack checksensor, code=" + actionID);
            // Every check goes to transport index 0, and -1 comes back if the request fails.
            int ret = fingerprintSensor.ZKFPI_CheckSensor(0, actionID);
            LogHelper.d("ZKFPCallBack checksensor, ret=" + ret);
            return ret;
        }
    }

}
