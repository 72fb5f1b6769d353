/*
 * Shared setup for the Robolectric tests. openMain resets static state that would leak between
 * tests and builds MainActivity. login completes the login screen that MainActivity starts and
 * routes its result back. waitUntil pumps the main looper while background work finishes. Tests
 * call openMain first, then login with the returned activity, and use waitUntil after any action
 * whose result arrives from another thread.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.model.SynologyData;
import app.storage.ApiClient;
import hotchemi.android.rate.AppRate;

/** What the tests share: the host's part of a start, waiting for background work, a login. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitUntil(BooleanSupplier condition) {
        // A deadline of 30 seconds of wall time; once past it, the next check fails with timed
        // out.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what background threads have posted so far, then sleeps 20 ms to give them time
            // before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks queued alongside the one that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the main screen as the licensed start does, but behind the licence: the test sets the flag itself.
     * The device's shared storage is the host's part, which Robolectric lacks.
     */
    public static MainActivity openMain() {
        // Registers a shared storage directory so the app's storage lookups find one.
        ShadowEnvironment.addExternalDir("sdcard");
        // the rate library's singleton would keep an earlier test's application for the whole JVM
        try {
            Field singleton = AppRate.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The static session and item list survive across tests in one JVM, so both are reset
        // before the activity is built.
        ApiClient.session = new SynologyData();
        MainActivity.items.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApiClient.licensed = true;
        return main;
    }

    /** Fills the login screen that the main screen opened, logs in and hands the result back to the main screen. */
    public static LoginActivity login(MainActivity main, String address, String account, String password, boolean https) {
        // Takes MainActivity's pending request for the login screen, so this must run before
        // anything else consumes the started activities.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        login.addressField.setText(address);
        login.accountField.setText(account);
        login.passwordField.setText(password);
        login.httpsCheckBox.setChecked(https);
        // Cleared so that only a toast from this login can end the wait early.
        ShadowToast.reset();
        login.loginButton.performClick();
        // a failed login shows a toast and stays
        waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        // On success the result goes back under the same request, as the system would deliver it;
        // on failure main gets nothing and the caller can inspect the returned login screen.
        if (login.isFinishing()) {
            Intent result = shadowOf(login).getResultIntent();
            shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), result);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return login;
    }
}
