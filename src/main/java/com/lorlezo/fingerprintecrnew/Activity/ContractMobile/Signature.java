/*
 * Captures a drawn signature and passes it to Sign as JPEG bytes under "image", together with the
 * number extra from the caller. "imageStaff" is sent as an empty string and whtSignatureStaff as
 * false. Before encoding, the bitmap is also stored in an in-memory LruCache under one fixed key.
 * That cache is sized to one eighth of the app's maximum heap and counts kilobytes rather than
 * entries. A blank pad produces a toast instead of leaving the screen.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Signature extends AppCompatActivity {

    private ImageView backBtn;
    private SignatureView signatureView;
    private LinearLayout saveBtn,clearBtn;
    private String number,id;
    /**
     * Capacity is in kilobytes because sizeOf reports each bitmap's byte count divided by 1024, so
     * put evicts least recently used entries once their total exceeds cacheSize.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        number= getIntent().getExtras().getString("number");

        signatureView = findViewById(R.id.signature_view);
        saveBtn = findViewById(R.id.save);
        clearBtn = findViewById(R.id.clear);
        backBtn = findViewById(R.id.backBtn);

        // Example: a maxMemory of 268435456 bytes becomes 262144 KB here, and cacheSize becomes
        // 32768 KB.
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
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(path, System.currentTimeMillis() + ".png");
            Bitmap bitmap = signatureView.getSignatureBitmap();
                // getSignatureBitmap is called above whether or not the pad is blank; only this
                // check decides whether anything is cached or sent.
                if(!signatureView.isBitmapEmpty()){
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // Stored under the fixed key "imageCache"; addBitmapToMemoryCache never
                    // replaces an entry, so a second save in this instance keeps the first bitmap
                    // cached while still sending the new one.
                    addBitmapToMemoryCache("imageCache", bitmap);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);
                    byte[] byteArray = bs.toByteArray();

                    Intent intent = new Intent(getApplicationContext(), Sign.class);
                    // The drawing rides under "image" and "imageStaff" is an empty string, the
                    // reverse of the staff screens.
                    intent.putExtra("image", byteArray);
                    intent.putExtra("imageStaff", "");
                    intent.putExtra("number", number);
                    intent.putExtra("whtSignature", true);
                    intent.putExtra("whtSignatureStaff", false);
                    startActivity(intent);
                    // Finishing after startActivity removes this pad from the back stack.
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), "Та гарын үсгээ зурна уу",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Put-if-absent: the lookup through getBitmapFromMemCache also marks an existing entry as
     * recently used, and an existing value for the key is never overwritten.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    /**
     * Returns null when the key was never added or has since been evicted.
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
            // Up closes the screen; the item still reaches the superclass.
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
     * Connects in its constructor, scans the single file only after the connection callback
     * arrives, and disconnects once that scan completes.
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
