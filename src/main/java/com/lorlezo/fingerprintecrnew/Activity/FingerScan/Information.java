/*
 * Displays one person's record received as intent extras and forwards it to the server in two
 * chained FingerRequest calls. onCreate reads the extras and the stored login values, fills the
 * text views, decodes the Base64 photo into the image view and rebuilds the register number with
 * its first two letters uppercased. It then calls getSentToSPS with a gender code chosen from the
 * gender text. saveLog runs only from that request's success callback and sends the same person
 * plus birth date, photo, login values, passport expiry and civil id. Each reply or error appears
 * as a toast, and the back button, back key and home item close the screen.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorlezo.fingerprintecrnew.Model.SPSResult;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

public class Information extends AppCompatActivity {

    /**
     * Views filled once in onCreate from the matching extras; the gender view is also read back in
     * the success callback to pick the gender code again.
     */
    private TextView lastname, firstname ,birthPlace,
            birthDate, civilId, gender, natinality,
            passportExpireDate, passportIssueDate, regnum, surname,address;

    /**
     * fname and lname come from intent extras. email and salbar are read from the private
     * "loginPrefs" preferences, defaulting to empty strings, and only saveLog sends them.
     */
    private String fname , lname,email,salbar;

    private ImageView image,backBtn;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;

    /**
     * Parts of the register number computed in onCreate: registrA and registrB are the uppercased
     * first and second characters and registrC is characters three to ten. The success callback
     * joins them again for saveLog.
     */
    private String registrA, registrB;
    private String registrC;

    private Toolbar toolbar;

    /**
     * Raw extras kept as fields so the asynchronous callbacks can reuse them after onCreate
     * returns; mimage holds the photo as Base64 text.
     */
    private String id;
    private String mbirthDate;
    private String mbirthPlace;
    private String mcivilId;
    private String mgender;
    private String mnatinality;
    private String mpassportExpireDate;
    private String mpassportIssueDate;
    private String mregnum;
    private String msurname;
    private String mimage;
    private String maddress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        loginPreferences  = getSharedPreferences("loginPrefs",MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        email = loginPreferences.getString("email","");
        salbar = loginPreferences.getString("salbar","");

        // Every key is read through getExtras(), so the activity must be started with an extras
        // bundle; a key that is absent yields null.
        id = getIntent().getExtras().getString("id");
        fname = getIntent().getExtras().getString("firstname");
        lname = getIntent().getExtras().getString("lastname");
        mbirthDate = getIntent().getExtras().getString("birthDateAsText");
        mbirthPlace = getIntent().getExtras().getString("birthPlace");
        mcivilId = getIntent().getExtras().getString("civilId");
        mgender = getIntent().getExtras().getString("gender");
        mnatinality = getIntent().getExtras().getString("nationality");
        mpassportExpireDate = getIntent().getExtras().getString("passportExpireDate");
        mpassportIssueDate = getIntent().getExtras().getString("passportIssueDate");
        mregnum = getIntent().getExtras().getString("regnum");
        msurname = getIntent().getExtras().getString("surname");
        mimage = getIntent().getExtras().getString("image");
        maddress = getIntent().getExtras().getString("address");

        lastname = findViewById(R.id.lastname);
        firstname = findViewById(R.id.firstname);
        birthPlace = findViewById(R.id.birthPlace);
        birthDate = findViewById(R.id.birthdate);
        civilId = findViewById(R.id.civilId);
        gender = findViewById(R.id.gender);
        natinality = findViewById(R.id.nationality);
        passportExpireDate = findViewById(R.id.passportExpireDate);
        passportIssueDate = findViewById(R.id.passportIssueDate);
        regnum = findViewById(R.id.regnum);
        surname = findViewById(R.id.surname);
        image = findViewById(R.id.image);
        backBtn = findViewById(R.id.backBtn);
        address = findViewById(R.id.address);

        lastname.setText(lname);
        firstname.setText(fname);
        birthPlace.setText(mbirthPlace);
        birthDate.setText(mbirthDate);
        civilId.setText(mcivilId);
        gender.setText(mgender);
        natinality.setText(mnatinality);
        passportExpireDate.setText(mpassportExpireDate);
        passportIssueDate.setText(mpassportIssueDate);
        regnum.setText(mregnum);
        surname.setText(msurname);
        // A photo that is not valid Base64 or not a decodable image leaves the view with a null
        // bitmap, so no picture is shown.
        image.setImageBitmap(StringToBitMap(mimage));
        address.setText(maddress);

        // mregnum needs at least ten characters for these substrings; for example "ав12345678"
        // becomes "АВ12345678". A first or second character outside convertLetters' table gives
        // null for that part.
        registrA = convertLetters(mregnum.substring(0 , 1));
        registrB = convertLetters(mregnum.substring(1 , 2));
        registrC= mregnum.substring(2 , 10);

        // "Эрэгтэй" sends "эр" and "Эмэгтэй" sends "эм". Any other gender text sends no request at
        // all, so saveLog never runs either. Phone number and right-ear values go out as empty
        // strings.
        if(gender.getText().equals("Эрэгтэй")){
            // Arguments are positional: msurname fills the lastname parameter and lname fills
            // surname.
            getSentToSPS(id, msurname, fname, lname, registrA + registrB + registrC,
                    "эр", "", "", maddress);
        }else if(gender.getText().equals("Эмэгтэй")){
            getSentToSPS(id, msurname, fname, lname, registrA + registrB + registrC,
                    "эм", "", "", maddress);
        }


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    // Converts a lowercase Cyrillic letter to uppercase; anything else yields null
    public String convertLetters(String letter){
        // Stays null when no case matches, such as an empty string, a letter already in uppercase,
        // a Latin letter or a digit.
        String result = null;
        switch (letter){
            case "а": result ="А";
                break;
            case "б": result ="Б";
                break;
            case "в": result ="В";
                break;
            case "г": result ="Г";
                break;
            case "д": result ="Д";
                break;
            case "е": result ="Е";
                break;
            case "ё": result ="Ё";
                break;
            case "ж": result ="Ж";
                break;
            case "з": result ="З";
                break;
            case "и": result ="И";
                break;
            case "й": result ="Й";
                break;
            case "к": result ="К";
                break;
            case "л": result ="Л";
                break;
            case "м": result ="М";
                break;
            case "н": result ="Н";
                break;
            case "о": result ="О";
                break;
            case "ө": result ="Ө";
                break;
            case "п": result ="П";
                break;
            case "р": result ="Р";
                break;
            case "с": result ="С";
                break;
            case "т": result ="Т";
                break;
            case "у": result ="У";
                break;
            case "ү": result ="Ү";
                break;
            case "ф": result ="Ф";
                break;
            case "х": result ="Х";
                break;
            case "ц": result ="Ц";
                break;
            case "ч": result ="Ч";
                break;
            case "ш": result ="Ш";
                break;
            case "щ": result ="Щ";
                break;
            case "ъ": result ="Ъ";
                break;
            case "ы": result ="Ы";
                break;
            case "ь": result ="Ь";
                break;
            case "э": result ="Э";
                break;
            case "ю": result ="Ю";
                break;
            case "я": result ="Я";
                break;
        }
        return result;
    }

    /**
     * Sends the person through FingerRequest.sentToSPS with this activity as context. The result
     * arrives in the FingerRequestEvent callback, and its onSuccess is the only place saveLog is
     * called.
     */
    public void getSentToSPS(String id, String lastname, String firstname,
                             String surname, String registrNumber, String gender,
                             String phonenumber,String rightEar, String address){
        FingerRequest.sentToSPS(new FingerRequest.FingerRequestEvent<SPSResult>() {
            @Override
            public void onSuccess(SPSResult response) {
                Toast.makeText(Information.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                // Picks the gender code again from the displayed text and passes the activity
                // fields, not this method's parameters, adding the birth date and Base64 photo.
                if(Information.this.gender.getText().equals("Эрэгтэй")){
                    saveLog(id, msurname, fname, lname,
                            registrA + registrB + registrC,"эр",mbirthDate,mimage, maddress);
                }else if(Information.this.gender.getText().equals("Эмэгтэй")){
                    saveLog(id, msurname, fname, lname,
                            registrA + registrB + registrC,"эм",mbirthDate,mimage, maddress);
                }
            }

            @Override
            public void onError(SkyRequestError error) {
                // On failure only a toast is shown; no log is saved and nothing is retried.
                Toast.makeText(Information.this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        },this,id, lastname, firstname, surname, registrNumber, gender, phonenumber, rightEar, address);
    }

    /**
     * Adds the stored email and salbar, the passport expiry date and the civil id from the
     * activity fields to the person data before calling FingerRequest.saveLog. The server's string
     * reply is shown as a short toast.
     */
    public void saveLog(String id, String lastname, String firstname,
                             String surname, String registrNumber, String gender,
                             String birthDate,String image, String address){
        FingerRequest.saveLog(new FingerRequest.FingerRequestEvent<String>() {
            @Override
            public void onSuccess(String response) {
                Toast.makeText(Information.this, response, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SkyRequestError error) {
                Toast.makeText(Information.this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }, this, id, lastname, firstname, surname, registrNumber,
                gender,birthDate,image, address,email,salbar,mpassportExpireDate,mcivilId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item closes the screen, and the call still falls through to the
        // superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Decodes the text with Base64.DEFAULT into bytes, then into a Bitmap. BitmapFactory returns
     * null for bytes it cannot decode, and an exception such as one for illegal Base64 is caught
     * and also becomes null.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }



}
