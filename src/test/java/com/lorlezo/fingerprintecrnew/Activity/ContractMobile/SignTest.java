/*
 * Walks the individual mobile contract end to end with ready(true). The steps are: typing the
 * number and pressing sendPhoneNumber, the customer signing through Signature, staff signing
 * through SignatureStaff, then the ID card photos through UserImage. Before each step that sends
 * something, records(endpoint) snapshots the entries already kept, so received can find the one
 * that step adds under the number. After the photos, the test expects the PDF upload, then Sign
 * finishing, restarting and showing the success toast.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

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

/** The mobile contract, from the typed number through both signatures and the ID card photos to sendPdf. */
@RunWith(RobolectricTestRunner.class)
public class SignTest extends JobTest {

    @Test
    public void customerAndStaffSignPhotosAreTakenAndAllIsUploaded() throws Exception {
        ready(true);
        Sign start = Robolectric.buildActivity(Sign.class).setup().get();
        ((EditText) start.findViewById(R.id.register)).setText("99112233");
        start.findViewById(R.id.sendPhoneNumber).performClick();
        assertTrue("contract shown", pageShows(start, "99112233"));

        start.findViewById(R.id.signUser).performClick();
        // Both snapshots are taken before the signed Sign is built from the returned intent, so
        // the records that step produces are new to them.
        Set<String> signs = records("sendUserSign"), logs = records("sendLog");
        Intent back = sign(Signature.class, shadowOf(start).getNextStartedActivity(), 1);
        byte[] user = back.getByteArrayExtra("image");
        Sign signed = Robolectric.buildActivity(Sign.class, back).setup().get();
        assertTrue("customer signature in the contract", pageShows(signed, uri(user)));
        received("sendUserSign", "99112233", signs);
        assertEquals("hereglegch", fields(received("sendLog", "99112233", logs)).getString("buttun_name"));

        signed.findViewById(R.id.signStaff).performClick();
        Intent toStaff = shadowOf(signed).getNextStartedActivity();
        assertEquals(2, toStaff.getIntExtra("type", 0));
        // Snapshot taken well before the upload, which only happens once the photos are in.
        Set<String> pdfs = records("sendPdf");
        back = sign(SignatureStaff.class, toStaff, 2);
        byte[] staff = back.getByteArrayExtra("imageStaff");
        Sign done = Robolectric.buildActivity(Sign.class, back).setup().get();
        assertTrue(pageShows(done, uri(staff)));
        String html = page(done);
        assertTrue(line(html, "Хэрэглэгч:").contains(uri(user)));
        assertTrue(line(html, "Ажилтан").contains(uri(staff)));
        // A dashed line is the blank signature slot; after both signers none may be left.
        assertFalse("a signature line left blank", html.contains("---------------"));

        takeIdCardPhotos(done);
        // The fourth argument to received names license_cover.jpg as well; the record must carry
        // staff id 1021, and its file.pdf must embed two images.
        File record = received("sendPdf", "99112233", pdfs, "license_cover.jpg");
        assertEquals("1021", fields(record).getString("staff_id"));
        assertEquals(2, pdfImages(new File(record, "file.pdf")));
        // A successful upload finishes this Sign and starts a new Sign, waiting up to 10 s for the
        // finish.
        assertTrue("screen starts over", Jobs.waitFor(done::isFinishing, 10000));
        assertEquals(Sign.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Амжилттай илгээлээ"));
    }

    /** Document photos: UserImage, the camera answering each shot with its thumbnail; returns what Sign got. */
    private static Intent takeIdCardPhotos(Sign sign) {
        sign.findViewById(R.id.insertImage).performClick();
        Intent toPhotos = shadowOf(sign).getNextStartedActivityForResult().intent;
        assertEquals(UserImage.class.getName(), toPhotos.getComponent().getClassName());
        UserImage photos = Robolectric.buildActivity(UserImage.class, toPhotos).setup().get();
        // Front, then back: each tap must ask the camera for ACTION_IMAGE_CAPTURE.
        int[] buttons = {R.id.takeFront, R.id.takeBack};
        for (int i = 0; i < buttons.length; i++) {
            photos.findViewById(buttons[i]).performClick();
            Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // Each shot is answered with a 160 by 120 thumbnail in "data", green for the front and
            // yellow for the back, so the two photos differ.
            Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            thumbnail.eraseColor(i == 0 ? Color.GREEN : Color.YELLOW);
            shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        }
        // done must set RESULT_OK; its result intent is delivered to Sign under the intent that
        // started UserImage, after which imageCover must hold a drawable.
        photos.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        Intent taken = shadowOf(photos).getResultIntent();
        shadowOf(sign).receiveResult(toPhotos, Activity.RESULT_OK, taken);
        assertNotNull(((ImageView) sign.findViewById(R.id.imageCover)).getDrawable());
        return taken;
    }
}
