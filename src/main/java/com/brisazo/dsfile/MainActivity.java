package com.brisazo.dsfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import b.b.c.f_2;
import b.u.j_2;
import b.u.k;
import b.u.v.c_2;

import c.b.a.i_2;
import c.d.a.b.g.h_2;
import c.d.b.l.e_2;
import c.d.b.l.f.g.c0;
import c.d.b.l.f.g.w;
import c.f.a.g_2;

import app.dsfile.AppRequestManager;
import app.dsfile.MainCancelListener;
import app.dsfile.MainExitListener;
import app.media.AesCipher;
import app.model.AccountData;
import app.model.SortSettingData;
import app.model.TaskData;
import app.storage.ApiClient;
import app.dsfile.storage.PermissionChecker;
import app.storage.TaskReceiver;
import dsfile.adapter.FileListAdapter;
import app.ui.dialog.FileListFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brisazo.dsfile.ui.fragment.TasksFragment;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MainActivity extends f_2 implements TaskReceiver.ReceiverHost
{
    public static final String logTag = MainActivity.class.getSimpleName();

    public PermissionChecker permissionChecker;
    public i_2 requestManager;
    public static SortSettingData sortSettings = new SortSettingData();
    public static TaskReceiver taskReceiver;
    public static ArrayList<TaskData> items = new ArrayList<TaskData>();

    public c_2 appBarConfiguration;
    public NavController navController;
    public long lastKeyDownTime = 0;
    public Toolbar toolbar;
    public TextView titleView;
    public TextView hostView;
    public TextView accountView;

    public e_2 crashlytics;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 922)
        {
            boolean ic = permissionChecker.check(2);
            Toast.makeText(this, (ic ? R.string.install_permission_success : R.string.install_permission_err), Toast.LENGTH_LONG).show();
        }
        else if (requestCode == 901)
        {
            if (resultCode == RESULT_OK)
            {
                AccountData account = (AccountData) data.getParcelableExtra("account");
                String sid = data.getStringExtra("sid");
                String cookie = data.getStringExtra("cookie");

                accountView.setText(account.account);
                hostView.setText(account.address);

                String a = "";
                String u = "";
                String p = "";
                boolean h = false;

                if (g_2.a("account_set"))
                {
                    a = (String) g_2.c("account_address");
                    u = (String) g_2.c("account_account");
                    p = (String) g_2.c("account_password");
                    String hs = (String) g_2.c("account_https");
                    h = (hs != null && hs.equals("true"));
                }

                if (!account.address.equals(a) || !account.account.equals(u) || !account.password.equals(p) || account.https != h)
                {
                    g_2.e("account_set", "true");
                    g_2.e("account_address", account.address);
                    g_2.e("account_account", (String)account.account);
                    g_2.e("account_password", (String)account.password);
                    g_2.e("account_https", (account.https ? "true" : "false"));
                }

                ApiClient.session.accountData = new AccountData(account);
                ApiClient.session.sid = sid;
                ApiClient.session.cookie = cookie;

                navController.f(R.id.nav_ds, null, null);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                navController.f(R.id.nav_local, null, null);
            }
        }
        else if (requestCode == 924)
        {
            if (data != null && data.getAction().equals("com.mxtech.intent.result.VIEW"))
            {
                String itemId = Uri.decode(data.getData().toString());
                int slash = itemId.lastIndexOf("/");
                int dlinkIdx = itemId.indexOf("?dlink=");

                itemId = (dlinkIdx < 0
                        ? itemId.substring(slash + 1) : itemId.substring(slash + 1, dlinkIdx))
                        .trim();

                int pos = data.getIntExtra("position", -1);
                if (pos > 0)
                {
                    g_2.e(itemId, pos);
                }
                else
                {
                    g_2.b(itemId);
                }
            }
        }
        else if (requestCode == 925)
        {
            if (resultCode == RESULT_OK)
            {
                Uri treeUri = data.getData();
                // Persist access permissions.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        List<Fragment> fragments;
        int fs;
        int i;

        Fragment navHostFragment = p().q;

        if (navHostFragment != null)
        {
            fragments = navHostFragment.o().L();
            fs = fragments.size();

            for (i = 0; i < fs; i++)
            {
                Fragment f = fragments.get(i);
                if (f instanceof FileListAdapter.BackPressListener)
                {
                    FileListAdapter.BackPressListener bpl = (FileListAdapter.BackPressListener)f;
                    bpl.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String did;
        String kk = "29";
        did = "dsfile";
        did += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        did += kk;

        byte[] org = did.getBytes();
        String encoded = Base64.encodeToString(org, Base64.NO_PADDING);
        Intent intent = getIntent();

        String license = intent.getStringExtra("license");

        if (encoded != null && encoded.equals(license))
        {
            ApiClient.licensed = true;
        }
        else
        {
            ApiClient.licensed = false;
            Log.e(logTag, "unlicensed.");
        }

        toolbar = findViewById(R.id.toolbar);
        t().y(toolbar);

        NavigationView navView = findViewById(R.id.nav_view);

        boolean is_tv = getResources().getBoolean(R.bool.tv_mode);
        if (!is_tv)
        {
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            c_2.b_2 builder = new c_2.b_2(
                    R.id.nav_local,
                    R.id.nav_ds,
                    R.id.nav_tasks,
                    R.id.nav_setting);

            builder.b = drawer;
            appBarConfiguration = new c_2(builder.a, drawer, null, null);
        }
        else
        {
            c_2.b_2 builder = new c_2.b_2(
                    R.id.nav_local,
                    R.id.nav_ds,
                    R.id.nav_tasks,
                    R.id.nav_setting);
            appBarConfiguration = new c_2(builder.a, builder.b, null, null);
        }

        titleView = (TextView)navView.c(0).findViewById(R.id.title2);
        titleView.setText(getString(R.string.nav_header_subtitle) + " v1.6.11");

        hostView = (TextView)navView.c(0).findViewById(R.id.host);

        accountView = (TextView)navView.c(0).findViewById(R.id.account);

        NavController navController = b.h.b.f_2.s(this, R.id.nav_host_fragment);

        navController.a(new b.u.v.b_2(this, appBarConfiguration));

        navView.setNavigationItemSelectedListener(new b.u.v.d_2(navController, navView));
        navController.a(new b.u.v.e_2(new WeakReference<>(navView), navController));
        this.navController = navController;

        FirebaseAnalytics.getInstance(this);
        crashlytics = e_2.a();

        // Turn on Crashlytics data collection and store the setting.
        w crashlyticsCore = crashlytics.a;
        Boolean enabled = Boolean.TRUE;
        c0 arbiter = crashlyticsCore.b;
        synchronized (arbiter)
        {
            if (enabled != null)
            {
                arbiter.f = false;
            }
            Boolean collectionEnabled;
            if (enabled != null)
            {
                collectionEnabled = enabled;
            }
            else
            {
                c.d.b.c_2 firebaseApp = arbiter.b;
                firebaseApp.a();
                collectionEnabled = arbiter.a(firebaseApp.d);
            }
            arbiter.g = collectionEnabled;
            SharedPreferences.Editor editor = arbiter.a.edit();
            if (enabled != null)
            {
                editor.putBoolean("firebase_crashlytics_collection_enabled", true);
            }
            else
            {
                editor.remove("firebase_crashlytics_collection_enabled");
            }
            editor.commit();
            synchronized (arbiter.c_4)
            {
                if (arbiter.b())
                {
                    if (!arbiter.e)
                    {
                        arbiter.d.b(null);
                        arbiter.e = true;
                    }
                }
                else if (arbiter.e)
                {
                    arbiter.d = new h_2<>();
                    arbiter.e = false;
                }
            }
        }
        boolean ss = crashlytics.a.f;

        permissionChecker = new PermissionChecker(this);
        requestManager = (AppRequestManager)c.b.a.c_2.b(this).i.c(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        taskReceiver = new TaskReceiver(new Handler(Looper.getMainLooper()));
        taskReceiver.host = this;

        // Set up the preference storage with encryption.
        {
            c.f.a.i_2 storageBuilder = g_2.d(getApplicationContext());
            storageBuilder.e = new AesCipher(this);
            storageBuilder.a();
        }

        if (g_2.a("sort_set_sortby"))
        {
            sortSettings.sortBy = (Integer) g_2.c("sort_set_sortby");
            sortSettings.sortDir = (Integer) g_2.c("sort_set_sortdir");
        }
        else if (g_2.a("sort_set"))
        {
            // Migrate the old combined sort setting to separate keys.
            SortSettingData savedSetting = (SortSettingData) g_2.c("sort_set");
            if (savedSetting != null)
            {
                sortSettings.sortBy = savedSetting.sortBy;
                sortSettings.sortDir = savedSetting.sortDir;
            }
            else
            {
                sortSettings.sortBy = 1;
                sortSettings.sortDir = 1;
            }
            g_2.e("sort_set_sortby", sortSettings.sortBy);
            g_2.e("sort_set_sortdir", sortSettings.sortDir);
            g_2.b("sort_set");
        }
        else
        {
            sortSettings.sortBy = 1;
            sortSettings.sortDir = 1;
        }
        startLoginActivity(true);

        // Rate Dialogを出す。
        if (d.a.a.a_2.a == null)
        {
            synchronized (d.a.a.a_2.class)
            {
                if (d.a.a.a_2.a == null)
                {
                    d.a.a.a_2.a = new d.a.a.a_2(this);
                }
            }
        }
        d.a.a.a_2 rate = d.a.a.a_2.a;
        rate.d = 0;
        rate.e = 3;
        rate.f = 2;
        d.a.a.e_2 options = rate.c;
        options.a = true;
        d.a.a.f_2 clickListener = new d.a.a.f_2()
        {
            @Override
            public void a(int which)
            {
                Log.d(logTag, "onClick: " + Integer.toString(which));
            }
        };
        options.c = new WeakReference<>(clickListener);

        if (rate.b.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L)
        {
            SharedPreferences.Editor editor = rate.b.getSharedPreferences("android_rate_pref_file", 0).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = rate.b;
        int launchTimes = rateContext.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = rateContext.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();

        // Show a dialog if meets conditions
        d.a.a.a_2 current = d.a.a.a_2.a;
        if (current.b.getSharedPreferences("android_rate_pref_file", 0)
                .getBoolean("android_rate_is_agree_show_dialog", true)
                && current.b.getSharedPreferences("android_rate_pref_file", 0)
                .getInt("android_rate_launch_times", 0) >= current.e
                && d.a.a.a_2.a(current.b.getSharedPreferences("android_rate_pref_file", 0)
                .getLong("android_rate_install_date", 0L), current.d)
                && d.a.a.a_2.a(current.b.getSharedPreferences("android_rate_pref_file", 0)
                .getLong("android_rate_remind_interval", 0L), current.f))
        {
            if (!isFinishing())
            {
                d.a.a.e_2 dialogOptions = d.a.a.a_2.a.c;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
                builder.setMessage(getString(R.string.rate_dialog_message));
                builder.setTitle(getString(R.string.rate_dialog_title));
                builder.setCancelable(false);
                d.a.a.f_2 buttonListener = null;
                Reference<d.a.a.f_2> listenerRef = dialogOptions.c;
                if (listenerRef != null)
                {
                    buttonListener = listenerRef.get();
                }
                builder.setPositiveButton(getString(R.string.rate_dialog_ok), new d.a.a.b_2(dialogOptions, this, buttonListener));
                if (dialogOptions.a)
                {
                    builder.setNeutralButton(getString(R.string.rate_dialog_cancel), new d.a.a.c_2(this, buttonListener));
                }
                builder.setNegativeButton(getString(R.string.rate_dialog_no), new d.a.a.d_2(this, buttonListener));
                builder.create().show();
            }
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        Fragment navHostFragment;

        if (event.isLongPress())
        {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                if (u() != null)
                {
                    u().k();
                }
                lastKeyDownTime = event.getDownTime();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.confirm_str));
                alert.setMessage(getString(R.string.exit_title_str));
                alert.setCancelable(false);
                alert.setPositiveButton(getString(R.string.ok_str), new MainExitListener(this));
                alert.setNegativeButton(getString(R.string.cancel_str), new MainCancelListener(this));
                alert.show();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            if (lastKeyDownTime == event.getDownTime())
            {
                // Ignore the repeated events of a long press that was already handled.
                return true;
            }
        }

        navHostFragment = this.p().q;

        if (navHostFragment != null)
        {
            List<Fragment> fragments = navHostFragment.o().L();
            int fs = fragments.size();
            for (int i = 0; i < fs; i++)
            {
                Fragment f = fragments.get(i);
                FileListFragment flf;
                TasksFragment tf;
                if (f instanceof FileListFragment)
                {
                    flf = (FileListFragment)f;
                    consumed = flf.handleKeyDown(keyCode, event);
                }
                else if (f instanceof TasksFragment)
                {
                    tf = (TasksFragment)f;
                    consumed = tf.handleBackKey(keyCode);
                }
            }
        }
        return (consumed ? true : super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        Fragment navHostFragment;

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            if (lastKeyDownTime == event.getDownTime())
            {
                lastKeyDownTime = 0;
                return true;
            }
        }

        navHostFragment = this.p().q;

        if (navHostFragment != null)
        {
            List<Fragment> fragments = navHostFragment.o().L();
            int fs = fragments.size();
            for (int i = 0; i < fs; i++)
            {
                Fragment f = fragments.get(i);
                FileListFragment flf;
                if (f instanceof FileListFragment)
                {
                    flf = (FileListFragment)f;
                    consumed = flf.handleKeyUp(keyCode, event);
                }
            }
        }
       return (consumed ? true : super.onKeyUp(keyCode, event));
    }

    @Override
    public boolean y()
    {
        NavController navController = b.h.b.f_2.s(this, R.id.nav_host_fragment);
        c_2 c = appBarConfiguration;
        b.j.b.e_2 drawerLayout = c.b;
        j_2 currentDestination = navController.d();
        Set<Integer> topLevelDestinations = c.a;
        boolean handled;
        if (drawerLayout != null && currentDestination != null &&
                b.h.b.f_2.D(currentDestination, topLevelDestinations))
        {
            drawerLayout.a();
            handled = true;
        }
        else if (navController.e() == 1)
        {
            handled = false;

            // Walk up the graph until a parent whose start destination is not the current one.
            j_2 currentNode = navController.d();
            int destId = currentNode.d;
            k parent = currentNode.c_4;
            while (parent != null)
            {
                if (parent.k != destId)
                {
                    Bundle bundle = new Bundle();
                    Activity activity = navController.b_4;
                    if (activity != null)
                    {
                        Intent intent = activity.getIntent();
                        Uri data = intent != null ? intent.getData() : null;
                        if (data != null)
                        {
                            bundle.putParcelable("android-support-nav:controller:deepLinkIntent",
                                    intent);
                            j_2.a_2 deepLinkMatch = navController.d.j(new b.u.i_2(intent));
                            if (deepLinkMatch != null)
                            {
                                Bundle args = deepLinkMatch.b.d(deepLinkMatch.c);
                                bundle.putAll(args);
                            }
                        }
                    }

                    Context context = navController.a;
                    Intent intent;
                    if (context instanceof Activity)
                    {
                        intent = new Intent(context, context.getClass());
                    }
                    else
                    {
                        intent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        if (intent == null)
                        {
                            intent = new Intent();
                        }
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Find the parent destination in the graph.
                    k graph = navController.d;
                    if (graph == null)
                    {
                        throw new IllegalStateException("You must call setGraph() before calling"
                                + " getGraph()");
                    }
                    int parentId = parent.d;
                    j_2 destination = null;
                    ArrayDeque<j_2> deque = new ArrayDeque<>();
                    deque.add(graph);
                    while (!deque.isEmpty() && destination == null)
                    {
                        j_2 node = deque.poll();
                        if (node.d == parentId)
                        {
                            destination = node;
                        } else if (node instanceof k)
                        {
                            k group = (k)node;
                            for (j_2 child : group)
                            {
                                deque.add(child);
                            }
                        }
                    }

                    if (destination == null)
                    {
                        final String dest = j_2.i(context, parentId);
                        throw new IllegalArgumentException("Navigation destination " + dest
                                + " cannot be found in the navigation graph " + graph);
                    }
                    intent.putExtra("android-support-nav:controller:deepLinkIds", destination.e());
                    intent.putExtra("android-support-nav:controller:deepLinkExtras", bundle);
                    if (intent.getIntArrayExtra("android-support-nav:controller:deepLinkIds") == null)
                    {
                        throw new IllegalStateException("You must call setDestination() before"
                                + " constructing the deep link");
                    }
                    b.h.b.i_2 taskStackBuilder = new b.h.b.i_2(context);
                    taskStackBuilder.d(new Intent(intent));
                    for (int i = 0; i < taskStackBuilder.b_4.size(); i++)
                    {
                        taskStackBuilder.b_4.get(i).putExtra(
                                "android-support-nav:controller:deepLinkIntent", intent);
                    }
                    taskStackBuilder.h();
                    Activity hostActivity = navController.b_4;
                    if (hostActivity != null)
                    {
                        hostActivity.finish();
                    }
                    handled = true;
                    break;
                }
                destId = parent.d;
                parent = parent.c_4;
            }
        }
        else
        {
            handled = navController.h();
        }

        return handled || super.y();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 921)
        {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, R.string.storage_permission_err, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void startLoginActivity(boolean autoLogin)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("login");
        AccountData savedAccountData;

        savedAccountData = new AccountData();

        if (g_2.a("account_set"))
        {
            String a = (String) g_2.c("account_address");
            if (a != null)
            {
                savedAccountData.address = a;
            }
            else
            {
                savedAccountData.address = "";
            }

            String u = (String) g_2.c("account_account");
            if (u != null)
            {
                savedAccountData.account = u;
            }
            else
            {
                savedAccountData.account = "";
            }

            String p = (String) g_2.c("account_password");
            if (p != null)
            {
                savedAccountData.password = p;
            }
            else
            {
                savedAccountData.password = "";
            }

            String h = (String) g_2.c("account_https");
            savedAccountData.https = (h != null && h.equals("true"));
            intent.putExtra("account", savedAccountData);
            intent.putExtra("auto", (autoLogin ? "true" : "false"));
        }
        else
        {
            intent.putExtra("account", savedAccountData);
            intent.putExtra("auto", "false");
        }

        startActivityForResult(intent, 901);
    }
}
