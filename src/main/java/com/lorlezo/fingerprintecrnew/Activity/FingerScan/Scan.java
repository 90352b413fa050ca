/*
 * onCreate wires the back button; InitDevice then registers the USB receiver and requests
 * permission, and startFingerprintSensor builds the QuaneTia sensor. The read itself begins in
 * onStart. Fingerprint reports progress to updateHandler, which turns status codes into status
 * text, and its final outcome to printHandler, which builds the result intent and finishes. The
 * back button, back key and home item each set RESULT_CANCELED, turn the reader off and finish,
 * and onStop turns the reader off as well.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import asia.kanopi.fingerscan.Fingerprint;

import com.lorlezo.fingerprintecrnew.R;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads one fingerprint through Fingerprint and returns the outcome to the caller with setResult.
 * It also asks for USB permission for the device matching VID and PID and creates a QuaneTia sensor
 * for it.
 */
public class Scan extends AppCompatActivity {
    /**
     * Тухайн машин дээр бичилт зөвшөөрөл өгөх үйлдэлүүд
     */
    private final String ACTION_USB_PERMISSION = "com.quanetia.silkiddemo.USB_PERMISSION";
    /**
     * Бичилтэнд хэрэглэгдэх оролтуудыг бэлдэж байна
     */
    private boolean bstart = false;
    private boolean isRegister = false;
    private int uid = 1;
    private byte[][] regtemparray = new byte[3][2048]; //Бүртгэж байгаа хурууны шинжилгээг хадгалах
    private int enrollidx = 0;
    private byte[] lastRegTemp = new byte[2048];
    private FingerprintSensor fingerprintSensor = null;
    /**
     * InitDevice compares these ids with each attached USB device's vendor and product id.
     */
    private static final int VID = 6997;
    private static final int PID = 292;

    private TextView tvStatus, tvError, newError;
    private ImageView imageView;

    /**
     * Created in onCreate before onStart calls scan on it.
     */
    private Fingerprint fingerprint;

    private ImageView backBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        fingerprint = new Fingerprint();

        tvStatus = findViewById(R.id.tvStatus);
        tvError = findViewById(R.id.tvError);

        backBtn = findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns RESULT_CANCELED with no intent, and the reader is switched
                // off before the activity goes.
                setResult(RESULT_CANCELED);
                fingerprint.turnOffReader();
                finish();

            }
        });

        // InitDevice only asks for USB permission and returns at once; startFingerprintSensor then
        // builds the sensor without waiting for the permission broadcast.
        InitDevice();
        startFingerprintSensor();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        fingerprint.turnOffReader();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                fingerprint.turnOffReader();
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // A scan starts on every onStart, before super.onStart, and onStop turns the reader off.
        // Coming back from the background therefore begins a fresh read with the same two
        // handlers.
        fingerprint.scan(this, printHandler, updateHandler);
        super.onStart();
    }

    @Override
    protected void onStop() {
        fingerprint.turnOffReader();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // InitDevice registered the receiver on the application context once, in onCreate.
        getApplicationContext().unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    private void startFingerprintSensor() {
        // Verbose logging for the QuaneTia library, then a parameter map keyed by "param.key.vid"
        // and "param.key.pid" that selects the USB device for the sensor.
        LogHelper.setLevel(Log.VERBOSE);
        Map<String, Object> fingerprintParams = new HashMap<>();
        fingerprintParams.put("param.key.vid", VID);
        fingerprintParams.put("param.key.pid", PID);
        fingerprintSensor = FingerprintFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
    }

    /**
     * Progress messages from Fingerprint, where the int "status" in the message data picks the
     * text. Both handlers run on the main looper, so they can update the views directly.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            int status = msg.getData().getInt("status");
            // Cleared first so an error from an earlier message does not stay on screen under a
            // new status.
            tvError.setText("");
            switch (status) {
                case 0:
                    tvStatus.setText("Хурууны хээ амжилттай уншлаа");
                    break;
                case 1:
                    tvStatus.setText("Setting up reader");
                    break;
                case 2:
                    tvStatus.setText("хуруугаа уншуулна уу");
                    break;
                case 3:
                    tvStatus.setText("Хуруу уншлаа");
                    break;
                case 4:
                    tvStatus.setText("хээ илгээж байна");
                    break;
                case 5:
                    tvStatus.setText("уншигч аслаа");
                    break;
                case 6:
                    tvStatus.setText("хээ уншуулж дуусав");
                    break;
                case 7:
                    tvStatus.setText("Уншигч унтарлаа");
                    break;
                case -1:
                    tvStatus.setText("Алдаа");
                    tvError.setText(msg.getData().getString("errorMessage"));
                    break;
                // An unknown code is shown as its number, so status 9 shows "9", together with any
                // errorMessage.
                default:
                    tvStatus.setText(String.valueOf(status));
                    tvError.setText(msg.getData().getString("errorMessage"));
                    break;
            }
        }
    };

    /**
     * Final result from Fingerprint; the activity finishes whatever the status.
     */
    Handler printHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            int status = msg.getData().getInt("status");

            final Intent returnIntent = new Intent();
            returnIntent.putExtra("status", status);

            // Status 0 carries the scanned image as bytes under "img", which are decoded here into
            // a Bitmap and put into the intent as a Parcelable. Other statuses carry only
            // errorMessage.
            if (status == 0) {
                byte[] imgBytes = msg.getData().getByteArray("img");
                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                returnIntent.putExtra("img", bmp);
            } else {
                returnIntent.putExtra("errorMessage", msg.getData().getString("errorMessage"));
            }


            // RESULT_OK is set on success and failure alike, so the caller must check the "status"
            // extra, where 0 means an image is present.
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    /*
     * Тухайн машинд өгөгдөл авах тохиргоотой холбогдоно (Бичилт авах)
     */
    private void InitDevice() {
        // Goes through every attached USB device and asks for permission only for one whose ids
        // equal VID and PID and that lacks permission. The user's answer arrives later as an
        // ACTION_USB_PERMISSION broadcast to mUsbReceiver.
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        Context context = this.getApplicationContext();
        // The receiver is registered on the application context, not on this activity, and
        // onDestroy unregisters it.
        context.registerReceiver(mUsbReceiver, filter);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Collection<UsbDevice> collection = deviceList.values();
        Iterator<UsbDevice> iterator = collection.iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            int deviceVid = device.getVendorId();
            int devicePid = device.getProductId();
            if (deviceVid == VID && devicePid == PID) {
                if (!manager.hasPermission(device)) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    manager.requestPermission(device, pendingIntent);
                }
            }
        }
    }

    /**
     * Acts only on ACTION_USB_PERMISSION and just logs whether EXTRA_PERMISSION_GRANTED was true,
     * defaulting to false. It does not start the sensor or the scan.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (result) {
                        LogHelper.i("have permission!");
                    } else {
                        LogHelper.e("not permission!");
                    }
                }
            }
        }
    };
}
