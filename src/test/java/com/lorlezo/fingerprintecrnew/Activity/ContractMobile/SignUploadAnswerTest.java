/*
 * Runs Sign's Upload task directly on a file, skipping the signing, for two failures: the server
 * refusing the content and no server answering. Each test waits up to 15 s for the retry toast and
 * checks that Sign was not finished, since finishing is kept for a "success":1 answer.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import static com.lorlezo.fingerprintecrnew.Activity.ContractMobile.ContractSteps.ready;
import static org.junit.Assert.*;

import android.net.Uri;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.backend.Backend;

/** How Sign's upload judges the server's answer: only "success":1 restarts the screen; anything else tells the user. */
@RunWith(RobolectricTestRunner.class)
public class SignUploadAnswerTest extends JobTest {

    private Sign upload(File pdf) {
        Sign sign = Robolectric.buildActivity(Sign.class).setup().get();
        // Upload is an inner class, so it is created through the Sign instance; only the file's
        // Uri is given and the other three arguments are null.
        sign.new Upload(sign, Uri.parse(pdf.getAbsolutePath()), null, null, null).execute();
        return sign;
    }

    @Test
    public void refusedUploadShowsRetryToastAndKeepsTheScreen() throws Exception {
        // the server refuses a "PDF" that is none
        File notPdf = File.createTempFile("contract", ".pdf");
        // Plain text without a PDF header, so the server has a file to refuse.
        Files.write(notPdf.toPath(), "not a pdf".getBytes());
        ready(true);
        Sign sign = upload(notPdf);
        assertTrue(Jobs.waitFor(() -> ShadowToast.showedToast("Илгээгдсэнгүй дахин оролдоно уу."), 15000));
        assertFalse(sign.isFinishing());
    }

    @Test
    public void unansweredUploadShowsRetryToastAndKeepsTheScreen() throws Exception {
        File pdf = File.createTempFile("contract", ".pdf");
        // A minimal PDF header and end marker, so only the missing server can make this upload
        // fail.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        ready(true);
        // Stopping the backend leaves the upload unanswered; finally starts it again through
        // Jobs.backend() even if an assert fails, so later tests have a server.
        Backend.stop();
        try {
            Sign sign = upload(pdf);
            assertTrue(Jobs.waitFor(() -> ShadowToast.showedToast("Илгээгдсэнгүй дахин оролдоно уу."), 15000));
            assertFalse(sign.isFinishing());
        } finally {
            Jobs.backend();
        }
    }
}
