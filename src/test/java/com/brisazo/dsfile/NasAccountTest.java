/*
 * Runs login and logout against a NasServer started before each test over a temporary root with
 * one "share" folder. The server expects user "admin" with password "pw" and demands an OTP code
 * unless a test clears it. Tests move between MainActivity and LoginActivity as the app does: the
 * main screen starts login for a result, and the test returns LoginActivity's result through
 * receiveResult before checking the destination. Session state is read from ApiClient.session and
 * the saved account from Hawk.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.navigation.NavigationView;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.storage.ApiClient;
import nasstub.NasServer;

/** Log in by address and log out against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NasAccountTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasServer nas;

    @Before
    public void startNas() throws Exception {
        new File(tmp.getRoot(), "share").mkdir();
        // After the right password the server demands "123456" as OTP; the saved-account test
        // clears this with null.
        nas = new NasServer(tmp.getRoot(), "admin", "pw").otpCode("123456").start();
    }

    @After
    public void stopNas() {
        nas.stop();
    }

    @Test
    public void logsInAfterAWrongPasswordAndTheOtpCode() {
        MainActivity main = TestSupport.openMain();
        // The scheme is typed on purpose, together with a wrong password.
        LoginActivity login = TestSupport.login(main, "http://" + nas.address(), "admin", "wrong", false);
        // the scheme is stripped; a wrong password is a toast, and the screen stays
        assertEquals(nas.address(), login.addressField.getText().toString());
        assertEquals(login.getString(R.string.LOGIN_ERR_400), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        login.passwordField.setText("pw");
        ShadowToast.reset();
        login.loginButton.performClick();
        // Login runs off the main thread; a toast marks its end.
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The right password without a code gives the 403 error text and opens the OTP dialog.
        assertEquals(login.getString(R.string.LOGIN_ERR_403), ShadowToast.getTextOfLatestToast());
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.otp_code) + " : ", shadowOf(otp).getTitle().toString());
        // The dialog's view is a FrameLayout whose first child is the code field.
        EditText code = (EditText) ((FrameLayout) shadowOf(otp).getView()).getChildAt(0);
        code.setText("123456");
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login result to the main screen as the system would; the main screen then
        // moves to the NAS destination.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_ds, main.navController.getCurrentDestination().getId());
        // The session cookie from the server begins with "id=", and the address is saved under
        // "account_address" without its scheme.
        assertTrue(ApiClient.session.cookie.startsWith("id="));
        assertEquals(nas.address(), Hawk.get("account_address"));
    }

    @Test
    public void backCancelsTheRunningLogin() {
        MainActivity main = TestSupport.openMain();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        login.addressField.setText(nas.address());
        login.accountField.setText("admin");
        login.passwordField.setText("pw");
        login.loginButton.performClick();
        // The login request sits in TaskQueue.running while it is pending.
        assertTrue(TaskQueue.running.size() > 0);

        // Back empties the running tasks and finishes with RESULT_CANCELED.
        login.onBackPressed();
        assertEquals(0, TaskQueue.running.size());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled login leaves the main screen on the local destination.
        assertEquals(R.id.nav_local, main.navController.getCurrentDestination().getId());
    }

    @Test
    public void logsInWithTheSavedAccountAtStartAndLogsOut() {
        // Without OTP a single password login succeeds and saves the account.
        nas.otpCode(null);
        TestSupport.login(TestSupport.openMain(), nas.address(), "admin", "pw", false);
        // the next start logs in by itself with the account saved in Hawk
        MainActivity main = TestSupport.openMain();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // "auto" is a string extra. "true" here makes the login screen log in by itself, without a
        // click.
        assertEquals("true", request.getStringExtra("auto"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        TestSupport.waitUntil(login::isFinishing);
        // Passes on whatever result the automatic login produced.
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_ds, main.navController.getCurrentDestination().getId());

        NavigationView nav = main.findViewById(R.id.nav_view);
        ShadowToast.reset();
        // Settings while logged in logs out: the assertions below expect a toast, a cleared
        // cookie, and a new login request with "auto" set to "false", so that screen waits for
        // input.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertNull(ApiClient.session.cookie);
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("false", again.getStringExtra("auto"));
    }
}
