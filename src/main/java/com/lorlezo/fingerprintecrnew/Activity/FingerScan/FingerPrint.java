/*
 * Runs the fingerprint check screen. Pressing Done on the register field asks for USB permission
 * for a sensor with the VID/PID ids and creates a sensor object. It then checks the register with
 * the server and, only if that passes, checks the signature data. A success reveals the scan and
 * send buttons. Either scan activity returns a bitmap through onActivityResult, and isNew records
 * which one was last used. Send encodes that bitmap as Base64 JPEG and posts it with the saved and
 * typed registers. The reply either appears as a toast or opens Information.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.Activity.ChooseScreen;
import com.lorlezo.fingerprintecrnew.FP.FtrScanDemoUsbHostActivity;
import com.lorlezo.fingerprintecrnew.Model.FingerResult;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprintreader.FingerprintFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FingerPrint extends AppCompatActivity {
    private EditText register;
    private ImageView fingerImg, scanBtn, scanBtnNew, sendBtn, registrClear, backBtn;
    private SharedPreferences.Editor loginPrefsEditor;
    private TextView tvMessage;
    /**
     * fingerStr holds the Base64 JPEG built by encodeFinger. reg and id come from loginPrefs in
     * onCreate, and id is forwarded to Information.
     */
    private String fingerStr, reg, id;
    private byte[] img;
    /**
     * finger is filled by the Scan result and bitmap by the FtrScanDemoUsbHostActivity result.
     * isNew says which of the two encodeFinger reads.
     */
    private Bitmap finger, bitmap;
    private View progressBar;
    /**
     * Request codes that onActivityResult uses to tell the two scanner activities apart.
     */
    private static final int SCAN_FINGER = 0;
    private static final int SCAN_FINGER_NEW = 247;
    /**
     * The same action string is used for the permission PendingIntent and for the receiver filter,
     * so the grant result reaches mUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.quanetia.silkiddemo.USB_PERMISSION";

    /**
     * VID and PID serve twice: to pick the attached device in InitDevice and as the vid/pid
     * parameters for the sensor factory.
     */
    private static final int VID = 6997;
    private static final int PID = 292;
    private boolean isNew = false;
    /**
     * Replaced by a newly created sensor on every Done in the register field.
     */
    private FingerprintSensor fingerprintSensor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);
        SharedPreferences sharedPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        this.loginPrefsEditor = sharedPreferences.edit();
        this.register = findViewById(R.id.register);
        this.fingerImg = findViewById(R.id.fingerImg);
        this.registrClear = findViewById(R.id.registrClear);
        this.scanBtn = findViewById(R.id.scanBtn);
        this.tvMessage = findViewById(R.id.tvMessage);
        this.sendBtn = findViewById(R.id.sendBtn);
        this.scanBtnNew = findViewById(R.id.scanBtnNew);
        this.backBtn = findViewById(R.id.backBtn);
        this.progressBar = findViewById(R.id.progress_bar);


        // A missing key yields an empty string, so id or reg can be empty on later requests.
        this.id = sharedPreferences.getString("userID", "");
        this.reg = sharedPreferences.getString("register","");
        System.out.println("registerEmployee = " + reg);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FingerPrint.this,ChooseScreen.class));
                finish();
            }
        });

        this.register.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            // Keeps the clear button in step with the text: typing one character shows it, and
            // deleting back to zero hides it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (register.getText().length() > 0) {
                    registrClear.setVisibility(View.VISIBLE);

                }
                else {
                    registrClear.setVisibility(View.GONE);
                }
            }
        });

        registrClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires onTextChanged, which hides the button too. The
                // explicit GONE gives the same result.
                register.setText("");
                registrClear.setVisibility(View.GONE);
            }
        });

        this.register.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The USB permission request and the sensor
                // creation both run on every Done, before the register check.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((InputMethodManager) FingerPrint.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(FingerPrint.this.getCurrentFocus().getWindowToken(), 0);
                    InitDevice();
                    startFingerprintSensor();
                    // The server check runs on the typed text even if it is empty. The scan and
                    // send buttons check for emptiness themselves.
                    checkRegisterData(FingerPrint.this.register.getText().toString());
                }
                // Returning false leaves the editor's default Done handling in place after this
                // work.
                return false;
            }
        });


        this.scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both scan buttons and the send button refuse to act while the register field is
                // empty. They only show a toast in that case.
                if (register.getText().length() == 0) {
                    Toast.makeText(FingerPrint.this, "Та Регистрийн дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(FingerPrint.this, Scan.class);
                    startActivityForResult(intent, SCAN_FINGER);
                }
            }
        });

        this.scanBtnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (register.getText().length() == 0) {
                    Toast.makeText(FingerPrint.this, "Та Регистрийн дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(FingerPrint.this, FtrScanDemoUsbHostActivity.class);
                    startActivityForResult(intent, SCAN_FINGER_NEW);
                }
            }
        });


        this.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (register.getText().length() == 0) {
                    Toast.makeText(FingerPrint.this, "Та Регистрийн дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else {
                    // A null drawable means neither scanner has returned an image yet.
                    if (fingerImg.getDrawable() == null) {
                        Toast.makeText(FingerPrint.this, "Та Хурууны хээгээ уншуулна уу.", Toast.LENGTH_SHORT).show();
                    } else {
                        // encodeFinger always returns true, so sendData follows whenever an image
                        // is present.
                        if (encodeFinger()) {
                            sendData();
                        }
                    }
                }
            }
        });
    }

    /**
     * First step of the Done chain: the progress bar shows until the reply arrives. Only a reply
     * containing the expected word moves on to checkSignatureData, and anything else shows a
     * toast.
     */
    public void checkRegisterData(final String register) {
        progressBar.setVisibility(View.VISIBLE);
        FingerRequest.checkRegister(new FingerRequest.FingerRequestEvent<String>(){
            @Override
            public void onSuccess(final String response) {
                progressBar.setVisibility(View.GONE);
                if (response.contains("амжилттай")) {
                    checkSignatureData(register);
                } else {
                    Toast.makeText(FingerPrint.this, "\"РД улсын бүртгэлийн санд байхгүй байна.", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(SkyRequestError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FingerPrint.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, this,register);
    }

    /**
     * Second step of the chain. Any successful reply makes the send and both scan buttons visible,
     * whatever its content, while an error only shows its message.
     */
    public void checkSignatureData(final String register) {
        progressBar.setVisibility(View.VISIBLE);
        FingerRequest.checkSignatureData(new FingerRequest.FingerRequestEvent<String>(){
            @Override
            public void onSuccess(final String response) {
                progressBar.setVisibility(View.GONE);
                sendBtn.setVisibility(View.VISIBLE);
                scanBtn.setVisibility(View.VISIBLE);
                scanBtnNew.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError(SkyRequestError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FingerPrint.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, this,register);
    }

    private void startFingerprintSensor() {
        // Sets the biometric library's log output to verbose before the sensor is built.
        LogHelper.setLevel(Log.VERBOSE);
        // The raw map carries the device ids under the library's vid and pid keys. These keys must
        // match what createFingerprintSensor reads.
        Map fingerprintParams = new HashMap();
        //set vid
        fingerprintParams.put("param.key.vid", VID);
        //set pid
        fingerprintParams.put("param.key.pid", PID);
        fingerprintSensor = FingerprintFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
    }

    /**
     * Registers mUsbReceiver on the application context and asks for permission only for an
     * attached device whose ids equal VID and PID. A device that already has permission gets no
     * request. onDestroy unregisters the receiver.
     */
    private void InitDevice() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        Context context = getApplicationContext();
        // The receiver is registered on the application context, so it stays registered until
        // onDestroy, even if the activity is gone.
        context.registerReceiver(mUsbReceiver, filter);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Only an exact vendor and product match is considered. Other attached USB devices are
            // skipped.
            if (device.getVendorId() == VID && device.getProductId() == PID) {
                if (!usbManager.hasPermission(device)) {
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                }
            }
        }
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The grant result is only logged. The sensor is created right after InitDevice,
                // without waiting for this callback.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogHelper.i("have permission!");
                    } else {
                        LogHelper.e("not permission!");
                    }
                }
            }
        }
    };

    /**
     * The toolbar home item goes to ChooseScreen and finishes this screen, as backBtn does. Other
     * items fall through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                startActivity(new Intent(this,ChooseScreen.class));
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The system back also leads to ChooseScreen rather than to whatever screen was below this
        // one.
        super.onBackPressed();
        startActivity(new Intent(this,ChooseScreen.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each Done registers mUsbReceiver again; one unregister removes all of them. Without a
        // Done there is nothing to unregister.
        try {
            getApplicationContext().unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException notRegistered) {
            LogHelper.d("usb receiver was not registered");
        }
        super.onDestroy();
    }
    /**
     * reg is the register saved at login, register's text is the number typed on this screen, and
     * fingerStr must already be set by encodeFinger.
     */
    public void sendData() {
        // The progress bar stays visible until either callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        FingerRequest.sendFingerPrintData(new FingerRequest.FingerRequestEvent<FingerResult>() {
            @Override
            public void onSuccess(FingerResult response) {
                progressBar.setVisibility(View.GONE);

                System.out.println("gerhur = " + response.getHur());

                // A non-empty hur is treated as a server message and shown after unescape. An
                // empty hur means success and opens Information with the person's fields.
                if(response.getHur().length() > 0){
                    Toast.makeText(FingerPrint.this, unescape(response.getHur()), Toast.LENGTH_SHORT).show();
                }
                else {

                    Intent intent = new Intent(FingerPrint.this, Information.class);

                    intent.putExtra("lastname", response.getLastname());
                    intent.putExtra("firstname", response.getFirstname());
                    intent.putExtra("birthDateAsText", response.getBirthDateAsText());
                    intent.putExtra("birthPlace", response.getBirthPlace());
                    intent.putExtra("civilId", response.getCivilId());
                    intent.putExtra("gender", response.getGender());
                    intent.putExtra("nationality", response.getNationality());
                    intent.putExtra("passportExpireDate", response.getPassportExpireDate());
                    intent.putExtra("passportIssueDate", response.getPassportIssueDate());
                    intent.putExtra("regnum", response.getRegnum());
                    intent.putExtra("surname", response.getSurname());
                    intent.putExtra("image", response.getImage());
                    // id is the logged-in userID from preferences, not a value from the response.
                    intent.putExtra("id", id);
                    intent.putExtra("address", response.getAddress());
                    startActivity(intent);
                }

            }

            @Override
            public void onError(SkyRequestError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FingerPrint.this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }, this, reg, register.getText().toString(), fingerStr);
    }

    /**
     * Picks the bitmap from the scanner used most recently. It overwrites fingerStr on every send.
     */
    public boolean encodeFinger() {
        if (isNew) {
            this.fingerStr = convertToBase64(bitmap);
        } else {
            this.fingerStr = convertToBase64(finger);
        }
        return true;
    }

    public String convertToBase64(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        //bitmap image
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        // The byte array is taken right after the first compress, so it holds exactly that one
        // JPEG.
        byte[] byteArray = stream.toByteArray();

        System.out.println("bytearray" + bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream));

        // Base64.DEFAULT wraps the output with line breaks. The server receives the string with
        // those breaks.
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_FINGER:
                // On cancel, nothing changes and any earlier capture
                // stays on screen.
                if (resultCode == RESULT_OK) {
                    // A missing status defaults to -1, which takes the error branch and shows the
                    // errorMessage extra.
                    int status = data.getIntExtra("status", -1);
                    if (status == 0) {
                        tvMessage.setText("Fingerprint captured");
                        finger = data.getParcelableExtra("img");
                        fingerImg.setImageBitmap(finger);
                        // Clearing isNew makes encodeFinger send this Scan bitmap instead of an
                        // older scanner bitmap.
                        isNew = false;
                    } else {
                        String msg = data.getStringExtra("errorMessage");
                        tvMessage.setText("-- Error: " + msg + " --");
                    }
                    return;
                }
                return;
            case SCAN_FINGER_NEW:
                if (resultCode == RESULT_OK) {
                    // This path reads the "bitmap" extra without a status check, and it sets isNew
                    // so encodeFinger sends this bitmap.
                    bitmap = data.getParcelableExtra("bitmap");
                    fingerImg.setImageBitmap(bitmap);
                    isNew = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    String unescape(String str) {
        int length = str.length();
        char c;
        char decoded;
        // The output is never longer than the input, so the input length is enough initial
        // capacity.
        StringBuffer result = new StringBuffer(length);
        for (int pos = 0; pos < length; ) {
            c = str.charAt(pos++);
            decoded = c;
            if (c == '\\' && pos < length) {
                char escaped = str.charAt(pos++);
                if (escaped == 'u') {
                    decoded = (char) Integer.parseInt(
                            str.substring(pos, pos + 4), 16);

                    // Skips the four hex digits just parsed, so the loop resumes after the escape.
                    pos += 4;
                } else {
                    decoded = escaped;
                }
            }
            result.append(decoded);
        }

        return result.toString();
    }
}
