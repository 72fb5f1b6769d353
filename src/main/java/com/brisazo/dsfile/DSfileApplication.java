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
import c.f.a.g_2;
import c.f.a.i_2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class DSfileApplication extends Application {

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
        i_2 n = g_2.d(getApplicationContext());
        n.a();

        SortSettingData sortSettings = null;
        if (g_2.a("sort_setting")) {
            // 既存バージョンからアップグレードされている場合はデータ移行対象とする
            sortSettings = (SortSettingData)g_2.c("sort_setting");
            g_2.b("sort_setting");
        }
        AccountData accountData = null;
        if (g_2.a("account_setting")) {
            // 既存バージョンからアップグレードされている場合はデータ移行対象とする
            accountData = (AccountData) g_2.c("account_setting");
            g_2.b("account_setting");
        }

        // reinitialize storage with the cipher
        n = g_2.d(getApplicationContext());
        n.e = new AesCipher(this);
        n.a();

        // restore setting data
        if (sortSettings != null) {
            g_2.e("sort_set", sortSettings);
        }
        if (accountData != null && accountData.address != null) {
            g_2.e("account_set", "true");
            g_2.e("account_address", accountData.address);
            g_2.e("account_account", accountData.account);
            g_2.e("account_password", accountData.password);
            g_2.e("account_https", (accountData.https ? "true" : "false"));
        }

    }

}
