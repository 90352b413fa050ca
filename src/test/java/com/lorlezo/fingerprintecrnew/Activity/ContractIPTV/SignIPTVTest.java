/*
 * Checks the IPTV contract flow on SignIPTV: the customer signs, staff or a second party sign, and
 * the finished screen uploads. Each signature screen returns an intent from which a new SignIPTV
 * is built, and the page must then show that signature. customerSigns and nextSigns do one such
 * round each and leave the image in signature; send taps sendPDF and waits for the record. The
 * number picks the contract kind: 88001123 is corporate, with small slots and its own endpoint,
 * and 88001124 is a transfer with three signers.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/**
 * The IPTV contract signed on SignIPTV and uploaded; and where the signatures go for the
 * contract kinds SignIPTV treats differently (corporate: small slots, its own endpoint; transfer:
 * three signers).
 */
@RunWith(RobolectricTestRunner.class)
public class SignIPTVTest extends JobTest {

    /**
     * The image from the latest signature round; tests copy it before the next round overwrites
     * it.
     */
    private byte[] signature;

    /**
     * Only types the number; the first test loads the page first, the other two go straight to
     * signing.
     */
    private SignIPTV customerSigns(SignIPTV start, String number) throws Exception {
        ((EditText) start.findViewById(R.id.register)).setText(number);
        start.findViewById(R.id.signUser).performClick();
        Intent back = sign(SignatureIPTV.class, shadowOf(start).getNextStartedActivity(), 1);
        signature = back.getByteArrayExtra("image");
        SignIPTV signed = Robolectric.buildActivity(SignIPTV.class, back).setup().get();
        assertTrue(pageShows(signed, uri(signature)));
        return signed;
    }

    /**
     * Opens the signer screen from button, checks the type it is started with and signs on
     * SignatureStaffIPTV; both the transferor and staff rounds return the image under imageStaff.
     * signer changes two stroke points, so each signer's image differs.
     */
    private SignIPTV nextSigns(SignIPTV from, int button, int type, int signer) throws Exception {
        from.findViewById(button).performClick();
        Intent to = shadowOf(from).getNextStartedActivity();
        assertEquals(type, to.getIntExtra("type", 0));
        Intent back = sign(SignatureStaffIPTV.class, to, signer);
        signature = back.getByteArrayExtra("imageStaff");
        SignIPTV signed = Robolectric.buildActivity(SignIPTV.class, back).setup().get();
        assertTrue(pageShows(signed, uri(signature)));
        return signed;
    }

    /**
     * Snapshots the endpoint's records, taps sendPDF and waits up to 30 s for the new record. It
     * then waits up to 10 s for the screen to finish and checks the success toast.
     */
    private static File send(SignIPTV done, String endpoint, String number) throws Exception {
        Set<String> before = records(endpoint);
        done.findViewById(R.id.sendPDF).performClick();
        File record = received(endpoint, number, before);
        assertTrue("screen starts over", Jobs.waitFor(done::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Амжилттай илгээлээ"));
        return record;
    }

    @Test
    public void customerAndStaffSignAndTheContractGoesToSendPdfIPTV() throws Exception {
        ready(true);
        SignIPTV start = Robolectric.buildActivity(SignIPTV.class).setup().get();
        ((EditText) start.findViewById(R.id.register)).setText("88001122");
        start.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(start, "88001122"));
        // The customer's signature is uploaded to sendUserSign as soon as the screen is rebuilt
        // with it.
        Set<String> signs = records("sendUserSign");
        SignIPTV signed = customerSigns(start, "88001122");
        byte[] user = signature;
        received("sendUserSign", "88001122", signs);

        SignIPTV done = nextSigns(signed, R.id.signStaff, 2, 2);
        String html = page(done);
        assertTrue(line(html, "Хэрэглэгч:").contains(uri(user)));
        assertTrue(line(html, "Ажилтан").contains(uri(signature)));
        // The dash placeholder must be replaced once both signatures are in.
        assertFalse(html.contains("---------------"));

        File record = send(done, "sendPdfIPTV", "88001122");
        JSONObject fields = fields(record);
        assertEquals("1021", fields.getString("staff_id"));
        assertTrue(fields.has("userSign.file") && fields.has("staffSign.file"));
        // Two images in the PDF, matching the two signatures.
        assertEquals(2, pdfImages(new File(record, "file.pdf")));
    }

    @Test
    public void corporateContractGetsSmallSlotsAndGoesToSendPdfIPTVCorp() throws Exception {
        ready(true);
        SignIPTV signed = customerSigns(Robolectric.buildActivity(SignIPTV.class).setup().get(), "88001123");
        byte[] user = signature;
        SignIPTV done = nextSigns(signed, R.id.signStaff, 2, 2);
        String html = page(done);
        String customer = line(html, "Байгууллагын төлөөлөгч:"), staff = line(html, "Ажилтан");
        // Corporate contracts draw signatures 50 high and 150 wide in both slots.
        assertTrue(customer.contains(uri(user)) && customer.contains("height=\"50\" width=\"150\""));
        assertTrue(staff.contains(uri(signature)) && staff.contains("height=\"50\" width=\"150\""));
        // Corporate contracts are uploaded to sendPdfIPTVCorp instead of sendPdfIPTV.
        send(done, "sendPdfIPTVCorp", "88001123");
    }

    @Test
    public void transferPlacesNewOwnerTransferorAndStaff() throws Exception {
        ready(true);
        SignIPTV signed = customerSigns(Robolectric.buildActivity(SignIPTV.class).setup().get(), "88001124");
        byte[] user = signature;
        assertTrue(line(page(signed), "Шинэ эзэмшигч:").contains(uri(user)));
        // The transferor's screen is opened with type 1 and signer 2's stroke.
        SignIPTV owned = nextSigns(signed, R.id.signAnotherUser, 1, 2);
        byte[] owner = signature;
        assertTrue(line(page(owned), "Шилжүүлэгч:").contains(uri(owner)));
        // Staff signs third, with type 2 and signer 3's stroke.
        SignIPTV done = nextSigns(owned, R.id.signStaff, 2, 3);
        String html = page(done);
        assertTrue(line(html, "Шинэ эзэмшигч:").contains(uri(user)));
        assertTrue(line(html, "Шилжүүлэгч:").contains(uri(owner)));
        assertTrue(line(html, "Ажилтан").contains(uri(signature)));
        // No dash or underscore placeholder may remain once all three have signed.
        assertFalse(html.contains("---------------") || html.contains("_______________"));

        JSONObject fields = fields(send(done, "sendPdfIPTV", "88001124"));
        // A transfer upload carries all three signature parts.
        assertTrue(fields.has("userSign.file") && fields.has("ownerSign.file") && fields.has("staffSign.file"));
    }
}
