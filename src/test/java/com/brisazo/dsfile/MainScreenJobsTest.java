/*
 * Exercises MainActivity after it has opened: drawer navigation and the Up button, the drawer
 * header after a login against NasServer, and the sort menu saved across a restart. It also covers
 * the AppRate prompt counted over launches and TV remote keys told apart by long press and
 * release. The key helper builds a long press as a second ACTION_DOWN with the same down time,
 * FLAG_LONG_PRESS and a repeat count of 1. After a click, tests idle Robolectric's main looper
 * before asserting, so dialogs, popups and navigation work that was posted has run.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.model.SortSettingData;
import com.brisazo.dsfile.ui.fragment.LocalFragment;
import hotchemi.android.rate.AppRate;
import nasstub.NasServer;

/** The main screen's jobs after it has opened: drawer, header after a login, sort, rate dialog, TV keys. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Used only by the header test, for the server root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static KeyEvent key(int action, int code, long downTime, int flags) {
        // The repeat count is 1 whenever flags are given and 0 otherwise. For example,
        // key(ACTION_DOWN, KEYCODE_BACK, down, FLAG_LONG_PRESS) gives a held-key event with repeat
        // 1. All events of one press share downTime, while the event time is always now.
        return new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, flags != 0 ? 1 : 0, 0, 0, 0, flags);
    }

    @Test
    public void drawerReachesTheFourDestinationsAndUpOpensIt() {
        MainActivity main = TestSupport.openMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Local is last, so the loop ends on the screen the app started on.
        int[] ids = {R.id.nav_ds, R.id.nav_tasks, R.id.nav_setting, R.id.nav_local};
        for (int id : ids) {
            nav.getMenu().performIdentifierAction(id, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Each drawer item id is also its destination id, and the toolbar title follows the
            // item's title.
            assertEquals(id, main.navController.getCurrentDestination().getId());
            assertEquals(nav.getMenu().findItem(id).getTitle().toString(), main.toolbar.getTitle().toString());
        }
        // on a top-level screen Up is the drawer button
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // android.R.id.home is the Up button, which on a top-level screen toggles the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // At most 100 steps of 16 ms, about 1.6 s of looper time. Each step advances the drawer's
        // settle with computeScroll and then runs whatever it posted, stopping as soon as the
        // drawer reports open.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            drawer.computeScroll(); // the animation frames that Robolectric does not draw
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void headerShowsVersionHostAndAccountAfterLogin() throws Exception {
        // Empty root: the header needs only a successful login, not any shares.
        NasServer nas = new NasServer(tmp.newFolder("nas"), "admin", "pw").start();
        try {
            MainActivity main = TestSupport.openMain();
            // A plain address with HTTPS unticked; the host line must then show this same address.
            TestSupport.login(main, nas.address(), "admin", "pw", false);
            assertEquals(R.id.nav_ds, main.navController.getCurrentDestination().getId());
            NavigationView nav = main.findViewById(R.id.nav_view);
            // Only the end of the title is fixed: " v" followed by the build's version name.
            String title = ((TextView) nav.getHeaderView(0).findViewById(R.id.title2)).getText().toString();
            assertTrue(title.endsWith(" v" + BuildConfig.VERSION_NAME));
            assertEquals(nas.address(), ((TextView) nav.getHeaderView(0).findViewById(R.id.host)).getText().toString());
            assertEquals("admin", ((TextView) nav.getHeaderView(0).findViewById(R.id.account)).getText().toString());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void sortSettingSurvivesARestart() {
        MainActivity main = TestSupport.openMain();
        // Date, then descending; the assertions after the restart tie these items to sortBy 2 and
        // sortDir -1.
        shadowOf(main).clickMenuItem(R.id.action_by_date);
        shadowOf(main).clickMenuItem(R.id.action_order_desc);
        main.finish();

        // Replacing the static settings with a fresh object proves the next start reloads them
        // from storage instead of reusing the old values.
        MainActivity.sortSettings = new SortSettingData();
        MainActivity again = TestSupport.openMain();
        assertEquals(2, MainActivity.sortSettings.sortBy);
        assertEquals(-1, MainActivity.sortSettings.sortDir);
        // The restored values must also re-check the matching toolbar menu items.
        assertTrue(again.toolbar.getMenu().findItem(R.id.action_by_date).isChecked());
        assertTrue(again.toolbar.getMenu().findItem(R.id.action_order_desc).isChecked());
    }

    /** Three launches of the main screen; the rate dialog that the third shows, if any. */
    private static AlertDialog launchThreeTimes() {
        // Each openMain counts as one launch for AppRate; the first two must show nothing.
        TestSupport.openMain();
        TestSupport.openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.openMain();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogOnTheThirdLaunchAndItsButtons() {
        AlertDialog rate = launchThreeTimes();
        assertTrue(rate.isShowing());
        // "rate now" opens the store page and the dialog stays away
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        // The store page is read from the application's shadow, not the activity's, because that
        // is where the started activity is recorded.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.brisazo.dsfile", store.getDataString());
        // Cleared so the null check sees only dialogs from the next launch.
        ShadowAlertDialog.reset();
        TestSupport.openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // "later" after a fresh install: gone, and not back on the next launch (2-day reminder)
        AppRate.with(RuntimeEnvironment.getApplication()).clearSettingsParam();
        // AppRate's saved settings were just cleared, so these three launches count afresh and the
        // third shows the dialog again.
        rate = launchThreeTimes();
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        ShadowAlertDialog.reset();
        TestSupport.openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void longBackAsksToExit() {
        MainActivity main = TestSupport.openMain();
        // Both events share this down time, so the second is taken as the same press held down.
        long down = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, down, 0));
        // The long-press event alone shows the exit dialog, without any ACTION_UP.
        main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, down, KeyEvent.FLAG_LONG_PRESS));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(exit);
        assertEquals(main.getString(R.string.exit_title_str), shadowOf(exit).getMessage().toString());
        // OK would end the JVM (System.exit): only Cancel is pressed
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        // Cancel only dismisses the dialog; the activity keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void longRightOpensTheOptionsMenu() {
        MainActivity main = TestSupport.openMain();
        long down = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, down, 0));
        main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, down, KeyEvent.FLAG_LONG_PRESS));
        // The release after a long press must not hide the menu again or act as a short press.
        main.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, down, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.toolbar.isOverflowMenuShowing());
    }

    @Test
    public void rightReleaseOpensTheFocusedRowsMenu() throws Exception {
        MainActivity main = TestSupport.openMain();
        // At start the navigation host's first child fragment is the local screen.
        LocalFragment local = (LocalFragment) main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0);
        // Opening the first row and waiting until loading ends away from the root leaves a folder
        // listing with rows to focus.
        local.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.waitUntil(() -> !local.loading && !local.isRootPath());
        // The focused row decides whose menu the right key opens.
        assertTrue(local.recyclerView.findViewHolderForAdapterPosition(0).itemView.requestFocus());

        long down = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, down, 0));
        // On key down nothing is shown yet; the row menu waits for the release.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        main.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, down, 0));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
    }
}
