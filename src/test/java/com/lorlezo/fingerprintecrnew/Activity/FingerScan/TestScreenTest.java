/*
 * Builds the test activity through Robolectric's full lifecycle and checks that the root of its
 * content view is a LinearLayout holding exactly one TextView that reads "Test".
 */
package com.lorlezo.fingerprintecrnew.Activity.FingerScan;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The test screen shows activity_test. */
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

    @Test
    public void showsActivityTest() {
        test screen = Robolectric.buildActivity(test.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the root the activity set as its content
        // view, so the cast fails if that root is not a LinearLayout.
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        assertEquals(1, layout.getChildCount());
        assertEquals("Test", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
