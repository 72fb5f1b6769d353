/*
 * Robolectric tests of app start-up. They check that MIME lookups are answered by the app's own
 * table and that values written through Hawk end up encrypted with AesCipher. They also check that
 * settings kept under old Hawk keys move to new keys when the application and then the main screen
 * start.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.AesCipher;
import app.media.MimeTypeRegistry;
import app.model.AccountData;
import app.model.SortSettingData;

/** App start-up: the MIME table, Hawk storage under AesCipher, and the move of old settings. */
@RunWith(RobolectricTestRunner.class)
public class AppInitTest {

    @Test
    public void mimeTypeAndIconComeFromTheTable() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's own map is empty here, so the app's table must answer
        MimeTypeRegistry mimes = DSfileApplication.mimeTypes;
        // The upper-case extension still resolves, so the lookup ignores case.
        assertEquals("video/x-matroska", mimes.getMimeType("Film.MKV"));
        assertEquals(R.drawable.icon_video, shadowOf(mimes.getIcon(app, "video/x-matroska")).getCreatedFromResId());
        // A MIME type obtained from the table for .7z maps to the zip icon.
        assertEquals(R.drawable.icon_zip, shadowOf(mimes.getIcon(app, mimes.getMimeType("a.7z"))).getCreatedFromResId());
        assertEquals("*/*", mimes.getMimeType("notes.unknownext"));
        assertEquals(R.drawable.icon_default, shadowOf(mimes.getIcon(app, "*/*")).getCreatedFromResId());
    }

    @Test
    public void hawkStoresValuesUnderAesCipher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hawk.put("account_password", "pw");
        assertEquals("pw", Hawk.get("account_password"));
        // the stored text is the value encrypted with the app's cipher
        String stored = app.getSharedPreferences("Hawk2", 0).getString("account_password", "");
        assertFalse(stored.contains("pw"));
        // The ciphertext follows the first '@'; decrypt takes the key name as well, and the plain
        // text is the value's JSON form, hence the quotes.
        assertEquals("\"pw\"", new AesCipher(app).decrypt("account_password", stored.substring(stored.indexOf('@') + 1)));
    }

    @Test
    public void oldSettingsMoveToTheNewKeys() {
        // an older version stored whole objects under other keys, without the cipher
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        SortSettingData sort = new SortSettingData();
        sort.sortBy = 2;
        sort.sortDir = -1;
        Hawk.put("sort_setting", sort);
        AccountData account = new AccountData();
        account.address = "nas.example.com:5001";
        account.account = "admin";
        account.password = "pw";
        account.https = true;
        Hawk.put("account_setting", account);

        // the next start of the app, then of its main screen
        ((DSfileApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Reset first, so the values checked below can only come from the migration.
        MainActivity.sortSettings = new SortSettingData();
        MainActivity main = TestSupport.openMain();

        assertFalse(Hawk.contains("sort_setting"));
        assertFalse(Hawk.contains("account_setting"));
        // The migration also leaves no "sort_set" key behind.
        assertFalse(Hawk.contains("sort_set"));
        assertEquals(2, MainActivity.sortSettings.sortBy);
        assertEquals(-1, MainActivity.sortSettings.sortDir);
        // The sort setting now lives as two separate values.
        assertEquals(Integer.valueOf(2), Hawk.get("sort_set_sortby"));
        assertEquals(Integer.valueOf(-1), Hawk.get("sort_set_sortdir"));
        // the auto-login uses the moved account
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountData saved = login.getParcelableExtra("account");
        assertEquals("nas.example.com:5001", saved.address);
        assertEquals("admin", saved.account);
        assertEquals("pw", saved.password);
        assertTrue(saved.https);
        assertEquals("true", login.getStringExtra("auto"));
    }
}
