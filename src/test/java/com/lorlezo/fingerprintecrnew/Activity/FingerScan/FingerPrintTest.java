/*
 * Tests identification by fingerprint from FingerPrint through Information. typeRegister opens
 * FingerPrint and submits the register as the keyboard's Done key would. scan waits for the scan
 * button to appear, runs the reader screen it starts to the end and feeds its result back to
 * FingerPrint. sendAndIdentify presses send, catches the Information launch, builds that screen,
 * checks its fields, then reads the finger_print, sendSPS and saveLog records the backend kept
 * since the test began. Further tests cover a mismatching finger, a register with no contract, and
 * no USB permission receiver being left after the screens close.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlezo.fingerprintecrnew.FP.FtrScanDemoUsbHostActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.reader.Reader;

/**
 * Identity by fingerprint, from the register typed on FingerPrint to the log of the person
 * shown on Information, with the finger read by either reader screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintTest extends JobTest {

    /**
     * Wall clock time taken after signing in; received ignores records whose fields.json is older,
     * so earlier tests' records for the same register do not count.
     */
    private long since;

    @Before
    public void signedIn() throws Exception {
        // The backend is started before signing in, and since is taken after both.
        Jobs.backend();
        Jobs.signedIn();
        since = System.currentTimeMillis();
    }

    /** FingerPrint with the register typed and Done pressed on the keyboard. */
    private static FingerPrint typeRegister(String register) {
        FingerPrint screen = Robolectric.buildActivity(FingerPrint.class).setup().get();
        EditText field = screen.findViewById(R.id.register);
        field.requestFocus();
        // Robolectric answers getCurrentFocus from its shadow, not from the views
        shadowOf(screen).setCurrentFocus(field);
        field.setText(register);
        // Sends IME_ACTION_DONE through the field, as the keyboard would, so FingerPrint's editor
        // action handling runs on the register.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    /**
     * Waits for the scan button to show, taps it and runs the reader screen it starts until it
     * answers; returns the request FingerPrint made.
     */
    private static Intent scan(FingerPrint screen, int button, Class<? extends Activity> readerScreen) throws Exception {
        View scan = screen.findViewById(button);
        // The button shows only after FingerPrint has handled the register, so the test polls up
        // to 15 s rather than tapping at once.
        assertTrue(Jobs.waitFor(() -> scan.getVisibility() == View.VISIBLE, 15000));
        scan.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(readerScreen.getName(), request.intent.getComponent().getClassName());
        Activity reader = Robolectric.buildActivity(readerScreen, request.intent).setup().get();
        // The reader screen finishes itself once it has a finger; up to 30 s is allowed.
        assertTrue(Jobs.waitFor(reader::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The reader's result intent is delivered to FingerPrint under the intent that started the
        // reader; fingerImg must then hold the read image.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertNotNull(((ImageView) screen.findViewById(R.id.fingerImg)).getDrawable());
        return request.intent;
    }

    /** The next screen started of the given kind, skipping others; null if none. */
    static Intent started(Activity from, Class<?> screen) {
        // Drains the queue of started activities until one matches. Non-matching intents are
        // consumed, so a later call will not see them. Example: if FingerPrint started X and then
        // Information, a call for Information skips X and returns Information's intent; once the
        // queue is empty it returns null.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The fields of the newest request the backend kept under endpoint for key since the given time. */
    static JSONObject received(String endpoint, String key, long since) throws Exception {
        // listFiles gives null when the endpoint directory does not exist, which is treated as an
        // empty array, so received then returns null.
        File[] records = new File(Jobs.backend().stateDir(), endpoint).listFiles();
        File newest = null;
        for (File r : records == null ? new File[0] : records) {
            File fields = new File(r, "fields.json");
            // A record is a directory whose name ends in "-" plus the key. Among those with
            // fields.json at or after since, the newest modification time wins, and on a tie the
            // first one found is kept.
            if (r.getName().endsWith("-" + key) && fields.lastModified() >= since
                    && (newest == null || fields.lastModified() > newest.lastModified())) {
                newest = fields;
            }
        }
        return newest == null ? null
                : new JSONObject(new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8));
    }

    /** Send, then the Information screen it opens shows Болд and has him sent to SPS and logged. */
    private void sendAndIdentify(FingerPrint screen) throws Exception {
        screen.findViewById(R.id.sendBtn).performClick();
        // A one-element array lets the lambda store the intent it found; each poll of started
        // consumes the queue up to the match.
        Intent[] shown = new Intent[1];
        assertTrue(Jobs.waitFor(() -> (shown[0] = started(screen, Information.class)) != null, 30000));
        Information info = Robolectric.buildActivity(Information.class, shown[0]).setup().get();
        assertEquals("Болд", ((TextView) info.findViewById(R.id.firstname)).getText().toString());
        assertEquals("Бат-Эрдэнэ", ((TextView) info.findViewById(R.id.lastname)).getText().toString());
        assertEquals("Эрэгтэй", ((TextView) info.findViewById(R.id.gender)).getText().toString());
        assertNotNull(((ImageView) info.findViewById(R.id.image)).getDrawable());
        // The toast is awaited before the backend records are read.
        assertTrue(Jobs.waitFor(() -> "Мэдээлэл амжилттай хадгалагдлаа".equals(ShadowToast.getTextOfLatestToast()), 15000));

        // Records are kept under the customer's register, while regNumEmp carries a different
        // register, the employee's.
        JSONObject finger = received("finger_print", "УБ99010112", since);
        assertEquals("УБ85031245", finger.getString("regNumEmp"));
        JSONObject sps = received("sendSPS", "УБ99010112", since);
        assertEquals("1021", sps.getString("userId"));
        // The gender shown in full on Information goes to SPS and the log as the short code "эр".
        assertEquals("эр", sps.getString("gender"));
        JSONObject log = received("saveLog", "УБ99010112", since);
        assertEquals("Болд", log.getString("given_name"));
        assertEquals("эр", log.getString("sex"));
        assertEquals("bold.b@telecom.example", log.getString("user_smart"));
    }

    @Test
    public void fingerReadByScanIdentifiesThePerson() throws Exception {
        FingerPrint screen = typeRegister("УБ99010112");
        scan(screen, R.id.scanBtn, Scan.class);
        // Only the Scan path is checked for the message in tvMessage.
        assertEquals("Fingerprint captured", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        sendAndIdentify(screen);
    }

    @Test
    public void fingerReadByTheUsbReaderIdentifiesThePerson() throws Exception {
        // Plugs a reader in for the application before FingerPrint opens, so the USB reader screen
        // finds one.
        Reader.plugIn(RuntimeEnvironment.getApplication());
        FingerPrint screen = typeRegister("УБ99010112");
        scan(screen, R.id.scanBtnNew, FtrScanDemoUsbHostActivity.class);
        sendAndIdentify(screen);
    }

    @Test
    public void anotherFingerShowsTheRegistryAnswerAndOpensNothing() throws Exception {
        FingerPrint screen = typeRegister("УБ99010112");
        Intent request = scan(screen, R.id.scanBtn, Scan.class);
        // the finger seen in a mirror stands for another person's finger, read by Scan
        Bitmap read = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.fingerImg)).getDrawable()).getBitmap();
        // preScale(-1, 1) flips the image horizontally at the same size, giving a finger different
        // from the one read.
        Matrix mirror = new Matrix();
        mirror.preScale(-1, 1);
        Bitmap other = Bitmap.createBitmap(read, 0, 0, read.getWidth(), read.getHeight(), mirror, false);
        // A second result with status 0 and the flipped image replaces the first finger before
        // send is pressed.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("img", other));
        screen.findViewById(R.id.sendBtn).performClick();
        assertTrue(Jobs.waitFor(() -> "Хурууны хээ таарсангүй".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The registry's refusal must not open Information, so nothing matching remains among the
        // started screens.
        assertNull(started(screen, Information.class));
    }

    /** FingerPrint (Done pressed twice) and Scan leave no USB permission receiver behind once closed. */
    @Test
    public void closedReaderScreensLeaveNoUsbReceiver() {
        ActivityController<FingerPrint> finger = Robolectric.buildActivity(FingerPrint.class).setup();
        EditText field = finger.get().findViewById(R.id.register);
        shadowOf(finger.get()).setCurrentFocus(field);
        field.setText("УБ99010112");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done is pressed twice, so the check also covers a screen that handled the register
        // twice.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The full lifecycle down to destroy runs before the receivers are inspected.
        finger.pause().stop().destroy();
        Robolectric.buildActivity(Scan.class).setup().pause().stop().destroy();
        // Looks through every receiver the application still has registered for one whose filter
        // holds the USB permission action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.quanetia.silkiddemo.USB_PERMISSION")));
    }

    @Test
    public void customerWithoutContractGetsNoScanButtons() throws Exception {
        FingerPrint screen = typeRegister("ДЖ75112807");
        // A register with no contract gets a toast naming it, and all three buttons stay gone.
        assertTrue(Jobs.waitFor(() -> "Харилцагчийн гэрээ олдсонгүй: ДЖ75112807".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(View.GONE, screen.findViewById(R.id.scanBtn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.scanBtnNew).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sendBtn).getVisibility());
    }
}
