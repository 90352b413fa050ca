/*
 * Looks up a customer's signature image ids by register number, then loads the contract HTML for
 * the typed contract number. It swaps the contract's signature markers for image URLs and shows
 * the page in a WebView. On request it prints that WebView to an A4 PDF in app storage and uploads
 * the file as a multipart POST with the contract number and staff id. getSignature feeds userSign,
 * worker and gerchilgee to getGeree, which sets htmlRealData and contractCode. htmlRealData gates
 * savePdf, and contractCode picks the endpoint inside Upload, so the steps run in the order
 * lookup, load, print, upload.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractPipeline;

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
import android.view.MenuItem;
import android.view.View;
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
import com.lorlezo.fingerprintecrnew.Model.SignatureList;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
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
 * Screen state lives in fields shared by the UI callbacks, the print callback and the Upload task.
 * Each new lookup overwrites it, so the upload always uses the contract loaded last.
 */
public class SignPipelineIPTV extends AppCompatActivity {
    private TextView textView;
    private WebView web;
    /**
     * userSign, worker and gerchilgee hold image ids, not URLs. getGeree appends each one to the
     * pipelineImage string resource to build an img src.
     */
    private String userSign;
    private String worker;
    private String gerchilgee;
    private ImageView btnExit,btnBack,btnHome,registerClear,numberClear;
    private LinearLayout sendContract,sendPdf;
    private EditText phone,register;
    private View progress_bar;
    private TextView text;
    private SharedPreferences.Editor loginPrefsEditor;
    private String userID;
    /**
     * Stays null until the first successful getGeree. sendPdf checks it so that an empty WebView
     * is never printed.
     */
    private String htmlRealData;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST = 0;
    /**
     * Cleared while a print is in flight, so a second tap during printing returns at once. Both
     * print callbacks and the permission branch set it back to true.
     */
    private boolean allowSave = true;
    String htmlData = "";
    URL url1 = null;
    String byte1;
    Bitmap image1;
    URL url2 = null;
    String byte2;
    Bitmap image2;
    URL url3 = null;
    String byte3;
    Bitmap image3;
    private String id;
    /**
     * Empty unless the contract loaded last carries the corporate marker. Upload reads it on its
     * background thread to choose the endpoint.
     */
    private String contractCode="";
    private byte[] pdffile;
    private Uri filepath;
    private String parse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_iptv_pipeline);
        // userID falls back to an empty string when none is stored. It is still sent as staff_id
        // on upload and passed to the contract request.
        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The editor is kept so the exit button can wipe every login preference, not only userID.
        loginPrefsEditor = loginPrefs.edit();
        userID = loginPrefs.getString("userID", "");
        btnBack = findViewById(R.id.backBtn);
        btnHome = findViewById(R.id.btnHome);
        btnExit = findViewById(R.id.btnExit);
        sendContract = findViewById(R.id.sendPhoneNumber);
        sendPdf = findViewById(R.id.sendPDF);
        registerClear = findViewById(R.id.registerClear);
        numberClear = findViewById(R.id.numberClear);
        textView = findViewById(R.id.textView);
        phone = findViewById(R.id.phone);
        register = findViewById(R.id.register);
        text = findViewById(R.id.text);
        progress_bar = findViewById(R.id.progress_bar);
        web = findViewById(R.id.web);
        // Each clear button is visible only while its field holds text. The two clear handlers
        // hide it again after emptying the field.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phone.getText().length() > 0) {
                    numberClear.setVisibility(View.VISIBLE);
                } else {
                    numberClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        register.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (register.getText().length() > 0) {
                    registerClear.setVisibility(View.VISIBLE);
                } else {
                    registerClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        numberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone.setText("");
                numberClear.setVisibility(View.GONE);
            }
        });
        registerClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register.setText("");
                registerClear.setVisibility(View.GONE);
            }
        });
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(intent);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(intent);
                finish();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the cleared preferences are stored before the
                // login screen starts.
                loginPrefsEditor.clear();
                loginPrefsEditor.commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        sendPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a contract loaded by getGeree is printed, for the number and register typed.
                if(htmlRealData != null && phone.getText().length() > 0 && register.getText().length() > 0) {
                    savePdf();
                }else{
                    Toast.makeText(SignPipelineIPTV.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                }
            }
        });
        sendContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are checked before any network call. A register shorter than 10
                // characters, e.g. 9, only shows a message and no lookup is made.
                if (phone.getText().length() == 0) {
                    Toast.makeText(SignPipelineIPTV.this, "Та гэрээний дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else if (register.getText().length() < 10) {
                    Toast.makeText(SignPipelineIPTV.this, "Та регистрийн дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else {
                    getSignature(register.getText().toString());
                }
            }
        });
    }

    /**
     * Prints the current WebView content to a PDF and hands the resulting path to Upload. Without
     * the storage permission it asks for it, and onRequestPermissionsResult calls back in here
     * once it is granted.
     */
    private void savePdf() {
        if (!allowSave)
            return;

        allowSave = false;
        textView.setVisibility(View.VISIBLE);

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The pattern gives day, month and year, then hour, minute and second with no
            // separator between year and hour. The result names both the print job and the file.
            String timestamp = new SimpleDateFormat("dd_MM_yyyyHH_mm_ss", Locale.US).format(new Date());
            String pdfFileName =  String.format("%s.pdf", timestamp);
            PrintDocumentAdapter printAdapter = web.createPrintDocumentAdapter(pdfFileName);
            // A4 portrait with no margins. The resolution entry is labelled "pdf" at 800 by 1200
            // dpi.
            PrintAttributes printAttrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 800, 1200))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            // The PDF is written to the app-specific Pictures directory under external storage.
            File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            System.out.println("printAttributes =  " + printAttrs);
            System.out.println("printAdapter = " + printAdapter);
            System.out.println("file = " + file);
            // print receives the WebView's adapter, the folder and the file name. The flow
            // continues only in the callback, which hides the progress text and re-enables saving
            // on both outcomes.
            new PdfPrint(printAttrs).print(printAdapter, file, pdfFileName, new PdfPrint.CallbackPrint() {
                @Override
                public void onSuccess(String path) throws IOException {
                    textView.setVisibility(View.GONE);
                    allowSave = true;
                    // The path is wrapped in a Uri, and Upload turns it back into a File through
                    // toString, so the plain path passes through unchanged.
                    Uri uri = Uri.parse(path);
                    if(uri != null){
                        new Upload(SignPipelineIPTV.this, uri).execute();
                    }else{
                        Toast.makeText(SignPipelineIPTV.this, "pdf bhgui bshdee", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    textView.setVisibility(View.GONE);
                    allowSave = true;
                    Toast.makeText(getApplicationContext(), String.format("Exception while saving the file and the exception is %s", e.getMessage()), Toast.LENGTH_LONG).show();

                }
            });

        } else {
            // let the retry after the permission result get past the guard above; it shows the
            // progress text again
            allowSave = true;
            textView.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // permissions and grantResults are parallel arrays, so the grant is read at the
            // permission's own index. A cancelled request can deliver empty arrays, which gives
            // index -1 and skips the retry.
            int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (index >= 0 && index < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[index]) {
                savePdf();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Asks the server for the signature ids linked to a register number. When the response code is
     * 1000 it stores the ids and chains straight into getGeree. Any other code only hides the
     * spinner.
     */
    public void getSignature(String regNumber) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.signatureIPTV(new FingerRequest.FingerRequestEvent<SignatureList>() {
            @Override
            public void onSuccess(SignatureList data) {
                progress_bar.setVisibility(View.GONE);
                if (data.getCode() == 1000) {
                    // Ids from an earlier lookup in this activity are dropped first, so a null
                    // image leaves its placeholder instead of another contract's signature.
                    userSign = worker = gerchilgee = null;
                    if(data.getImage1() != null) {
                        userSign = data.getImage1();
                    }
                    if(data.getImage2() != null) {
                        worker = data.getImage2();
                    }
                    if(data.getImage3() != null) {
                        gerchilgee = data.getImage3();
                    }
                    System.out.println("userSign = " + userSign);
                    System.out.println("worker = " + worker);
                    System.out.println("gerchilgee = " + gerchilgee);
                    // data.getPhone() fills the phoneNumber parameter, but the contract number
                    // actually sent comes from the phone field, as getGeree shows.
                    getGeree(data.getPhone(), userID);
                }
            }
            @Override
            public void onError(SkyRequestError contractError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(SignPipelineIPTV.this, contractError.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        },this, regNumber);
    }

    /**
     * Fetches the contract HTML, wraps it in html and body tags, and turns the two dashed
     * signature markers into img tags. It then fills in the image URLs, records contractCode and
     * the final HTML, and loads the page. The request takes the contract number as typed in the
     * phone field, together with userId.
     */
    public void getGeree(String phoneNumber, String userId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getContractPipelineIPTV(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText data) {
                progress_bar.setVisibility(View.GONE);
                // Overview mode, a wide viewport and single-column layout fit the contract page to
                // the screen width. Zoom controls let the user enlarge it.
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);
                String html = data.getHtmltext();
                // Contracts carrying either service marker get small 150 by 50 signature images.
                // All others get 500 by 200.
                if (html.contains("<!-- smQPserv -->") || html.contains("<!-- onlysmQPserv -->")) {
                    // replaceAll takes a regex, but these marker patterns hold no metacharacters,
                    // so they match literally. Every occurrence is replaced.
                    html = "<html><body> " + html
                            .replaceAll("<!--gariin useg--> ----------------", "<img height=\"50\" width=\"150\" src= \" {IMAGEHOLDER}\" />")
                            .replaceAll("<!--ajiltan--> ---------------", "<img height=\"50\" width=\"150\" src= \" {IMAGE_HOLDER}\" />")
                            + "</body></html>";
                } else {
                    html = "<html><body> " + html
                            .replaceAll("<!--gariin useg--> ----------------", "<img height=\"200\" width=\"500\" src= \" {IMAGEHOLDER}\" />")
                            .replaceAll("<!--ajiltan--> ---------------", "<img height=\"200\" width=\"500\" src= \" {IMAGE_HOLDER}\" />") +
                            "</body></html>";

                }
                // contractCode follows the contract loaded last, which picks the upload endpoint.
                if (html.contains("<!--smCorpserv-->")) {
                    contractCode = "smCorpserv";
                } else {
                    contractCode = "";
                }
                System.out.println("htmlData ==== 000 === " + html);

                 // A null id leaves its placeholder token in the src attribute. The
                 // {pipeline_placeholder} token is only filled if the server HTML already contains
                 // it, since the wrapping above adds only the other two tokens.
                 if (userSign != null) {
                    html = html.replace("{IMAGEHOLDER}", getString(R.string.pipelineImage) + userSign);
                }
                if(worker != null) {
                    html = html.replace("{IMAGE_HOLDER}", getString(R.string.pipelineImage) + worker);
                }
                if(gerchilgee != null) {
                    html = html.replace("{pipeline_placeholder}", getString(R.string.pipelineImage) + gerchilgee);
                }

                htmlRealData = html;
                // With this base URL, relative references in the contract resolve against the
                // app's assets. Absolute image URLs are fetched as usual.
                web.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                web.setWebViewClient(new WebViewClient());
            }

            @Override
            public void onError(SkyRequestError contractError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(SignPipelineIPTV.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        },this, phone.getText().toString(), userId);
    }

    /**
     * Encodes a bitmap as a PNG data URI that can sit in an img src. PNG is lossless, so the
     * quality value 100 has no effect. Base64.DEFAULT inserts a line break every 76 output
     * characters.
     */
    public String getByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return "data:image/png;base64," + encodedImage;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled. It reopens ChooseScreen and closes this screen,
        // and every item still reaches super.
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, ChooseScreen.class));
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity. ChooseScreen is then started
        // explicitly, so back always leads there.
        super.onBackPressed();
        Intent intent = new Intent(SignPipelineIPTV.this, ChooseScreen.class);
        startActivity(intent);
        finish();
    }
    /**
     * Uploads the printed PDF off the main thread and reports the server's answer on the main
     * thread. It reads contractCode, the phone field and userID from the enclosing activity.
     */
    class Upload extends AsyncTask <Void, Void, String>{
        private Context context;
        private Uri path;
        private ProgressDialog progressDialog;
        private String staffPath,userPath,ownerPath;
        HttpEntity resEntity;
        public Upload(Context context,Uri path){
            this.context = context;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before doInBackground starts, and
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context,"Uploading","Please Wait");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            int resultSuccess;
            String mess;
            System.out.println("geree result json parse = " + result);
            try {
                // An empty result, from a missing file or a failed request, makes this throw. It
                // is caught, and the user is asked to try again.
                JSONObject jsonObject = new JSONObject(result);
                // getInt and getString throw JSONException when a key is missing or the value has
                // the wrong type. The catch below turns that into a retry message.
                resultSuccess = jsonObject.getInt("success");
                mess = jsonObject.getString("message");
                System.out.println("mess" + mess);

                // Only success equal to 1 counts. Any other value shows the server's own message.
                if(resultSuccess == 1){
                    Toast.makeText(context.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                    // A fresh instance replaces this one, so the fields, HTML and signature ids
                    // all start empty for the next contract.
                    Intent intent = new Intent(SignPipelineIPTV.this, SignPipelineIPTV.class);
                    startActivity(intent);
                    finish();
                }else{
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
            String url;
            // The endpoint is chosen when the upload runs, from the marker found in the contract
            // loaded last.
            if(contractCode.contains("smCorpserv")){
                url = getResources().getString(R.string.sendPdfIPTVCorp);
            }else{
                url = getResources().getString(R.string.sendPdfIPTV);
            }
            String filepath = path.toString();
            StringBuffer response = new StringBuffer("");
            Charset charset = Charset.forName("UTF-8");

            // The Uri string is a plain filesystem path here, so it builds the File directly.
            File myFile = new File(filepath);
            if(myFile.isFile()) {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(url);
                    FileBody filePart = new FileBody(myFile);
                    // The form has three parts, "phone", "staff_id" and "file", and both text
                    // parts are encoded as UTF-8.
                    StringBody phone_num = new StringBody(phone.getText().toString(),charset);
                    StringBody staffID = new StringBody(userID,charset);
                    MultipartEntity reqEntity = new MultipartEntity();
                    reqEntity.addPart("phone",phone_num);
                    reqEntity.addPart("staff_id",staffID);
                    reqEntity.addPart("file",filePart);
                    httppost.setEntity(reqEntity);
                    HttpResponse httpResponse = httpclient.execute(httppost);
                    resEntity = httpResponse.getEntity();
                    // The raw response body goes to onPostExecute, which expects a JSON object
                    // with success and message.
                    return EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    // After a failed request, control falls through to the empty-string return
                    // below.
                    e.printStackTrace();
                }
            }else{
                // toasts must be shown from the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Файл байхгүй байна", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Only reached when the file is missing or the request threw. The buffer is never
            // appended to, so this is always an empty string.
            return response.toString();
        }
    }
}
