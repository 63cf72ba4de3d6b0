package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/**
 * Starts the backend stand-in for each test, points the app at it and resets the app's static
 * login state; waits for Volley's answers by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public abstract class AppTestCase {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        AppConfigClass.serverUrl = backend.url();
        AppConfigClass.loginToken = null;
        AppConfigClass.patientId = 0;
        AppConfigClass.doctorId = 0;
        System.setProperty("appOrigin", "1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Logs patient 1 in as a stored login would. */
    protected void loginPatient() {
        AppConfigClass.loginToken = backend.login(1);
        AppConfigClass.patientId = 1;
    }

    /** Logs patient 1 in and stores the patient row, as LoginActivity leaves it. */
    protected void storeLogin() {
        loginPatient();
        new AppDatabaseManager(RuntimeEnvironment.getApplication()).addPatient(new AppUserManager(1, "Ravi Kumar",
                "9876543210", 1, "ravi@example.org", "B+", "Apr 12, 1990", AppConfigClass.loginToken));
    }

    /** Waits for a toast with this text. */
    protected void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Idles the main looper for a while, for answers that should change nothing. */
    protected void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
