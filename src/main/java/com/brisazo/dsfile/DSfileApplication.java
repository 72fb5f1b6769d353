/*
 * Parses the bundled MIME-type XML into a shared static registry at startup, then moves two saved
 * settings from plain Hawk storage into Hawk storage rebuilt with an AES cipher. The order
 * matters: old values are read and deleted under the plain init, and only then is Hawk rebuilt
 * with encryption and the values written back under new keys.
 */
package com.brisazo.dsfile;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import app.media.AesCipher;
import app.media.MimeTypeParser;
import app.media.MimeTypeRegistry;
import app.model.AccountData;
import app.model.SortSettingData;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class DSfileApplication extends Application {

    /**
     * Set once in onCreate and shared through this static field; it is null when the XML cannot be
     * parsed, so readers must check for null.
     */
    public static MimeTypeRegistry mimeTypes;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            XmlResourceParser xml = getResources().getXml(R.xml.mimetypes);
            MimeTypeRegistry mimes = (new MimeTypeParser(this, getPackageName())).parseMimeTypes(this, xml);
            mimeTypes = mimes;
        } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException ex) {
            Log.e(MimeTypeRegistry.TAG, ex.toString());
            mimeTypes = null;
        }
        // backup setting data
        HawkBuilder hawkBuilder = Hawk.init(getApplicationContext());
        hawkBuilder.build();

        SortSettingData sortSettings = null;
        // Deleting each old key after reading it means the next launch finds no old key, so the
        // migration runs at most once.
        if (Hawk.contains("sort_setting")) {
            // 既存バージョンからアップグレードされている場合はデータ移行対象とする
            sortSettings = Hawk.get("sort_setting");
            Hawk.delete("sort_setting");
        }
        AccountData accountData = null;
        if (Hawk.contains("account_setting")) {
            // 既存バージョンからアップグレードされている場合はデータ移行対象とする
            accountData = Hawk.get("account_setting");
            Hawk.delete("account_setting");
        }

        // reinitialize storage with the cipher
        hawkBuilder = Hawk.init(getApplicationContext());
        hawkBuilder.setEncryption(new AesCipher(this));
        hawkBuilder.build();

        // restore setting data
        if (sortSettings != null) {
            Hawk.put("sort_set", sortSettings);
        }
        // Account data is restored only when an address exists; each field gets its own key, and
        // https is stored as the string "true" or "false" rather than a boolean.
        if (accountData != null && accountData.address != null) {
            Hawk.put("account_set", "true");
            Hawk.put("account_address", accountData.address);
            Hawk.put("account_account", accountData.account);
            Hawk.put("account_password", accountData.password);
            Hawk.put("account_https", (accountData.https ? "true" : "false"));
        }

    }

}
