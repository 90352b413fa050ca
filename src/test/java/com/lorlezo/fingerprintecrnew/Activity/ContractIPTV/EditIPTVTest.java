/*
 * Checks EditIPTV, which loads an IPTV contract whose signatures the backend already holds.
 * contractShown posts a customer and a staff JPEG through signedEarlier, loads that number and
 * confirms both appear in the page. The tests then send, send with a changed number, load a second
 * contract, or feed an empty permission result. Every test except the last starts with
 * contractShown, which sets up the sign-in, the backend and the stored signatures.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractIPTV;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;

import android.graphics.Color;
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
import java.util.Base64;
import java.util.Set;

/** EditIPTV prints an IPTV contract signed earlier with its stored signatures and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class EditIPTVTest extends JobTest {

    /**
     * Different colours make the two stored images differ, so each can be found in its own line of
     * the page.
     */
    private byte[] user = jpeg(Color.BLUE), staff = jpeg(Color.RED);

    private EditIPTV contractShown() throws Exception {
        ready(true);
        // Stored before the screen opens, so loading the number finds both signatures.
        signedEarlier("88001122", user, staff);
        EditIPTV edit = Robolectric.buildActivity(EditIPTV.class).setup().get();
        ((EditText) edit.findViewById(R.id.register)).setText("88001122");
        edit.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(edit, "88001122"));
        String html = page(edit);
        // Stored signatures come back as JPEG data URIs, built with java.util.Base64, which adds
        // no line breaks; this differs from uri, which builds a PNG URI with Android's
        // Base64.DEFAULT.
        assertTrue(line(html, "Хэрэглэгч:").contains("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(user)));
        assertTrue(line(html, "Ажилтан").contains("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(staff)));
        return edit;
    }

    @Test
    public void storedSignaturesArePrintedAndTheContractIsUploaded() throws Exception {
        EditIPTV edit = contractShown();
        // Snapshot taken after signedEarlier, so its upload to the same endpoint is not mistaken
        // for this one.
        Set<String> before = records("sendPdfIPTV");
        edit.findViewById(R.id.sendPDF).performClick();
        File record = received("sendPdfIPTV", "88001122", before);
        assertEquals("1021", fields(record).getString("staff_id"));
        // Two images, the stored customer and staff signatures.
        assertEquals(2, pdfImages(new File(record, "file.pdf")));
        assertTrue(Jobs.waitFor(edit::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Амжилттай илгээлээ"));
    }

    @Test
    public void refusedUploadShowsTheServerMessageAndKeepsTheScreen() throws Exception {
        EditIPTV edit = contractShown();
        // the number is changed to one with no IPTV contract, a letter in it, before sending
        ((EditText) edit.findViewById(R.id.register)).setText("88001199A");
        edit.findViewById(R.id.sendPDF).performClick();
        // Waits up to 20 s for the refusal toast, which echoes the number that was sent.
        assertTrue(Jobs.waitFor(() -> ShadowToast.showedToast("Гэрээ олдсонгүй: 88001199A"), 20000));
        assertFalse(edit.isFinishing());
    }

    /** A contract with no staff signature stored gets none of the contract loaded before it, and is not sent. */
    @Test
    public void nextContractKeepsNoSignatureOfTheLastOne() throws Exception {
        // 88001125 has no stored staff signature. The page must not keep the previous contract's
        // staff image, and send is stopped on the device with the contract-number prompt.
        EditIPTV edit = contractShown();
        ((EditText) edit.findViewById(R.id.register)).setText("88001125");
        edit.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue(pageShows(edit, "88001125"));
        assertFalse(page(edit).contains(Base64.getEncoder().encodeToString(staff)));
        edit.findViewById(R.id.sendPDF).performClick();
        assertEquals("Та гэрээний дугаараа оруулна уу.", ShadowToast.getTextOfLatestToast());
    }

    /** A permission request that is interrupted delivers empty arrays: nothing is saved, and the screen stays. */
    @Test
    public void interruptedPermissionRequestIsIgnored() {
        EditIPTV edit = Robolectric.buildActivity(EditIPTV.class).setup().get();
        // Request code 0 with empty permission and result arrays.
        edit.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(edit.isFinishing());
    }
}
