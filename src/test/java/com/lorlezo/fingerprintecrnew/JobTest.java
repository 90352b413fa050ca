package com.lorlezo.fingerprintecrnew;

import com.android.volley.RequestQueue;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * A test that runs the app's requests. FingerRequest's queue outlives the test, so what is still in
 * flight when it ends is cancelled: Volley delivers nothing for a cancelled request, and no late
 * answer reaches the next test while Robolectric sets it up.
 */
public abstract class JobTest {

    @After
    public void cancelRequestsInFlight() throws Exception {
        Field field = FingerRequest.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(null);
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
    }
}
