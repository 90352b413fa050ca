package com.lorlezo.fingerprintecrnew;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.backend.Backend;

/** What the job tests share: the backend stand-in, a signed-in worker, waiting for answers. */
public final class Jobs {

    private Jobs() {
    }

    /** Starts the backend stand-in (once per JVM) and returns it. */
    public static Backend backend() throws Exception {
        return Backend.start();
    }

    /** Leaves loginPrefs as LoginActivity leaves them after signing in staff member "bold". */
    public static Context signedIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("userID", "1021")
                .putString("name", "Болд")
                .putString("register", "УБ85031245")
                .putString("email", "bold.b@telecom.example")
                .putString("salbar", "Борлуулалтын алба")
                .commit();
        return context;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
