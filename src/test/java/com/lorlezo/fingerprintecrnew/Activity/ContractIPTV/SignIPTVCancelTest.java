/*
 * Tests the cancellation panel that SignIPTV shows in place of a signature screen when 88001125 is
 * loaded and signUser is tapped. openThePanel reaches that state before every test, with no
 * storage permission. The tests pick reasons and a new address, then tap send. That opens
 * SignatureIPTV, and building SignIPTV from its returned intent uploads to cancelContractUrl. The
 * pending reasons live in the loginPrefs preferences under cancelType between send and signature,
 * which the tests read directly.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** The cancellation panel on SignIPTV (contract 88001125): reasons, new address, signature, cancelContractUrl. */
@RunWith(RobolectricTestRunner.class)
public class SignIPTVCancelTest extends JobTest {

    /**
     * Rebuilt for each test by openThePanel.
     */
    private SignIPTV screen;

    @Before
    public void openThePanel() throws Exception {
        ready(false);
        screen = Robolectric.buildActivity(SignIPTV.class).setup().get();
        ((EditText) screen.findViewById(R.id.register)).setText("88001125");
        screen.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(screen, "88001125"));
        screen.findViewById(R.id.signUser).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancelContract).getVisibility());
        // The panel replaces the signature step; nothing is started until the form is sent.
        assertNull("no signature screen before the form is sent", shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Waits up to 10 s for the spinner to hold more than position entries before selecting.
     */
    private void choose(int spinner, int position) throws Exception {
        Spinner s = screen.findViewById(spinner);
        assertTrue(Jobs.waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > position, 10000));
        // as a tap in the drop-down does (the one-argument form also calls the listener itself under Robolectric)
        s.setSelection(position, false);
    }

    /**
     * The same preferences file the sign-in uses; SignIPTV keeps the pending cancelType there.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void cancellationWithReasonsAndNewAddressIsSignedAndSent() throws Exception {
        ((EditText) screen.findViewById(R.id.name)).setText("Сарнай");
        // Two reasons tapped in order; the sent text joins them, each prefixed by a comma, so it
        // begins with a comma.
        screen.findViewById(R.id.type1).performClick();
        screen.findViewById(R.id.type2).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.location).getVisibility());
        // With the backend's lists, positions 2, 1 and 1 give the district, khoroo and building
        // asserted below.
        choose(R.id.duureg, 2);
        choose(R.id.khoroo, 1);
        choose(R.id.bair, 1);
        Spinner bair = screen.findViewById(R.id.bair);
        assertTrue(Jobs.waitFor(() -> bair.getSelectedItemPosition() == 1, 5000));
        screen.findViewById(R.id.send).performClick();

        Intent toSign = shadowOf(screen).getNextStartedActivity();
        assertNotNull("signature screen opens", toSign);
        // Taken before signing, because the upload starts when SignIPTV is rebuilt from the
        // signature's returned intent.
        Set<String> before = records("cancelContractUrl");
        Intent back = sign(SignatureIPTV.class, toSign, 1);
        // No tap is needed after this; the rebuilt screen sends the saved cancellation.
        Robolectric.buildActivity(SignIPTV.class, back).setup();
        JSONObject sent = fields(received("cancelContractUrl", "88001125", before));
        assertEquals(",Үйлчилгээний чанар муу,Гэр бүл нүүсэн", sent.getString("cust_type_name"));
        assertEquals("Баянзүрх", sent.getString("cust_duureg"));
        assertEquals("3-р хороо", sent.getString("cust_horoo"));
        assertEquals("45-р байр", sent.getString("cust_bair"));
        assertEquals("Сарнай", sent.getString("cust_name"));
        assertEquals("1021", sent.getString("smart_id"));
        assertTrue(sent.has("file.file"));
        assertTrue(Jobs.waitFor(() -> ShadowToast.showedToast("Цуцлах хүсэлт бүртгэгдлээ"), 10000));
        // Once sent, the pending reasons are removed from the preferences.
        assertFalse("the sent cancellation is not kept", prefs().contains("cancelType"));
    }

    @Test
    public void newAddressIsRequiredWhenTheFamilyMoved() throws Exception {
        // type2 asks for a new address; sending without one shows the address prompt and opens no
        // signature screen.
        screen.findViewById(R.id.type2).performClick();
        screen.findViewById(R.id.send).performClick();
        assertEquals("Та заавал хаягаа сонгоно уу.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void sendingAgainAfterBackingOutOfTheSignatureKeepsEachReasonOnce() throws Exception {
        // One reason sent, then sent again as after backing out of the signature screen. The
        // stored reasons must still hold that reason once, not twice.
        screen.findViewById(R.id.type3).performClick();
        screen.findViewById(R.id.send).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // the customer backs out of the signature screen, and staff taps Send again
        screen.findViewById(R.id.send).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(",Үнэ тариф өндөр", prefs().getString("cancelType", null));
    }

    @Test
    public void newDistrictAsksForTheKhorooAgain() throws Exception {
        // A full address is chosen first, then the district is changed.
        screen.findViewById(R.id.type2).performClick();
        choose(R.id.duureg, 2);
        choose(R.id.khoroo, 1);
        choose(R.id.bair, 1);
        Spinner khoroo = screen.findViewById(R.id.khoroo);
        choose(R.id.duureg, 1);
        // The new district resets the khoroo to position 0, so the earlier choice is not kept and
        // send is refused.
        assertTrue(Jobs.waitFor(() -> khoroo.getSelectedItemPosition() == 0, 10000));
        screen.findViewById(R.id.send).performClick();
        assertEquals("Та заавал хаягаа сонгоно уу.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void contractWithoutTheMarkerLoadedNextIsSigned() throws Exception {
        ((EditText) screen.findViewById(R.id.register)).setText("88001122");
        screen.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(screen, "88001122"));
        screen.findViewById(R.id.signUser).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.cancelContract).getVisibility());
        assertEquals(SignatureIPTV.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
