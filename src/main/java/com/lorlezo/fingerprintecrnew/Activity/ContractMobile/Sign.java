/*
 * Runs the contract-signing screen. It loads a contract's HTML from FingerRequest.getGeree into a
 * WebView, swaps the dash and underscore runs in that HTML for signature images, prints the signed
 * page to a PDF and uploads the PDF with photo files in a multipart POST. Signatures arrive as
 * intent extras, so onCreate picks the loader: getGereeWithSignature when an "image" extra is
 * present, and getGereeWithSignatureStaff when "imageStaff" is. The fields userSign, ezemshihSign
 * and staffSign, together with isEzemshih, record which signatures the page holds, and pdf() and
 * the insertImage button check them before going on. Photos come back through onActivityResult,
 * which calls pdf(); savePdf writes the file and starts Upload, whose success restarts the screen
 * empty. After each signing loader and after an upload that succeeds, getSpsList fetches contract
 * fields and then has sendLog report the step label.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lorlezo.fingerprintecrnew.Activity.ChooseScreen;
import com.lorlezo.fingerprintecrnew.Activity.LoginActivity;
import com.lorlezo.fingerprintecrnew.Model.HTMLText;
import com.lorlezo.fingerprintecrnew.Model.SpsList;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signing state for one contract number in fields. Later network callbacks and activity
 * results read and update those fields, so the screen can move through the signing steps without
 * passing values around.
 */
public class Sign extends AppCompatActivity {

    private TextView textView, staffText;
    private WebView web;
    /**
     * getSpsList fills contractType, conName, date and conReg from its result, and sendLog reads
     * them. They stay null until a getSpsList call has succeeded. name is the logged-in name read
     * from loginPrefs.
     */
    public String date,contractType,conName,conReg, name;
    /**
     * Kept so the exit button can clear every login preference.
     */
    private android.content.SharedPreferences.Editor loginPrefsEditor;
    private EditText editText;
    private View progress_bar;
    private ImageView numberClear, imageCover, imageBehind, imageDoc, btnHome, btnExit, backBtn;
    /**
     * image and imageStaff are the raw signature bytes from the intent. userSign and ezemshihSign
     * come from extras and are set again by the loaders. staffSign is set only by the staff
     * loader. Each array is Base64-encoded into a data:image/png URI before it is placed in the
     * page.
     */
    private byte[] image, imageStaff, userSign, ezemshihSign, staffSign;
    private LinearLayout sendPhoneNumber, signUser, signStaff, insertImage, signAnotherUser;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST = 0;
    /**
     * False while a PDF print is running, so a second savePdf call returns at once. Both print
     * callbacks and the permission branch set it back to true.
     */
    private boolean allowSave = true;
    private String imageBase64;
    private String imgageBase65;
    /**
     * Set from the "whtSignature" extra. Upload sends the intent's number as the phone part when
     * it is true, and the typed text when it is false.
     */
    private boolean whtSignature = false;
    private String userID;
    /**
     * True once the contract needs an ezemshih signature as well. pdf() and insertImage then also
     * require ezemshihSign. Nothing in this instance resets it to false.
     */
    private boolean isEzemshih = false;
    /**
     * Photos returned by the image activities. They are only shown in the image views; the upload
     * uses the path strings instead.
     */
    private Bitmap docBm;
    private Bitmap ardBm;
    private Bitmap urdBm;
    /**
     * urdString, ardString and document are file paths returned by the photo activities and sent
     * by Upload as file parts. A non-null urdString also lets onPageFinished call pdf(). number is
     * the contract phone number from the intent.
     */
    private String parse, urdString = null ,  ardString = null, document = null, number;
    /**
     * Chooses CorpImage, which also returns a document photo, over UserImage. Only the staff
     * loader sets it, from the contract's markers.
     */
    private boolean isCorp = false;
    /**
     * Set only on the staff-signed page, and read by its onPageFinished.
     */
    private boolean isPdf = false;
    /**
     * Bitmap cache keyed by string and limited to a kilobyte budget.
     */
    private LruCache<String, Bitmap> mMemoryCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // The same "loginPrefs" file is read here and cleared on exit.
        android.content.SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();

        // getString returns the "" default when nothing is stored, so userID is never null here
        // and the userID null checks below always pass.
        userID = loginPrefs.getString("userID", "");
        name = loginPrefs.getString("name","");

        textView = findViewById(R.id.textView);
        staffText = findViewById(R.id.staffText);
        editText = findViewById(R.id.register);
        imageCover = findViewById(R.id.imageCover);
        imageBehind = findViewById(R.id.imageBehind);
        imageDoc = findViewById(R.id.imageDoc);
        numberClear = findViewById(R.id.numberClear);
        progress_bar = findViewById(R.id.progress_bar);
        web = findViewById(R.id.web);
        sendPhoneNumber = findViewById(R.id.sendPhoneNumber);
        signUser = findViewById(R.id.signUser);
        signAnotherUser = findViewById(R.id.signAnotherUser);
        signStaff = findViewById(R.id.signStaff);
        insertImage = findViewById(R.id.insertImage);
        btnHome = findViewById(R.id.btnHome);
        btnExit = findViewById(R.id.btnExit);
        backBtn =  findViewById(R.id.backBtn);


