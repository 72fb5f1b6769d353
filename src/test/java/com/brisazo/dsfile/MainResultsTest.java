/*
 * Checks how MainActivity handles results coming back to it. The storage-permission,
 * install-settings and player results are delivered by calling its callbacks directly with their
 * request codes. The folder-access result goes through the real dialog, the picker intent and
 * Robolectric's receiveResult. Each test opens a fresh main screen through TestSupport and reads
 * the outcome from the latest toast, from Hawk, or from the content resolver's persisted URI
 * permissions. The player test shows that play positions are keyed in Hawk by the bare file name,
 * whether the file came as a NAS stream or through the app's provider.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.storage.StorageFileUtils;

/** The results that come back to the main screen: 921, 922, 924 and 925. */
@RunWith(RobolectricTestRunner.class)
public class MainResultsTest {

    /**
     * Both storage permissions; the results arrays below pair with them by index.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void refusedStoragePermissionShowsAToast() {
        MainActivity main = TestSupport.openMain();
        // Opening the main screen may already have shown a toast. Clearing first makes the null
        // check depend only on the granted result.
        ShadowToast.reset();
        // Request code 921 with every permission granted shows no toast at all.
        main.onRequestPermissionsResult(921, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // The same code with both permissions denied shows the storage error.
        main.onRequestPermissionsResult(921, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.storage_permission_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnFromInstallSettingsTellsWhetherApksMayBeInstalled() {
        MainActivity main = TestSupport.openMain();
        // Both calls pass RESULT_CANCELED, so the toast follows the package manager's
        // canRequestPackageInstalls answer, not the result code.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        main.onActivityResult(922, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.install_permission_err), ShadowToast.getTextOfLatestToast());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        main.onActivityResult(922, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.install_permission_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerResultStoresOrClearsThePosition() {
        MainActivity main = TestSupport.openMain();
        // a NAS stream: the name sits before "?dlink="
        Intent played = new Intent("com.mxtech.intent.result.VIEW",
                Uri.parse("http://127.0.0.1:5000/fbdownload/My%20Movie.mp4?dlink=%222f61%22&_sid=%22s1%22&mode=open"));
        // Request code 924 reads the "position" extra. The path "/fbdownload/My%20Movie.mp4"
        // yields the key "My Movie.mp4", with %20 decoded, and 65000 is stored under it.
        main.onActivityResult(924, Activity.RESULT_OK, played.putExtra("position", 65000));
        assertEquals(Integer.valueOf(65000), Hawk.get("My Movie.mp4"));
        // putExtra replaces the earlier position on the same intent. A position of 0 removes the
        // key instead of storing 0.
        main.onActivityResult(924, Activity.RESULT_OK, played.putExtra("position", 0));
        assertFalse(Hawk.contains("My Movie.mp4"));
        // a local file through the app's provider
        Hawk.put("clip.mkv", 1000);
        // Seeded with 1000 just above, so this result must overwrite an existing entry. For a
        // provider URI the key is the last path segment, "clip.mkv", not the whole path.
        main.onActivityResult(924, Activity.RESULT_OK, new Intent("com.mxtech.intent.result.VIEW",
                Uri.parse("content://com.brisazo.dsfile.provider/root/Movies/clip.mkv")).putExtra("position", 7000));
        assertEquals(Integer.valueOf(7000), Hawk.get("clip.mkv"));
    }

    @Test
    public void grantedFolderAccessIsKept() {
        MainActivity main = TestSupport.openMain();
        StorageFileUtils.requestFolderAccess(main);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button launches the picker; the looper must idle again before the
        // started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started with request code 925, so the result delivered below reaches
        // MainActivity's folder-access branch.
        assertEquals(925, picker.requestCode);

        // A tree URI that is only compared, never opened.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The grant carries read, write and persistable flags. The persistable flag is what allows
        // the grant to be kept, and read and write are both checked below.
        Intent picked = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivered against the recorded picker intent, so Robolectric routes it with that
        // intent's request code.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        List<UriPermission> kept = main.getContentResolver().getPersistedUriPermissions();
        // Exactly one persisted grant, for this tree, with both read and write.
        assertEquals(1, kept.size());
        assertEquals(tree, kept.get(0).getUri());
        assertTrue(kept.get(0).isReadPermission());
        assertTrue(kept.get(0).isWritePermission());
    }
}
