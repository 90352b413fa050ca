/*
 * Captures a second signature, with a heading chosen by the type extra, and forwards it to Sign as
 * JPEG bytes under "imageStaff". The number, userSign and ezemshihSign values it was started with
 * go along too. Before encoding, the bitmap is put into a heap-sized LruCache under a fixed key.
 * The flags sent match those from Signature: whtSignature true and whtSignatureStaff false. A
 * blank pad only shows a toast.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SignatureStaff extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn,clearBtn;
    private String number,id,htmlRealData;
    /**
     * Taken from the caller with getByteArray, so each is null when its extra is missing; both are
     * forwarded as they are, nulls included.
     */
    private byte[] userSign,ezemshihSign;
    private TextView type;
    private int typeId;
    private LruCache<String, Bitmap> mMemoryCache;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_staff);
        // getExtras() is null for an intent with no extras, and each of these reads would then
        // throw.
        number = getIntent().getExtras().getString("number");
        userSign = getIntent().getExtras().getByteArray("userSign");
        ezemshihSign = getIntent().getExtras().getByteArray("ezemshihSign");
        // A missing "type" extra reads as 0.
        typeId= getIntent().getExtras().getInt("type");

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);
        type = findViewById(R.id.type);
        // Example: 536870912 bytes of maximum heap become 524288 KB here, giving a 65536 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };


        // Only typeId 1 shows the first heading; any other value, including the default 0, shows
        // the second.
        if(typeId==1) type.setText("Эзэмших эрх шилжүүлэгчийн гарын үсэг");
        else type.setText("Ажилтны гарын үсэг");

        int penColor = ContextCompat.getColor(this, R.color.colorAccent);
        int backgroundColor = ContextCompat.getColor(this, android.R.color.white);

        signatureView.setPenColor(penColor);
        signatureView.setBackgroundColor(backgroundColor);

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
                // Checking for a blank pad first means no bitmap is taken, cached or encoded when
                // nothing was drawn.
                if(!signatureView.isBitmapEmpty()){
                    Bitmap bitmap = signatureView.getSignatureBitmap();


                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // The cache key is fixed and the put is skipped when the key exists, so only
                    // the first save in this instance lands in the cache.
                    addBitmapToMemoryCache("imageCache", bitmap);
                    // Quality 30 is lower than the 50 used by the other two screens, giving a
                    // smaller byte array at the cost of more visible artifacts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bs);
                    byte[] byteArray = bs.toByteArray();

                    Intent intent = new Intent(SignatureStaff.this, Sign.class);
                    // The drawing goes under "imageStaff" and "image" is an empty string.
                    intent.putExtra("imageStaff", byteArray);
                    intent.putExtra("image", "");
                    intent.putExtra("number", number);
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("whtSignatureStaff", false);

                    intent.putExtra("userSign", userSign);
                    // Unlike SignatureStaffIPTV, ezemshihSign is put even when null, so the key is
                    // present with a null value.
                    intent.putExtra("ezemshihSign", ezemshihSign);
                    startActivity(intent);
                    // Finishing after startActivity keeps this pad out of the back stack.
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Adds the bitmap only when the key is absent; the lookup also refreshes an existing entry's
     * recency.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    /**
     * Null when the key was never stored or was evicted.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Up closes the screen, then the item still reaches the superclass.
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
    /**
     * Connects on construction, scans its one file once connected, and disconnects when the scan
     * callback arrives.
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
}
