/*
 * Drives Sign through Robolectric for three register numbers and checks which labelled line of the
 * contract HTML holds each signer's image, after ready(false) prepares the state. Each test types
 * a number and has the customer sign through Signature. It then has one or two more signers sign
 * through SignatureStaff, building a fresh Sign from each returned intent. customerSigns must come
 * first, because nextSigns taps a button on the screen the previous step returned. The signature
 * field carries the latest bytes out of both helpers, so a test copies it into a local before the
 * next signer overwrites it.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Where Sign puts each signature in the mobile contract, for the contract kinds it treats
 * differently: corporate (small slots, CorpImage), ownership transfer (three signers), return of a
 * number. (The individual contract is the job test's.)
 */
@RunWith(RobolectricTestRunner.class)
public class SignPlacementTest extends JobTest {

    /**
     * Bytes of the signature most recently returned, set by customerSigns from "image" and by
     * nextSigns from "imageStaff"; each call replaces it.
     */
    private byte[] signature;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; SignTest's upload test calls ready(true) instead.
        ready(false);
    }

    /**
     * Types the number, taps signUser and lets sign answer the started intent as signer 1. It
     * returns the Sign built from the answer, not start, after asserting that its page shows the
     * image's URI.
     */
    private Sign customerSigns(String number) throws Exception {
        Sign start = Robolectric.buildActivity(Sign.class).setup().get();
        ((EditText) start.findViewById(R.id.register)).setText(number);
        start.findViewById(R.id.signUser).performClick();
        Intent back = sign(Signature.class, shadowOf(start).getNextStartedActivity(), 1);
        signature = back.getByteArrayExtra("image");
        // The signature comes back as the intent that launches a new Sign, not as an activity
        // result, so a fresh activity is built from it and start never sees it.
        Sign signed = Robolectric.buildActivity(Sign.class, back).setup().get();
        assertTrue(pageShows(signed, uri(signature)));
        return signed;
    }

    /** Taps the button for the next signer on the SignatureStaff screen; returns the screen Sign restarts as. */
    private Sign nextSigns(Sign from, int button, int type, int signer) throws Exception {
        from.findViewById(button).performClick();
        Intent to = shadowOf(from).getNextStartedActivity();
        // getIntExtra defaults to 0, so a missing "type" fails whether 1 or 2 is expected;
        // ownership transfer expects 1 for the transferor and 2 for staff.
        assertEquals(type, to.getIntExtra("type", 0));
        Intent back = sign(SignatureStaff.class, to, signer);
        signature = back.getByteArrayExtra("imageStaff");
        Sign signed = Robolectric.buildActivity(Sign.class, back).setup().get();
        assertTrue(pageShows(signed, uri(signature)));
        return signed;
    }

    /**
     * A page counts as complete only if none of three blank markers is left: a dashed line, an
     * underscore line or an unreplaced placeholder ending in "PLACEHOLDER}".
     */
    private static void allLinesSigned(String html) {
        assertFalse(html.contains("---------------"));
        assertFalse(html.contains("_______________"));
        assertFalse(html.contains("PLACEHOLDER}"));
    }

    @Test
    public void corporateContractGetsSmallSlotsAndAsksForTheCompanyDocument() throws Exception {
        Sign signed = customerSigns("99112234");
        byte[] user = signature;
        Sign done = nextSigns(signed, R.id.signStaff, 2, 2);
        String html = page(done);
        // line picks the HTML line carrying the label, so each assert checks the image sits in its
        // own slot and not merely somewhere on the page.
        String customer = line(html, "Байгууллагын төлөөлөгч:"), staff = line(html, "Ажилтан");
        assertTrue(customer.contains(uri(user)) && customer.contains("height=\"50\" width=\"150\""));
        assertTrue(staff.contains(uri(signature)) && staff.contains("height=\"50\" width=\"150\""));
        allLinesSigned(html);

        // After both signatures, the document button must start CorpImage for a result with
        // request code 1, where SignTest's contract gets UserImage.
        done.findViewById(R.id.insertImage).performClick();
        ShadowActivity.IntentForResult photos = shadowOf(done).getNextStartedActivityForResult();
        assertEquals(CorpImage.class.getName(), photos.intent.getComponent().getClassName());
        assertEquals(1, photos.requestCode);
    }

    @Test
    public void ownershipTransferPlacesNewOwnerTransferorAndStaff() throws Exception {
        Sign signed = customerSigns("99112235");
        byte[] user = signature;
        // With only the customer signed, this number shows the extra signer's button and numbers
        // the staff label 3, after new owner and transferor.
        assertEquals(View.VISIBLE, signed.findViewById(R.id.signAnotherUser).getVisibility());
        assertEquals("3. Ажилтны\nгарын үсэг", ((TextView) signed.findViewById(R.id.staffText)).getText().toString());

        // The second signer, sent as type 1, fills the transferor line while the customer's first
        // signature stays in the new owner line.
        Sign owned = nextSigns(signed, R.id.signAnotherUser, 1, 2);
        byte[] owner = signature;
        assertTrue(line(page(owned), "Шилжүүлэгч:").contains(uri(owner)));
        assertTrue(line(page(owned), "Шинэ эзэмшигч:").contains(uri(user)));

        // Staff signs third; the two earlier signatures must still be in place once staff's is
        // added.
        Sign done = nextSigns(owned, R.id.signStaff, 2, 3);
        String html = page(done);
        assertTrue(line(html, "Шинэ эзэмшигч:").contains(uri(user)));
        assertTrue(line(html, "Шилжүүлэгч:").contains(uri(owner)));
        assertTrue(line(html, "Ажилтан").contains(uri(signature)));
        allLinesSigned(html);
    }

    @Test
    public void returnOfANumberHasCustomerAndStaffOnly() throws Exception {
        Sign signed = customerSigns("99112236");
        byte[] user = signature;
        // This number hides the extra signer's button, so staff signs second and its label is
        // numbered 2.
        assertEquals(View.GONE, signed.findViewById(R.id.signAnotherUser).getVisibility());
        Sign done = nextSigns(signed, R.id.signStaff, 2, 2);
        String html = page(done);
        assertTrue(line(html, "Хэрэглэгч:").contains(uri(user)));
        assertTrue(line(html, "Ажилтан").contains(uri(signature)));
        assertEquals("2. Ажилтны\nгарын үсэг", ((TextView) done.findViewById(R.id.staffText)).getText().toString());
        allLinesSigned(html);
    }
}
