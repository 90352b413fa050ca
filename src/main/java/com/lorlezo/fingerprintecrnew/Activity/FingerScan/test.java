/*
 * Shows the activity_test layout and nothing else; the activity has no fields, listeners or result
 * handling.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.R;

public class test extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

}
