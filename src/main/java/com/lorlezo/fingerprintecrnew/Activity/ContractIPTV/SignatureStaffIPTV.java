/*
 * Lets a person draw a signature and hands it to SignIPTV as JPEG bytes, together with the
 * contract data this screen was started with. onCreate copies the incoming extras into fields and
 * wires the back, clear and save buttons. The save handler sends those fields on unchanged next to
 * the new drawing. The type extra only chooses the heading shown above the pad. Saving a blank pad
 * shows a toast and stays here; a drawn pad starts SignIPTV and closes this screen.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SignatureStaffIPTV extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn,clearBtn;
    private String htmlRealData,number;
    /**
     * Passed through untouched; getByteArray returns null for a missing key, so either array may
     * be null.
     */
    private byte[] userSign,ezemshihSign;
    private TextView type;
    /**
     * Read with getInt, so a missing "type" extra gives 0, which takes the second heading below.
     */
    private int typeId;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_staff);
        // getExtras() returns null when the starting intent carries no extras, so this screen
        // needs at least one extra or these reads throw NullPointerException.
        number = getIntent().getExtras().getString("number");
        htmlRealData= getIntent().getExtras().getString("htmlRealData");
        userSign = getIntent().getExtras().getByteArray("userSign");
        ezemshihSign = getIntent().getExtras().getByteArray("ezemshihSign");
        typeId= getIntent().getExtras().getInt("type");

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);
        type = findViewById(R.id.type);

        int penColor = ContextCompat.getColor(this, R.color.colorAccent);
        int backgroundColor = ContextCompat.getColor(this, android.R.color.white);

        signatureView.setPenColor(penColor);
        signatureView.setBackgroundColor(backgroundColor);
        // Only typeId 1 picks the first heading; every other value, including the default 0, gets
        // the second.
        if(typeId==1) type.setText("Эзэмших эрх шилжүүлэгчийн гарын үсэг");
        else type.setText("Ажилтны гарын үсэг");

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signatureView.clearCanvas();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The blank check comes before the bitmap is taken, so nothing is encoded or sent
                // for an empty pad.
                if(!signatureView.isBitmapEmpty()){
                    Bitmap bitmap = signatureView.getSignatureBitmap();


                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // JPEG at quality 50 gives a much smaller byte array than a lossless image,
                    // which matters because intent extras pass through a size-limited binder
                    // transaction.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);
                    byte[] byteArray = bs.toByteArray();

                    Intent intent = new Intent(getApplicationContext(), SignIPTV.class);
                    // The drawing goes under "imageStaff", while "image" is an empty string and
                    // both flags are true.
                    intent.putExtra("imageStaff", byteArray);
                    intent.putExtra("image", "");
                    intent.putExtra("number", number);
                    intent.putExtra("whtSignatureStaff", true);
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("htmlRealData", htmlRealData);

                    intent.putExtra("userSign", userSign);
                    // ezemshihSign is added only when present, so the key is absent for SignIPTV
                    // rather than mapped to null.
                    if(ezemshihSign!=null) {
                        intent.putExtra("ezemshihSign", ezemshihSign);
                    }
                    startActivity(intent);
                    // Finishing after startActivity drops this pad from the back stack, so going
                    // back from SignIPTV skips it.
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Media scanner client that connects in its constructor, scans its one file once
     * onMediaScannerConnected fires (scanFile needs a live connection), and disconnects when the
     * scan reports completion.
     */
    private class MyMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{
        private MediaScannerConnection mSC;
        private File file;

        MyMediaScanner(Context context, File file){
            this.file = file;
            mSC = new MediaScannerConnection(context, this);
            mSC.connect();
        }

        public void onMediaScannerConnected() {
            mSC.scanFile(file.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mSC.disconnect();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up item closes the screen like the back button; every item, including Up,
        // still falls through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }
}
