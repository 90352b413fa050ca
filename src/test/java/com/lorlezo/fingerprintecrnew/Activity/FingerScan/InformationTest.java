/*
 * Checks three rules of Information. The register's two letters go through convertLetters, which
 * maps lower-case Cyrillic letters to upper case and answers null for anything else. The gender
 * label picks the code sent to SPS. The log carries the birth date and card data taken from the
 * intent. The second test starts Information straight from the extras FingerPrint would pass and
 * reads the backend records with FingerPrintTest.received, which needs since to be taken after
 * signing in.
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Information's rules: the register's two letters go through the lower-to-upper case table, the
 * gender label picks the SPS code, and the log carries the person's birth date and card data.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationTest extends JobTest {

    /**
     * Both tables have the same length and order, so index i pairs each lower-case letter with its
     * upper-case form.
     */
    private static final String LOWER = "абвгдеёжзийклмноөпрстуүфхцчшщъыьэюя";
    private static final String UPPER = "АБВГДЕЁЖЗИЙКЛМНОӨПРСТУҮФХЦЧШЩЪЫЬЭЮЯ";

    @Test
    public void registerLettersTableTakesLowerCaseOnly() {
        // convertLetters is called on a plain instance, without starting the activity.
        Information screen = new Information();
        for (int i = 0; i < LOWER.length(); i++) {
            String letter = LOWER.substring(i, i + 1);
            // The message is the lower-case letter, so a failing assert names it.
            assertEquals(letter, UPPER.substring(i, i + 1), screen.convertLetters(letter));
            // an upper-case letter is not in the table
            assertNull(screen.convertLetters(UPPER.substring(i, i + 1)));
        }
        // A Latin letter is also outside the table.
        assertNull(screen.convertLetters("u"));
    }

    @Test
    public void womanIsSentToSpsAsEmAndLoggedWithHerCardData() throws Exception {
        Jobs.backend();
        Jobs.signedIn();
        long since = System.currentTimeMillis();
        // the extras FingerPrint passes on, as the registry answered for Сарнай (register in lower case)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Information.class)
                .putExtra("id", "1021").putExtra("lastname", "Ганбаатар").putExtra("firstname", "Сарнай")
                .putExtra("surname", "Тайчууд").putExtra("regnum", "та88050523").putExtra("gender", "Эмэгтэй")
                .putExtra("birthDateAsText", "1988-05-05").putExtra("civilId", "880505654321")
                .putExtra("passportExpireDate", "2031-05-31").putExtra("image", "")
                .putExtra("address", "Улаанбаатар, Баянзүрх дүүрэг, 3-р хороо, 45-р байр, 7 тоот");
        // setup alone starts the saving; nothing is clicked.
        Robolectric.buildActivity(Information.class, intent).setup();
        assertTrue(Jobs.waitFor(() -> "Мэдээлэл амжилттай хадгалагдлаа".equals(ShadowToast.getTextOfLatestToast()), 15000));

        // The register arrives in lower case, and the records are kept under its upper-case form:
        // "та88050523" becomes "ТА88050523".
        JSONObject sps = FingerPrintTest.received("sendSPS", "ТА88050523", since);
        assertEquals("ТА88050523", sps.getString("reg"));
        // The label "Эмэгтэй" is sent as the code "эм", as "эр" is for a man in FingerPrintTest.
        assertEquals("эм", sps.getString("gender"));
        assertEquals("Тайчууд", sps.getString("family"));
        JSONObject log = FingerPrintTest.received("saveLog", "ТА88050523", since);
        assertEquals("ТА88050523", log.getString("reg_num"));
        assertEquals("эм", log.getString("sex"));
        assertEquals("1988-05-05", log.getString("birth_date"));
        assertEquals("2031-05-31", log.getString("expiry_date"));
        assertEquals("880505654321", log.getString("card_civilId"));
        // The department is not among the extras, so it comes from the signed-in account.
        assertEquals("Борлуулалтын алба", log.getString("user_smart_dep"));
    }
}
