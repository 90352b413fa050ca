/*
 * A grid of menu buttons. Each button set up by open starts one fixed activity on top of this
 * menu, which stays in the back stack, so Back returns here. The Exit button is the only handler
 * that also finishes this screen: it wipes loginPrefs first and then starts LoginActivity.
 */
package com.lorlezo.fingerprintecrnew.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.Activity.ContractDealer.SignDealer;
import com.lorlezo.fingerprintecrnew.Activity.ContractIPTV.EditIPTV;
import com.lorlezo.fingerprintecrnew.Activity.ContractIPTV.SignIPTV;
import com.lorlezo.fingerprintecrnew.Activity.ContractMobile.Sign;
import com.lorlezo.fingerprintecrnew.Activity.ContractPipeline.SignPipelineIPTV;
import com.lorlezo.fingerprintecrnew.Activity.FingerScan.FingerPrint;
import com.lorlezo.fingerprintecrnew.R;

/**
 * The menu after sign-in. Every screen is opened without extras; Exit signs out.
 */
public class ChooseScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_screen);
        open(R.id.fingerPrint, FingerPrint.class);
        open(R.id.sign, Sign.class);
        open(R.id.signIptv, SignIPTV.class);
        open(R.id.editIptv, EditIPTV.class);
        open(R.id.signPipeline, SignPipelineIPTV.class);
        open(R.id.signDealer, SignDealer.class);
        open(R.id.cancelContract, CancelContract.class);

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the other screens: the stored login is cleared before LoginActivity starts.
                getSharedPreferences("loginPrefs", MODE_PRIVATE).edit().clear().commit();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                // finish takes the menu off the back stack, so Back from LoginActivity does not
                // bring it back.
                finish();
            }
        });
    }

    /**
     * Binds one button to one screen. The parameter is final so the anonymous listener can capture
     * it. The Intent is built on the application context and carries no extras.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }
}