        // Extras are read only when the intent carries them. A plain start, such as the restart
        // after a successful upload, leaves every signature field null, and the screen then waits
        // for a typed phone number.
        if(getIntent().getExtras() != null) {
            image = getIntent().getByteArrayExtra("image");
            imageStaff = getIntent().getByteArrayExtra("imageStaff");
            number = getIntent().getExtras().getString("number");
            whtSignature = getIntent().getExtras().getBoolean("whtSignature");
            userSign = getIntent().getExtras().getByteArray("userSign");
            ezemshihSign =  getIntent().getExtras().getByteArray("ezemshihSign");
        }

        // The cache gets one eighth of the heap limit, in kilobytes. For example, a 268435456-byte
        // limit gives 262144 KB, so cacheSize is 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry is measured in kilobytes to match cacheSize. A 1000×500 ARGB_8888
                // bitmap is 2000000 bytes, so it counts as 1953 KB.
                return bitmap.getByteCount() / 1024;
            }
        };


        // The user-signature path needs image, number and userID. The loader draws the signature
        // into the contract, and getSendUserSign sends the same image, Base64-encoded, to the
        // server.
        if(image != null) {
            if(number != null) {
                if(userID != null) {
                    imageBase64 = android.util.Base64.encodeToString(image, Base64.DEFAULT);

                    System.out.println("number === " + number);
                    System.out.println("userID === " + userID);

                    getGereeWithSignature(number, userID);
                    if(imageBase64 != null) {
                        getSendUserSign(imageBase64, number, userID);
                    }
                }
            }
        }

        // The staff path needs imageStaff, number and userID. It tells the loader whether an
        // ezemshih signature already exists.
        if(imageStaff != null){
            if (number != null) {
                if (userID != null) {
                    // If ezemshihSign is present, the ezemshih has already signed, so imageStaff
                    // is the staff signature. Without it, the loader decides from the contract
                    // text whether imageStaff belongs to the ezemshih or to the staff.
                    if (ezemshihSign != null) {
                        getGereeWithSignatureStaff(number, userID, true);

                    } else {
                        getGereeWithSignatureStaff(number, userID, false);

                    }
                }
            }
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the number field has text.
                if(editText.getText().length()>0){
                    numberClear.setVisibility(View.VISIBLE);
                }else{
                    numberClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        numberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                numberClear.setVisibility(View.GONE);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the soft keyboard. Returning false lets the default editor handling
                // run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
                finish();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every login preference is removed, and commit writes the change at once, before
                // LoginActivity starts.
                loginPrefsEditor.clear();
                loginPrefsEditor.commit();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
                finish();
            }
        });

        sendPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly 8 characters are accepted. A shorter or longer entry shows a toast
                // and loads nothing.
                if(editText.getText().length()==8){
                    // Loads the unsigned contract for review. No signature field changes.
                    getGeree(editText.getText().toString(), userID);

                }else{
                    Toast.makeText(Sign.this, "Та дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        signUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed number, 8 characters long, is handed to Signature. This screen's own
                // state is left as it is.
                if(editText.getText().length()==8){
                    Intent intent = new Intent(Sign.this, Signature.class);
                    intent.putExtra("number", editText.getText().toString());
                    startActivity(intent);
                }else{
                    Toast.makeText(Sign.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                }
            }
        });

        signAnotherUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This step needs the number field to be empty, because it uses the number from
                // the intent; any typed text blocks it with a toast. When number is null and the
                // field is empty, nothing happens and no toast is shown.
                if(editText.getText().length()==0){
                    if (number != null) {
                        if(number.length()==8){
                            // SignatureStaff gets type 1 here and type 2 from signStaff. Both
                            // carry userSign so the earlier signature survives the round trip.
                            Intent intent = new Intent(Sign.this, SignatureStaff.class);
                            intent.putExtra("number", number);
                            intent.putExtra("userSign",userSign);
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }else{
                            Toast.makeText(Sign.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                    else{
                    Toast.makeText(Sign.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                }
            }
        });

        signStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules as signAnotherUser, but here a null number does show a toast.
                if(editText.getText().length()==0) {
                    if (number != null) {
                        if(number.length()==8){
                            Intent intent = new Intent(Sign.this, SignatureStaff.class);
                            intent.putExtra("number", number);
                            intent.putExtra("userSign", userSign);
                            intent.putExtra("type", 2);
                            // Forwarded only when it is set. On return, onCreate then takes the
                            // three-signature staff path.
                            if(ezemshihSign !=null) {
                                intent.putExtra("ezemshihSign", ezemshihSign);
                            }
                            startActivity(intent);
                        }else{
                            Toast.makeText(Sign.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(Sign.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();}
                    }
                }

        });

        // Request code 1 is used for CorpImage, 0 for UserImage
        insertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with isEzemshih true, all three of userSign, ezemshihSign and
                // staffSign must be set. With isEzemshih false, userSign and staffSign are enough.
                // In either case isCorp picks the photo activity.
                if(number != null){
                    if(isEzemshih){
                        if(userSign != null && ezemshihSign != null && staffSign != null){
                            if(isCorp){
                                Intent intent = new Intent(getApplicationContext(), CorpImage.class);
                                startActivityForResult(intent, 1);
                            }
                            else {
                                Intent intent = new Intent(getApplicationContext(), UserImage.class);
                                startActivityForResult(intent, 0);
                            }
                        }
                        else {
                            Toast.makeText(Sign.this, "Та заавал датануудаа оруулсны дараа баримт бичгийн зургийг авна.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        if (userSign != null && staffSign != null) {
                            if(isCorp){
                                Intent intent = new Intent(getApplicationContext(), CorpImage.class);
                                startActivityForResult(intent, 1);
                            }
                            else {
                                Intent intent = new Intent(getApplicationContext(), UserImage.class);
                                startActivityForResult(intent, 0);
                            }
                        } else {
                            Toast.makeText(Sign.this, "Та заавал датануудаа оруулсны дараа баримт бичгийн зургийг авна.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(Sign.this, "Та заавал датануудаа оруулсны дараа баримт бичгийн зургийг авна.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Reads contractType, conName, date and conReg, so it has to run after getSpsList has filled
     * them. buttonas labels the step being logged. The server's result or error text is shown as a
     * long toast.
     */
    public void sendLog(String buttonas) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.sendLog(new FingerRequest.FingerRequestEvent<String>() {
            @Override
            public void onSuccess(String result) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(Sign.this, result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(Sign.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }, Sign.this, contractType, buttonas, number, userID, name, conName, date, conReg, 0);
    }

    /**
     * Fetches the contract's type, name, date and register with the spsEcontract resource string
     * and then sends the log. On error it only hides the progress bar, and no log is sent.
     */
    public void getSpsList(String number, String userID, String buttonas) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getSpsList(new FingerRequest.FingerRequestEvent<SpsList>() {
            @Override
            public void onSuccess(SpsList result) {
                progress_bar.setVisibility(View.GONE);
                contractType = result.getType();
                conName = result.getName();
                date = result.getDate();
                conReg = result.getRegister();
                System.out.println("vbhfdvbfhd === " + contractType);
                // Called only after the four fields above are assigned, because sendLog reads
                // them.
                sendLog(buttonas);
            }
            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
            }
        }, Sign.this, number, userID, getString(R.string.spsEcontract));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK leaves the earlier paths and photos in place. Request 0
        // brings no document, so document keeps its earlier value, which is null on a fresh
        // screen.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    ardString = data.getStringExtra("ardS");
                    urdString = data.getStringExtra("urdS");
                    urdBm = data.getParcelableExtra("urdBm");
                    ardBm = data.getParcelableExtra("ardBm");
                    imageCover.setImageBitmap(urdBm);
                    imageBehind.setImageBitmap(ardBm);
                    // pdf() runs as soon as the photos are in. If the signatures are not complete,
                    // it only shows a toast.
                    pdf();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    ardString = data.getStringExtra("ardS");
                    urdString = data.getStringExtra("urdS");
                    document = data.getStringExtra("docS");
                    urdBm = data.getParcelableExtra("urdBm");
                    ardBm = data.getParcelableExtra("ardBm");
                    docBm = data.getParcelableExtra("docBm");
                    imageCover.setImageBitmap(urdBm);
                    imageBehind.setImageBitmap(ardBm);
                    imageDoc.setImageBitmap(docBm);
                    // The document photo from CorpImage goes to Upload as the official_doc part.
                    pdf();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first bitmap for a key is stored. A later call with the same key keeps the cached
     * one until it is evicted.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null when the key was never stored or has been evicted.
        return mMemoryCache.get(key);
    }

    /**
     * Prints whatever page the WebView currently shows, so the signed HTML has to be loaded first.
     * It reaches here only through pdf(), which has already checked that number is not null.
     */
    private void savePdf() {
        if (!allowSave)
            return;

        allowSave = false;
        textView.setVisibility(View.VISIBLE);

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The pattern is "dd_MM_yyyyHH_mm_ss" followed by the number's digits. Digits are not
            // pattern letters, so SimpleDateFormat copies them as they are; number 99112233 gives
            // day_month_yearhour_minute_second99112233.pdf.
            final String file = String.format("%s.pdf", new SimpleDateFormat("dd_MM_yyyy" + "HH_mm_ss" + number, Locale.US).format(new Date()));
            final PrintDocumentAdapter printAdapter = web.createPrintDocumentAdapter(file);
            // A4 portrait, no margins, with an 800×1200 dpi resolution.
            PrintAttributes printAttributes = new PrintAttributes.Builder().
                    setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4.asPortrait()).
                    setResolution(new PrintAttributes.Resolution("pdf", "pdf", 800, 1200)).
                    setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
                    .build();


            // The app-specific Pictures folder on external storage receives the PDF.
            File filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            System.out.println("printAttributes =  " + printAttributes);
            System.out.println("printAdapter = " + printAdapter);
            System.out.println("file = " + filePath);

            // PdfPrint writes the adapter's output to filePath/file and reports the result through
            // CallbackPrint.
            PdfPrint print = new PdfPrint(printAttributes);
            print.print(printAdapter, filePath , file, new PdfPrint.CallbackPrint() {
                @Override
                public void onSuccess(String path) throws IOException {

                    textView.setVisibility(View.GONE);
                    // The guard is released before the upload starts, so a failed upload can be
                    // followed by another save.
                    allowSave = true;

                    // Upload later builds a File from this Uri's string, so the path reported here
                    // has to be a plain file path.
                    Uri myFile = Uri.parse(path);


                    if (myFile != null) {

                        // Passes the photo paths as they are. The Upload constructor stores them
                        // crosswise.
                        new Upload(Sign.this, myFile, ardString, urdString, document).execute();

                    } else {
                        Toast.makeText(Sign.this, "pdf bhgui bshdee", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Exception throwable) {

                    textView.setVisibility(View.GONE);
                    allowSave = true;

                    // Shows the exception's message as a long toast. No upload starts.
                    Toast.makeText(getApplicationContext(), String.format("Exception while saving the file and the exception is %s", throwable.getMessage()), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The retry after the permission result gets past the guard and shows the label again.
            allowSave = true;
            textView.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for PERMISSION_REQUEST that grants write storage calls savePdf again. The
        // bounds check covers the empty arrays an interrupted request delivers.
        int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (requestCode == PERMISSION_REQUEST && index >= 0 && index < grantResults.length &&
                grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            savePdf();
        }
        // The superclass is called on every path, after the retry check.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Uploads the PDF on a background thread. onPreExecute shows a progress dialog, doInBackground
     * sends the multipart POST and returns the body, and onPostExecute reads the reply on the UI
     * thread.
     */
    class Upload extends AsyncTask<Void, Void, String> {
        private Context context;
        private Uri path;
        private ProgressDialog pd;
        private String licenseCover;
        private String licenseBehind;
        private String officialDoc;
        private String image3;

        /**
         * ard is stored as licenseCover and urd as licenseBehind. doInBackground swaps them back,
         * so the "license_behind" part carries the file at urdString and "license_cover" carries
         * the file at ardString.
         */
        public Upload(Context context, Uri filePath, String ard, String urd, String document) {
            this.context = context;
            this.path = filePath;
            this.licenseCover = ard;
            this.licenseBehind = urd;
            this.officialDoc = document;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until onPostExecute dismisses it.
            pd = ProgressDialog.show(context, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String js) {
            // Dismissed first, so the dialog never outlives the reply.
            pd.dismiss();
            JSONObject jsonObject;
            System.out.println("geree result json parse = " + js);
            try {
                if (js instanceof String) {
                    System.out.println("result === " + js);
                    // Success is found by looking for the exact text "success":1 in the raw body.
                    // {"success":1,"message":"ok"} matches, but a body written as "success": 1
                    // with a space does not, and it shows the not-sent toast.
                    if(js.contains("\"success\":1")){
                        // Logs the "pdf" step. Then Sign restarts without extras, so every
                        // signature field and path starts empty again.
                        getSpsList(number, userID, "pdf");
                        Toast.makeText(context.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Sign.this, Sign.class));
                        finish();
                    }
                    else {
                        Toast.makeText(context.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    jsonObject = new JSONObject(js);
                    System.out.println("jsonObject === " + jsonObject);
                    int success = jsonObject.getInt("success");
                    String message = jsonObject.getString("message");
                    System.out.println("mess" + message);
                    if (success == 1) {
                        Toast.makeText(context.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Sign.this, Sign.class));
                        finish();
                    } else {
                        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(js);
        }

        byte[] buffer;
        int bufferSize;
        HttpEntity resEntity;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        int bytesRead, bytesAvailable, serverResponseCode = 0;
        String boundary = "*****";
        int maxBufferSize = 1024 * 1024;

        @Override
        protected String doInBackground(Void... params) {
            // The target URL comes from the sendPdf string resource.
            String url = getResources().getString(R.string.sendPdf);
            // Undoes the constructor's crosswise storage; see the constructor.
            String ardS = licenseBehind;
            String urdS = licenseCover;
            String docS = officialDoc;

            // path.toString() returns the exact string given to Uri.parse, so this File points at
            // the PDF that PdfPrint wrote.
            File file = new File(path.toString());
            File ard = null;
            File urd = null;
            File doc = null;

            // Each photo part is optional. A null path leaves its FileBody null, and that part is
            // left out below.
            if (ardS != null) {
                ard = new File(ardS);
            }
            if (urdS != null) {
                urd = new File(urdS);
            }
            if (docS != null) {
                doc = new File(docS);
            }
            // UTF-8 is used for the text parts: the phone number and the staff id.
            Charset chars = Charset.forName("UTF-8");
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                FileBody fbArd = null;
                FileBody fbUrd = null;
                FileBody fbDOC = null;
                FileBody filePart = new FileBody(file);

                if (ard != null) {
                    fbArd = new FileBody(ard);
                }
                if (urd != null) {
                    fbUrd = new FileBody(urd);
                }
                if (doc != null) {
                    fbDOC = new FileBody(doc);
                }

                StringBody phone;
                // The phone part comes from the intent's number when whtSignature is set, and from
                // the typed field otherwise.
                if (whtSignature) {
                    phone = new StringBody(number, chars);
                } else {
                    phone = new StringBody(editText.getText().toString(), chars);
                }

                StringBody staffId = new StringBody(userID, chars);
                MultipartEntity entity = new MultipartEntity();
                // The text and file parts are added only when the PDF exists as a regular file.
                if (file.isFile()) {
                    entity.addPart("phone", phone);
                    entity.addPart("staff_id", staffId);
                    entity.addPart("file", filePart);
                    if (fbArd != null) {
                        entity.addPart("license_behind", fbArd);
                    }
                    if (fbUrd != null) {
                        entity.addPart("license_cover", fbUrd);
                    }
                    if (fbDOC != null) {
                        entity.addPart("official_doc", fbDOC);
                    }
                } else {
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Файл байхгүй байна", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                post.setEntity(entity);
                // The request blocks this background thread. The response body, read as a string,
                // becomes onPostExecute's argument.
                HttpResponse response = client.execute(post);
                resEntity = response.getEntity();
                return EntityUtils.toString(resEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure while building or sending the request returns "", which counts as not sent.
            return "";
        }
    }

    /**
     * Loads the unsigned contract HTML for review. No signature slots are touched.
     */
    public void getGeree(String number, String userID ) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGeree(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText result) {
                progress_bar.setVisibility(View.GONE);
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);
                System.out.println("result html === " + result.getHtmltext());
                // With the assets base URL, relative references in the contract resolve against
                // the app's asset folder. The empty last argument is the history URL.
                web.loadDataWithBaseURL("file:///android_asset/", result.getHtmltext(), "text/html", "utf-8", "");
                // A plain WebViewClient keeps link navigation inside this WebView.
                web.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(Sign.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();


            }
        }, Sign.this, number, userID);
    }
    /**
     * Loads the contract and fills every user slot with the signature in image. It also sets
     * userSign, which the later steps require.
     */
    public void getGereeWithSignature(String number, String userID){
        progress_bar.setVisibility(View.VISIBLE);


        FingerRequest.getGeree(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText result) {
                progress_bar.setVisibility(View.GONE);
                // Logs the "hereglegch" step through getSpsList and sendLog.
                getSpsList(Sign.this.number, Sign.this.userID, "hereglegch");
                System.out.println("result ilgeegdlee = " + result.getHtmltext());
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                String userSlotHtml = "";
                String signedHtml = "";

                String contractHtml = result.getHtmltext();

                // The first marker that matches picks one of three layouts, and each layout sets
                // the label, the button and the slots that are cleared. Clearing has to happen
                // before the 16-dash replacement below; otherwise those slots would also get the
                // user signature.
                if(contractHtml.contains("<!--butsaalt-->")){
                    signAnotherUser.setVisibility(View.GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");
                    // These patterns hold no regex metacharacters, so replaceAll matches them
                    // literally. The ezemshih slots lose their dash and underscore runs and stay
                    // blank. This branch adds no closing tags.
                    contractHtml = contractHtml.replaceAll("<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--> ---------------- </div>", "<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--></div>");
                    contractHtml = contractHtml.replaceAll("<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--> _______________</div>", "<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--></div>");
                    contractHtml = "<html><body> " +  contractHtml ;
                } else if (contractHtml.contains("<div id=\"ti_1\" class=\"t s2_1\"><img") || contractHtml.contains("<div id=\"t2h_1\" class=\"t s9_1\"><img") || contractHtml.contains("<!--aaa-->")) {
                    signAnotherUser.setVisibility(View.VISIBLE);
                    staffText.setText("3. Ажилтны\nгарын үсэг");
                    isEzemshih = true;
                    contractHtml = contractHtml.replaceAll("<!--butsaah hereglegch--> ----------------", "<!--butsaah hereglegch-->");
                    contractHtml = contractHtml.replaceAll("<!--butsaah ajiltan--> ---------------", "<!--butsaah ajiltan-->");
                    contractHtml = "<html><body> " +  contractHtml + "</body></html>";
                } else {
                    // No marker matched, so both the ezemshih slots and the butsaah slots are
                    // cleared.
                    signAnotherUser.setVisibility(View.GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");
                    contractHtml = contractHtml.replaceAll("<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--> ---------------- </div>", "<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--></div>");
                    contractHtml = contractHtml.replaceAll("<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--> _______________</div>", "<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--></div>");
                    contractHtml = contractHtml.replaceAll("<!--butsaah hereglegch--> ----------------", "<!--butsaah hereglegch-->");
                    contractHtml = contractHtml.replaceAll("<!--butsaah ajiltan--> ---------------", "<!--butsaah ajiltan-->");
                    contractHtml = "<html><body> " +  contractHtml + "</body></html>";
                }
                    // Each remaining run of 16 dashes becomes the user's signature image. The size
                    // depends on the spaced comment marker: 150×50 for skCorpService, 130×30 for
                    // skCorpServiceEzemshih, and 500×200 otherwise.
                    if(contractHtml.contains("<!-- skCorpService -->")) {
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"50\" width=\"150\" src= \" {IMAGEPLACEHOLDER}\" />");

                    }
                else if(contractHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"30\" width=\"130\" src= \" {IMAGEPLACEHOLDER}\" />");

                    }
                else {
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"200\" width=\"500\" src= \" {IMAGEPLACEHOLDER}\" />");

                    }
                // userSign is set here. This is what lets pdf(), insertImage and the later signing
                // buttons see the user's signature.
                imageBase64 = android.util.Base64.encodeToString(image, Base64.DEFAULT);
                String encodedImage = "data:image/png;base64," + imageBase64;
                userSign = image;
                // replace is a literal replacement, so every {IMAGEPLACEHOLDER} gets the same data
                // URI.
                signedHtml = userSlotHtml.replace("{IMAGEPLACEHOLDER}", encodedImage);
                web.loadDataWithBaseURL("file:///android_asset/", signedHtml, "text/html", "utf-8", "");
                web.setWebViewClient(new WebViewClient());
            }
            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(Sign.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();

            }
        }, Sign.this, number, userID);


    }
    /**
     * Sends the Base64 user signature with the number and userID. Both callbacks only hide the
     * progress bar.
     */
    public void getSendUserSign(String image, String number, String userID){
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getSendUserSign(new FingerRequest.FingerRequestEvent<String>() {
            @Override
            public void onSuccess(String result) {
                progress_bar.setVisibility(View.GONE);
            }
            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
            }
        }, Sign.this, image, number, userID, "1");
    }
    /**
     * iseze is true when onCreate found an ezemshihSign extra. In that case imageStaff is always
     * the staff signature.
     */
    public void getGereeWithSignatureStaff(String number, String userID, boolean iseze){
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGeree(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText result) {
                progress_bar.setVisibility(View.GONE);
                System.out.println("result ilgeegdlee = " + result.getHtmltext());
                String userSlotHtml = "";
                String slotsHtml = "";
                String signedHtml = "";
                String contractHtml = result.getHtmltext();

                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                // These flags test the unspaced markers and decide isCorp. The spaced markers
                // tested further down only set image sizes.
                boolean skNewCust = contractHtml.contains("<!--skNewCust-->") || contractHtml.contains("<!--skService2020-->") || contractHtml.contains("<!--skHandsetLeasing-->") || contractHtml.contains("<!--skHandsetDiscount-->") || contractHtml.contains("<!--skSkynetInd-->") || contractHtml.contains("<!--skRoaming-->");
                boolean skCorpService = contractHtml.contains("<!--skCorpService-->") || contractHtml.contains("<!--skSoyomboService-->") || contractHtml.contains("<!--skHandsetCorp-->") || contractHtml.contains("<!--skSkynetCorp-->") || contractHtml.contains("<!--skCorpM2M-->");


                // Same three-way normalization as in getGereeWithSignature, and it must come
                // before the 16-dash user replacement for the same reason.
                if(contractHtml.contains("<!--butsaalt-->")){
                    signAnotherUser.setVisibility(View.GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");
                    contractHtml = contractHtml.replaceAll("<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--> ---------------- </div>", "<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--></div>");
                    contractHtml = contractHtml.replaceAll("<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--> _______________</div>", "<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--></div>");
                    contractHtml = "<html><body> " +  contractHtml ;
                } else if (contractHtml.contains("<div id=\"ti_1\" class=\"t s2_1\"><img") || contractHtml.contains("<div id=\"t2h_1\" class=\"t s9_1\"><img") || contractHtml.contains("<!--aaa-->")) {
                    signAnotherUser.setVisibility(View.VISIBLE);
                    staffText.setText("3. Ажилтны\nгарын үсэг");
                    isEzemshih = true;
                    contractHtml = contractHtml.replaceAll("<!--butsaah hereglegch--> ----------------", "<!--butsaah hereglegch-->");
                    contractHtml = contractHtml.replaceAll("<!--butsaah ajiltan--> ---------------", "<!--butsaah ajiltan-->");
                    contractHtml = "<html><body> " +  contractHtml + "</body></html>";
                } else {
                    signAnotherUser.setVisibility(View.GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");
                    contractHtml = contractHtml.replaceAll("<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--> ---------------- </div>", "<div id=\"t2w_1\" class=\"t s10_1\"><!--ezemshih hereglegch--></div>");
                    contractHtml = contractHtml.replaceAll("<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--> _______________</div>", "<div id=\"t26_1_1\" class=\"t s7_1\"><!--ezemshih shiljuulegch--></div>");

                    contractHtml = contractHtml.replaceAll("<!--butsaah hereglegch--> ----------------", "<!--butsaah hereglegch-->");
                    contractHtml = contractHtml.replaceAll("<!--butsaah ajiltan--> ---------------", "<!--butsaah ajiltan-->");
                    contractHtml = "<html><body> " +  contractHtml + "</body></html>";
                }


                    // Puts the user's signature into every 16-dash slot. The staff and ezemshih
                    // slots still hold their underscores or 15-dash runs at this point.
                    if(contractHtml.contains("<!-- skCorpService -->")) {
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"50\" width=\"150\" src= \" {IMAGEPLACEHOLDER}\" />");
                    }
                    else if(contractHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"30\" width=\"130\" src= \" {IMAGEPLACEHOLDER}\" />");
                    }
                    else {
                        userSlotHtml = contractHtml.replaceAll("----------------", "<img height=\"200\" width=\"500\" src= \" {IMAGEPLACEHOLDER}\" />");
                    }

            // The check runs on the unmodified contract text
            if (result.getHtmltext().contains("<!--ezemshih shiljuulegch--> _______________") && !iseze) {
                    // imageStaff is treated as the ezemshih signature here. This step logs
                    // "ezemshih" and shows the extra signing button.
                    getSpsList(Sign.this.number, Sign.this.userID, "ezemshih");
                    signAnotherUser.setVisibility(View.VISIBLE);
                    staffText.setText("3. Ажилтны\nгарын үсэг");
                    isEzemshih = true;
                    // When neither flag is set, isCorp keeps its earlier value.
                    if (skNewCust) {
                        isCorp = false;
                    } else if (skCorpService) {
                        isCorp = true;
                    }
                    // The ezemshih underscore run becomes {IMAGE_PLACEHOLDER}. In the first and
                    // last layouts the exact t26_1_1 div was already emptied, so only copies of
                    // this slot in other markup remain to match there.
                    if(userSlotHtml.contains("<!-- skCorpService -->")) {
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"50\" width=\"150\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else if(userSlotHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"30\" width=\"130\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else {
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"200\" width=\"500\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }



                    String ezemshihBase64 = android.util.Base64.encodeToString(imageStaff, Base64.DEFAULT);
                    String userBase64 = android.util.Base64.encodeToString(userSign, Base64.DEFAULT);
                    String ezemshihSignData = "data:image/png;base64," + ezemshihBase64;
                    String hereglegchSign = "data:image/png;base64," + userBase64;
                    // ezemshihSign now holds the ezemshih signature and is forwarded by signStaff.
                    // staffSign stays null, so pdf() and insertImage still refuse at this point.
                    ezemshihSign = imageStaff;
                    signedHtml = slotsHtml.replace("{IMAGE_PLACEHOLDER}", ezemshihSignData).replace("{IMAGEPLACEHOLDER}", hereglegchSign);

                // This page is loaded without enabling JavaScript, and isPdf stays unchanged.
                web.loadDataWithBaseURL("file:///android_asset/", signedHtml, "text/html", "utf-8", "");
                progress_bar.setVisibility(View.GONE);

            }else {
                // This is the staff-signature branch; it logs "ajiltan".
                getSpsList(Sign.this.number, Sign.this.userID, "ajiltan");


                if(skNewCust){
                    isCorp = false;
                }
                else if(skCorpService){
                    isCorp = true;
                }

                // With ezemshihSign present, three signatures are placed. userSign goes to
                // {IMAGEPLACEHOLDER}, ezemshihSign to {IMAGE_PLACEHOLDER} and imageStaff to
                // {PLACEHOLDER}.
                if(ezemshihSign != null) {
                    // The ezemshih slot is filled first, and then the 15-dash runs. A run of 15
                    // dashes is left alone by the earlier 16-dash pass, so it is still free for
                    // the staff signature.
                    System.out.println("ezemshihSign is not null");
                        if(userSlotHtml.contains("<!-- skCorpService -->")) {
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"50\" width=\"150\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else if(userSlotHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"30\" width=\"130\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else {
                        slotsHtml = "<html><body> " +  userSlotHtml.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"200\" width=\"500\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }

                    // Each run of 15 dashes becomes a {PLACEHOLDER} image. The size rule is the
                    // same as for the user slots.
                    if(slotsHtml.contains("<!-- skCorpService -->")) {
                        slotsHtml = "<html><body> " + slotsHtml.replaceAll("---------------", "<img height=\"50\" width=\"150\" src= \" {PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else if(slotsHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        slotsHtml = "<html><body> " + slotsHtml.replaceAll("---------------", "<img height=\"30\" width=\"130\" src= \" {PLACEHOLDER}\" />") + "</body></html>";
                    }
                    else {
                        slotsHtml = "<html><body> " + slotsHtml.replaceAll("---------------", "<img height=\"200\" width=\"500\" src= \" {PLACEHOLDER}\" />") + "</body></html>";
                    }

                    // A page that already carries an ezemshih signature always needs all three
                    // signatures.
                    isEzemshih = true;
                    // Setting staffSign completes the set that pdf() and insertImage check.
                    staffSign = imageStaff;

                    String userBase64 = android.util.Base64.encodeToString(userSign, Base64.DEFAULT);
                    String ezemshihBase64 = android.util.Base64.encodeToString(ezemshihSign, Base64.DEFAULT);
                    String staffBase64 = android.util.Base64.encodeToString(imageStaff, Base64.DEFAULT);
                    String userSignData = "data:image/png;base64," + userBase64;
                    String ezemshihSignData = "data:image/png;base64," + ezemshihBase64;
                    String staffSignData = "data:image/png;base64," + staffBase64;
                    signedHtml = slotsHtml.replace("{IMAGEPLACEHOLDER}", userSignData).replace("{IMAGE_PLACEHOLDER}", ezemshihSignData).replace("{PLACEHOLDER}", staffSignData);

                }
                else {
                    // The two-signature layout: the extra signing button is hidden and the staff
                    // label starts with 2.
                    System.out.println("ezemshihSign is null");
                    signAnotherUser.setVisibility(View.GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");

                    if(userSlotHtml.contains("<!-- skCorpService -->")){
                        slotsHtml = "<html><body> " + userSlotHtml.replaceAll("---------------", "<img height=\"50\" width=\"150\" src= \" {PLACEHOLDER}\" />") + "</body></html>";

                    }
                    else if(userSlotHtml.contains("<!-- skCorpServiceEzemshih -->")){
                        // In this two-signature layout, the skCorpServiceEzemshih size is 130×40.
                        slotsHtml = "<html><body> " + userSlotHtml.replaceAll("---------------", "<img height=\"40\" width=\"130\" src= \" {PLACEHOLDER}\" />") + "</body></html>";

                    }
                    else {
                        slotsHtml = "<html><body> " + userSlotHtml.replaceAll("---------------", "<img height=\"200\" width=\"500\" src= \" {PLACEHOLDER}\" />") + "</body></html>";
                    }



                    // userSign and staffSign are now both set, which is enough for pdf() while
                    // isEzemshih is false.
                    staffSign = imageStaff;
                    String userBase64 = android.util.Base64.encodeToString(userSign, Base64.DEFAULT);
                    String staffBase64 = android.util.Base64.encodeToString(imageStaff, Base64.DEFAULT);
                    String userSignData = "data:image/png;base64," + userBase64;
                    String staffSignData = "data:image/png;base64," + staffBase64;
                    signedHtml = slotsHtml.replace("{IMAGEPLACEHOLDER}", userSignData).replace("{PLACEHOLDER}", staffSignData);

                }
                    // JavaScript is turned on only for the staff-signed page.
                    web.getSettings().setJavaScriptEnabled(true);
                    web.loadDataWithBaseURL("file:///android_asset/", signedHtml, "text/html", "utf-8", "");
                // isPdf is read in onPageFinished, so only the staff-signed page below triggers
                // pdf(), once the document photos are in; otherwise onActivityResult does.
                isPdf = true;
            }
                // The client is replaced on both branches. onPageFinished always hides the
                // progress bar.
                web.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progress_bar.setVisibility(View.GONE);
                        // Both conditions must hold. A photo path has to exist already; otherwise
                        // pdf() waits for onActivityResult.
                        if(isPdf && urdString != null){
                            pdf();
                        }

                    }
                });
            }
            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(Sign.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();

            }
        }, Sign.this, number, userID);
    }
    /**
     * Saves only when every signature the contract needs is present. If number is null, it does
     * nothing and shows no toast.
     */
    private void pdf() {
        if (number != null) {
            if(isEzemshih) {
                // For example, with isEzemshih true and staffSign still null, this only shows a
                // toast and nothing is printed.
                if (userSign != null && ezemshihSign != null && staffSign != null) {
                    savePdf();
                } else {
                    Toast.makeText(Sign.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (userSign != null && staffSign != null) {
                    savePdf();
                } else {
                    Toast.makeText(Sign.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home item opens ChooseScreen and closes this screen. The superclass still
        // gets the event.
        if (menuItem.getItemId() == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, ChooseScreen is started and this activity is finished.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
        finish();
    }
}
