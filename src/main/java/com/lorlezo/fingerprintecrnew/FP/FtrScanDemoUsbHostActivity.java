/*
 * Opens reader index 0 through the quanetia sensor factory, registers a capture listener and
 * starts capturing as soon as the screen is created. The first good image becomes a greyscale
 * bitmap; the capture is then stopped and closed, and the bitmap is returned as the result on the
 * UI thread. stop is the one place that ends capture. Because it is synchronized and guarded by
 * the capturing flag, captureOK and onDestroy can both call it, and the reader is stopped and
 * closed at most once.
 */
package com.lorlezo.fingerprintecrnew.FP;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.R;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintFactory;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads one finger with the USB reader and returns it to FingerPrint as the "bitmap" extra.
 * Errors are shown in tvStatus and the screen stays open.
 */
public class FtrScanDemoUsbHostActivity extends AppCompatActivity {

    /**
     * VID and PID are the only params handed to the sensor factory.
     */
    private static final int VID = 6997;
    private static final int PID = 292;

    private TextView tvStatus;
    private FingerprintSensor fingerprintSensor;
    /**
     * True from startCapture until the capture is stopped, so onDestroy knows whether to stop it.
     */
    private volatile boolean capturing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftr_scan);
        tvStatus = findViewById(R.id.tvStatus);

        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", VID);
        params.put("param.key.pid", PID);
        // The factory call sits outside the try. Only open, the listener registration and
        // startCapture are covered by the FingerprintException handler.
        fingerprintSensor = FingerprintFactory.createFingerprintSensor(this, TransportType.USB, params);
        try {
            fingerprintSensor.open(0);
            fingerprintSensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
                // Both callbacks arrive on the capture thread.
                @Override
                public void captureOK(byte[] fpImage) {
                    // Rendering uses the image width and height the sensor reports, applied to the
                    // raw bytes in fpImage.
                    final Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(fpImage,
                            fingerprintSensor.getImageWidth(), fingerprintSensor.getImageHeight());
                    // Stopping here, on the capture thread, releases the reader before the result
                    // is posted to the UI thread. The later stop in onDestroy then sees capturing
                    // false and returns.
                    stop();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap travels as a Parcelable extra, so its size counts toward
                            // the result intent's extras.
                            setResult(RESULT_OK, new Intent().putExtra("bitmap", bitmap));
                            finish();
                        }
                    });
                }

                @Override
                public void captureError(final FingerprintException e) {
                    // captureError does not call stop, so capturing stays true and onDestroy is
                    // what ends the capture.
                    showError(e);
                }
            });
            fingerprintSensor.startCapture(0);
            // The flag is set only after startCapture returns. If any call above throws, it stays
            // false and stop returns at once.
            capturing = true;
            tvStatus.setText("Хуруугаа уншигч дээр тавина уу");
        } catch (FingerprintException e) {
            showError(e);
        }
    }

    /**
     * synchronized together with the check-and-clear of capturing lets the stop-and-close sequence
     * run once, even when the capture thread and the UI thread call it at the same time.
     */
    private synchronized void stop() {
        if (!capturing) {
            return;
        }
        capturing = false;
        try {
            fingerprintSensor.stopCapture(0);
            fingerprintSensor.close(0);
        } catch (FingerprintException e) {
            // capturing is already false at this point, so a failed stop or close is not tried
            // again.
            showError(e);
        }
    }

    /**
     * Posts to the UI thread, so it works from the capture thread and from onCreate alike; each
     * call replaces the previous message.
     */
    private void showError(final FingerprintException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatus.setText("Алдаа: " + e.getMessage() + " (" + e.getErrorCode() + ")");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving before a finger was read releases the reader for the next scan.
        stop();
        super.onDestroy();
    }
}
