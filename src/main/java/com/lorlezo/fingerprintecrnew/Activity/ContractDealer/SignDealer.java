/*
 * Shows a dealer contract fetched as HTML for a phone number, places signature images into it,
 * renders it to an A4 PDF and uploads that PDF. The activity works in stages chosen by its start
 * extras. With no extras, the user types a number, loads the contract and opens SignatureDealer.
 * With "image", that signature replaces the hereglegch marker. With "imageStaff" and "userSign",
 * both markers are filled and the PDF save starts once the page loads. The fields number,
 * userSign, staffSign and allowSave carry state from the fetch callbacks to the PDF step and the
 * Upload task, which posts the file and restarts the activity on success.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractDealer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignDealer extends AppCompatActivity {

    private LinearLayout sendPhoneNumber, signUser,  signStaff;

    private ImageView btnHome, btnExit, backBtn, numberClear;

    /**
     * Login user id. It is passed to getGereeDealer and sent as the staff_id part of the upload.
     */
    private String userID;

    public String conName;
    public String name, date, conReg, contractType;
    /**
     * Signature bytes from the "image" extra. A non-null value, together with number, makes
     * onCreate call getGereeWithSignature.
     */
    private byte[] image;
    /**
     * Guards savePdf so only one PDF render runs at a time. It is cleared on entry and set back in
     * both print callbacks and in the permission branch.
     */
    private boolean allowSave = true;
    /**
     * Request code for the storage permission prompt. onRequestPermissionsResult matches on it
     * before retrying the save.
     */
    private int PERMISSION_REQUEST = 0;
    private SharedPreferences.Editor loginPrefsEditor;
    private TextView textView, staffText;
    private String imageBase64;
    private View progress_bar;
    private byte[] imageStaff;
    private WebView web;
    private EditText editText;
    /**
     * Phone number from the start extras, not from the text field. It drives the signature
     * fetches, the PDF file name, and the upload when whtSignature is set.
     */
    private String number;
    /**
     * Signature bytes from the "userSign" extra, or copied from image after the first-stage fetch.
     * They are forwarded to SignatureStaffDealer, and pdf() requires them.
     */
    private byte[] userSign;
    /**
     * Set only in the staff-stage fetch. pdf() refuses to save while it is null.
     */
    private byte[] staffSign;
    /**
     * From the start extras. Upload sends number as the phone part when this is true, and
     * otherwise sends the typed text.
     */
    private boolean whtSignature = false;
    /**
     * Set before the staff-stage page loads, so that onPageFinished triggers the PDF save.
     */
    private boolean isPdf = false;
    private String parse;
    private LruCache<String, Bitmap> mMemoryCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_dealer);

        final SharedPreferences loginPreferences = this.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        // Both values default to an empty string when the keys are absent, so userID is never null
        // here.
        userID = loginPreferences.getString("userID", "");
        name = loginPreferences.getString("name", "");

        textView = findViewById(R.id.textView);
        staffText = findViewById(R.id.staffText);
        editText = findViewById(R.id.register);
        numberClear = findViewById(R.id.numberClear);
        progress_bar = findViewById(R.id.progress_bar);
        web = findViewById(R.id.web);
        sendPhoneNumber = findViewById(R.id.sendPhoneNumber);
        signUser = findViewById(R.id.signUser);
        signStaff = findViewById(R.id.signStaff);
        btnHome = findViewById(R.id.btnHome);
        btnExit = findViewById(R.id.btnExit);
        backBtn = findViewById(R.id.backBtn);

        // Extras are read only when the intent carries a bundle. Missing keys leave the arrays and
        // number null and whtSignature false.
        if (getIntent().getExtras() != null)
        {
            image = getIntent().getByteArrayExtra("image");
            imageStaff = getIntent().getByteArrayExtra("imageStaff");
            number = getIntent().getExtras().getString("number");
            whtSignature = getIntent().getExtras().getBoolean("whtSignature");
            userSign = getIntent().getExtras().getByteArray("userSign");
        }

        // Heap limit in kilobytes. For example, a 256 MB limit gives 262144 KB, and one eighth of
        // that is a 32768 KB cache budget, matched by sizeOf reporting each bitmap in KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Second stage: a signature image arrived with a number, so the contract is fetched again
        // and that signature is embedded in it.
        if (image != null && number != null && userID != null)
        {
            imageBase64 = Base64.encodeToString(image, Base64.DEFAULT);

            System.out.println("number === " + number);
            System.out.println("userID === " + userID);

            getGereeWithSignature(number, userID);
        }

        // Staff stage: this fetch embeds both signatures and then saves and uploads the PDF
        // automatically.
        if (imageStaff != null && number != null && userID != null)
        {
            getGereeWithSignatureStaff(number, userID);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Shows the clear icon only while the field holds at least one character.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() > 0)
                    numberClear.setVisibility(View.VISIBLE);
                else
                    numberClear.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        numberClear.setOnClickListener(v -> {
            editText.setText("");
            numberClear.setVisibility(View.GONE);
        });

        // Hides the keyboard on the Done action. Returning false lets the default editor handling
        // run as well.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            return false;
        });

        btnHome.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
            finish();
        });

        // Clears every key in loginPrefs, including userID and name, before returning to the login
        // screen.
        btnExit.setOnClickListener(v -> {
            loginPrefsEditor.clear();
            loginPrefsEditor.commit();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        });

        backBtn.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
            finish();
        });

        // Any non-empty text loads the unsigned contract. No length check is made here.
        sendPhoneNumber.setOnClickListener(v -> {
            if (editText.getText().length() > 0) {
                getGeree(editText.getText().toString(), userID);
            } else
                Toast.makeText(SignDealer.this, "Та дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
        });

        // The signature screen opens only when exactly 8 characters are typed. The typed text is
        // passed on as "number".
        signUser.setOnClickListener(v -> {
            if (editText.getText().length() == 8) {
                Intent intent = new Intent(SignDealer.this, SignatureDealer.class);
                intent.putExtra("number", editText.getText().toString());
                startActivity(intent);
            } else
                Toast.makeText(SignDealer.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
        });

        // Acts only while the text field is empty, so a tap does nothing when text is present. It
        // then needs the 8-character number from the start extras, and it forwards userSign with
        // type 2.
        signStaff.setOnClickListener(v -> {
            if (editText.getText().length() == 0) {
                if (number != null) {
                    if (number.length() == 8) {
                        Intent intent = new Intent(SignDealer.this, SignatureStaffDealer.class);
                        intent.putExtra("number", number);
                        intent.putExtra("userSign", userSign);
                        intent.putExtra("type", 2);
                        startActivity(intent);
                    } else
                        Toast.makeText(SignDealer.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(SignDealer.this, "Та дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders the WebView's current page to a PDF and hands the result to Upload. It must run
     * after the page has finished loading, because the print adapter captures whatever the WebView
     * shows at this call.
     */
    private void savePdf() {
        if (!allowSave) return;
        allowSave = false;
        textView.setVisibility(View.VISIBLE);
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Non-letter characters in the pattern are printed literally. The name is day, month,
            // year, hour, minute and second joined by underscores, followed by the phone number
            // and ".pdf".
            final String fileName = String.format(
                    "%s.pdf",
                    new SimpleDateFormat("dd_MM_yyyy" + "HH_mm_ss" + number,
                            Locale.US).format(new Date()));
            final PrintDocumentAdapter printAdapter = web.createPrintDocumentAdapter(fileName);
            final PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 800, 1200))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            // App-specific external Pictures directory, where PdfPrint writes the file named
            // above.
            final File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            System.out.println("printAttributes =  " + printAttributes);
            System.out.println("printAdapter = " + printAdapter);
            System.out.println("file = " + file);

            // The callbacks reset the status label and allowSave on both outcomes, so a failed
            // render can be retried.
            new PdfPrint(printAttributes).print(printAdapter, file, fileName, new PdfPrint.CallbackPrint() {
                @Override
                public void onSuccess(final String filePath) throws IOException {
                    textView.setVisibility(View.GONE);
                    allowSave = true;

                    // The returned path is wrapped in a Uri. Upload later turns its string form
                    // back into a File.
                    Uri uri = Uri.parse(filePath);
                    if (uri != null)
                    {
                        new Upload(SignDealer.this, uri).execute();
                    }
                    else
                        Toast.makeText(SignDealer.this, "pdf bhgui bshdee", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(final Exception e) {
                    textView.setVisibility(View.GONE);
                    allowSave = true;
                    Toast.makeText(
                            getApplicationContext(),
                            String.format("Exception while saving the file and the exception is %s", e.getMessage()),
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
        }
        else {
            // allow the retry after the permission result, which shows the label again
            allowSave = true;
            textView.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Looks up the storage permission by position in the result arrays. The save is retried
        // only for this request code when that entry was granted. A denial simply leaves allowSave
        // true, so a later call can prompt again.
        int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (requestCode == PERMISSION_REQUEST && index >= 0 && index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            savePdf();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Loads the unsigned contract for the typed number into the WebView. No signature is placed,
     * and no PDF is produced.
     */
    public void getGeree(String number, String uId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGereeDealer(new FingerRequest.FingerRequestEvent<HTMLText>() {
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

                // The asset base URL lets relative references in the returned HTML resolve against
                // the app's bundled assets.
                web.loadDataWithBaseURL("file:///android_asset/", result.getHtmltext(), "text/html", "utf-8", "");
                // prevent Url from being opened in the browser
                web.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onError(SkyRequestError error) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(SignDealer.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        }, this, number, uId);
    }

    /**
     * Fetches the contract again and swaps the hereglegch marker for the signature from the
     * "image" extra, embedded as a PNG data URI.
     */
    public void getGereeWithSignature(String number, String uId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGereeDealer(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText result) {
                progress_bar.setVisibility(View.GONE);
                String base64;

                System.out.println("result ilgeegdlee = " + result.getHtmltext());

                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");

                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                String finalHtml = "";
                String html = result.getHtmltext();
                String userDashLine = "----------------";
                // replaceAll treats the marker as a regular expression. It has no special
                // characters, so every "<!--hereglegch-->" followed by 16 dashes becomes an img
                // tag holding a placeholder.
                String geree = html.replaceAll("<!--hereglegch-->" + userDashLine,
                        "<img height=\"50\" width=\"150\" src= \" {IMAGEPLACEHOLDER}\" />");
                imageBase64 = Base64.encodeToString(image, Base64.DEFAULT);
                base64 = "data:image/png;base64," + imageBase64;
                // Keeps this signature so the staff step can forward it through the "userSign"
                // extra.
                userSign = image;
                finalHtml = geree.replace("{IMAGEPLACEHOLDER}", base64);

                web.loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "utf-8", "");
                // prevent Url from being opened in the browser
                web.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onError(SkyRequestError error) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(SignDealer.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        }, this, number, uId);
    }

    /**
     * Fetches the contract and fills both signature spots: the ajiltan marker gets imageStaff, and
     * the hereglegch marker gets userSign. Once the page renders, pdf() starts the save and
     * upload.
     */
    public void getGereeWithSignatureStaff(String number, String uId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGereeDealer(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText result) {
                progress_bar.setVisibility(View.GONE);
                byte[] staffImage;
                byte[] userImage;
                String base64;
                String staffBase64;
                String staffDataUri;
                final String staffDashLine = "----------------";

                String html = result.getHtmltext();

                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");

                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                // Each marker must be exactly the comment followed by 16 dashes. A marker without
                // that exact dash run is left unchanged, so no image appears for it.
                String finalHtml = html.replaceAll("<!--ajiltan-->" + staffDashLine, "<img height=\"50\" width=\"150\" src= \" {PLACEHOLDER}\" />");
                final String userDashLine = "----------------";
                finalHtml = finalHtml.replaceAll("<!--hereglegch-->" + userDashLine, "<img height=\"50\" width=\"150\" src= \" {IMAGEPLACEHOLDER}\" />");

                userImage = userSign;
                staffImage = imageStaff;
                staffSign = imageStaff;
                base64 = Base64.encodeToString(userImage, Base64.DEFAULT);
                staffBase64 = Base64.encodeToString(staffImage, Base64.DEFAULT);
                staffDataUri = "data:image/png;base64," + staffBase64;
                base64 = "data:image/png;base64," + base64;

                // Staff goes first. "{PLACEHOLDER}" does not match inside "{IMAGEPLACEHOLDER}",
                // because there the text before "PLACEHOLDER}" is "IMAGE" and not "{", so each tag
                // receives only its own image.
                finalHtml = finalHtml.replace("{PLACEHOLDER}", staffDataUri);
                finalHtml = finalHtml.replace("{IMAGEPLACEHOLDER}", base64);
                web.getSettings().setJavaScriptEnabled(true);
                web.loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "utf-8", "");
                // isPdf is never reset. Every later onPageFinished also calls pdf(), and allowSave
                // stops a second render while one is still running.
                isPdf = true;
                // save the signed contract as PDF once the page has rendered
                web.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progress_bar.setVisibility(View.GONE);
                        if (isPdf)
                            pdf();
                    }
                });
            }

            @Override
            public void onError(SkyRequestError error) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(SignDealer.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        }, this, number, uId);
    }

    /**
     * Saves only when number is known and both signatures are present. Without number it does
     * nothing; without either signature it shows a toast.
     */
    private void pdf() {
        if (number != null) {
            if (userSign != null && staffSign != null)
                savePdf();
            else
                Toast.makeText(SignDealer.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
        finish();
    }

    /**
     * Posts the saved PDF as a multipart form with the phone and staff id, then reports the
     * outcome. On success it restarts SignDealer with no extras, which clears the signing state.
     */
    class Upload extends AsyncTask<Void, Void, String> {
        private Context c;
        private Uri path;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        int serverResponseCode = 0;
        byte[] buffer;
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        int maxBufferSize = 1 * 1024 * 1024;
        private ProgressDialog pd;
        HttpEntity resEntity;
        private String image3;

        public Upload(Context c, Uri path) {
            this.c = c;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocking dialog shown from the start of the upload until onPostExecute dismisses it.
            pd = ProgressDialog.show(c, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String res) {
            pd.dismiss();
            System.out.println("geree result json parse = " + res);
            try {
                if(res instanceof String) {
                    System.out.println("result === " + res);
                    // Success is detected by plain text search. A body such as {"success":1,...}
                    // matches, but {"success": 1}, with a space, falls to the retry toast.
                    if (res.contains("\"success\":1")) {
                        Toast.makeText(c.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                        // Opens a fresh SignDealer with no extras and finishes this one, so the
                        // next contract starts from the number-entry stage.
                        startActivity(new Intent(SignDealer.this, SignDealer.class));
                        finish();
                    } else {
                        Toast.makeText(c.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    JSONObject jsonObject = new JSONObject(res);
                    System.out.println("jsonObject === " + jsonObject);
                    int success = jsonObject.getInt("success");
                    String message = jsonObject.getString("message");
                    System.out.println("mess" + message);

                    if (success == 1) {
                        Toast.makeText(c.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(SignDealer.this, SignDealer.class));
                        finish();
                    } else {
                        Toast.makeText(c.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(res);
        }

        @Override
        protected String doInBackground(Void... params) {
            String phonePartName = "phone";
            String staffIdPartName = "staff_id";

            // Upload endpoint, read from the sendDealer string resource.
            String url = getResources().getString(R.string.sendDealer);
            String filename = path.toString();
            File file = new File(filename);
            Charset chars = Charset.forName("UTF-8");

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                FileBody filebody = new FileBody(file);
                StringBody phoneBody;
                // whtSignature chooses between the extras number and the current text of the field
                // as the phone sent to the server.
                if (whtSignature)
                    phoneBody = new StringBody(number, chars);
                else
                    phoneBody = new StringBody(editText.getText().toString(), chars);
                StringBody staffIdBody = new StringBody(userID, chars);
                MultipartEntity entity = new MultipartEntity();

                // The parts are added only when the path names an existing regular file. Otherwise
                // a toast is posted to the UI thread, and the request is still sent with an empty
                // entity.
                boolean exists = file.isFile();

                if (exists) {
                    entity.addPart(phonePartName, phoneBody);         //send phone number
                    entity.addPart(staffIdPartName, staffIdBody);
                    entity.addPart("file", filebody); //send file

                } else {
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(c, "Файл байхгүй байна", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                post.setEntity(entity);
                resEntity = client.execute(post).getEntity();
                // The whole response entity is read as text for onPostExecute to inspect.
                return EntityUtils.toString(resEntity);

            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }
    }

}
