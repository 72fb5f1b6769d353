/*
 * Robolectric tests that drive MainActivity's local screen as a user would and then check the
 * files on disk. openStorage fills the first root entry with a small tree and enters it.
 * pickTarget carries a copy or move through a real DirSelectActivity and feeds its result back to
 * MainActivity. click and answer wait until the fragment's loading flag is false before any
 * assertion. SdCard serves documents under the system's external-storage authority from a
 * temporary folder.
 */
package com.brisazo.dsfile;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import com.brisazo.dsfile.ui.fragment.LocalFragment;
import com.google.android.material.navigation.NavigationView;
import com.orhanobut.hawk.Hawk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import androidx.documentfile.provider.DocumentFile;

import app.storage.ApiClient;
import app.storage.StorageFileUtils;

/**
 * The local screen: browse the device's storage (and the storage permission), open a file in another app,
 * copy, move, delete, rename and create folder, through the folder picker in local mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalScreenTest {
    private MainActivity main;
    private LocalFragment local;
    private File root;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the local screen in the device's storage, which holds A/x.txt ("1") and A/sub/y.txt ("2"). */
    private void openStorage() throws IOException {
        main = TestSupport.openMain();
        local = Screens.shown(main);
        // The first root entry is the device's storage; every path in these tests is relative to
        // it.
        root = local.rootEntries.get(0).file;
        new File(root, "A/sub").mkdirs();
        write("A/x.txt", "1");
        write("A/sub/y.txt", "2");
        // Enters the storage by tapping its row, so each test starts with A and Android listed.
        Screens.tap(local, root.getName());
    }

    private void write(String path, String text) throws IOException {
        // getBytes uses the default charset; the tests only write ASCII, so read returns the same
        // text.
        Files.write(new File(root, path).toPath(), text.getBytes());
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()));
    }

    private String toast(int id) {
        return main.getString(id);
    }

    private void click(int button) {
        Screens.click(button);
        // Assertions made before loading drops would see the list and files as they were before
        // the action.
        TestSupport.waitUntil(() -> !local.loading);
    }

    private void answer(String text) {
        Screens.answer(text);
        TestSupport.waitUntil(() -> !local.loading);
    }

    /**
     * Picks copy (3) or move (2) in the row's menu, walks the folder picker down the path (a "+" before a name
     * makes that folder in the picker first), and presses OK.
     */
    private void pickTarget(String name, int action, String... path) {
        Screens.rowMenu(local, name, action);
        // The screen starts the picker for a result; building DirSelectActivity from that same
        // intent gives it whatever the screen put in.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DirSelectActivity picker = Robolectric.buildActivity(DirSelectActivity.class, request.intent).setup().get();
        TestSupport.waitUntil(() -> !picker.loading);
        for (String folder : path) {
            if (folder.startsWith("+")) {
                // Menu item 1 of the picker creates a folder; the name without "+" is typed into
                // its dialog and then walked into like any other.
                shadowOf(picker).clickMenuItem(1);
                Screens.answer(folder = folder.substring(1));
                TestSupport.waitUntil(() -> !picker.loading);
            }
            int i = 0;
            while (!picker.items.get(i).fileName.equals(folder)) i++;
            Screens.row(picker.recyclerView, i).performClick();
            TestSupport.waitUntil(() -> !picker.loading);
            // the folders there, and no rows left from the folder before
            File shown = new File(picker.pathView.getText().toString());
            assertEquals(shown.listFiles(File::isDirectory).length, picker.adapter.getItemCount());
        }
        picker.okButton.performClick();
        // Toasts and dialogs from the walk are cleared, so the test sees only what handling the
        // result produces.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        // Hands the picker's result back to the main screen with the original request, as the
        // system would after the picker finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.waitUntil(() -> !local.loading);
    }

    @Test
    public void browsesFoldersUpBackRefreshAndSort() throws Exception {
        openStorage();
        // Android is already in the storage; with the default order A comes before it by name.
        assertEquals(asList("A", "Android"), Screens.names(local));
        write("A/w.txt", "");
        new File(root, "A/w.txt").setLastModified(1600000000000L);
        // x.txt gets an older time than w.txt, so date order differs from name order.
        new File(root, "A/x.txt").setLastModified(1000000000000L);
        Screens.tap(local, "A");
        assertEquals(asList("sub", "w.txt", "x.txt"), Screens.names(local));

        // the menu's items as the activity hands them on
        shadowOf(main).clickMenuItem(R.id.action_by_date);
        // By date the folder stays first and the older x.txt comes before w.txt.
        assertEquals(asList("sub", "x.txt", "w.txt"), Screens.names(local));
        shadowOf(main).clickMenuItem(R.id.action_order_desc);
        // Descending reverses the files only; sub is still first.
        assertEquals(asList("sub", "w.txt", "x.txt"), Screens.names(local));
        // Both choices are saved at once: sort by 2 and direction -1.
        assertEquals(asList(2, -1), asList(Hawk.get("sort_set_sortby"), Hawk.get("sort_set_sortdir")));

        write("A/v.txt", "");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestSupport.waitUntil(() -> !local.loading);
        // v.txt, written last and so newest, leads the files in descending date order after
        // refresh.
        assertEquals(asList("sub", "v.txt", "w.txt", "x.txt"), Screens.names(local));

        // up to the parent with the folder left in focus, then the root list, then a warning before leaving
        main.onBackPressed();
        TestSupport.waitUntil(() -> !local.loading);
        assertEquals(root.getPath(), local.headerText.getText().toString());
        assertEquals(0, local.adapter.focusedPosition);
        main.onBackPressed();
        // One row: the storage root, shown by its folder name.
        assertEquals(asList(root.getName()), Screens.names(local));
        assertEquals("/", local.headerText.getText().toString());
        main.onBackPressed();
        assertEquals(toast(R.string.check_to_leave_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyStorageShowsNoRowsAndRootListHidesEmptyView() throws Exception {
        main = TestSupport.openMain();
        local = Screens.shown(main);
        root = local.rootEntries.get(0).file;
        // Deletes the Android tree deepest first, since a folder must be empty before it can be
        // deleted; the storage is then empty.
        Files.walk(new File(root, "Android").toPath()).sorted(java.util.Comparator.reverseOrder())
                .forEach(p -> p.toFile().delete());

        Screens.tap(local, root.getName());
        assertEquals(0, local.adapter.getItemCount());
        // An empty folder shows the no-items view.
        assertEquals(View.VISIBLE, local.noItemView.getVisibility());
        main.onBackPressed();
        assertEquals(1, local.adapter.getItemCount());
        // The root list has one row, so the view is hidden again.
        assertEquals(View.GONE, local.noItemView.getVisibility());
    }

    @Test
    public void asksForAllFilesAccessUntilGranted() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE;
        int uid = app.getApplicationInfo().uid;
        // All-files access is refused for this app's uid and package before the screen opens.
        shadowOf(ops).setMode(op, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        main = TestSupport.openMain();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        // The settings screen is opened for this package through its package: URI.
        assertEquals("package:com.brisazo.dsfile", ask.getDataString());
        // The login screen is started next, after the settings request.
        assertEquals("login", shadowOf(main).getNextStartedActivity().getAction());

        // the user allows it on the system's screen; the local screen, opened again, asks no more
        shadowOf(ops).setMode(op, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_tasks, 0);
        // Switching to the tasks screen and back opens the local screen anew, which checks access
        // again.
        nav.getMenu().performIdentifierAction(R.id.nav_local, 0);
        assertTrue(Screens.shown(main) instanceof LocalFragment);
        // With access allowed, no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void opensFileInAnotherAppAndPackageInInstaller() throws Exception {
        openStorage();
        new File(root, "A/app.apk").createNewFile();
        Screens.tap(local, "A");
        Screens.tap(local, "x.txt");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type comes from the file's extension.
        assertEquals("text/plain", view.getType());
        // The other app gets read access to the content URI through this flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the other app reaches the file through the app's provider
        try (Cursor file = main.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The provider answers with the file's real name as display name.
            assertEquals("x.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }

        Screens.tap(local, "app.apk");
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package goes to the installer with NOT_UNKNOWN_SOURCE set to true.
        assertTrue(install.getBooleanExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", false));

        // without the licence only videos and packages open
        ApiClient.licensed = false;
        Screens.tap(local, "x.txt");
        assertEquals(toast(R.string.unlicensed_dialog_notice), ShadowToast.getTextOfLatestToast());
        // Opening the text file now shows the notice and starts the login screen.
        assertEquals("login", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void copiesFolderWithFilesAndSkipsWhatExists() throws Exception {
        openStorage();
        // into a sibling, made in the picker, whose name starts with the copied folder's
        pickTarget("A", 3, "+AB");
        assertEquals("1", read("AB/A/x.txt"));
        assertEquals("2", read("AB/A/sub/y.txt"));
        assertEquals("1", read("A/x.txt"));
        // The count is of files, 2, not of folders.
        assertEquals(toast(R.string.file_copy_complete) + "\n2 " + toast(R.string.copied_str),
                ShadowToast.getTextOfLatestToast());

        write("A/x.txt", "new");
        pickTarget("A", 3, "AB");
        assertEquals("2 " + toast(R.string.file_conflict_count), shadowOf(Screens.dialog()).getMessage());
        click(BUTTON_NEUTRAL);
        // The neutral button skips: the old "1" stays, and the toast counts 2 skipped.
        assertEquals("1", read("AB/A/x.txt"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n2 " + toast(R.string.skipped_str)));
    }

    @Test
    public void movesFolderWithFilesButNotIntoItself() throws Exception {
        openStorage();
        new File(root, "AB").mkdir();
        // Walks into A/sub, a folder inside the moved one, which is refused.
        pickTarget("A", 2, "A", "sub");
        assertEquals(String.format(toast(R.string.error_select_subfolder), toast(R.string.move_str)),
                ShadowToast.getTextOfLatestToast());
        // The refusal leaves the files untouched.
        assertEquals("1", read("A/x.txt"));

        pickTarget("A", 2, "AB");
        // A is gone from the storage root and from the list, its whole tree now under AB.
        assertFalse(new File(root, "A").exists());
        assertEquals("1", read("AB/A/x.txt"));
        assertEquals("2", read("AB/A/sub/y.txt"));
        assertFalse(Screens.names(local).contains("A"));

        // a second A onto the first: merged into it; with a file there already, asked first and overwritten
        new File(root, "A").mkdir();
        write("A/w.txt", "w");
        local.onRefresh();
        TestSupport.waitUntil(() -> !local.loading);
        pickTarget("A", 2, "AB");
        // The new A holds only w.txt, which has no counterpart, so it merges without a question
        // and the emptied source folder is removed.
        assertEquals("w", read("AB/A/w.txt"));
        assertFalse(new File(root, "A").exists());
        new File(root, "A").mkdir();
        write("A/x.txt", "new");
        local.onRefresh();
        TestSupport.waitUntil(() -> !local.loading);
        pickTarget("A", 2, "AB");
        // Only x.txt collides, so there is 1 conflict; sub/y.txt from the first move is not in
        // this source.
        assertEquals("1 " + toast(R.string.file_conflict_count), shadowOf(Screens.dialog()).getMessage());
        // The positive button overwrites: x.txt becomes "new" while y.txt from before stays.
        click(BUTTON_POSITIVE);
        assertFalse(new File(root, "A").exists());
        assertEquals("new", read("AB/A/x.txt"));
        assertEquals("2", read("AB/A/sub/y.txt"));
    }

    @Test
    public void deletesFolderWithFiles() throws Exception {
        openStorage();
        // Menu item 5 deletes, after a confirmation.
        Screens.rowMenu(local, "A", 5);
        assertEquals(toast(R.string.delete_select), shadowOf(Screens.dialog()).getMessage());
        click(BUTTON_POSITIVE);
        // The folder goes with its contents, and the list is reloaded without it.
        assertFalse(new File(root, "A").exists());
        assertEquals(asList("Android"), Screens.names(local));
    }

    @Test
    public void renameRefusesAnExistingName() throws Exception {
        openStorage();
        // Menu item 4 renames, taking the new name from a text dialog.
        Screens.rowMenu(local, "A", 4);
        answer("Android");
        // Android already exists, so a toast is shown and nothing moves.
        assertEquals(toast(R.string.rename_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("1", read("A/x.txt"));

        Screens.rowMenu(local, "A", 4);
        answer("C");
        assertEquals("1", read("C/x.txt"));
        assertEquals(asList("Android", "C"), Screens.names(local));
        // After the rename the list is sorted again, and C, now second after Android, is focused.
        assertEquals(1, local.adapter.focusedPosition);
    }

    @Test
    public void createFolderRefusesASlash() throws Exception {
        openStorage();
        shadowOf(main).clickMenuItem(R.id.action_create);
        // The slash is refused before anything is made, so x does not appear.
        answer("x/y");
        assertEquals(toast(R.string.createfolder_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "x").exists());

        shadowOf(main).clickMenuItem(R.id.action_create);
        answer("New");
        assertTrue(new File(root, "New").isDirectory());
        // New is focused at position 2, after A and Android.
        assertEquals(2, local.adapter.focusedPosition);
        shadowOf(main).clickMenuItem(R.id.action_create);
        answer("New");
        // The same name again is refused as existing.
        assertEquals(toast(R.string.createfolder_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForFolderAccessWhereItCannotWrite() throws Exception {
        openStorage();
        new File(root, "T").mkdir();
        // A file named A sits where the copied folder would be made, so the folder can't be
        // created through java.io.
        write("T/A", "a file where the folder would go");
        pickTarget("A", 3, "T");
        // Accepts the first question the copy raises.
        click(BUTTON_POSITIVE);
        // the app's question, then the system's folder picker, which answers with the granted tree
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The tree picker is started with request code 925, whose result the main screen takes up.
        assertEquals(925, pick.requestCode);
        // The grant the picker returns is for folder T on the primary volume.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:T");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The main screen takes a persistable permission on the returned tree.
        assertEquals(tree, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** A path on an SD card that java.io cannot write is made through the grant whose folder holds it: folders, then the file. */
    @Test
    public void documentFileCreatesFoldersInsideTheMatchingGrant() throws Exception {
        openStorage();
        // vol lies under a plain file, so java.io can never create anything there and the app must
        // go through the documents provider.
        File vol = new File(tmp.newFile("card"), "vol");
        // card is the folder the provider really writes into.
        File card = tmp.newFolder("backing");
        new File(card, "Down").mkdir();
        // Down is a name prefix of Downloads, to check that a grant is matched by whole folder.
        new File(card, "Downloads").mkdir();
        shadowOf(main.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", vol, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setFsUuid("1234-5678").build());
        ProviderInfo info = new ProviderInfo();
        info.authority = SdCard.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        // Registers the provider under its authority, then points it at the backing folder.
        Robolectric.buildContentProvider(SdCard.class).create(info).get().card = card;
        // A grant on another volume, one on Down and one on Downloads; only the last holds the
        // path.
        for (String id : new String[] {"DEAD-BEEF:", "1234-5678:Down", "1234-5678:Downloads"}) {
            main.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(SdCard.AUTHORITY, id),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        DocumentFile doc = StorageFileUtils.getDocumentFile(main, new File(vol, "Downloads/a/b/c.txt"));
        // Down stays empty, so the prefix-matching grant was not used.
        assertEquals(0, new File(card, "Down").list().length);
        // The missing folders a and b are created first, then the file.
        assertTrue(new File(card, "Downloads/a/b").isDirectory());
        assertTrue(new File(card, "Downloads/a/b/c.txt").isFile());
        // The document id is the uuid, a colon and the path below the volume root.
        assertEquals("1234-5678:Downloads/a/b/c.txt", DocumentsContract.getDocumentId(doc.getUri()));
    }

    /** The system's documents provider for an SD card with the uuid 1234-5678, kept in the folder card. */
    public static class SdCard extends DocumentsProvider {
        /**
         * The authority of the system's external-storage provider, so the app's lookup reaches
         * this provider.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        File card;

        private File file(String id) throws FileNotFoundException {
            // Only ids on this card's uuid resolve; others, such as "DEAD-BEEF:", are not found.
            if (!id.startsWith("1234-5678:")) {
                throw new FileNotFoundException(id);
            }
            // 10 is the length of "1234-5678:", so "1234-5678:Downloads/a" maps to
            // card/Downloads/a.
            return new File(card, id.substring(10));
        }

        private MatrixCursor cursor(String[] projection, String... ids) throws FileNotFoundException {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String id : ids) {
                File f = file(id);
                // Directories report the directory MIME type, everything else text/plain.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) throws FileNotFoundException {
            // No ids, so no roots are listed; the test reaches documents through its tree grants
            // only.
            return cursor(projection);
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
            return cursor(projection, id);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
            String[] names = file(parentId).list();
            for (int i = 0; i < names.length; i++) {
                // Child ids are the parent's id, a slash and the name, the same form
                // createDocument returns.
                names[i] = parentId + "/" + names[i];
            }
            return cursor(projection, names);
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parentId), name);
            try {
                // mkdir or createNewFile returns false when the name already exists, and that also
                // ends in FileNotFoundException.
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile()) {
                    return parentId + "/" + name;
                }
            } catch (IOException e) {
                // the parent is not a folder
            }
            throw new FileNotFoundException(f.getPath());
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            throw new FileNotFoundException(id); // not needed: the test only creates documents
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The slash keeps Down from counting as parent of Downloads: "1234-5678:Downloads/a"
            // does not start with "1234-5678:Down/".
            return id.startsWith(parentId + "/");
        }
    }
}
