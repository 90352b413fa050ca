package com.lorlezo.fingerprintecrnew.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorlezo.fingerprintecrnew.Activity.ContractDealer.SignDealer;
import com.lorlezo.fingerprintecrnew.Activity.ContractIPTV.EditIPTV;
import com.lorlezo.fingerprintecrnew.Activity.ContractIPTV.SignIPTV;
import com.lorlezo.fingerprintecrnew.Activity.ContractMobile.Sign;
import com.lorlezo.fingerprintecrnew.Activity.ContractPipeline.SignPipelineIPTV;
import com.lorlezo.fingerprintecrnew.Activity.FingerScan.FingerPrint;
import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu opens every screen, and the screens lead back to it or sign out. */
@RunWith(RobolectricTestRunner.class)
public class ChooseScreenTest extends JobTest {

    private ChooseScreen menu;

    @Before
    public void signedInMenu() throws Exception {
        Jobs.backend();
        Jobs.signedIn();
        menu = Robolectric.buildActivity(ChooseScreen.class).setup().get();
    }

    /** Taps the button on the screen and starts the screen it asked for, which must be the expected one. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen closed itself and started the given one. */
    private static void leftFor(Activity screen, Class<?> next) {
        assertTrue(screen.isFinishing());
        assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensEveryScreen() {
        open(menu, R.id.fingerPrint, FingerPrint.class);
        open(menu, R.id.sign, Sign.class);
        SignIPTV iptv = open(menu, R.id.signIptv, SignIPTV.class);
        open(iptv, R.id.btnEdit, EditIPTV.class);
        open(menu, R.id.editIptv, EditIPTV.class);
        open(menu, R.id.signPipeline, SignPipelineIPTV.class);
        open(menu, R.id.signDealer, SignDealer.class);
        open(menu, R.id.cancelContract, CancelContract.class);
        assertFalse(menu.isFinishing());
    }

    @Test
    public void homeAndBackReturnToTheMenu() {
        // Home on a contract screen (Sign, SignIPTV, EditIPTV, SignPipelineIPTV, SignDealer alike)
        Sign sign = open(menu, R.id.sign, Sign.class);
        sign.findViewById(R.id.btnHome).performClick();
        leftFor(sign, ChooseScreen.class);
        // the back arrow opens the menu again (FingerPrint and the contract screens alike)
        FingerPrint finger = open(menu, R.id.fingerPrint, FingerPrint.class);
        finger.findViewById(R.id.backBtn).performClick();
        leftFor(finger, ChooseScreen.class);
        // the device's Back key does the same
        SignDealer dealer = open(menu, R.id.signDealer, SignDealer.class);
        dealer.onBackPressed();
        leftFor(dealer, ChooseScreen.class);
        // CancelContract's back arrow only closes it, uncovering the menu below
        CancelContract cancel = open(menu, R.id.cancelContract, CancelContract.class);
        cancel.findViewById(R.id.backBtn).performClick();
        assertTrue(cancel.isFinishing());
        assertNull(shadowOf(cancel).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void exitClearsTheLoginAndReturnsToSignIn() {
        SignIPTV iptv = open(menu, R.id.signIptv, SignIPTV.class);
        iptv.findViewById(R.id.btnExit).performClick();
        leftFor(iptv, LoginActivity.class);
        assertTrue(menu.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getAll().isEmpty());

        Jobs.signedIn();
        menu.findViewById(R.id.btnExit).performClick();
        leftFor(menu, LoginActivity.class);
        assertTrue(menu.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
