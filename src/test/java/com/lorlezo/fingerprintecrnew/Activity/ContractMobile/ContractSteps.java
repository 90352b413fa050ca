package com.lorlezo.fingerprintecrnew.Activity.ContractMobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Steps the contract tests share: signing on a signature screen, the page shown, what the backend got. */
public final class ContractSteps {

    private ContractSteps() {
    }

    /** Signed-in staff, the backend running, and (when asked) storage permission given. */
    public static void ready(boolean storage) throws Exception {
        Jobs.signedIn();
        Jobs.backend();
        if (storage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Opens a signature screen with the intent it was started with, draws a stroke (shape by signer), taps save. */
    public static Activity draw(Class<? extends Activity> screen, Intent started, int signer) {
        Activity a = Robolectric.buildActivity(screen, started).setup().get();
        View v = a.findViewById(R.id.signature_view);
        float w = v.getWidth(), h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        float[][] points = {{w * 0.1f, h * 0.8f}, {w * 0.3f * signer, h * 0.2f}, {w * 0.5f, h * 0.7f}, {w * 0.9f, h * 0.1f * signer}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        a.findViewById(R.id.save).performClick();
        return a;
    }

    /** Signs on the screen and returns the intent it starts the contract screen with. */
    public static Intent sign(Class<? extends Activity> screen, Intent started, int signer) {
        Activity a = draw(screen, started, signer);
        return shadowOf(a).getNextStartedActivity();
    }

    /** What the screen's WebView shows now ("" before any load). */
    public static String page(Activity a) {
        WebView web = a.findViewById(R.id.web);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    public static boolean pageShows(Activity a, String text) throws Exception {
        return Jobs.waitFor(() -> page(a).contains(text), 20000);
    }

    /** The paragraph of the page that holds the label. */
    public static String line(String html, String label) {
        int at = html.indexOf(label);
        assertTrue("no line " + label, at >= 0);
        return html.substring(at, html.indexOf("</p>", at));
    }

    /** A signature as the contract HTML carries it. */
    public static String uri(byte[] signature) {
        return "data:image/png;base64," + Base64.encodeToString(signature, Base64.DEFAULT);
    }

    /** The record folders the backend keeps for an endpoint. */
    public static Set<String> records(String endpoint) throws Exception {
        String[] names = new File(Jobs.backend().stateDir(), endpoint).list();
        return new HashSet<>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
    }

    /** Waits for a new record of the endpoint for the number (holding the part files named); returns its folder. */
    public static File received(String endpoint, String number, Set<String> before, String... parts) throws Exception {
        File dir = new File(Jobs.backend().stateDir(), endpoint);
        File[] found = new File[1];
        assertTrue("nothing for " + number + " " + Arrays.toString(parts) + " reached /" + endpoint, Jobs.waitFor(() -> {
            String[] names = dir.list();
            for (String n : names == null ? new String[0] : names) {
                boolean complete = new File(dir, n + "/fields.json").isFile();
                for (String part : parts) {
                    complete &= new File(dir, n + "/" + part).isFile();
                }
                if (!before.contains(n) && n.endsWith("-" + number) && complete) {
                    found[0] = new File(dir, n);
                    return true;
                }
            }
            return false;
        }, 30000));
        return found[0];
    }

    public static JSONObject fields(File record) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(record, "fields.json").toPath()), StandardCharsets.UTF_8));
    }

    /** How many images the received PDF shows. */
    public static int pdfImages(File pdf) throws Exception {
        int images = 0;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDPage p : doc.getPages()) {
                for (Object name : p.getResources().getXObjectNames()) {
                    images++;
                }
            }
        }
        return images;
    }

    /** A small drawn signature as JPEG bytes, as the signature screens send them. */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(6);
        c.drawLine(10, 90, 290, 10, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 50, out);
        return out.toByteArray();
    }

    /**
     * An IPTV contract signed earlier: its customer and staff signatures (and the owner's, when
     * given) stored at the backend, as a signed upload leaves them.
     */
    public static void signedEarlier(String number, byte[] user, byte[] staff, byte[]... owner) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("phone", new StringBody(number, StandardCharsets.UTF_8));
        entity.addPart("staff_id", new StringBody("1021", StandardCharsets.UTF_8));
        entity.addPart("file", new ByteArrayBody("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), "earlier.pdf"));
        entity.addPart("userSign", new ByteArrayBody(user, "user.jpg"));
        entity.addPart("staffSign", new ByteArrayBody(staff, "staff.jpg"));
        for (byte[] o : owner) {
            entity.addPart("ownerSign", new ByteArrayBody(o, "owner.jpg"));
        }
        HttpPost post = new HttpPost("http://127.0.0.1:" + Jobs.backend().port() + "/sendPdfIPTV");
        post.setEntity(entity);
        String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
        assertTrue(answer, answer.contains("\"success\":1"));
    }
}
