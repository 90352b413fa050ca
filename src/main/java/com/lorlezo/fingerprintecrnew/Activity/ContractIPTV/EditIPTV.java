/*
 * Loads an IPTV contract for an entered number, shows it in a WebView with signature images,
 * prints it to PDF and uploads that PDF. Pressing sendPhoneNumber runs getSignature, whose success
 * stores the user, staff and owner signatures in fields and then calls getGeree. getGeree turns
 * the markers in the returned HTML into image tags and fills them from those fields. sendPDF is
 * accepted only once a number is entered and both the user and staff signatures are set. savePdf
 * then checks storage permission, prints the WebView into the app's Pictures directory and hands
 * the file to Upload, which posts it with the number and the stored userID and restarts this
 * screen on a success code.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.lorlezo.fingerprintecrnew.Model.SignatureListIPTV;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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

public class EditIPTV extends AppCompatActivity {
    private ImageView backBtn, btnExit, btnHome, btnEdit, numberClear;
    private LinearLayout signAnotherUser, signUser, signStaff, sendPhoneNumber, sendPDF;
    private String image;
    private String imageStaff;
    private String parse;
    private SharedPreferences.Editor loginPrefsEditor;
    private EditText editText;
    private TextView textView, text, staffText;
    /**
     * Contract HTML after marker and signature substitution. It is rebuilt on every successful
     * getGeree and is what the WebView renders.
     */
    private String htmlData;
    private String ownerSign;
    private String staffSign;
    /**
     * Signature strings as returned by the server, inserted verbatim as image src values. They are
     * null until getSignature succeeds and are reset on each later success. The sendPDF check
     * needs both userSign and staffSign to be non-null.
     */
    private String userSign;
    private String userS;
    private String staffS;
    private String ownerS;
    private View progress_bar;
    private String htmlRealData;
    /**
     * Read from loginPrefs in onCreate, or empty when absent. It is sent with both fetch requests
     * and as staff_id in the upload.
     */
    private String userID;
    private String imageBase64;
    private String ezemshihSign;
    private WebView web;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST = 0;
    /**
     * True while no PDF print is running. savePdf clears it and both print callbacks set it back,
     * so a second tap during printing returns at once.
     */
    private boolean allowSave = true;
    private boolean whtSignature = false, whtSignatureStaff = false, isEzemshih = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_i_p_t_v);

        SharedPreferences loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The editor is kept so btnExit can clear these same preferences.
        loginPrefsEditor = loginPreferences.edit();
        userID = loginPreferences.getString("userID", "");


        textView = findViewById(R.id.textView);
        editText = findViewById(R.id.register);
        text = this.findViewById(R.id.text);
        staffText = findViewById(R.id.staffText);
        progress_bar = findViewById(R.id.progress_bar);

        web = findViewById(R.id.web);
        sendPhoneNumber = findViewById(R.id.sendPhoneNumber);
        signUser = findViewById(R.id.signUser);
        signAnotherUser = findViewById(R.id.signAnotherUser);
        signStaff = findViewById(R.id.signStaff);
        sendPDF = findViewById(R.id.sendPDF);
        btnHome = findViewById(R.id.btnHome);
        btnExit = findViewById(R.id.btnExit);
        backBtn = findViewById(R.id.backBtn);
        numberClear = findViewById(R.id.numberClear);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the field has text. The button hides itself
                // again when tapped.
                if (editText.getText().length() > 0)
                    numberClear.setVisibility(View.VISIBLE);

                else {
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
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Only the Done action hides the keyboard. Returning false lets the default
                    // editor-action handling still run.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                return false;
            }
        });


        // Home, back and the toolbar Up button all open ChooseScreen and finish this activity, so
        // it is not left on the back stack.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(intent);
                finish();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously, so the stored userID is gone before LoginActivity
                // starts.
                loginPrefsEditor.clear().commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();


            }
        });


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(intent);
                finish();
            }
        });


        sendPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both signatures must have arrived from getSignature. The same toast is shown
                // whether the number or a signature is missing.
                if (editText.getText().length() > 0 && userSign != null && staffSign != null) {
                    savePdf();
                } else {
                    Toast.makeText(EditIPTV.this, "Та гэрээний дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sendPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked. The text goes to getSignature as the contract number.
                if (editText.getText().length() > 0) {
                    getSignature(editText.getText().toString());

                } else {
                    Toast.makeText(EditIPTV.this, "Та гэрээний  дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    /**
     * Fetches the signatures for a number and then loads the contract. Signatures from a previous
     * number are dropped first, so one the server returns as null stays null.
     */
    public void getSignature(String number) {
        progress_bar.setVisibility(View.VISIBLE);
        // The progress bar is hidden in both callbacks. On success the chain continues into
        // getGeree, which shows the bar again.
        FingerRequest.getSignatureIPTV(new FingerRequest.FingerRequestEvent<SignatureListIPTV>() {
            @Override
            public void onSuccess(SignatureListIPTV signatureList) {
                progress_bar.setVisibility(View.GONE);
                userSign = staffSign = ownerSign = null;
                if (signatureList.getUserSign() != null) {
                    userSign = signatureList.getUserSign();
                }
                if (signatureList.getStaffSign() != null) {
                    staffSign = signatureList.getStaffSign();
                }
                if (signatureList.getOwnerSign() != null) {
                    ownerSign = signatureList.getOwnerSign();
                }
                // Uses the field's text at the moment the reply arrives, not the number argument,
                // together with the same userID.
                getGeree(editText.getText().toString(), userID);
            }

            @Override
            public void onError(SkyRequestError skyRequestError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(EditIPTV.this, skyRequestError.getErrorMessage(), Toast.LENGTH_LONG).show();

            }
        }, EditIPTV.this, number, userID);
    }

    /**
     * Decodes the bytes into a Bitmap, stores it in the media store through getImageUri and
     * returns the file path that getRealPathFromURI finds for it.
     */
    public String convertBitmap(byte[] array) {
        Uri imageUri = getImageUri(this, BitmapFactory.decodeByteArray(array, 0, array.length));
        return getRealPathFromURI(imageUri);
    }

    /**
     * insertImage saves inImage itself, titled IMG_ plus the current time's toString, and its
     * returned content URI string is parsed.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        Date now = Calendar.getInstance().getTime();
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "IMG_" + now, null);
        return Uri.parse(path);
    }

    /**
     * Queries the _data column of the media row and reads the first row, which is that image's
     * file path.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = managedQuery(uri, new String[]{"_data"}, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Fetches the contract HTML for number and userId and renders it. It reads userSign and
     * staffSign, so it gives signed output only after getSignature has set them.
     */
    public void getGeree(String number, String userId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getGereeIPTV(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText htmlText) {
                progress_bar.setVisibility(View.GONE);

                // Wide viewport with overview mode fits the page to the screen width, and the zoom
                // controls let the user enlarge it.
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");

                web.getFitsSystemWindows();

                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                htmlData = htmlText.getHtmltext();

                // Swap the signature markers for image tags, sized by contract type
                if (htmlData.contains("<!-- smQPserv -->")) {
                    // replaceAll takes each marker as a regular expression. These markers contain
                    // no metacharacters, so every occurrence is matched literally.
                    htmlData = htmlData.replaceAll("<!--gariin useg-->", "<img height=\"50\" width=\"150\" src= \" {IMAGE_PLACEHOLDER}\" />");
                    htmlData = htmlData.replaceAll("<!--ajiltan--> ---------------", "<img height=\"50\" width=\"150\" src= \" {DADA}\" />");
                } else {
                    htmlData = htmlData.replaceAll("<!--gariin useg-->", "<img height=\"200\" width=\"500\" src= \" {IMAGE_PLACEHOLDER}\" />");
                    htmlData = htmlData.replaceAll("<!--ajiltan--> ---------------", "<img height=\"200\" width=\"500\" src= \" {DADA}\" />");
                }

                // Each placeholder sits in src after a leading space and is replaced literally.
                // For example, if the smQPserv marker is present and userSign is S, then
                // <!--gariin useg--> ends as an img 150 wide and 50 high with src " S". A null
                // sign leaves its placeholder text in src.
                if (userSign != null) {
                    htmlData = htmlData.replace("{IMAGE_PLACEHOLDER}", userSign);
                }
                if (staffSign != null) {
                    htmlData = htmlData.replace("{DADA}", staffSign);
                }

                web.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "");
                // With a plain WebViewClient set, links followed in the page load inside this
                // WebView.
                web.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onError(SkyRequestError skyRequestError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(EditIPTV.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();

            }
        }, EditIPTV.this, number, userId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is matched against the same field that savePdf passes to requestPermissions.
        if (requestCode == PERMISSION_REQUEST) {
            // Calls savePdf again only when write access was granted. A denial, or the empty arrays
            // of an interrupted request, leaves nothing else to do.
            int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (index >= 0 && index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                savePdf();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Prints the WebView's current page to a PDF and uploads it. The caller has already checked
     * the number and both signatures. Without write permission it requests permission and returns,
     * and onRequestPermissionsResult calls it again once permission is granted.
     */
    private void savePdf() {
        if (!allowSave) return;
        allowSave = false;
        // textView serves as a progress label while printing, and every path that ends the attempt
        // hides it again.
        textView.setVisibility(View.VISIBLE);
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The entered number is appended to the formatted date, outside the pattern, so letters
            // in it are kept as they are. This gives day_month_yearhour_minute_second followed by
            // the number, then ".pdf".
            String jobName = String.format("%s.pdf", new SimpleDateFormat("dd_MM_yyyyHH_mm_ss", Locale.US).format(new Date()) + editText.getText().toString());
            // The adapter renders whatever the WebView currently shows, which is the last contract
            // loaded by getGeree.
            PrintDocumentAdapter printAdapter = web.createPrintDocumentAdapter(jobName);

            // A4 portrait with no margins, and a resolution of 800 by 1200 under the id and label
            // pdf.
            PrintAttributes printAttrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait()).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 800, 1200)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            // App-specific external Pictures directory, passed to PdfPrint as the output folder
            // together with jobName.
            File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            System.out.println("printAttributes =  " + printAttrs);
            System.out.println("printAdapter = " + printAdapter);
            System.out.println("file = " + file);
            PdfPrint pdfPrint = new PdfPrint(printAttrs);

            pdfPrint.print(printAdapter, file, jobName, new PdfPrint.CallbackPrint() {
                @Override
                public void onSuccess(String path) throws IOException {
                    textView.setVisibility(View.GONE);
                    allowSave = true;
                    // Uri.parse keeps the string, and Upload turns it back into a File through
                    // toString, so path reaches Upload unchanged.
                    Uri uri = Uri.parse(path);
                    if (uri != null) {

                        new Upload(EditIPTV.this, uri).execute();
                    } else {
                        Toast.makeText(EditIPTV.this, "pdf bhgui bshdee", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    textView.setVisibility(View.GONE);
                    // Resetting allowSave lets the user try again after a failure.
                    allowSave = true;
                    Toast.makeText(getApplicationContext(), String.format("Exception while saving the file and the exception is %s", e.getMessage()), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Let the retry from the permission callback get past the guard; it shows the label again
            allowSave = true;
            textView.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    /**
     * Uploads the PDF off the UI thread and reports the server's JSON reply. doInBackground
     * returns the response body, or an empty string when the file is missing or the request
     * throws.
     */
    class Upload extends AsyncTask<Void, Void, String> {
        private Context context;
        private Uri path;


        HttpEntity resEntity;
        private ProgressDialog pd;

        public Upload(Context context, Uri path) {
            this.context = context;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is dismissed in onPostExecute whatever the outcome.
            pd = ProgressDialog.show(context, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or non-JSON result fails to parse; the user is asked to try again.
            pd.dismiss();
            System.out.println("geree result json parse = " + result);
            try {
                JSONObject objectgereeJson = new JSONObject(result);
                // Both success and message are required. A missing key also throws JSONException
                // and lands in the catch.
                int success = objectgereeJson.getInt("success");
                String mess = objectgereeJson.getString("message");
                System.out.println("mess" + mess);
                // On code 1 the activity starts a fresh copy of itself and finishes, so the
                // number, signatures and page start empty. Any other code shows the server's
                // message.
                if (success == 1) {

                    Toast.makeText(context.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();

                    startActivity(new Intent(EditIPTV.this, EditIPTV.class));
                    finish();
                } else {
                    Toast.makeText(context.getApplicationContext(), mess, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
            }


            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... params) {


            // The target URL comes from the sendPdfIPTV string resource.
            final String url = getResources().getString(R.string.sendPdfIPTV);

            String pathToMyAttachedFile = path.toString();
            StringBuffer responseText = new StringBuffer("");

            File file = new File(pathToMyAttachedFile);
            Charset charset = Charset.forName("UTF-8");

            // Only an existing regular file is sent.
            if (file.isFile()) {
                try {

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(url);


                    FileBody fileBody = new FileBody(file);
                    // There are three parts. phone holds the field's contract number, staff_id the
                    // stored userID, and file the PDF.
                    StringBody phoneBody = new StringBody(editText.getText().toString(), charset);
                    StringBody staffIdBody = new StringBody(userID, charset);

                    MultipartEntity reqEntity = new MultipartEntity();
                    reqEntity.addPart("phone", phoneBody);
                    reqEntity.addPart("staff_id", staffIdBody);
                    reqEntity.addPart("file", fileBody);

                    httppost.setEntity(reqEntity);

                    org.apache.http.HttpResponse response = httpclient.execute(httppost);
                    resEntity = response.getEntity();

                    // The body is returned whatever the HTTP status, and onPostExecute decides
                    // success from its JSON.
                    return EntityUtils.toString(resEntity);

                } catch (Exception e) {

                    e.printStackTrace();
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

            // This is reached for a missing file or a caught exception. responseText is never
            // appended to, so the result is "".
            return responseText.toString();
        }
    }

}
