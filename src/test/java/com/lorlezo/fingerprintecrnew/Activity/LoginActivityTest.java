/*
 * Drives LoginActivity the way a user would. The test resolves the package's launch intent,
 * confirms it opens LoginActivity, types the credentials and taps Login. It then pumps the main
 * looper through Jobs.waitFor until the backend's answer has been handled. The backend is started
 * in @Before, and JobTest's @After cancels requests still in flight. A correct password must
 * finish the screen, start ChooseScreen and store five profile strings in loginPrefs. A wrong one
 * must keep the screen open, start nothing, store no userID and toast the server's message.
 */
package com.lorlezo.fingerprintecrnew.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lorlezo.fingerprintecrnew.JobTest;
import com.lorlezo.fingerprintecrnew.Jobs;
import com.lorlezo.fingerprintecrnew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends JobTest {

    @Before
    public void backend() throws Exception {
        Jobs.backend();
    }

    /** The screen the launcher icon opens, with the user name and password typed and Login tapped. */
    private static LoginActivity signIn(String user, String password) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the launcher component first means a manifest change that makes another
        // activity the entry point fails here, instead of the test quietly driving a screen the
        // launcher no longer opens.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The click only sends the request; the answer arrives later, so each caller must wait on
        // the main looper before asserting.
        screen.findViewById(R.id.login).performClick();
        return screen;
    }

    @Test
    public void signInFillsLoginPrefsAndOpensTheMenu() throws Exception {
        LoginActivity screen = signIn("bold", "Bold@2024");
        // isFinishing turns true once the activity calls finish(); waitFor gives up after 15000 ms
        // and returns false.
        assertTrue(Jobs.waitFor(screen::isFinishing, 15000));
        assertEquals(ChooseScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = screen.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        assertEquals("1021", prefs.getString("userID", null));
        assertEquals("Болд", prefs.getString("name", null));
        assertEquals("УБ85031245", prefs.getString("register", null));
        assertEquals("bold.b@telecom.example", prefs.getString("email", null));
        assertEquals("Борлуулалтын алба", prefs.getString("salbar", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity screen = signIn("bold", "bold2024");
        assertTrue(Jobs.waitFor(() -> "Нууц үг буруу байна".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(screen.isFinishing());
        // null means no activity was started at all, so a failed sign-in must not open any screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(screen.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("userID", null));
    }
}
