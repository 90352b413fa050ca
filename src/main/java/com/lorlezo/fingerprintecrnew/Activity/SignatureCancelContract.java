/*
 * A signature pad that returns a result instead of starting another screen. It answers RESULT_OK
 * with the drawing's JPEG bytes, or RESULT_CANCELED when it is left by the back icon or the system
 * Back button. Clear only wipes the pad, and Save with nothing drawn shows a toast and keeps the
 * screen open.
 */
package com.lorlezo.fingerprintecrnew.Activity;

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
 * Captures the customer's signature for CancelContract and returns it as "image" (JPEG bytes).
 */
public class SignatureCancelContract extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn, clearBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);

        signatureView.setPenColor(ContextCompat.getColor(this, R.color.colorAccent));
        signatureView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting RESULT_CANCELED here makes the back icon match the system Back path in
                // onBackPressed.
                setResult(RESULT_CANCELED);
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
                    // Quality 50, as in Signature, keeps the bytes small enough for the result intent.
                    signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bs);
                    // The result Intent's only extra is "image"; unlike the dealer pads, it passes
                    // no number or flags.
                    setResult(RESULT_OK, new Intent().putExtra("image", bs.toByteArray()));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity, so the caller receives a
        // cancel with no data.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
