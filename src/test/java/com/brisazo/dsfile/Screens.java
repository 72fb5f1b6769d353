/*
 * Helpers for the list-screen tests: they reach the screen a MainActivity shows, find and lay out
 * its rows, tap them, pick from a row's popup menu and answer the latest dialog. Each step idles
 * the main looper afterwards, since the app's clicks and listeners finish through posted tasks.
 * tap also waits through TestSupport until the fragment's loading flag drops.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.FileHolder;
import app.ui.dialog.FileListFragment;

/** The list screens as their tests reach them: the shown fragment, its rows, the open dialog. */
final class Screens {

    private Screens() {
    }

    /** The fragment the navigation host shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main) {
        // Idling commits pending fragment transactions, so the child read below is the current
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0);
    }

    static List<String> names(FileListFragment f) {
        List<String> names = new ArrayList<>();
        for (FileHolder h : f.fileItems) names.add(h.fileName);
        return names;
    }

    /** The laid-out row of the named item. */
    static View row(FileListFragment f, String name) {
        int i = names(f).indexOf(name);
        // Fails with the list of present names rather than later on a missing holder.
        assertTrue(name + " not in " + names(f), i >= 0);
        return row(f.recyclerView, i);
    }

    /** Scrolls the list to the row and lays it out. */
    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        // Scrolling only requests a layout; advancing the clock by 100 ms lets it run, so the
        // holder exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps the row and waits for what it started. */
    static void tap(FileListFragment f, String name) {
        row(f, name).performClick();
        TestSupport.waitUntil(() -> !f.loading);
    }

    /** Opens the row's item menu and picks the entry with the given id. */
    static void rowMenu(FileListFragment f, String name, int id) {
        row(f, name).findViewById(R.id.menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content view is taken to be the list of menu entries itself.
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Every entry with the id is clicked; the looper then runs its action.
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The most recently shown AlertDialog, or null when none was shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the open dialog, which hands the click to its listener through the main looper. */
    static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the open dialog's name field (a TextInputView) and presses OK. */
    static void answer(String text) {
        ViewGroup custom = dialog().findViewById(android.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }
}
