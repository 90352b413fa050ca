/*
 * A full-screen signature pad. The customer draws on a SignatureView and Clear wipes it. Save
 * works only when something is drawn: it compresses the drawing to JPEG and starts SignDealer with
 * it, passing on the phone number this screen was started with. The pad finishes after the
 * hand-off, so Back from SignDealer does not return to it.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractDealer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.SignatureView;

import java.io.ByteArrayOutputStream;

/**
 * Captures the customer's signature and forwards it to SignDealer as "image", with no staff image.
 */
public class SignatureDealer extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn, clearBtn;
    /**
     * Read from the launching intent's "number" extra. The intent must carry extras, because
     * getExtras() returns null when there are none and onCreate would then fail.
     */
    private String number;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        number = getIntent().getExtras().getString("number");

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);

        signatureView.setPenColor(ContextCompat.getColor(this, R.color.colorAccent));
        signatureView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing only wipes the pad; nothing has been sent at that point.
                signatureView.clearCanvas();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A blank pad never reaches SignDealer; the toast asks for a signature and the
                // screen stays open.
                if (!signatureView.isBitmapEmpty()) {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // JPEG at quality 50 keeps the byte array small. The bytes travel as an Intent
                    // extra, and the binder transaction limit bounds the size of extras.
                    signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bs);

                    // Same extras as Signature sends to Sign: the drawing under "image" and an
                    // empty string under "imageStaff".
                    Intent intent = new Intent(getApplicationContext(), SignDealer.class);
                    intent.putExtra("image", bs.toByteArray());
                    intent.putExtra("imageStaff", "");
                    intent.putExtra("number", number);
                    // The two flags are fixed here (whtSignature true, whtSignatureStaff false),
                    // the same pair SignatureStaffDealer sends.
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("whtSignatureStaff", false);
                    startActivity(intent);
                    // The pad leaves the back stack once SignDealer has been started.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
