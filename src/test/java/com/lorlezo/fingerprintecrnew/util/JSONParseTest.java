/*
 * Feeds hand-built JSONObjects to JSONParse's converters to pin down which keys are optional and
 * which are required. In the first test, a missing key and JSON null both leave a model field null
 * (0 for an int code, "" for hur), and it shows which key each field is actually read from. In the
 * second, a missing required key or a non-numeric code raises JSONException, and a null address
 * object raises NullPointerException.
 */
package com.lorlezo.fingerprintecrnew.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lorlezo.fingerprintecrnew.Model.FingerResult;
import com.lorlezo.fingerprintecrnew.Model.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which keys JSONParse needs (a missing one throws) and which it skips when missing or null. */
@RunWith(RobolectricTestRunner.class)
public class JSONParseTest {

    private final JSONParse parse = new JSONParse();

    private interface Conversion {
        void run() throws Exception;
    }

    /**
     * The exception class must match exactly, so a subclass of the expected type fails too. fail
     * throws an AssertionError, which is not an Exception, so it escapes the catch and fails the
     * test.
     */
    private static void assertThrows(Class<? extends Exception> expected, Conversion conversion) {
        try {
            conversion.run();
            fail("no " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void optionalKeysMissingOrNullAreSkipped() throws Exception {
        // the staff member's given name is read under "fistname" only
        User user = parse.convertJsonToLogin(new JSONObject()
                .put("result_code", 1000).put("firstname", "Болд").put("email", JSONObject.NULL).put("id", 1021));
        // The name is present under "firstname", yet the field stays null because that key is
        // never read.
        assertNull(user.getFistname());
        assertNull(user.getEmail());
        // An int id of 1021 comes back as the string "1021".
        assertEquals("1021", user.getId());
        assertEquals("Болд", parse.convertJsonToLogin(new JSONObject().put("fistname", "Болд")).getFistname());

        FingerResult person = parse.convertJsonToFingerInformation(new JSONObject().put("firstname", "Сарнай"),
                "", new JSONObject().put("fullAddress", JSONObject.NULL));
        assertEquals("Сарнай", person.getFirstname());
        assertEquals("", person.getHur());
        assertNull(person.getRegnum());
        assertNull(person.getAddress());

        // the passport answer brings its address in the person object, and hur is always ""
        FingerResult passport = parse.convertJsonToFingerInformationPassport(new JSONObject()
                .put("passportAddress", "Дархан-Уул").put("fullAddress", "Улаанбаатар"));
        // With both keys present, passportAddress wins over fullAddress.
        assertEquals("Дархан-Уул", passport.getAddress());
        assertEquals("", passport.getHur());

        assertNull(parse.convertJsonToSPSResult(new JSONObject().put("success", 1)).getMessage());
        // A signature without a code gets 0.
        assertEquals(0, parse.convertSignature(new JSONObject().put("phone", "99112233")).getCode());
        assertEquals("2024-01-01", parse.convertSignatureIPTV(new JSONObject().put("created_at", "2024-01-01")).getCreatedAt());
    }

    @Test
    public void requiredKeysThrowWhenMissing() throws Exception {
        // the SPS list takes all four keys from its three objects
        String[][] keys = {{"createdAt"}, {"personGivenName", "personRegNo"}, {"code"}};
        // For each required key, builds all three objects with every key except that one, so each
        // key is shown to be required on its own; for "personRegNo" the objects are {createdAt},
        // {personGivenName} and {code}.
        for (int o = 0; o < keys.length; o++) {
            for (String missing : keys[o]) {
                JSONObject[] objects = new JSONObject[3];
                // Object i takes the keys of row i, so the row order must match the converter's
                // argument order.
                for (int i = 0; i < 3; i++) {
                    objects[i] = new JSONObject();
                    for (String key : keys[i]) {
                        if (!key.equals(missing)) {
                            objects[i].put(key, "x");
                        }
                    }
                }
                assertThrows(JSONException.class, () -> parse.convertJsonToSpsList(objects[0], objects[1], objects[2]));
            }
        }
        // A district row carrying only districtId throws, so at least one other key is required.
        assertThrows(JSONException.class, () -> parse.convertToDistrictList(new JSONObject().put("districtId", "1")));
        assertThrows(JSONException.class, () -> parse.convertToKhorooList(new JSONObject().put("khorooName", "3-р хороо")));
        // a building row without its owner
        assertThrows(JSONException.class, () -> parse.convertToBuildingList(new JSONObject().put("buildingId", "20301")
                .put("buildingName", "45-р байр").put("buildingStatusName", "Холбогдсон").put("locationInfo", "Нарны зам 45")));
        // a signature code that is there but not a number
        assertThrows(JSONException.class, () -> parse.convertSignature(new JSONObject().put("code", "OK")));
        // the address object itself is required
        assertThrows(NullPointerException.class,
                () -> parse.convertJsonToFingerInformation(new JSONObject().put("firstname", "Сарнай"), "", null));
    }
}
