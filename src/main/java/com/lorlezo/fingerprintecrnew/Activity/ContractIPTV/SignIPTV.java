/*
 * Runs the signing of an IPTV contract on a staff device. It fetches the contract HTML for a typed
 * number and shows it in a WebView. It then collects the customer, owner and staff signature
 * images through other screens and fills them into that HTML as base64 images. Finally it prints
 * the WebView to a PDF and posts the PDF and the signature files to a server. Each entry rebuilds
 * its state from intent extras: the contract number, the HTML with its remaining placeholders and
 * the signature bytes. A second path records a cancellation: reasons and address go to shared
 * preferences, and when a customer signature later arrives they are posted with it and cleared,
 * while getSpsList followed by sendLog records each signing step.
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
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lorlezo.fingerprintecrnew.Activity.ChooseScreen;
import com.lorlezo.fingerprintecrnew.Activity.LoginActivity;
import com.lorlezo.fingerprintecrnew.Model.BuildingList;
import com.lorlezo.fingerprintecrnew.Model.DistrictList;
import com.lorlezo.fingerprintecrnew.Model.HTMLText;
import com.lorlezo.fingerprintecrnew.Model.KhorooList;
import com.lorlezo.fingerprintecrnew.Model.SpsList;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class SignIPTV extends AppCompatActivity {

    private WebView web;
    private ImageView btnHome,btnExit,backBtn,btnEdit,numberClear;

    private TextView textView, staffText, send, nameCancel;
    private EditText editText;
    /**
     * imageBase64 is the customer signature as Base64 text. userS, staffS and ownerS are cache
     * file paths written by convertBitmap, handed to Upload or SaveCancel and removed again when
     * the activity is destroyed.
     */
    private String imageBase64, ownerS, userS, staffS;
    private LinearLayout sendPDF, signUser, signAnotherUser,  signStaff, sendPhoneNumber, location;

    private View progress_bar;
    /**
     * Editor over the loginPrefs file, which holds both the login values (userID, name) and the
     * pending cancellation, so any clear() on it drops both together.
     */
    private SharedPreferences.Editor loginPrefsEditor;

    /**
     * image and imageStaff are the two signature images received in the intent. userSign,
     * ezemshihSign and staffSign are the slots the HTML placeholders and sendPDF read, copied from
     * those two according to the branch the contract HTML selects.
     */
    private byte[] image, staffSign, userSign, ezemshihSign, imageStaff;
    /**
     * number is the contract number from the intent, not the typed one. htmlRealData is the
     * contract HTML carrying {IMAGE_PLACEHOLDER}, {HOHO} or {DADA} markers. contractCode becomes
     * smCorpserv only in the staff step and picks Upload's endpoint. The can* values are the
     * stored cancellation.
     */
    private String number,userID,
            htmlRealData, contractCode = "", canName, canType, canDuureg, canKhoroo, canBair;
    /**
     * Filled by getSpsList from the server's contract record and sent by sendLog; name is the
     * logged-in staff name read from preferences.
     */
    public String name, conName, date, conReg, contractType;
    /**
     * whtSignature and whtSignatureStaff come from the intent. isEzemshih makes sendPDF require
     * three signatures. allowSave blocks a second savePdf while a print runs. isCancelBoolean is
     * the stored cancellation flag read at start.
     */
    private boolean whtSignature = false, whtSignatureStaff = false, isEzemshih = false, allowSave = true,  isCancelBoolean = false;

    /**
     * Cancellation reasons; the send button joins the labels of the checked boxes into typeText.
     */
    private CheckBox type1, type2, type3, type4, type5, type6, type7, type8, type9;

    private Spinner duureg, khoroo, bair;
    /**
     * Ids of the current spinner choices; districtId is kept so that a later khoroo choice can
     * request buildings for the pair.
     */
    private String districtId,khorooID,buildingId, parse;
    /**
     * Server lists behind the three spinners, each one entry shorter than its adapter because of
     * the hint at position 0.
     */
    private List<DistrictList> districtLists; private List<KhorooList> khorooLists; private List<BuildingList> buildingLists;
    private String typeText = "";
    /**
     * Names of the current choices, sent with a cancellation; each is "" while its spinner shows
     * the hint or after a level above it changes.
     */
    private String duuregName = "", khorooName = "", bairName = "";
    /**
     * Set by getGeree from a marker in the loaded HTML; it decides whether signUser opens the
     * cancellation form or the signing screen.
     */
    private boolean isCancel = false;
    private RelativeLayout cancelContract;

    /**
     * Request code 0, used for the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST = 0;


    /**
     * Views are bound before getDistrict and the intent handling because both touch progress_bar,
     * the WebView and the spinners; the network callbacks run later on the main thread, after
     * every listener below is attached.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_iptv);

        // Login values and any pending cancellation share the loginPrefs file; the cancel strings
        // default to "" and the flag to false when nothing was saved.
        SharedPreferences loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        userID = loginPreferences.getString("userID", "");
        name = loginPreferences.getString("name", "");
        canType = loginPreferences.getString("cancelType", "");
        canDuureg = loginPreferences.getString("cancelDuureg", "");
        canKhoroo = loginPreferences.getString("cancelKhoroo", "");
        canBair = loginPreferences.getString("cancelBair", "");
        canName = loginPreferences.getString("cancelName", "");
        // saveUserCancel writes this flag from isCancel; getGereeWithSignature uses it to decide
        // whether the arriving customer signature belongs to a cancellation.
        isCancelBoolean = loginPreferences.getBoolean("cancelBoolean", false);

        type1 = findViewById(R.id.type1);
        type2 = findViewById(R.id.type2);
        type3 = findViewById(R.id.type3);
        type4 = findViewById(R.id.type4);
        type5 = findViewById(R.id.type5);
        type6 = findViewById(R.id.type6);
        type7 = findViewById(R.id.type7);
        type8 = findViewById(R.id.type8);
        type9 = findViewById(R.id.type9);

        location = findViewById(R.id.location);
        duureg = findViewById(R.id.duureg);
        khoroo = findViewById(R.id.khoroo);
        bair = findViewById(R.id.bair);


        textView = findViewById(R.id.textView);
        editText = findViewById(R.id.register);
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
        btnEdit = findViewById(R.id.btnEdit);
        numberClear = findViewById(R.id.numberClear);
        nameCancel = findViewById(R.id.name);
        send = findViewById(R.id.send);

        cancelContract = findViewById(R.id.cancelContract);
        // The cancellation form starts hidden; signUser shows it only for a contract whose HTML
        // carries the cancel marker.
        cancelContract.setVisibility(GONE);


        // Checking type2 reveals the address block and unchecking hides it; the send handler reads
        // that visibility to decide whether an address must be chosen.
        type2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    location.setVisibility(VISIBLE);
                } else {
                    location.setVisibility(GONE);
                }
            }
        });

        // The district list loads asynchronously; its callback sets the adapter after the
        // listeners below exist, so the first selection event sees position 0 and only clears
        // duuregName.
        getDistrict();

        // Extras are present when the screen is entered with signature data; a plain start leaves
        // all these fields null and the signature blocks below are skipped.
        if (getIntent().getExtras() != null) {
            image = getIntent().getByteArrayExtra("image");
            imageStaff = getIntent().getByteArrayExtra("imageStaff");
            number = getIntent().getExtras().getString("number");
            // whtSignature later decides which number Upload sends as the phone part: the one from
            // the intent or the typed one.
            whtSignature = getIntent().getExtras().getBoolean("whtSignature");
            whtSignatureStaff = getIntent().getExtras().getBoolean("whtSignatureStaff");
            htmlRealData = getIntent().getExtras().getString("htmlRealData");
            userSign = getIntent().getExtras().getByteArray("userSign");
            ezemshihSign = getIntent().getExtras().getByteArray("ezemshihSign");
        }

        // A customer signature arrived: the contract is refetched so the signature can be filled
        // in, and the same image is posted as Base64 on its own request.
        if (image != null && number != null && userID != null) {
            imageBase64 = Base64.encodeToString(image, Base64.DEFAULT);

            getGereeWithSignature(number, userID);

            if (imageBase64 != null) {
                getSendUserSign(imageBase64, number, userID);
            }

        }

        // Shows the clear icon only while the number field has text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (editText.getText().length() > 0) {
                    numberClear.setVisibility(VISIBLE);
                } else {
                    numberClear.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditIPTV opens on top; this screen is not finished, so going back returns here
                // with its state.
                startActivity(new Intent(getApplicationContext(), EditIPTV.class));
            }
        });

        numberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                numberClear.setVisibility(GONE);
            }
        });

        // Hides the keyboard on Done; returning false still lets the field's default Done handling
        // run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });

        // A second signature arrived. This path is synchronous and reads htmlRealData and userSign
        // from the extras, so both must be non-null alongside imageStaff.
        if (imageStaff != null && number != null && userID != null) {

            getGereeWithSignatureStaff();
        }

        // Home and back both start the choose screen and finish, so this activity is not kept
        // underneath it.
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
                // clear() removes every key in loginPrefs, so the logged-in user and any pending
                // cancellation go together before the login screen opens.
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

        // Position 0 of each spinner is the "choose" hint, so the list index is shifted by one
        duureg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Choosing a district reloads the khoroo list and clears the khoroo and bair names
                // chosen before. The bair spinner keeps its old list until a khoroo is chosen. The
                // hint clears the district name.
                if (duureg.getSelectedItemPosition() != 0) {
                    // Example: with three districts loaded, the adapter has four rows, and
                    // choosing position 2 reads districtLists index 1.
                    int index = duureg.getSelectedItemPosition() - 1;
                    // districtId is kept for the building request that a later khoroo choice
                    // makes.
                    districtId = districtLists.get(index).getId();
                    duuregName = districtLists.get(index).getName();
                    khorooName = "";
                    bairName = "";
                    getKhoroo(districtLists.get(index).getId());

                } else {
                    duuregName = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        khoroo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The khoroo list is indexed with the same one-row shift as the district list.
                if (khoroo.getSelectedItemPosition() != 0) {
                    int index = khoroo.getSelectedItemPosition() - 1;
                    khorooID = khorooLists.get(index).getId();
                    khorooName = khorooLists.get(index).getName();
                    bairName = "";

                    // Buildings are requested for the stored districtId paired with the chosen
                    // khoroo id.
                    getBuilding(districtId, khorooLists.get(index).getId());

                } else {
                    khorooName = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        bair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Only the name and id are recorded; no further request follows a bair choice.
                if (bair.getSelectedItemPosition() != 0) {
                    int index = bair.getSelectedItemPosition() - 1;
                    buildingId = buildingLists.get(index).getId();
                    bairName = buildingLists.get(index).getName();

                } else {
                    bairName = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // typeText is rebuilt from scratch on every tap, so a box unchecked between taps drops out
        // of the list.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeText = "";

                if (location.getVisibility() == VISIBLE) {
                    // Because && binds tighter than ||, the toast fires when any level has both an
                    // empty name and the hint selected; a level passes if its name is set or its
                    // spinner is off the hint.
                    if (duuregName.equals("") && duureg.getSelectedItemPosition() == 0 || bairName.equals("") && bair.getSelectedItemPosition() == 0 || khorooName.equals("") && khoroo.getSelectedItemPosition() == 0) {
                        Toast.makeText(getApplicationContext(), "Та заавал хаягаа сонгоно уу.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Boxes are read in order type1 to type9, each adding a comma and its
                        // label, so checking type1 and type3 labelled A and C gives ",A,C" with a
                        // leading comma.
                        if (type1.isChecked()) {
                            typeText = typeText + "," + type1.getText().toString();
                            // The visibility calls also run in box order, so the last checked box
                            // decides: with type2 and type5 checked, the address block ends hidden
                            // after this tap.
                            location.setVisibility(GONE);
                        }

                        if (type2.isChecked()) {
                            typeText = typeText + "," + type2.getText().toString();
                            location.setVisibility(VISIBLE);
                        }

                        if (type3.isChecked()) {
                            typeText = typeText + "," + type3.getText().toString();
                            location.setVisibility(GONE);
                        }

                        if (type4.isChecked()) {
                            typeText = typeText + "," + type4.getText().toString();
                            location.setVisibility(GONE);
                        }

                        if (type5.isChecked()) {
                            typeText = typeText + "," + type5.getText().toString();
                            location.setVisibility(GONE);
                        }
                        if (type6.isChecked()) {
                            typeText = typeText + "," + type6.getText().toString();
                            location.setVisibility(GONE);
                        }
                        if (type7.isChecked()) {
                            typeText = typeText + "," + type7.getText().toString();
                            location.setVisibility(GONE);
                        }
                        if (type8.isChecked()) {
                            typeText = typeText + "," + type8.getText().toString();
                            location.setVisibility(GONE);
                        }
                        if (type9.isChecked()) {
                            typeText = typeText + "," + type9.getText().toString();
                            location.setVisibility(GONE);
                        }
                        System.out.println("typeText=" + typeText);

                        // A typed contract number is required before anything is stored, and an
                        // empty reason list stops here with a toast.
                        if (editText.getText().length() > 0) {

                            if (!typeText.equals("")) {

                                // isCancel reflects the contract last loaded by getGeree, so a
                                // cancellation sent without that lookup stores the flag as false.
                                saveUserCancel(typeText, duuregName, bairName, khorooName, nameCancel.getText().toString(), isCancel);
                            } else {
                                Toast.makeText(SignIPTV.this, "Та шалтгаанаа бөглөнө үү.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SignIPTV.this, "Та гэрээний дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    // With the address block hidden, the reasons are collected without any address
                    // check, and whatever names are held, "" by default, are stored.
                    if (type1.isChecked()) {
                        typeText = typeText + "," + type1.getText().toString();
                        location.setVisibility(GONE);
                    }

                    if (type2.isChecked()) {
                        typeText = typeText + "," + type2.getText().toString();
                        location.setVisibility(VISIBLE);
                    }

                    if (type3.isChecked()) {
                        typeText = typeText + "," + type3.getText().toString();
                        location.setVisibility(GONE);
                    }

                    if (type4.isChecked()) {
                        typeText = typeText + "," + type4.getText().toString();
                        location.setVisibility(GONE);
                    }

                    if (type5.isChecked()) {
                        typeText = typeText + "," + type5.getText().toString();
                        location.setVisibility(GONE);
                    }
                    if (type6.isChecked()) {
                        typeText = typeText + "," + type6.getText().toString();
                        location.setVisibility(GONE);
                    }
                    if (type7.isChecked()) {
                        typeText = typeText + "," + type7.getText().toString();
                        location.setVisibility(GONE);
                    }
                    if (type8.isChecked()) {
                        typeText = typeText + "," + type8.getText().toString();
                        location.setVisibility(GONE);
                    }
                    if (type9.isChecked()) {
                        typeText = typeText + "," + type9.getText().toString();
                        location.setVisibility(GONE);
                    }
                    System.out.println("typeText=" + typeText);

                    if (editText.getText().length() > 0) {

                        if (!typeText.equals("")) {

                            saveUserCancel(typeText, duuregName, bairName, khorooName, nameCancel.getText().toString(), isCancel);
                        } else {
                            Toast.makeText(SignIPTV.this, "Та шалтгаанаа бөглөнө үү.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SignIPTV.this, "Та гэрээний дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Requires the contract HTML and number from the intent plus every signature the contract
        // needs: customer, owner and staff when isEzemshih is set, customer and staff otherwise.
        sendPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (htmlRealData != null && number != null) {
                    if (isEzemshih) {
                        if (userSign != null && ezemshihSign != null && staffSign != null) {
                            // Each convertBitmap call writes the signature to a file that Upload
                            // sends as its own part.
                            userS = convertBitmap(userSign);
                            ownerS = convertBitmap(ezemshihSign);
                            staffS = convertBitmap(staffSign);

                            // savePdf prints the WebView as it stands, so the page shown must
                            // already contain the filled-in signatures.
                            savePdf();

                        } else {
                            Toast.makeText(SignIPTV.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // ownerS is not written on this path, so Upload adds an owner part only if
                        // an earlier owner path is still held by this instance.
                        if (userSign != null && staffSign != null) {
                            userS = convertBitmap(userSign);
                            staffS = convertBitmap(staffSign);
                            savePdf();
                        } else {
                            Toast.makeText(SignIPTV.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(SignIPTV.this, "Та датануудаа оруулна уу", Toast.LENGTH_LONG).show();
                }
            }
        });

        signUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For a contract with the cancel marker, this button opens the cancellation form
                // instead of the signing screen; the form's send button later starts signing
                // through saveUserCancel.
                if (isCancel) {
                    cancelContract.setVisibility(VISIBLE);

                } else {
                    cancelContract.setVisibility(GONE);

                    if (editText.getText().length()> 0) {

                        // Only the typed number and the staff id go along; the signing screen
                        // receives no HTML on this path.
                        Intent intent = new Intent(SignIPTV.this, SignatureIPTV.class);
                        intent.putExtra("number", editText.getText().toString());
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    } else {
                        Toast.makeText(SignIPTV.this, "Та гэрээний дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        signAnotherUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs an empty number field and a contract number from the intent; with text in
                // the field the toast shows, and with number null nothing happens.
                if (editText.getText().length() == 0) {
                    if (number != null) {
                        if (number.length() > 0) {
                            Intent intent = new Intent(SignIPTV.this, SignatureStaffIPTV.class);
                            // Without userSign only the toast is shown.
                            if (userSign != null) {
                                intent.putExtra("number", number);
                                intent.putExtra("htmlRealData", htmlRealData);
                                intent.putExtra("userSign", userSign);
                                // The type value, 1 here and 2 in signStaff, tells
                                // SignatureStaffIPTV which of the two requests it is serving.
                                intent.putExtra("type", 1);
                                startActivity(intent);
                            } else {
                                Toast.makeText(SignIPTV.this, "Хэрэглэгчийн гарын үсгийг оруулна уу.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SignIPTV.this, "Та гэрээний  дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(SignIPTV.this, "Хэрэглэгчийн гарын үсгийг оруулна уу.", Toast.LENGTH_SHORT).show();
                }

            }
        });
        signStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same preconditions as signAnotherUser, but without the customer-signature check;
                // the owner signature is passed only when one exists, so a later entry can still
                // carry it.
                if (editText.getText().length() == 0) {
                    if (number != null) {
                        if (number.length() > 0) {
                            Intent intent = new Intent(SignIPTV.this, SignatureStaffIPTV.class);
                            intent.putExtra("number", number);
                            intent.putExtra("htmlRealData", htmlRealData);
                            intent.putExtra("userSign", userSign);
                            intent.putExtra("type", 2);
                            if (ezemshihSign != null) {
                                intent.putExtra("ezemshihSign", ezemshihSign);
                            }
                            startActivity(intent);
                        } else {
                            Toast.makeText(SignIPTV.this, "Та гэрээний  дугаараа оруулна уу", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(SignIPTV.this, "Хэрэглэгчийн гарын үсгийг оруулна уу.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sendPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().length() > 0) {
                    // Loads the contract for the typed number; this is the only call that sets
                    // isCancel.
                    getGeree(editText.getText().toString(), userID);
                } else {
                    Toast.makeText(SignIPTV.this, "Та гэрээний  дугаараа оруулна уу.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the cancellation so it survives until onCreate reads it back, then opens the signing
     * screen with the typed number; commit writes synchronously before the intent starts.
     */
    public void saveUserCancel( String type , String duuregName, String bair, String khorooName ,String customerName, boolean isCancel) {
        // The flag is written even when false, replacing any value left from an earlier
        // cancellation.
        if (isCancel) {
            loginPrefsEditor.putBoolean("cancelBoolean", true);
        } else {
            loginPrefsEditor.putBoolean("cancelBoolean", false);
        }
        // The bair argument is stored under cancelBair, and the parameter order differs from the
        // key order, so callers must pass bair third.
        loginPrefsEditor.putString("cancelType", type);
        loginPrefsEditor.putString("cancelDuureg", duuregName);
        loginPrefsEditor.putString("cancelKhoroo", khorooName);
        loginPrefsEditor.putString("cancelBair", bair);
        loginPrefsEditor.putString("cancelName", customerName);
        loginPrefsEditor.commit();

        Intent intent = new Intent(SignIPTV.this, SignatureIPTV.class);
        intent.putExtra("number", editText.getText().toString());
        intent.putExtra("userID", userID);
        startActivity(intent);
    }

    /**
     * Each list request shows the shared progress bar and hides it in both callbacks; a null list
     * shows a toast and leaves the previous list and adapter in place.
     */
    public void getDistrict() {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getDistrict(new FingerRequest.FingerRequestEvent<List<DistrictList>>() {
            @Override
            public void onSuccess(List<DistrictList> data) {
                progress_bar.setVisibility(GONE);
                if (data!= null){

                    List<String> district = new ArrayList<String>();
                    districtLists = data;
                    district.clear();

                    // The hint goes first, which is why every selection handler subtracts one
                    // before indexing the list.
                    district.add("-- Дүүрэг сонгох --");
                    for (int i =0; i< data.size(); i++) {
                        district.add(data.get(i).getName());

                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item, district);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    duureg.setAdapter(spinnerArrayAdapter);
                } else {
                    Toast.makeText(getApplicationContext(), "Дүүргийн мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);
                Toast.makeText(getApplicationContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext());

    }

    /**
     * Requests the khoroo list for one district and rebuilds the khoroo spinner; like getDistrict,
     * the list field and the adapter are replaced together, so their indexes stay in step.
     */
    public void getKhoroo(String districtId) {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getKhorooSkymedia(new FingerRequest.FingerRequestEvent<List<KhorooList>>() {
            @Override
            public void onSuccess(List<KhorooList> data) {
                progress_bar.setVisibility(GONE);
                if (data!= null){
                    List<String> khorooList = new ArrayList<String>();
                    khorooLists = data;
                    khorooList.clear();

                    khorooList.add("-- Хороо сонгох --");
                    for (int i =0; i< data.size(); i++) {
                        khorooList.add(data.get(i).getName());

                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item, khorooList);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    khoroo.setAdapter(spinnerArrayAdapter);
                } else {
                    Toast.makeText(getApplicationContext(), "Хорооны мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);
                Toast.makeText(getApplicationContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext(), districtId);

    }

    /**
     * Requests buildings for the district and khoroo pair and rebuilds the bair spinner with a
     * hint row first.
     */
    public void getBuilding(String districtId, String khorooId) {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getBuilding(new FingerRequest.FingerRequestEvent<List<BuildingList>>() {
            @Override
            public void onSuccess(List<BuildingList> data) {
                progress_bar.setVisibility(GONE);
                if (data!= null){
                    List<String> buildingList = new ArrayList<String>();
                    buildingLists = data;
                    buildingList.clear();

                    buildingList.add("-- Байр сонгох --");
                    for (int i =0; i< data.size(); i++) {
                        // Each row shows the name followed by owner and location info in brackets,
                        // but only the plain name is recorded as bairName when chosen.
                        buildingList.add(data.get(i).getName() + " -- [" + data.get(i).getOwner() +"] ["+ data.get(i).getLocationInfo() +"]");
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item, buildingList);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bair.setAdapter(spinnerArrayAdapter);
                } else {
                    Toast.makeText(getApplicationContext(), "Байрны мэдээлэл хоосон байна.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);
                Toast.makeText(getApplicationContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, getApplicationContext(), districtId, khorooId);
    }

    /**
     * Sends one log entry for the step named by buttonType, using the contract fields getSpsList
     * stored just before, and shows the server's text as a toast.
     */
    public void sendLog(String buttonType) {
        progress_bar.setVisibility(VISIBLE);

        FingerRequest.sendLog(new FingerRequest.FingerRequestEvent<String>() {
            @Override
            public void onSuccess(String data) {
                progress_bar.setVisibility(GONE);
                Toast.makeText(SignIPTV.this, data, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);
                Toast.makeText(SignIPTV.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }, SignIPTV.this, contractType, buttonType, number, userID, name, conName, date, conReg, 1);
    }

    /**
     * Looks up the contract record, keeps its type, name, date and register in fields, then calls
     * sendLog; on error only the progress bar is hidden, nothing is logged and no message appears.
     */
    public void getSpsList(String contractNumber, String userId, String buttonType) {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getSpsList(new FingerRequest.FingerRequestEvent<SpsList>() {
            @Override
            public void onSuccess(SpsList data) {
                progress_bar.setVisibility(GONE);

                contractType = data.getType();
                conName = data.getName();
                date = data.getDate();
                conReg = data.getRegister();
                System.out.println("vbhfdvbfhd === " + contractType);

                // sendLog runs from inside this callback, so the fields it reads are always the
                // ones just stored.
                sendLog(buttonType);

            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);
            }
        }, SignIPTV.this, contractNumber, userId, getString(R.string.spsEcontractIPTV));

    }

    /**
     * Returns the path of the file written from the bytes. imageBytes must decode as an image, because
     * decodeByteArray returns null otherwise.
     */
    public String convertBitmap(byte[] imageBytes) {
        // Decoding and recompressing re-encodes the signature as JPEG at quality 50, whatever
        // format the bytes arrived in.
        Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Uri tempUri = getImageUri(SignIPTV.this, bmp);

        // getPath of a file Uri is the plain file path, which Upload and SaveCancel open with new
        // File.
        return tempUri.getPath();
    }

    /**
     * Writes the bitmap as JPEG into the app's private cache, out of other apps' reach. The file is
     * named by its content, so sending the same signature again rewrites it, and onDestroy deletes
     * the files this screen holds. A file that cannot be written is reported as missing when sent.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        byte[] jpeg = bytes.toByteArray();
        // Arrays.hashCode may be negative, giving names such as sign-42.jpg, and two different
        // images with equal hashes share one file.
        File file = new File(inContext.getCacheDir(), "sign" + Arrays.hashCode(jpeg) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = this.managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Posts the printed PDF and the signature files as one multipart request on a worker thread,
     * then parses the reply on the main thread and, on success, logs the step and restarts this
     * screen empty.
     */
    class Upload extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd;
        private Context c;
        private Uri path;
        private String userPath, staffPath, ownerPath;
        HttpEntity resEntity;

        public Upload(Context c, Uri path, String userPath, String staffPath, String ownerPath) {
            this.c = c;
            this.path = path;
            this.userPath = userPath;
            this.staffPath = staffPath;
            this.ownerPath = ownerPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown through c, so c must be an activity context; this class always
            // receives the activity itself.
            pd = ProgressDialog.show(c, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            System.out.println("geree result json parse = " + result);

            try {
                // An empty responseBody, from a missing file or a failed request, makes the
                // JSONObject constructor throw, so both cases end in the retry toast below.
                JSONObject jsonObject = new JSONObject(result);
                int success = jsonObject.getInt("success");
                String message = jsonObject.getString("message");
                System.out.println("mess" +message);


                // success 1 logs the step as pdf, then starts a fresh instance with no extras and
                // finishes this one, dropping the number, HTML and signatures held here.
                if (success == 1) {
                    getSpsList(number, userID, "pdf");

                    Toast.makeText(c.getApplicationContext(), "Амжилттай илгээлээ", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(SignIPTV.this, SignIPTV.class));
                    finish();
                } else {
                    Toast.makeText(c.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(c.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseBody = "";
            String uploadUrl;

            // Corporate contracts are uploaded to a separate endpoint
            if (contractCode.contains("smCorpserv")) {
                uploadUrl = getResources().getString(R.string.sendPdfIPTVCorp);
            } else {
                uploadUrl = getResources().getString(R.string.sendPdfIPTV);
            }

            System.out.println("url = " + uploadUrl);

            // path comes from Uri.parse of the printer's path, and toString gives back that same
            // string, so a plain file path arrives here unchanged.
            String pdfPath = path.toString();

            StringBuffer result = new StringBuffer("");

            File imageFileUser = null;
            File imageFileStaff = null;
            File imageFileOwner = null;
            File sourceFiles = new File(pdfPath);
            FileBody userSignBody = null;
            if (userPath != null) {
                imageFileUser = new File(userPath);
            }

            if (staffPath != null) {
                imageFileStaff = new File(staffPath);
            }

            if (ownerPath != null) {
                imageFileOwner = new File(ownerPath);
            }

            Charset chars = Charset.forName("UTF-8");

            // Toasts cannot be shown from this worker thread, so the missing-file message is
            // posted to the UI thread and the empty reply is returned.
            if (!sourceFiles.isFile()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, "Файл байхгүй байна",Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(uploadUrl);

                    if (imageFileUser != null) {
                        userSignBody = new FileBody(imageFileUser);
                    }

                    FileBody staffSignBody = null;

                    if (imageFileStaff != null) {
                        staffSignBody = new FileBody(imageFileStaff);
                    }
                    FileBody ownerSignBody = null;

                    if (imageFileOwner != null) {
                        ownerSignBody = new FileBody(imageFileOwner);
                    }

                    FileBody pdfBody = new FileBody(sourceFiles);
                    StringBody sNumber = null;
                    // phone carries the contract number from the intent when whtSignature was set,
                    // otherwise the text typed in the number field.
                    if (whtSignature) {
                        System.out.println("number === " + number);
                        sNumber = new StringBody(number, chars);
                    } else {
                        sNumber = new StringBody(editText.getText().toString(), chars);
                    }

                    StringBody userId = new StringBody(userID, chars);

                    MultipartEntity reqEntity = new MultipartEntity();

                    // phone, staff_id and file are sent on every request; each signature part is
                    // added only when its path was given.
                    reqEntity.addPart("phone", sNumber);
                    reqEntity.addPart("staff_id", userId);
                    reqEntity.addPart("file", pdfBody);

                    if (userSignBody != null) {
                        reqEntity.addPart("userSign", userSignBody);
                    }

                    if (staffSignBody != null) {
                        reqEntity.addPart("staffSign", staffSignBody);
                    }

                    if (ownerSignBody != null) {
                        reqEntity.addPart("ownerSign", ownerSignBody);
                    }

                    httpPost.setEntity(reqEntity);

                    // Any failure, network errors included, is caught below and leaves
                    // responseBody empty for onPostExecute.
                    HttpResponse response = httpClient.execute(httpPost);
                    resEntity = response.getEntity();
                    responseBody = EntityUtils.toString(resEntity);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return responseBody;
        }
    }

    /**
     * Posts a stored cancellation: the customer signature file plus the values saveUserCancel kept
     * in preferences, read into fields in onCreate, together with the staff name and id.
     */
    class SaveCancel extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd;
        private Context c;
        private String path;
        HttpEntity resEntity;

        public SaveCancel(Context c, String path) {
            this.c = c;
            this.path = path;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(c, "Uploading", "Please Wait");
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            System.out.println("cancel contract result json parse = " + result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                int errorCode = jsonObject.getInt("code");
                String message = jsonObject.getString("message");

                System.out.println("mess" +message);

                    // Any reply that has both code and message is shown and clears the stored
                    // cancellation whatever the code is; a missing key throws JSONException just
                    // like a non-JSON reply.
                    Toast.makeText(c.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    cancelContract.setVisibility(GONE);

                // Each remove is committed on its own; afterwards a new onCreate reads the
                // defaults and no longer treats the next signature as a cancellation.
                loginPrefsEditor.remove("cancelBoolean").commit();
                loginPrefsEditor.remove("cancelName").commit();
                loginPrefsEditor.remove("cancelBair").commit();
                loginPrefsEditor.remove("cancelKhoroo").commit();
                loginPrefsEditor.remove("cancelDuureg").commit();
                loginPrefsEditor.remove("cancelType").commit();


            } catch (JSONException e) {
                // Nothing parseable came back: the cancellation stays stored, and the user is told.
                e.printStackTrace();
                Toast.makeText(c.getApplicationContext(), "Илгээгдсэнгүй дахин оролдоно уу.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseBody = "";
            String uploadUrl = getResources().getString(R.string.cancelContractUrl);

            String signPath = path.toString();

            StringBuffer result = new StringBuffer("");

            File sourceFiles = new File(signPath);
            Charset chars = Charset.forName("UTF-8");

            // Same missing-file handling as Upload; the empty reply then lands in the catch of
            // onPostExecute.
            if (!sourceFiles.isFile()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, "Файл байхгүй байна",Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(uploadUrl);

                    FileBody signBody = new FileBody(sourceFiles);
                    StringBody contractNumber = null;
                    // The contract number is the one from the intent, not the typed field.
                    contractNumber = new StringBody(number, chars);

                    StringBody custoName = new StringBody(canName, chars);
                    StringBody custType = new StringBody(canType, chars);
                    StringBody smartName = new StringBody(name, chars);
                    StringBody smartId = new StringBody(userID, chars);
                    StringBody custDuureg = new StringBody(canDuureg, chars);
                    StringBody custKhoroo = new StringBody(canKhoroo, chars);
                    StringBody custBair = new StringBody(canBair, chars);

                    MultipartEntity reqEntity = new MultipartEntity();

                    reqEntity.addPart("contract_nmbr", contractNumber);
                    reqEntity.addPart("cust_name", custoName);
                    reqEntity.addPart("cust_type_name", custType);
                    reqEntity.addPart("smart_name", smartName);
                    reqEntity.addPart("smart_id", smartId);
                    reqEntity.addPart("cust_duureg", custDuureg);
                    reqEntity.addPart("cust_horoo", custKhoroo);
                    reqEntity.addPart("cust_bair", custBair);

                    reqEntity.addPart("file", signBody);

                    httpPost.setEntity(reqEntity);

                    HttpResponse response = httpClient.execute(httpPost);
                    resEntity = response.getEntity();
                    responseBody = EntityUtils.toString(resEntity);

                } catch (Exception e) {
                    System.out.println("bvnfjdvnfjdk  = " + e.getMessage());
                    e.printStackTrace();
                }

            }
            return responseBody;
        }
    }

    /**
     * Loads the contract for display only. Nothing is stored as htmlRealData here, so sendPDF
     * still refuses until an entry with signature extras supplies the HTML.
     */
    public void getGeree(String contractNumber, String userID) {

        progress_bar.setVisibility(VISIBLE);


        FingerRequest.getGereeIPTV(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText data) {
                progress_bar.setVisibility(GONE);

                String checkCancel = data.getHtmltext();

                // isCancel follows the contract loaded last.
                if (checkCancel.contains("<!--smCancel-->")) {
                    isCancel = true;
                } else {
                    isCancel = false;
                }
                // Wide viewport with overview mode fits the page width to the screen; the asset
                // base URL lets relative references in the HTML resolve to bundled assets.
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);
                System.out.println("result html === " + data.getHtmltext());

                web.loadDataWithBaseURL("file:///android_asset/", data.getHtmltext(), "text/html", "utf-8", "");
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                web.setWebViewClient(new WebViewClient());

            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);

                Toast.makeText(SignIPTV.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        }, SignIPTV.this, contractNumber, userID);
    }

    /**
     * Refetches the contract after the customer signed, turns its signature markers into image
     * tags carrying {IMAGE_PLACEHOLDER}, keeps that as htmlRealData for later steps and shows a
     * copy with the signature embedded.
     */
    public void getGereeWithSignature(String contractNumber, String userID) {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getGereeIPTV(new FingerRequest.FingerRequestEvent<HTMLText>() {
            @Override
            public void onSuccess(HTMLText data) {
                progress_bar.setVisibility(GONE);

                System.out.println("result ilgeegdlee = " + data.getHtmltext());

                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);
                web.getSettings().setDefaultTextEncodingName("utf-8");
                web.getFitsSystemWindows();
                web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                web.getSettings().setBuiltInZoomControls(true);

                String realHtml_1 = data.getHtmltext();

                // Logs the customer step; the request runs while the rendering below goes on.
                getSpsList(number, SignIPTV.this.userID, "hereglegch");



                String realHtml1, realHtmlforPdf;
                // Contracts with an ownership transfer get an extra owner signature slot
                if (realHtml_1.contains("<div id=\"t4_1\" class=\"t s2\"><img")
                        || realHtml_1.contains("<!--skymediaerhshiljuuleh-->")) {

                    // The extra signature button appears, and isEzemshih makes sendPDF demand the
                    // owner signature as well.
                    signAnotherUser.setVisibility(VISIBLE);

                    isEzemshih = true;

                    // The smQPserv marker selects small 50 by 150 images, while other contracts
                    // get 200 by 500; only the ezemshih hereglegch marker is replaced, and the
                    // ezemshih shiljuulegch marker stays for getGereeWithSignatureStaff to find.
                    if (realHtml_1.contains("<!-- smQPserv -->")) {

                        // replaceAll reads the marker as a regular expression; these markers
                        // contain no metacharacters and the replacement has no $ or backslash, so
                        // both act literally.
                        realHtmlforPdf = "<html><body> " + realHtml_1.replaceAll("<!--ezemshih hereglegch--> ----------------", "<img height=\"50\" width=\"150\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";

                    } else {

                        realHtmlforPdf = "<html><body> " + realHtml_1.replaceAll("<!--ezemshih hereglegch--> ----------------", "<img height=\"200\" width=\"500\" src= \" {IMAGE_PLACEHOLDER}\" />") + "</body></html>";
                    }


                } else {

                    // Without the owner markers' trigger, both ezemshih markers are removed, so
                    // neither appears in the print.
                    signAnotherUser.setVisibility(GONE);
                    staffText.setText("2. Ажилтны\nгарын үсэг");

                    String replace1 = realHtml_1.replaceAll("<!--ezemshih shiljuulegch--> _______________", "");
                    realHtmlforPdf = replace1.replaceAll("<!--ezemshih hereglegch--> ----------------", "");
                }


                String replace2;

                // The customer marker becomes {IMAGE_PLACEHOLDER} under the same size rule; every
                // later step fills that placeholder from userSign.
                if (realHtmlforPdf.contains("<!-- smQPserv -->")) {
                    replace2 = realHtmlforPdf.replaceAll("<!--gariin useg--> ----------------","<img height=\"50\" width=\"150\" src= \" {IMAGE_PLACEHOLDER}\" />");
                } else {
                    replace2 = realHtmlforPdf.replaceAll("<!--gariin useg--> ----------------","<img height=\"200\" width=\"500\" src= \" {IMAGE_PLACEHOLDER}\" />");
                }

                // The stored HTML keeps the literal placeholder, so each later step can substitute
                // the bytes again; only the WebView copy receives the data URI.
                htmlRealData = replace2;

                // The signature just received replaces any userSign that came in the extras.
                userSign = image;

                imageBase64 = Base64.encodeToString(userSign, Base64.DEFAULT);

                // Example: bytes whose Base64 text is AAAA give src=" data:image/png;base64,AAAA"
                // in the img tag once the placeholder is replaced.
                String img = "data:image/png;base64," + imageBase64;

                String base64String = replace2.replace("{IMAGE_PLACEHOLDER}", img);

                web.loadDataWithBaseURL("file:///android_asset/", base64String, "text/html", "utf-8", "");
                web.setWebViewClient(new WebViewClient());


                // With a stored cancellation, the customer signature is also written to a file and
                // posted by SaveCancel straight away.
                if (isCancelBoolean) {
                    userS = convertBitmap(userSign);
                    new SaveCancel(SignIPTV.this, userS).execute();
                }
            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);

                Toast.makeText(SignIPTV.this, "Алдаа гарлаа.", Toast.LENGTH_LONG).show();
            }
        }, SignIPTV.this, contractNumber, userID);
    }

    /**
     * Posts the customer signature as Base64 with the literal flag "1"; both callbacks only hide
     * the progress bar, so a failure passes silently.
     */
    public void getSendUserSign(String signBase64, String contractNumber, String userId) {

        progress_bar.setVisibility(VISIBLE);

        FingerRequest.getSendUserSign(new FingerRequest.FingerRequestEvent<String>() {
            @Override
            public void onSuccess(String data) {
                progress_bar.setVisibility(GONE);

            }

            @Override
            public void onError(SkyRequestError e) {
                progress_bar.setVisibility(GONE);

            }
        }, SignIPTV.this, signBase64, contractNumber, userId, "1");

    }

    /**
     * Works without a network fetch on the HTML from the intent and picks one of three cases: the
     * ezemshih shiljuulegch marker is still there, no owner signature exists, or an owner
     * signature is already held.
     */
    public void getGereeWithSignatureStaff() {

        String realHtml_1 = htmlRealData;

        String replace2_staff, realHtmlforPdf_staff;

        // Marker present: the second image is the ezemshih signature, placed as {HOHO}; staffSign
        // stays unset, so sendPDF still waits for the staff step.
        if (htmlRealData.contains("<!--ezemshih shiljuulegch--> _______________")) {

            isEzemshih = true;

            signAnotherUser.setVisibility(VISIBLE);

            staffText.setText("3. Ажилтны\nгарын үсэг");

            replace2_staff  = realHtml_1;
            getSpsList(number, userID, "ezemshih");


            if (replace2_staff.contains("<!-- smQPserv -->")) {
                realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"50\" width=\"150\" src= \" {HOHO}\" />") + "</body></html>";
            } else {
                realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ezemshih shiljuulegch--> _______________", "<img height=\"200\" width=\"500\" src= \" {HOHO}\" />") + "</body></html>";
            }

            // The stored HTML now carries {IMAGE_PLACEHOLDER} and {HOHO}, while the ajiltan marker
            // is left for the staff step.
            htmlRealData = realHtmlforPdf_staff;

            // From here the owner signature travels as ezemshihSign, which signStaff passes on.
            ezemshihSign = imageStaff;

            String userSignbase64String = Base64.encodeToString(userSign, Base64.DEFAULT);
            String ezemshihBase64String = Base64.encodeToString(ezemshihSign, Base64.DEFAULT);


            String img = "data:image/png;base64," + userSignbase64String;
            String img2 = "data:image/png;base64," + ezemshihBase64String;

            String base64String = realHtmlforPdf_staff.replace("{IMAGE_PLACEHOLDER}", img);

            String base64String_Ezemshih = base64String.replace("{HOHO}", img2);
            web.loadDataWithBaseURL("file:///android_asset/", base64String_Ezemshih, "text/html", "utf-8", "");
            web.setWebViewClient(new WebViewClient());

        } else {

            replace2_staff  = realHtml_1;

            // No owner signature: the second image is the staff signature, placed as {DADA}.
            if (ezemshihSign == null) {

                signAnotherUser.setVisibility(GONE);
                staffText.setText("2. Ажилтны\nгарын үсэг");

                getSpsList(number, userID, "ajiltan");

                // This case also accepts the onlysmQPserv marker for the small size; the third
                // case checks smQPserv alone.
                if (replace2_staff.contains("<!-- smQPserv -->") || replace2_staff.contains("<!-- onlysmQPserv -->")) {
                    realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ajiltan--> ---------------", "<img height=\"50\" width=\"150\" src= \" {DADA}\" />") + "</body></html>";
                } else {
                    realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ajiltan--> ---------------", "<img height=\"200\" width=\"500\" src= \" {DADA}\" />") + "</body></html>";

                }

                // contractCode is set only here and in the third case, so Upload picks the
                // corporate endpoint only for HTML that carries smCorpserv at the staff step.
                if (realHtmlforPdf_staff.contains("<!--smCorpserv-->")) {

                    contractCode = "smCorpserv";
                }

                // The first two cases store the new HTML in htmlRealData; the third renders it but
                // leaves htmlRealData as it came in.
                htmlRealData = realHtmlforPdf_staff;


                // staffSign is set only in the staff cases, which is what lets sendPDF proceed.
                staffSign = imageStaff;

                String userSignbase64String = Base64.encodeToString(userSign, Base64.DEFAULT);

                String staffbase64String = Base64.encodeToString(imageStaff, Base64.DEFAULT);


                String img = "data:image/png;base64," + userSignbase64String;

                String img2 = "data:image/png;base64," + staffbase64String;

                String base64String = realHtmlforPdf_staff.replace("{IMAGE_PLACEHOLDER}", img);

                String base64_s = base64String.replace("{DADA}", img2);


                web.loadDataWithBaseURL("file:///android_asset/", base64_s, "text/html", "utf-8", "");
                web.setWebViewClient(new WebViewClient());

            } else {

                // Owner already signed: all three placeholders are filled, and isEzemshih is set
                // again because this entry starts with it false.
                signAnotherUser.setVisibility(GONE);
                staffText.setText("2. Ажилтны\nгарын үсэг");

                isEzemshih = true;
                getSpsList(number, userID, "ajiltan");

                if (replace2_staff.contains("<!-- smQPserv -->")) {
                    realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ajiltan--> ---------------", "<img height=\"50\" width=\"150\" src= \" {DADA}\" />") + "</body></html>";
                } else {
                    realHtmlforPdf_staff = "<html><body> " + replace2_staff.replaceAll("<!--ajiltan--> ---------------", "<img height=\"200\" width=\"500\" src= \" {DADA}\" />") + "</body></html>";

                }

                System.out.println("realHtml" + realHtmlforPdf_staff);

                if (realHtmlforPdf_staff.contains("<!--smCorpserv-->")) {

                    contractCode = "smCorpserv";

                }

                staffSign = imageStaff;

                String baseString64 = Base64.encodeToString(userSign, Base64.DEFAULT);
                String baseString64_ezemshih = Base64.encodeToString(ezemshihSign, Base64.DEFAULT);
                String baseString64_staff = Base64.encodeToString(imageStaff, Base64.DEFAULT);

                String img = "data:image/png;base64," + baseString64;
                String img2_ezemshih = "data:image/png;base64," + baseString64_ezemshih;
                String img2 = "data:image/png;base64," + baseString64_staff;

                // Replacement order does not matter here, since each placeholder name appears only
                // in its own tags.
                String base64String = realHtmlforPdf_staff.replace("{IMAGE_PLACEHOLDER}", img);
                String base64_ezemshih= base64String.replace("{HOHO}", img2_ezemshih);
                String base64_s = base64_ezemshih.replace("{DADA}", img2);

                web.loadDataWithBaseURL("file:///android_asset/", base64_s, "text/html", "utf-8", "");
                web.setWebViewClient(new WebViewClient());


            }


        }
    }

    /**
     * No break follows the home case, so super still runs after finish.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
                finish();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        // Only the signature files written by this instance are removed; the printed PDF in the
        // external files folder is left in place.
        for (String path : new String[]{userS, staffS, ownerS}) {
            if (path != null) new File(path).delete();
        }
        super.onDestroy();
    }

    /**
     * super.onBackPressed finishes the activity, and the choose screen is then started, matching
     * the back button.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
        finish();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Looks up the grant by the permission's position in the request array, then retries
        // savePdf. The bounds check covers the empty arrays an interrupted request delivers.
        int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (requestCode == PERMISSION_REQUEST)
            if (index >= 0 && index < grantResults.length && grantResults[index] ==
                    PackageManager.PERMISSION_GRANTED)
                savePdf();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Prints the WebView to an A4 PDF in the app's external Pictures folder and hands the
     * resulting path to Upload.
     */
    private void savePdf() {
        if (!allowSave)
            return;

        // Cleared before any work, so a second tap during printing returns at the guard; both
        // print callbacks and the permission branch set it back.
        allowSave = false;

        textView.setVisibility(VISIBLE);

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // number is appended to the formatted date, outside the pattern, so letters in it are
            // kept as they are. For number 99112233 the name is day_month_yearhour_minute_second
            // followed by 99112233 and ".pdf".
            String jobName = String.format("%s.pdf", new SimpleDateFormat("dd_MM_yyyyHH_mm_ss", Locale.US).format(new Date()) + number);
            // The adapter renders what the WebView currently shows, including the embedded
            // signature images.
            PrintDocumentAdapter printAdapter = web.createPrintDocumentAdapter(jobName);

            // Portrait A4 with no margins; the Resolution takes an id, a label, then horizontal
            // and vertical dots per inch, here 800 and 1200.
            PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 800, 1200))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            System.out.println("printAttributes =  " + printAttributes);
            System.out.println("printAdapter = " + printAdapter);
            System.out.println("file = " + file);

            // PdfPrint calls onSuccess with a path, which becomes Upload's source alongside the
            // signature paths set by sendPDF.
            new PdfPrint(printAttributes).print(printAdapter, file, jobName, new PdfPrint.CallbackPrint() {
                @Override
                public void onSuccess(String path) throws IOException {
                    textView.setVisibility(GONE);

                    allowSave = true;

                    Uri filePath = Uri.parse(path);
                    if (filePath != null) {
                        new Upload(SignIPTV.this, filePath, userS, staffS, ownerS).execute();
                    } else {
                        Toast.makeText(SignIPTV.this, "pdf bhgui bshdee", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    // The flag and label are reset on failure too, so the user can tap send again.
                    textView.setVisibility(GONE);

                    allowSave = true;
                    Toast.makeText(getApplicationContext(), String.format("Exception while saving the file and the exception is %s", ex.getMessage()), Toast.LENGTH_LONG).show();
                }
            });


        } else {
            // The retry after the permission result gets past the guard and shows the label again.
            allowSave = true;
            textView.setVisibility(GONE);
            // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

}
