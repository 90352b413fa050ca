/*
 * Drives the CancelContract form against the running test backend and checks what reaches
 * cancelContractUrl. Each test fills fields and has the customer sign on SignatureCancelContract,
 * which the form starts for a result. The test feeds that result back and taps send, then checks
 * the uploaded fields, the toasts and what becomes of the signature file. open runs before every
 * test, so each test gets a new form and a signed-in staff member. Backend records are listed
 * before sending so that received matches only the new upload.
 */
package com.lorlezo.fingerprintecrnew.Activity;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/** The cancellation form, signed on SignatureCancelContract and sent to cancelContractUrl; the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class CancelContractTest extends JobTest {

    /**
     * Kept, rather than only the activity, so the last test can take the form through pause, stop
     * and destroy.
     */
    private ActivityController<CancelContract> controller;
    private CancelContract form;

    @Before
    public void open() throws Exception {
        // false grants no write-storage permission; the cancellation flow is exercised without it.
        ready(false);
        // setup() takes the activity through create, start and resume, so its views exist before
        // any findViewById.
        controller = Robolectric.buildActivity(CancelContract.class).setup();
        form = controller.get();
    }

    private void type(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /**
     * Taps sign and takes the intent the form started for a result. It draws signer 1's stroke on
     * a SignatureCancelContract built from that intent, then hands the signature screen's result
     * back. This makes the form's result handling run as it would on a device; the signature image
     * turning visible proves the result was taken.
     */
    private void customerSigns() {
        form.findViewById(R.id.sign).performClick();
        ShadowActivity.IntentForResult toSign = shadowOf(form).getNextStartedActivityForResult();
        Activity signature = draw(SignatureCancelContract.class, toSign.intent, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        // The started intent is passed back so Robolectric can match the result to the request the
        // form made.
        shadowOf(form).receiveResult(toSign.intent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        assertEquals(View.VISIBLE, form.findViewById(R.id.signImage).getVisibility());
    }

    /**
     * Waits up to 10 s for the spinner's adapter to hold more than position entries, since the
     * lists may fill after the form opens.
     */
    private void choose(int spinner, int position) throws Exception {
        Spinner s = form.findViewById(spinner);
        assertTrue(Jobs.waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > position, 10000));
        // as a tap in the drop-down does (the one-argument form also calls the listener itself under Robolectric)
        s.setSelection(position, false);
    }

    @Test
    public void signedCancellationIsSentAndTheFormStartsOver() throws Exception {
        type(R.id.contract, "88001125");
        type(R.id.name, "Сарнай");
        // type2 is the reason that makes the location block visible; without it the address
        // spinners stay hidden.
        form.findViewById(R.id.type2).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.location).getVisibility());
        // Positions index whatever list the backend returns; with its data, 1, 2 and 1 yield the
        // district, khoroo and building names asserted below.
        choose(R.id.duureg, 1);
        choose(R.id.khoroo, 2);
        choose(R.id.bair, 1);
        Spinner bair = form.findViewById(R.id.bair);
        // Waits for the building choice to settle at 1 so send reads it.
        assertTrue(Jobs.waitFor(() -> bair.getSelectedItemPosition() == 1, 5000));
        customerSigns();
        // Snapshot of existing record folders; received below ignores these.
        Set<String> before = records("cancelContractUrl");
        form.findViewById(R.id.send).performClick();

        // received polls up to 30 s for a new folder ending in -88001125 that holds fields.json.
        JSONObject sent = fields(received("cancelContractUrl", "88001125", before));
        assertEquals("Сарнай", sent.getString("cust_name"));
        assertEquals("Гэр бүл нүүсэн", sent.getString("cust_type_name"));
        assertEquals("Сүхбаатар", sent.getString("cust_duureg"));
        assertEquals("2-р хороо", sent.getString("cust_horoo"));
        assertEquals("3-р байр", sent.getString("cust_bair"));
        // The staff name and id come from the signed-in staff, not from anything typed on the
        // form.
        assertEquals("Болд", sent.getString("smart_name"));
        assertEquals("1021", sent.getString("smart_id"));
        assertTrue(sent.has("file.file"));
        // After a successful send the form finishes and starts a new CancelContract, checked just
        // below.
        assertTrue(Jobs.waitFor(form::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Цуцлах хүсэлт бүртгэгдлээ"));
        Intent again = shadowOf(form).getNextStartedActivity();
        assertEquals(CancelContract.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void formAsksForWhatIsMissingAndShowsARefusal() throws Exception {
        // The prompts come in the order the form checks its inputs: contract number, name,
        // signature, reason. Each pass supplies only what was just asked for, so the next send
        // reports the next gap.
        String[] asked = {"Та гэрээний дугаараа оруулна уу.", "Та нэрээ оруулна уу.", "Та гарын үсгээ оруулна уу.", "Та шалтгаанаа сонгоно уу."};
        for (int step = 0; step < asked.length; step++) {
            form.findViewById(R.id.send).performClick();
            assertEquals(asked[step], ShadowToast.getTextOfLatestToast());
            if (step == 0) type(R.id.contract, "99999999");
            if (step == 1) type(R.id.name, "Сарнай");
            if (step == 2) customerSigns();
        }
        // With every field filled, a reason picked and an unknown number, the backend refuses; the
        // toast carries the number and the form stays open.
        form.findViewById(R.id.type5).performClick();
        form.findViewById(R.id.send).performClick();
        assertTrue(Jobs.waitFor(() -> ShadowToast.showedToast("Гэрээ олдсонгүй: 99999999"), 15000));
        assertFalse(form.isFinishing());
    }

    /** The signature file stays in the app's own storage, out of the shared gallery, and goes with the form. */
    @Test
    public void signatureIsKeptPrivateAndDeletedWithTheForm() throws Exception {
        customerSigns();
        // Queries the shared image collection; a null cursor is counted as no images.
        try (Cursor gallery = form.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, gallery == null ? 0 : gallery.getCount());
        }
        // Exactly one .jpg sits in the cache directory after signing.
        assertEquals(1, signatureFiles().length);
        // Destroying the activity must remove that file.
        controller.pause().stop().destroy();
        assertEquals(0, signatureFiles().length);
    }

    /**
     * Looks only in the form's cache directory, at .jpg names.
     */
    private File[] signatureFiles() {
        return form.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpg"));
    }
}
