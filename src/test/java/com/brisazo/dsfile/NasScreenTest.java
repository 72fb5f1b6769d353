/*
 * Drives the NAS file screen end to end in Robolectric against a NasServer serving a temporary
 * folder: each test logs in through TestSupport, then clicks rows, toolbar items and row popups,
 * and checks both the fragment's rows and the files on disk. logIn builds the tree and leaves the
 * screen at the root listing, so every test starts from [public, share]. The private helpers reach
 * the shown SynologyFragment, its rows and menus. They idle the main looper around every action
 * because loading results and menu updates arrive as posted tasks, and they wait through
 * TestSupport.waitUntil wherever work runs on background threads.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;
import nasstub.NasServer;

/** The NAS screen against the stand-in: browse, open, select, rename, delete, create, copy, move. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NasScreenTest {

    /**
     * The temporary root is the NAS's whole tree: its folders become the top-level entries of the
     * screen, and it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasServer nas;
    private File share;
    private MainActivity main;

    /**
     * Builds share with two folders and three files, starts the server over the temporary root
     * with the account admin/pw, logs in without HTTPS and waits for the root listing; sub and
     * subway share their first letters, which the sort and move tests use.
     */
    @Before
    public void logIn() throws Exception {
        share = tmp.newFolder("share");
        tmp.newFolder("public");
        new File(share, "sub").mkdir();
        new File(share, "subway").mkdir();
        write("a.txt", "alpha");
        write("b.jpg", "not really a picture");
        write("c.apk", "package");
        nas = new NasServer(tmp.getRoot(), "admin", "pw").start();
        main = TestSupport.openMain();
        TestSupport.login(main, nas.address(), "admin", "pw", false);
        // The listing loads on a background thread, so the test waits until both top-level folders
        // have arrived before checking their order.
        TestSupport.waitUntil(() -> names().size() == 2);
        assertEquals("[public, share]", names().toString());
        // Drains the activities queued by the start and the login, so later getNextStartedActivity
        // calls see only what the test itself starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After
    public void stopNas() {
        // Stopped after every test, failed ones included, since each test starts its own server.
        nas.stop();
    }

    @Test
    public void browsesUpAndBackRefreshesAndSorts() throws Exception {
        open("share");
        // Folders come before files, each group ascending by name, so sub precedes subway.
        assertEquals("[sub, subway, a.txt, b.jpg, c.apk]", names().toString());
        open("subway");
        // subway is empty: the adapter has no rows and the empty-state view shows.
        assertEquals(0, sf().adapter.getItemCount());
        assertEquals(View.VISIBLE, sf().noItemView.getVisibility());

        // The back button goes up one level; the wait covers the reload of the five share entries.
        sf().backButton.performClick();
        TestSupport.waitUntil(() -> names().size() == 5);
        assertEquals("/share", sf().headerText.getText().toString());
        // A file written straight to disk appears only after the refresh item reloads the folder.
        write("d.txt", "delta");
        menu(R.id.action_refresh);
        TestSupport.waitUntil(() -> names().contains("d.txt"));

        // Descending order reverses each group but keeps folders first.
        menu(R.id.action_order_desc);
        assertEquals("[subway, sub, d.txt, c.apk, b.jpg, a.txt]", names().toString());
        for (String folder : new String[] {"subway", "sub"}) {   // rows reused from files show no date or size
            View row = row(folder);
            assertEquals("", ((TextView) row.findViewById(R.id.filedate)).getText().toString());
            assertEquals("", ((TextView) row.findViewById(R.id.filesize)).getText().toString());
        }
        // The sort choice is persisted in Hawk, and descending is stored as -1.
        assertEquals(-1, (int) (Integer) Hawk.get("sort_set_sortdir"));
        // Sorting by type while still descending orders files by extension, txt before jpg before
        // apk, and by name descending within one type, which puts d.txt ahead of a.txt.
        menu(R.id.action_by_type);
        assertEquals(3, (int) (Integer) Hawk.get("sort_set_sortby"));
        assertEquals("[subway, sub, d.txt, a.txt, b.jpg, c.apk]", names().toString());
        // The activity's back press also goes up a level, here from /share to the root.
        main.onBackPressed();
        TestSupport.waitUntil(() -> names().size() == 2);
        assertEquals("/", sf().headerText.getText().toString());
    }

    @Test
    public void opensFilesInOtherAppsAndThumbnails() throws Exception {
        // Collects the model of every Glide request made through the activity's request manager,
        // whether it loaded or failed.
        List<Object> thumbnails = new ArrayList<>();
        // what the adapter handed Glide for the picture's row (loaded or not)
        main.requestManager.addDefaultRequestListener(new RequestListener<Object>() {
            // ArrayList.add always returns true, and a true return tells Glide the event is
            // handled, so the target itself is not updated.
            public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean first) {
                return thumbnails.add(model);
            }

            public boolean onResourceReady(Object image, Object model, Target<Object> target, DataSource s, boolean first) {
                return thumbnails.add(model);
            }
        });
        open("share");
        TestSupport.waitUntil(() -> !thumbnails.isEmpty());
        // The picture's thumbnail is requested by its NAS download link, not by a local file.
        assertTrue(thumbnails.get(0).toString().contains("/fbdownload/b.jpg?dlink="));

        // A text file opens at once with ACTION_VIEW on its download URL, which the test reads
        // back from the server.
        row("a.txt").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("alpha", read(new URL(view.getDataString()).openStream()));

        // The package is downloaded first, so the install intent arrives only after background
        // work; it points through the app's FileProvider authority at a copy in the cache
        // directory, whose content the test compares.
        row("c.apk").performClick();
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.brisazo.dsfile.provider", install.getData().getAuthority());
        assertEquals("package", read(new java.io.FileInputStream(new File(main.getCacheDir(), install.getData().getLastPathSegment()))));
    }

    @Test
    public void selectsWithTheMenusAndTheRowPopup() {
        open("share");
        // Long-clicking enters selection mode with a.txt checked; the toolbar then holds seven
        // items.
        row("a.txt").performLongClick();
        Menu menu = main.toolbar.getMenu();
        idle();
        assertEquals(7, menu.size());
        // Item 4 is enabled with one row checked and disabled once b.jpg makes it two.
        assertTrue(menu.findItem(4).isEnabled());
        row("b.jpg").performClick();
        idle();
        assertFalse(menu.findItem(4).isEnabled());
        // Item 6 checks all five rows, item 7 clears them, and with none checked item 5 is
        // disabled.
        menu(6);
        assertEquals(5, sf().countSelected());
        assertFalse(menu.findItem(4).isEnabled());
        menu(7);
        assertEquals(0, sf().countSelected());
        assertFalse(menu.findItem(5).isEnabled());
        // Leaving selection mode brings back each row's menu button.
        sf().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, row("b.jpg").findViewById(R.id.menu).getVisibility());

        // From b.jpg's popup, item 3 starts the folder picker with the copy action and that file's
        // name, and leaves the screen in selection mode.
        row("b.jpg").findViewById(R.id.menu).performClick();
        popupChoose(3);
        assertTrue(sf().selectionMode);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("copy", pick.getStringExtra("action"));
        assertEquals("b.jpg", pick.getStringExtra("filename"));
    }

    @Test
    public void renamesTheFocusedRowFromItsPopup() throws Exception {
        open("share");
        // The row must hold focus, because DPAD_RIGHT released on the activity opens the popup of
        // the focused row.
        assertTrue(row("b.jpg").requestFocus());
        KeyEvent up = new KeyEvent(100, 200, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        main.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, up);
        // Popup item 4 opens the rename dialog, whose message is the current name.
        popupChoose(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("b.jpg", shadowOf(dialog).getMessage().toString());
        // The rename runs on the server; after the reload the disk holds only the new name.
        Screens.answer("photo.jpg");
        TestSupport.waitUntil(() -> names().contains("photo.jpg"));
        assertTrue(new File(share, "photo.jpg").isFile());
        assertFalse(new File(share, "b.jpg").exists());
    }

    @Test
    public void deletesTheCheckedItems() {
        open("share");
        // Checks one folder and one file, then item 5 asks for confirmation before deleting both.
        row("sub").performLongClick();
        row("a.txt").performClick();
        menu(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three of five entries remain: sub goes while subway, which starts with the same letters,
        // stays.
        TestSupport.waitUntil(() -> names().size() == 3);
        assertEquals("[subway, b.jpg, c.apk]", names().toString());
        assertFalse(new File(share, "sub").exists());
        assertFalse(new File(share, "a.txt").exists());
    }

    @Test
    public void createsFoldersOnTheScreenAndInThePicker() {
        open("share");
        // The create item asks for a name; the folder then appears both in the list and on disk.
        menu(R.id.action_create);
        Screens.answer("made");
        TestSupport.waitUntil(() -> names().contains("made"));
        assertTrue(new File(share, "made").isDirectory());

        // With a.txt checked, item 3 starts the folder picker, which the test builds by hand from
        // the started intent.
        row("a.txt").performLongClick();
        menu(3);
        DirSelectActivity picker = Robolectric.buildActivity(DirSelectActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The picker lists only folders, so sub, subway and made make three; its toolbar item 1
        // then creates picked in the same folder, making four.
        TestSupport.waitUntil(() -> picker.items.size() == 3);
        ((androidx.appcompat.widget.Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        Screens.answer("picked");
        TestSupport.waitUntil(() -> picker.items.size() == 4);
        assertTrue(new File(share, "picked").isDirectory());
    }

    @Test
    public void nasErrorsBecomeMessagesAndClearTheRows() {
        open("share");
        // made already exists on disk, so the create request fails on the server and comes back as
        // the file-exists message.
        new File(share, "made").mkdir();
        menu(R.id.action_create);
        Screens.answer("made");
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.error_file_exist), ShadowToast.getTextOfLatestToast());

        // Reset so the next check sees only the toast from opening sub.
        ShadowToast.reset();
        // sub is deleted on disk while its row is still listed, so opening it fails: the screen
        // shows the no-path message, empties the list and still shows the path it tried.
        new File(share, "sub").delete();
        open("sub");
        assertEquals(main.getString(R.string.error_no_path), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sf().adapter.getItemCount());
        assertEquals("/share/sub", sf().headerText.getText().toString());
    }

    @Test
    public void copiesAndAsksBeforeOverwriting() throws Exception {
        open("share");
        // A different file with the same name already sits in the target folder, which brings up
        // the overwrite question.
        Files.write(new File(share, "sub/a.txt").toPath(), "old".getBytes());
        row("a.txt").performLongClick();
        menu(3);
        pickFolder("sub");
        String ask = main.getString(R.string.check_overwrite);
        // The question follows a background check, so the wait matches the dialog's title, not
        // just any dialog.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ask.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Completion is reported by a toast; pickFolder cleared older toasts, so this one comes
        // from the copy.
        TestSupport.waitUntil(() -> main.getString(R.string.file_copy_complete2).equals(ShadowToast.getTextOfLatestToast()));
        // the status polling showed the file it worked on and its progress
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("a.txt", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.text)).getText().toString());
        // Copying replaced the old content and left the source in place.
        assertEquals("alpha", new String(Files.readAllBytes(new File(share, "sub/a.txt").toPath())));
        assertTrue(new File(share, "a.txt").isFile());
    }

    @Test
    public void movesAFolderIntoASiblingThatSharesItsName() {
        open("share");
        // sub ends up inside subway; afterwards share lists subway and the three files, four
        // entries.
        row("sub").performLongClick();
        menu(2);
        pickFolder("subway");
        TestSupport.waitUntil(() -> main.getString(R.string.file_move_complete2).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> names().size() == 4);
        assertTrue(new File(share, "subway/sub").isDirectory());
        assertFalse(new File(share, "sub").exists());
    }

    /** Picks the folder in the picker that the NAS screen opened, and hands the picker's answer back. */
    private void pickFolder(String name) {
        // The picker must have been started in NAS mode.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("synology", request.getStringExtra("mode"));
        DirSelectActivity picker = Robolectric.buildActivity(DirSelectActivity.class, request).setup().get();
        // Waits for the first listing before looking up the row by name.
        TestSupport.waitUntil(() -> !picker.loading && picker.items.size() > 0);
        for (int i = 0; i < picker.items.size(); i++) {
            if (picker.items.get(i).fileName.equals(name)) {
                // Clicking a folder row opens it in the picker, which reloads, hence the second
                // wait; OK then returns the folder now open.
                picker.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        TestSupport.waitUntil(() -> !picker.loading);
        picker.okButton.performClick();
        // Toasts are reset just before the result goes back, so the caller's waits on completion
        // toasts see only what the operation shows.
        ShadowToast.reset();
        // The picker's result is delivered to the main activity under the original request, as the
        // system would deliver it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    private SynologyFragment sf() {
        // The current list screen is the first child of the navigation host, which is the
        // activity's primary navigation fragment.
        return (SynologyFragment) main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0);
    }

    private List<String> names() {
        // Names in the fragment's own item order, which is the order the rows show.
        List<String> names = new ArrayList<>();
        for (FileHolder f : sf().fileItems) names.add(f.fileName);
        return names;
    }

    private View row(String name) {
        // Idles first so pending reloads reach the adapter; the holder is looked up without
        // scrolling, so the row must already be laid out, which the tall screen configuration
        // allows.
        idle();
        int i = names().indexOf(name);
        return sf().recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    private void open(String folder) {
        // Clicks the row and waits until the fragment has finished loading the folder it opened.
        row(folder).performClick();
        TestSupport.waitUntil(() -> !sf().loading);
    }

    private void menu(int id) {
        // Idles so the toolbar menu reflects the current state; performIdentifierAction returns
        // false when no item with the id can be invoked, which fails the test.
        idle();
        assertTrue(main.toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private void popupChoose(int id) {
        idle();
        android.widget.PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        View content = popup.getContentView();
        // The popup's content is either the ListView itself or a wrapper whose first child is it;
        // the entry whose id matches is clicked, and the looper is idled so its action runs.
        android.widget.ListView list = (android.widget.ListView) (content instanceof android.widget.ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String name, String text) throws Exception {
        // Writes straight into share on disk, without going through the app.
        Files.write(new File(share, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 and closes it.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
