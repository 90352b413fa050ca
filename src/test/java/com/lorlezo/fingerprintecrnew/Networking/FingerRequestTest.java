/*
 * Calls FingerRequest's static methods against the backend and checks what reaches the listener.
 * Each call gets its own Answer, which records whichever callback fires and sets done last. Its
 * value() and error() methods pump the main looper through Jobs.waitFor for up to 15 seconds, then
 * assert which side fired. The first group covers calls that no screen makes. The second shows how
 * server failures, non-JSON bodies, HTTP error statuses, an unreachable host, a disposed queue and
 * empty lists map onto onSuccess or onError.
 */
package com.lorlezo.fingerprintecrnew.Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.Model.BuildingList;
import com.lorlezo.fingerprintecrnew.Model.FingerResult;
import com.lorlezo.fingerprintecrnew.Model.HTMLText;
import com.lorlezo.fingerprintecrnew.Model.SignatureList;
import com.lorlezo.fingerprintecrnew.Model.SpsList;
import com.lorlezo.fingerprintecrnew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The calls no screen makes yet, and how FingerRequest turns the server's answers into
 * onSuccess or onError.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerRequestTest extends JobTest {

    /**
     * Error instances differ between calls, so the tests compare the message of a fresh parse
     * error instead.
     */
    private static final String PARSE_ERROR = SkyRequestError.parseError().getErrorMessage();

    private Context context;

    @Before
    public void backend() throws Exception {
        // Run before every test so each test has the backend before its first request; context is
        // the Robolectric application that every FingerRequest call takes.
        Jobs.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /** The one answer a call gets. */
    static final class Answer<T> implements FingerRequest.FingerRequestEvent<T> {
        /**
         * done is volatile and written after value or error, so once the polling lambda reads true
         * the payload written before it is visible too.
         */
        volatile boolean done;
        T value;
        SkyRequestError error;

        @Override
        public void onSuccess(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(SkyRequestError e) {
            error = e;
            done = true;
        }

        /** Waits for the answer, which must be a success; returns its value. */
        T value() throws InterruptedException {
            assertTrue(Jobs.waitFor(() -> done, 15000));
            // The error's own message is the assertion text, so a call that fails shows the
            // server's reason instead of a bare "expected null".
            assertNull(error == null ? null : error.getErrorMessage(), error);
            return value;
        }

        /** Waits for the answer, which must be an error; returns its message. */
        String error() throws InterruptedException {
            assertTrue(Jobs.waitFor(() -> done, 15000));
            // Fails if the call succeeded instead; a success would leave error null.
            assertNotNull(error);
            return error.getErrorMessage();
        }
    }

    // ---- the calls no screen makes yet ----------------------------------------------------

    @Test
    public void getGereePipelineAnswersTheContractHtml() throws Exception {
        Answer<HTMLText> html = new Answer<>();
        // The contract HTML must carry the phone number and the staff label with id 1021, and must
        // still contain the unreplaced pipeline placeholder.
        FingerRequest.getGereePipeline(html, context, "99112233", "1021");
        String text = html.value().getHtmltext();
        assertTrue(text, text.contains("99112233"));
        assertTrue(text, text.contains("Батбаяр Болд (1021)"));
        assertTrue(text, text.contains("{pipeline_placeholder}"));
    }

    @Test
    public void getSignatureAnswersTheContractsSignatures() throws Exception {
        Answer<SignatureList> list = new Answer<>();
        FingerRequest.getSignature(list, context, "99112233", "УБ99010112");
        assertEquals("99112233", list.value().getPhone());
        // The value is already in after value() waited, so the field is read directly.
        assertEquals(1000, list.value.getCode());
    }

    @Test
    public void getSendPdfReachesTheBackend() throws Exception {
        // Counting matching log lines before and after makes lines left in the same state
        // directory by earlier tests irrelevant: with 3 before, the wait holds at 4.
        File log = new File(Jobs.backend().stateDir(), "requests.log");
        long before = sendPdfLines(log);
        // its listener never calls back: the request arriving is what it does
        FingerRequest.getSendPdf(new Answer<>(), context, "99112233", "JVBERi0xLjQK", "1021");
        assertTrue(Jobs.waitFor(() -> sendPdfLines(log) == before + 1, 15000));
    }

    private static long sendPdfLines(File log) {
        try {
            // A log file that does not exist yet counts as 0 lines; only lines naming this method,
            // path and field list are counted.
            return !log.isFile() ? 0 : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                    .filter(l -> l.contains(" POST /sendPdf [phone, file, staff_id]")).count();
        } catch (java.io.IOException e) {
            // Wrapped as unchecked because the count is read inside waitFor's BooleanSupplier,
            // which cannot throw checked exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void getInformationByPassportScanAnswersThePersonWithThePassportAddress() throws Exception {
        Answer<FingerResult> person = new Answer<>();
        // The first argument is the staff register and the second the person being looked up.
        FingerRequest.getInformationByPassportScan(person, context, "УБ85031245", "ТА88050523");
        FingerResult p = person.value();
        assertEquals("", p.getHur());
        assertEquals("Сарнай", p.getFirstname());
        // The register comes back lower-cased ("ТА88050523" gives "та88050523"), hur is empty for
        // this call and the address is the passport address.
        assertEquals("та88050523", p.getRegnum());
        assertEquals("Эмэгтэй", p.getGender());
        assertEquals("Дархан-Уул, Дархан сум, 2-р баг, 8-р байр, 15 тоот", p.getAddress());
    }

    // ---- success and error branching ----------------------------------------------------------

    @Test
    public void serverFailuresCarryTheServersMessage() throws Exception {
        // each call reads the message under its own key: message, result, result_msg
        Answer<String> register = new Answer<>();
        FingerRequest.checkRegister(register, context, "АА00000000");
        assertEquals("Регистрийн дугаар АА00000000 улсын бүртгэлд олдсонгүй", register.error());
        Answer<SignatureList> signature = new Answer<>();
        // The empty second argument still yields a failure carrying the server's message.
        FingerRequest.getSignature(signature, context, "99999999", "");
        assertEquals("Гэрээ олдсонгүй: 99999999", signature.error());
        Answer<FingerResult> passport = new Answer<>();
        FingerRequest.getInformationByPassportScan(passport, context, "УБ85031245", "АА00000000");
        assertEquals("Регистрийн дугаар АА00000000 улсын бүртгэлд олдсонгүй", passport.error());
    }

    @Test
    public void fingerprintAnswerWithoutAPersonIsASuccessCarryingTheText() throws Exception {
        // The image path can be overridden by a system property and falls back to the bundled PNG;
        // the bytes are Base64-encoded with Android's DEFAULT flags.
        String finger = Base64.encodeToString(Files.readAllBytes(Paths.get(
                System.getProperty("standin.finger.image", "stubs/data/fingerprint.png"))), Base64.DEFAULT);
        Answer<FingerResult> unknown = new Answer<>();
        FingerRequest.sendFingerPrintData(unknown, context, "УБ85031245", "АА00000000", finger);
        // An unknown register is still a success: the server's text lands in hur and no person
        // fields are filled.
        assertEquals("Регистрийн дугаар АА00000000 улсын бүртгэлд олдсонгүй", unknown.value().getHur());
        assertNull(unknown.value.getFirstname());
        // result_code 1001: an error with the server's result_message
        Answer<FingerResult> noImage = new Answer<>();
        // An empty image string is answered as a failure, not as a success with text.
        FingerRequest.sendFingerPrintData(noImage, context, "УБ85031245", "УБ99010112", "");
        assertEquals("Хурууны хээний зураг уншигдсангүй", noImage.error());
    }

    @Test
    public void noUsableAnswerIsAParseError() throws Exception {
        // The e-contract base URL comes from a string resource, so the test follows whatever
        // address the app is built with.
        String econtract = context.getString(R.string.spsEcontract);
        Answer<SpsList> json = new Answer<>();
        FingerRequest.getSpsList(json, context, "99112233", "1021", econtract);
        assertEquals("УБ99010112", json.value().getRegister());
        assertEquals("skNewCust", json.value.getType());
        // a body that is not JSON (the contract HTML)
        Answer<SpsList> html = new Answer<>();
        FingerRequest.getSpsList(html, context, "99112233", "1021", context.getString(R.string.sendSign));
        assertEquals(PARSE_ERROR, html.error());
        // an HTTP error status, though its body carries a message
        Answer<SpsList> missing = new Answer<>();
        FingerRequest.getSpsList(missing, context, "99999999", "1021", econtract);
        assertEquals(PARSE_ERROR, missing.error());
        // nobody listening
        Answer<SpsList> unreachable = new Answer<>();
        // Nothing listens on loopback port 1, so the connection is refused, and the listener gets
        // the same parse error as for a bad body.
        FingerRequest.getSpsList(unreachable, context, "99112233", "1021", "http://127.0.0.1:1/e-contract/");
        assertEquals(PARSE_ERROR, unreachable.error());
    }

    @Test
    public void requestAfterDisposeIsAnswered() throws Exception {
        Answer<List<BuildingList>> before = new Answer<>();
        FingerRequest.getBuilding(before, context, "2", "203");
        before.value();
        // After dispose a new call is still answered, so the queue must be usable again without
        // any other setup.
        FingerRequest.dispose();
        Answer<List<BuildingList>> after = new Answer<>();
        FingerRequest.getBuilding(after, context, "2", "203");
        assertEquals(2, after.value().size());
    }

    @Test
    public void emptyAddressListComesAsNull() throws Exception {
        Answer<List<BuildingList>> none = new Answer<>();
        FingerRequest.getBuilding(none, context, "2", "204");
        // An empty address list reaches onSuccess as null rather than as an empty list, so callers
        // must check for null.
        assertNull(none.value());
        assertTrue(none.done);
        Answer<List<BuildingList>> two = new Answer<>();
        FingerRequest.getBuilding(two, context, "2", "203");
        assertEquals(2, two.value().size());
        // Index 1 is the second building in the order the list is delivered.
        assertEquals("47-р байр", two.value.get(1).getName());
    }
}
