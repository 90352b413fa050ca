/*
 * Captures a hand-drawn signature and passes it on to SignIPTV. onCreate reads the contract number
 * from the launching Intent. When something has been drawn, the save button compresses the drawing
 * to JPEG bytes, starts SignIPTV with them, the number and flags for a user signature, and
 * finishes. A nested MediaScanner client connects, scans one file and disconnects.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SignatureIPTV extends AppCompatActivity {
    private SignatureView signatureView;
    private LinearLayout saveBtn, clearBtn;
    private String number;
    private LruCache<String, Bitmap> mMemoryCache;

    private ImageView backBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // getExtras must be non-null and carry number. The number is only passed through to
        // SignIPTV.
        number = this.getIntent().getExtras().getString("number");


        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);

        int color = ContextCompat.getColor(this, R.color.colorAccent);
        int white = ContextCompat.getColor(this, android.R.color.white);

        // The pen uses the accent colour and the pad a white background.
        signatureView.setPenColor(color);
        signatureView.setBackgroundColor(white);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clearCanvas();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // A blank pad is not saved; a toast asks for a signature instead.
                if (!signatureView.isBitmapEmpty()) {
                    Bitmap signatureBitmap = signatureView.getSignatureBitmap();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 50. The whole array travels as an Intent extra, whose size
                    // is bounded by the binder transaction buffer.
                    signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    byte[] byteArray = stream.toByteArray();


                    Intent intent = new Intent(getApplicationContext(), SignIPTV.class);
                    intent.putExtra("image", byteArray);
                    intent.putExtra("imageStaff", "");
                    intent.putExtra("number", number);
                    // Only the user image is set: whtSignature is true, whtSignatureStaff false,
                    // and imageStaff and htmlRealData are empty.
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("whtSignatureStaff", false);
                    intent.putExtra("htmlRealData", "");
                    startActivity(intent);
                    // finish removes this pad, so going back from SignIPTV does not return here.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * The connection fixes the call order: the constructor connects, onMediaScannerConnected scans
     * the file, and onScanCompleted disconnects.
     */
    private class MyMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mSC;
        private File file;

        MyMediaScanner(Context context, File f) {
            file = f;
            mSC = new MediaScannerConnection(context, this);
            mSC.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mSC.scanFile(file.getAbsolutePath(), null);
        }

        @Override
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
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }
}
