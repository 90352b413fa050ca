/*
 * Checks the IPTV pipeline contract screen against a backend holding signatures stored earlier by
 * signedEarlier for a phone number. lookUp types the phone and register, presses sendPhoneNumber
 * and waits until the page shows the phone. The page's signature lines must then link to images
 * under the backend's pipelines path, and sendPDF must upload to sendPdfIPTV and finish the
 * screen. Two more tests cover a second lookup on the same screen not carrying over an image, and
 * sending before any lookup.
 */
package com.lorlezo.fingerprintecrnew.Activity.ContractPipeline;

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
import java.util.Set;

/** The IPTV pipeline contract: phone and register, stored signatures linked in, PDF uploaded. */
@RunWith(RobolectricTestRunner.class)
public class SignPipelineIPTVTest extends JobTest {

    @Test
    public void contractWithStoredSignaturesIsPrintedAndUploaded() throws Exception {
        ready(true);
        // Two images here; the second test stores a third, which lands in the line labelled
        // "Гэрчилгээ:" as the owner image.
        signedEarlier("88001122", jpeg(Color.BLUE), jpeg(Color.RED));
        SignPipelineIPTV screen = Robolectric.buildActivity(SignPipelineIPTV.class).setup().get();
        lookUp(screen, "88001122", "УБ99010112");
        String html = page(screen);
        // Only the URL prefix of phone and role is checked, so any suffix after it is accepted.
        assertTrue(line(html, "Хэрэглэгч:").contains("http://127.0.0.1:8765/pipelines/88001122-user-"));
        assertTrue(line(html, "Ажилтан").contains("http://127.0.0.1:8765/pipelines/88001122-staff-"));

        // Snapshot taken before the click, so received finds the record this send adds.
        Set<String> before = records("sendPdfIPTV");
        screen.findViewById(R.id.sendPDF).performClick();
        File record = received("sendPdfIPTV", "88001122", before);
        assertEquals("1021", fields(record).getString("staff_id"));
        // At least two images, the two linked signatures; the PDF may hold more.
        assertTrue(pdfImages(new File(record, "file.pdf")) >= 2);
        assertTrue(Jobs.waitFor(screen::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Амжилттай илгээлээ"));
    }

    private static void lookUp(SignPipelineIPTV screen, String phone, String register) throws Exception {
        ((EditText) screen.findViewById(R.id.phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.register)).setText(register);
        screen.findViewById(R.id.sendPhoneNumber).performClick();
        // Asserting the phone on the page makes lookUp return only once the contract has loaded.
        assertTrue(pageShows(screen, phone));
    }

    /** A second lookup whose contract has no image stored leaves its placeholder, not the first contract's image. */
    @Test
    public void imageMissingOnTheNextContractIsNotTakenFromTheLastOne() throws Exception {
        ready(true);
        signedEarlier("88001124", jpeg(Color.BLUE), jpeg(Color.RED), jpeg(Color.GREEN));
        SignPipelineIPTV screen = Robolectric.buildActivity(SignPipelineIPTV.class).setup().get();
        lookUp(screen, "88001124", "ТА88050523");
        assertTrue(line(page(screen), "Гэрчилгээ:").contains("/pipelines/88001124-owner-"));
        // A second lookup on the same screen, for a phone stored with no third image.
        lookUp(screen, "88001122", "УБ99010112");
        // The placeholder must survive, not be filled with the previous contract's owner image.
        assertTrue(line(page(screen), "Гэрчилгээ:").contains("{pipeline_placeholder}"));
    }

    @Test
    public void sendWithNoContractLoadedAsksForTheData() throws Exception {
        ready(true);
        SignPipelineIPTV screen = Robolectric.buildActivity(SignPipelineIPTV.class).setup().get();
        ((EditText) screen.findViewById(R.id.phone)).setText("88001122");
        screen.findViewById(R.id.sendPDF).performClick();
        assertEquals("Та датануудаа оруулна уу", ShadowToast.getTextOfLatestToast());
    }
}
