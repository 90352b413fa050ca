package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the ID card's front ("urd") and back ("ard") with the device camera and returns each as a
 * file path ("urdS", "ardS") and a small bitmap ("urdBm", "ardBm") to Sign. CorpImage adds the
 * official document ("doc").
 */
public class UserImage extends AppCompatActivity {

    private static final String[] NAMES = {"urd", "ard", "doc"};
    private static final int[] BUTTONS = {R.id.takeFront, R.id.takeBack, R.id.takeDoc};
    /**
     * Bitmaps travel in the result intent, so the longer side is kept at most this many pixels.
     */
    private static final int MAX_SIDE = 200;

    private final String[] paths = new String[3];
    private final Bitmap[] bitmaps = new Bitmap[3];

    /**
     * How many of NAMES this screen takes.
     */
    protected int photoCount() {
        return 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_image);

        for (int i = 0; i < photoCount(); i++) {
            final int request = i;
            View button = findViewById(BUTTONS[i]);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without EXTRA_OUTPUT the camera returns a thumbnail as the "data" extra.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), request);
                }
            });
        }

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                for (int i = 0; i < photoCount(); i++) {
                    if (paths[i] == null) {
                        Toast.makeText(UserImage.this, "Та бүх зургаа авна уу.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    data.putExtra(NAMES[i] + "S", paths[i]);
                    data.putExtra(NAMES[i] + "Bm", bitmaps[i]);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap = data.getParcelableExtra("data");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                NAMES[requestCode] + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "Зургийг хадгалж чадсангүй: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        paths[requestCode] = file.getAbsolutePath();
        bitmaps[requestCode] = bitmap;
        // A taken photo turns its button green (btn_bg's selected state).
        findViewById(BUTTONS[requestCode]).setSelected(true);
    }
}
