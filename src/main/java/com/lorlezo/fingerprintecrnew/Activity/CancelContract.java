/*
 * Collects a contract-cancellation request and posts it to a server as a multipart form. The form
 * holds a contract number, a customer name, a reason picked from nine radio buttons, a drawn
 * signature and, for one reason, a district/khoroo/building location. The three location spinners
 * fill in a chain through FingerRequest: districts load on create, and each selection fetches the
 * next level, with a placeholder at position 0 so list index equals spinner position minus one.
 * The signature returns from SignatureCancelContract as JPEG bytes and is written to a cache file
 * whose path, signPath, is shared with Upload and deleted when replaced or on destroy. Send
 * validates the fields, then Upload posts on a background thread and, on code 1000, opens a fresh
 * form and finishes this one.
 */
package com.lorlezo.fingerprintecrnew.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.Model.BuildingList;
import com.lorlezo.fingerprintecrnew.Model.DistrictList;
import com.lorlezo.fingerprintecrnew.Model.KhorooList;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class CancelContract extends AppCompatActivity {

    private Spinner duureg;
    private Spinner khoroo;
    private Spinner bair;
    private EditText contract;
    private EditText name;
    private RadioGroup types;
    private RadioButton type1;
    private RadioButton type2;
    private RadioButton type3;
    private RadioButton type4;
    private RadioButton type5;
    private RadioButton type6;
    private RadioButton type7;
    private RadioButton type8;
    private RadioButton type9;
    private ImageView signImage;
    private ImageView backBtn;
    private LinearLayout location;
    private TextView sign;
    private TextView send;
    /**
     * Request code passed to startActivityForResult for the signature screen; onActivityResult
     * acts only on results carrying this code.
     */
    private static final int REQUEST = 123;
    /**
     * Stays null until a signature result arrives, and the send button refuses to upload while it
     * is null.
     */
    private byte[] byteArray = null;
    private Bitmap bitmap;
    private List<DistrictList> districtLists;
    private List<KhorooList> khorooLists;
    private List<BuildingList> buildingLists;
    private String districtId;
    private String khorooID;
    private String buildingId;
    private String smartID;
    private String smartName;
    /**
     * Absolute path of the cached signature JPEG; read by Upload and by onDestroy, and replaced on
     * every new signature.
     */
    private String signPath;
    private View progress_bar;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * The chosen reason's label text; an empty string means no radio button has been checked yet,
     * which blocks sending.
     */
    private String typeText = "";
    /**
     * Location names start empty and are sent as empty parts when no location was chosen.
     */
    private String duuregName = "";
    private String khorooName = "";
    private String bairName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_contract);
        contract=findViewById(R.id.contract);
        name=findViewById(R.id.name);
        types=findViewById(R.id.types);
        type1=findViewById(R.id.type1);
        type2=findViewById(R.id.type2);
        type3=findViewById(R.id.type3);
        type4=findViewById(R.id.type4);
        type5=findViewById(R.id.type5);
        type6=findViewById(R.id.type6);
        type7=findViewById(R.id.type7);
        type8=findViewById(R.id.type8);
        type9=findViewById(R.id.type9);
        backBtn=findViewById(R.id.backBtn);
        signImage=findViewById(R.id.signImage);
        location=findViewById(R.id.location);
        duureg=findViewById(R.id.duureg);
        khoroo=findViewById(R.id.khoroo);
        bair=findViewById(R.id.bair);
        sign=findViewById(R.id.sign);
        send=findViewById(R.id.send);
        progress_bar = findViewById(R.id.progress_bar);
        // The login identity comes from the "loginPrefs" store; a missing key yields an empty
        // string, which is then uploaded as smart_id or smart_name.
        SharedPreferences loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        smartID=loginPreferences.getString("userID","");
        smartName=loginPreferences.getString("name","");
        // Only the district spinner is filled here; the khoroo and building spinners stay empty
        // until a selection above them triggers their fetch.
        getDistrict();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SignatureCancelContract.class);
                startActivityForResult(intent, REQUEST);
            }
        });
        // Each branch stores the button's own label as the reason, so the server receives the
        // displayed text. Only type2 shows the location panel; every other reason hides it.
        types.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == type1.getId()) {
                    typeText=type1.getText().toString();
                    location.setVisibility(View.GONE);
                } else if(checkedId == type2.getId())  {
                    typeText=type2.getText().toString();
                    location.setVisibility(View.VISIBLE);
                }else if(checkedId == type3.getId())  {
                    typeText=type3.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type4.getId())  {
                    typeText=type4.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type5.getId())  {
                    typeText=type5.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type6.getId())  {
                    typeText=type6.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type7.getId())  {
                    typeText=type7.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type8.getId())  {
                    typeText=type8.getText().toString();
                    location.setVisibility(View.GONE);
                }else if(checkedId == type9.getId())  {
                    typeText=type9.getText().toString();
                    location.setVisibility(View.GONE);
                }
            }

        });

        duureg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 is the placeholder row, and setting a new adapter fires this listener
                // with it, so it is skipped. Example: spinner position 3 maps to districtLists
                // index 2.
                if (duureg.getSelectedItemPosition() != 0){
                    int position=duureg.getSelectedItemPosition()-1;
                    districtId = districtLists.get(position).getId();
                    duuregName = districtLists.get(position).getName();
                    // A new district reloads the khoroo spinner, so the khoroo and building picked
                    // before no longer apply.
                    khorooName = "";
                    bairName = "";
                    getKhoroo(districtLists.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        khoroo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Same placeholder rule as the district spinner. The stored districtId from the
                // last district pick is reused below for the building query.
                if (khoroo.getSelectedItemPosition() != 0){
                    int position=khoroo.getSelectedItemPosition()-1;
                    khorooID = khorooLists.get(position).getId();
                    khorooName = khorooLists.get(position).getName();
                    bairName = "";
                    getBuilding(districtId, khorooLists.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        bair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Placeholder skipped; bairName keeps only the plain building name, not the owner
                // and location text shown in the spinner row.
                if (bair.getSelectedItemPosition() != 0){
                    int position=bair.getSelectedItemPosition()-1;
                    buildingId = buildingLists.get(position).getId();
                    bairName = buildingLists.get(position).getName();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure, so only one message is
                // shown per tap. The location fields are never checked, even when the location
                // panel is visible.
                if(contract.getText().length()==0){
                    Toast.makeText(CancelContract.this, "Та гэрээний дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                } else if(name.getText().length()==0){
                    Toast.makeText(CancelContract.this, "Та нэрээ оруулна уу.", Toast.LENGTH_SHORT).show();
                } else if(byteArray==null){
                    Toast.makeText(CancelContract.this, "Та гарын үсгээ оруулна уу.", Toast.LENGTH_SHORT).show();
                } else if(typeText.equals("")){
                    Toast.makeText(CancelContract.this, "Та шалтгаанаа сонгоно уу.", Toast.LENGTH_SHORT).show();
                }else{
                    // signPath is the file written for the most recent signature; Upload reads the
                    // field values when its background work runs.
                    Upload upload = new Upload(CancelContract.this,signPath);
                    upload.execute();
                }
            }
        });
    }

    /**
     * Writes the signature into the app's private cache and returns its file path, because the
     * upload sends a file rather than raw bytes.
     */
    public String convertBitmap(byte[] byteArray){
        // The bytes are decoded and then re-encoded as JPEG by getImageUri, so the uploaded file
        // is a recompressed copy, not the received bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        Uri tempUri = getImageUri(getApplicationContext(), bitmap);

        // For a file URI, getPath gives the absolute file path, which Upload opens with new File.
        return tempUri.getPath();
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 50 of 100; the whole JPEG is held in memory before it is written.
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        // The file is named by its content and stays out of other apps' reach. It is deleted when a
        // new signature replaces it and when the form closes. A file that cannot be written is
        // reported as missing when the form is sent.
        byte[] jpeg = bytes.toByteArray();
        // Equal JPEG bytes give the same name, so re-saving an identical signature overwrites the
        // same file instead of adding another.
        File file = new File(inContext.getCacheDir(), "sign" + Arrays.hashCode(jpeg) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    public String getRealPathFromURI(Uri uri) {
        // Reads the DATA column from a MediaStore query and returns the first row's value; an
        // empty cursor makes getString fail after moveToFirst returns false.
        Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(idx);
    }

    @Override
    protected void onDestroy() {
        // Removes the cached signature so files do not pile up in the cache directory across form
        // sessions.
        if (signPath != null) new File(signPath).delete();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // The toolbar home button goes to ChooseScreen and closes this form; the event still
            // passes to the superclass afterwards.
            startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity, and ChooseScreen is then started explicitly.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
        finish();
    }

    public void getDistrict() {
        progress_bar.setVisibility(View.VISIBLE);
        // Both callbacks hide the progress view. A null list leaves the spinner with whatever
        // adapter it already had and shows a toast instead.
        FingerRequest.getDistrict(new FingerRequest.FingerRequestEvent<List<DistrictList>>() {
            @Override
            public void onSuccess(List<DistrictList> districtList) {
                progress_bar.setVisibility(View.GONE);
                if(districtList!=null){
                    List<String> list = new ArrayList<String>();
                    // Kept so a later spinner position can be mapped back to its id and name.
                    districtLists = districtList;
                    list.clear();
                    list.add("-- Дүүрэг сонгох --");
                    for (int index = 0; index < districtList.size(); index++) {
                        String objname = districtList.get(index).getName();
                        list.add(objname);
                    }

                    // Setting a new adapter resets the spinner to row 0, the placeholder, so no
                    // district counts as chosen until the user picks again.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    duureg.setAdapter(dataAdapter);
                }else{
                    Toast.makeText(getApplicationContext(), "Дүүргийн мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError skyRequestError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), skyRequestError.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext());
    }

    public void getKhoroo(String districtId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getKhorooSkymedia(new FingerRequest.FingerRequestEvent<List<KhorooList>>() {
            @Override
            public void onSuccess(List<KhorooList> khorooList) {
                progress_bar.setVisibility(View.GONE);
                if(khorooList!=null){
                    List<String> list = new ArrayList<String>();
                    // Replacing this list while a building list from an older khoroo is still
                    // shown does not clear the building spinner.
                    khorooLists = khorooList;
                    list.clear();
                    list.add("-- Хороо сонгох --");
                    for (int index = 0; index < khorooList.size(); index++) {
                        String objname = khorooList.get(index).getName();
                        list.add(objname);
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    khoroo.setAdapter(dataAdapter);
                }else{
                    Toast.makeText(getApplicationContext(), "Хорооны мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError skyRequestError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), skyRequestError.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext(), districtId);
    }

    /**
     * Needs both ids because buildings are fetched per district and khoroo; the callback fills the
     * building spinner the same way the other two loaders do.
     */
    public void getBuilding(String districtId, String khorooId) {
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getBuilding(new FingerRequest.FingerRequestEvent<List<BuildingList>>() {
            @Override
            public void onSuccess(List<BuildingList> buildingList) {
                progress_bar.setVisibility(View.GONE);
                if(buildingList!=null){
                    List<String> list = new ArrayList<String>();
                    buildingLists = buildingList;
                    list.clear();
                    list.add("-- Байр сонгох --");
                    for (int index = 0; index < buildingList.size(); index++) {
                        // Each row reads as name, then owner and location in brackets, for example
                        // "A -- [B] [C]", so buildings with the same name can be told apart.
                        String objname = buildingList.get(index).getName() + " -- ["+buildingList.get(index).getOwner()+"]" + " ["+buildingList.get(index).getLocationInfo()+ "]";
                        list.add(objname);
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bair.setAdapter(dataAdapter);
                }else{
                    Toast.makeText(getApplicationContext(), "Байрны мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError skyRequestError) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), skyRequestError.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext(), districtId, khorooId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the signature request is handled; a cancelled result leaves any earlier signature,
        // preview and file in place.
        switch (requestCode) {
            case REQUEST:
                if (resultCode == RESULT_OK) {
                    signImage.setVisibility(View.VISIBLE);
                    // The signature screen returns the image as a byte array under the "image"
                    // extra.
                    byteArray = data.getByteArrayExtra("image");
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    // The previous file is deleted before the new one is written, so at most one
                    // signature file per form is kept.
                    if (signPath != null) new File(signPath).delete();
                    signPath=convertBitmap(byteArray);
                    signImage.setImageBitmap(bitmap);
                }
        }
    }

    /**
     * Runs the upload in three steps: a modal dialog on the UI thread, the HTTP post in the
     * background, then parsing the JSON reply back on the UI thread.
     */
    class Upload extends AsyncTask<Void, Void, String> {
        private Context context;
        private String path;
        private ProgressDialog pd;
        HttpEntity resEntity;

        public Upload(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog blocks further taps on the form until onPostExecute dismisses it.
            pd = ProgressDialog.show(context, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            System.out.println("cancel contract result json parse = " + result);
            try {
                // An empty result (missing file or failed request) throws JSONException here. The
                // form stays as filled and the user is asked to try again.
                JSONObject jsonObj = new JSONObject(result);
                // Missing "code" or "message" keys also throw JSONException and end up in the same
                // retry message.
                int code = jsonObj.getInt("code");
                String message = jsonObj.getString("message");
                System.out.println("mess"+ message);
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // Code 1000 is the only value treated as success; any other code shows the
                // server's message and keeps the form as filled.
                if (code == 1000) {
                    startActivity(new Intent(getApplicationContext(), CancelContract.class));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
        @Override
        protected String doInBackground(Void... args) {

            // The endpoint comes from a string resource, so it can change without code edits.
            String urlString = getResources().getString(R.string.cancelContractUrl);
            String filePath = path.toString();
            // Stays empty when the file is missing or the request throws, and that empty string is
            // what onPostExecute receives.
            StringBuffer responseText = new StringBuffer("");
            File file = new File(filePath);
            Charset chars = Charset.forName("UTF-8");
            // The signature file must exist as a regular file; otherwise no request is made.
            if (file.isFile()) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(urlString);
                    FileBody fileBody = new FileBody(file);
                    // Each form value is wrapped as a UTF-8 text part so non-ASCII names and
                    // labels arrive intact.
                    StringBody contract = new StringBody(CancelContract.this.contract.getText().toString(), chars);
                    StringBody name = new StringBody(CancelContract.this.name.getText().toString(), chars);
                    StringBody type = new StringBody(typeText, chars);
                    StringBody smartNme = new StringBody(smartName, chars);
                    StringBody smartId = new StringBody(smartID, chars);
                    StringBody custDuureg = new StringBody(duuregName, chars);
                    StringBody custHoroo = new StringBody(khorooName, chars);
                    StringBody custBair = new StringBody(bairName, chars);
                    // The part names are the field names the server reads; changing one here would
                    // drop that value on the server side.
                    MultipartEntity reqEntity = new MultipartEntity();
                    reqEntity.addPart("contract_nmbr", contract);
                    reqEntity.addPart("cust_name", name);
                    reqEntity.addPart("cust_type_name", type);
                    reqEntity.addPart("smart_name", smartNme);
                    reqEntity.addPart("smart_id", smartId);
                    reqEntity.addPart("cust_duureg", custDuureg);
                    reqEntity.addPart("cust_horoo", custHoroo);
                    reqEntity.addPart("cust_bair", custBair);
                    reqEntity.addPart("file", fileBody);
                    httpPost.setEntity(reqEntity);
                    HttpResponse response = httpClient.execute(httpPost);
                    resEntity = response.getEntity();
                    // The whole response body is read into memory as a string, which is then
                    // parsed as JSON.
                    responseText.append(EntityUtils.toString(resEntity));

                }
                catch (Exception e) {
                    // Any network or I/O error is only logged, so the caller gets an empty result
                    // and the user is asked to retry.
                    System.out.println("bvnfjdvnfjdk  = " + e.getMessage());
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

            return responseText.toString();
        }
    }
}
