/*
 * The second signature pad of the dealer contract. It starts with the phone number, the customer's
 * signature bytes ("userSign") and a type code, and it labels the pad from that code. On Save it
 * compresses the new drawing and starts SignDealer, so one intent carries both the staff drawing
 * and the customer signature it received.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractDealer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

/**
 * Captures the staff signature and forwards it to SignDealer as "imageStaff", together with the
 * customer signature it received.
 */
public class SignatureStaffDealer extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn, clearBtn;
    private String number;
    /**
     * The customer's signature bytes from the previous step. They are only carried through to
     * SignDealer and are never shown on this screen.
     */
    private byte[] userSign;
    private TextView type;
    /**
     * Taken from the "type" extra. getInt returns 0 when the key is absent, and 0 falls through to
     * the staff label.
     */
    private int typeId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_staff);
        // As on the customer pad, the launching intent must carry extras, or getExtras() returns
        // null and onCreate fails.
        number = getIntent().getExtras().getString("number");
        userSign = getIntent().getExtras().getByteArray("userSign");
        typeId = getIntent().getExtras().getInt("type");

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);
        type = findViewById(R.id.type);

        // As in SignatureStaff: only typeId 1 is the transferring owner; SignDealer sends 2.
        if (typeId == 1) type.setText("Эзэмших эрх шилжүүлэгчийн гарын үсэг");
        else type.setText("Ажилтны гарын үсэг");

        signatureView.setPenColor(ContextCompat.getColor(this, R.color.colorAccent));
        signatureView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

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
                if (!signatureView.isBitmapEmpty()) {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // Quality 30 is lower than the 50 used by SignatureDealer. This intent also
                    // carries userSign, so both images add to the size of one extras bundle.
                    signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 30, bs);

                    // Same extras as SignatureStaff sends to Sign, without ezemshihSign.
                    Intent intent = new Intent(SignatureStaffDealer.this, SignDealer.class);
                    // The staff drawing goes under "imageStaff" and an empty string goes under
                    // "image", the reverse of what SignatureDealer sends.
                    intent.putExtra("imageStaff", bs.toByteArray());
                    intent.putExtra("image", "");
                    intent.putExtra("number", number);
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("whtSignatureStaff", false);
                    intent.putExtra("userSign", userSign);
                    startActivity(intent);
                    // This pad finishes after starting SignDealer, as SignatureDealer does.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
