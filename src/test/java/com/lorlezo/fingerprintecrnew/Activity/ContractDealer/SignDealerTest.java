/*
 * Runs the whole dealer contract flow on SignDealer against the test backend. The number is loaded
 * into the page, the dealer signs on SignatureDealer, then the staff member signs on
 * SignatureStaffDealer. Each signature screen returns an intent from which a new SignDealer is
 * built. The test rebuilds the screen after every signature, the way the signature screen starts
 * it again.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractDealer;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/** The dealer contract signed by the dealer and staff, printed and uploaded to sendDealer. */
@RunWith(RobolectricTestRunner.class)
public class SignDealerTest extends JobTest {

    @Test
    public void dealerAndStaffSignAndTheContractGoesToSendDealer() throws Exception {
        ready(true);
        SignDealer start = Robolectric.buildActivity(SignDealer.class).setup().get();
        ((EditText) start.findViewById(R.id.register)).setText("95001122");
        start.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(start, "95001122"));

        start.findViewById(R.id.signUser).performClick();
        // signer 1 sets the stroke shape; the returned intent carries the dealer image under
        // image.
        Intent back = sign(SignatureDealer.class, shadowOf(start).getNextStartedActivity(), 1);
        byte[] dealer = back.getByteArrayExtra("image");
        SignDealer signed = Robolectric.buildActivity(SignDealer.class, back).setup().get();
        assertTrue(pageShows(signed, uri(dealer)));

        signed.findViewById(R.id.signStaff).performClick();
        Intent toStaff = shadowOf(signed).getNextStartedActivity();
        // The staff signature screen is opened with type 2.
        assertEquals(2, toStaff.getIntExtra("type", 0));
        // Taken before the staff signs, because building SignDealer from the returned intent is
        // enough to start the upload; no send button is tapped in this flow.
        Set<String> before = records("sendDealer");
        back = sign(SignatureStaffDealer.class, toStaff, 2);
        byte[] staff = back.getByteArrayExtra("imageStaff");
        SignDealer done = Robolectric.buildActivity(SignDealer.class, back).setup().get();
        File record = received("sendDealer", "95001122", before);

        String html = page(done);
        assertTrue(line(html, "Дилер:").contains(uri(dealer)));
        assertTrue(line(html, "Ажилтан").contains(uri(staff)));
        // The dash placeholder must be gone once both signatures are in.
        assertFalse(html.contains("----------------"));
        assertEquals("1021", fields(record).getString("staff_id"));
        // Two image objects in the PDF, one for each signature.
        assertEquals(2, pdfImages(new File(record, "file.pdf")));
        assertTrue(Jobs.waitFor(done::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Амжилттай илгээлээ"));
    }
}
