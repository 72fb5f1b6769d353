/*
 * Hosts the navigation drawer and its fragments, checks on start whether the launch intent carries
 * a license token that matches this device, sets up encrypted Hawk storage, loads sort settings
 * and then starts the login screen. Results come back through onActivityResult. A successful login
 * saves any changed credentials, fills the shared ApiClient session and the drawer header, and
 * navigates to the remote view. A cancelled login shows the local view. Key and back events are
 * passed to whichever child fragments of the primary navigation fragment can handle them. Hawk
 * must be initialized in onCreate before startLoginActivity or any result handler reads it.
 */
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.hawk.Hawk;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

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

public class MainActivity extends AppCompatActivity implements TaskReceiver.ReceiverHost
{
    public static final String logTag = MainActivity.class.getSimpleName();

    public PermissionChecker permissionChecker;
    public RequestManager requestManager;
    /**
     * Shared by the whole process and filled in onCreate from stored keys, so other code reads the
     * current sort order from here.
     */
    public static SortSettingData sortSettings = new SortSettingData();
    /**
     * Static, so each onCreate replaces it with a new receiver whose host is the newest activity.
     */
    public static TaskReceiver taskReceiver;
    public static ArrayList<TaskData> items = new ArrayList<TaskData>();

    public AppBarConfiguration appBarConfiguration;
    public NavController navController;
    /**
     * Down time of a D-pad right long press that has already been handled, where 0 means none;
     * onKeyDown and onKeyUp compare against it to swallow the rest of the same press.
     */
    public long lastKeyDownTime = 0;
    public Toolbar toolbar;
    public TextView titleView;
    public TextView hostView;
    public TextView accountView;

    public FirebaseCrashlytics crashlytics;

    /**
     * Dispatches on the request code; 901 is the code startLoginActivity uses, and the other codes
     * each get their own branch below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 922)
        {
            // The permission is checked again on return and a toast reports the outcome, whatever
            // resultCode says.
            boolean installGranted = permissionChecker.check(2);
            Toast.makeText(this, (installGranted ? R.string.install_permission_success : R.string.install_permission_err), Toast.LENGTH_LONG).show();
        }
        else if (requestCode == 901)
        {
            if (resultCode == RESULT_OK)
            {
                // On RESULT_OK the login result is expected to carry the account, sid and cookie
                // extras.
                AccountData account = (AccountData) data.getParcelableExtra("account");
                String sid = data.getStringExtra("sid");
                String cookie = data.getStringExtra("cookie");

                accountView.setText(account.account);
                hostView.setText(account.address);

                // If nothing has been saved yet, these empty defaults make any non-empty login
                // differ below, so it gets stored.
                String a = "";
                String u = "";
                String p = "";
                boolean h = false;

                if (Hawk.contains("account_set"))
                {
                    a = Hawk.get("account_address");
                    u = Hawk.get("account_account");
                    p = Hawk.get("account_password");
                    String hs = Hawk.get("account_https");
                    // https is stored as the string "true" or "false"; a missing value counts as
                    // false.
                    h = (hs != null && hs.equals("true"));
                }

                // Storage is written only when some field differs from what is saved, so a
                // repeated auto login with the same account changes nothing.
                if (!account.address.equals(a) || !account.account.equals(u) || !account.password.equals(p) || account.https != h)
                {
                    Hawk.put("account_set", "true");
                    Hawk.put("account_address", account.address);
                    Hawk.put("account_account", account.account);
                    Hawk.put("account_password", account.password);
                    Hawk.put("account_https", (account.https ? "true" : "false"));
                }

                // The session is filled before navigating so the remote destination can use sid
                // and cookie at once.
                ApiClient.session.accountData = new AccountData(account);
                ApiClient.session.sid = sid;
                ApiClient.session.cookie = cookie;

                navController.navigate(R.id.nav_ds, null, null);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                navController.navigate(R.id.nav_local, null, null);
            }
        }
        else if (requestCode == 924)
        {
            // Only a result whose action matches the expected view-result action is handled; its
            // data URI names the file that was played.
            if (data != null && data.getAction().equals("com.mxtech.intent.result.VIEW"))
            {
                String videoName = Uri.decode(data.getData().toString());
                int slash = videoName.lastIndexOf("/");
                int dlinkIdx = videoName.indexOf("?dlink=");

                videoName = (dlinkIdx < 0
                        ? videoName.substring(slash + 1) : videoName.substring(slash + 1, dlinkIdx))
                        .trim();

                int pos = data.getIntExtra("position", -1);
                // A positive position is kept under the file name; 0 or a missing extra (-1)
                // removes the entry.
                if (pos > 0)
                {
                    Hawk.put(videoName, pos);
                }
                else
                {
                    Hawk.delete(videoName);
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

    /**
     * Super is never called, so back never finishes the activity here; every child fragment that
     * implements BackPressListener is notified, not only the first.
     */
    @Override
    public void onBackPressed()
    {
        List<Fragment> fragments;
        int fs;
        int i;

        Fragment navHostFragment = getSupportFragmentManager().getPrimaryNavigationFragment();

        if (navHostFragment != null)
        {
            fragments = navHostFragment.getChildFragmentManager().getFragments();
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
        // The expected token is a fixed prefix, this device's ANDROID_ID and a fixed suffix,
        // encoded with Base64.
        did += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        did += kk;

        byte[] org = did.getBytes();
        // Only NO_PADDING is set, so Android's encoder still wraps lines and ends the output with
        // a newline, and the license extra must match that exactly.
        String encoded = Base64.encodeToString(org, Base64.NO_PADDING);
        Intent intent = getIntent();

        String license = intent.getStringExtra("license");

        // A missing license extra is null and falls into the unlicensed branch; ApiClient.licensed
        // is the static flag other code reads.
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
        setSupportActionBar(toolbar);

        NavigationView navView = findViewById(R.id.nav_view);

        boolean is_tv = getResources().getBoolean(R.bool.tv_mode);
        // Both branches list the same top-level destinations; only the non-TV branch attaches the
        // drawer, so the up button opens it.
        if (!is_tv)
        {
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            AppBarConfiguration.Builder builder = new AppBarConfiguration.Builder(
                    R.id.nav_local,
                    R.id.nav_ds,
                    R.id.nav_tasks,
                    R.id.nav_setting);

            builder.setOpenableLayout(drawer);
            appBarConfiguration = builder.build();
        }
        else
        {
            AppBarConfiguration.Builder builder = new AppBarConfiguration.Builder(
                    R.id.nav_local,
                    R.id.nav_ds,
                    R.id.nav_tasks,
                    R.id.nav_setting);
            appBarConfiguration = builder.build();
        }

        titleView = navView.getHeaderView(0).findViewById(R.id.title2);
        titleView.setText(getString(R.string.nav_header_subtitle) + " v1.6.11");

        hostView = navView.getHeaderView(0).findViewById(R.id.host);

        accountView = navView.getHeaderView(0).findViewById(R.id.account);

        // This local controller shadows the field until it is assigned below.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        NavigationUI.setupWithNavController(navView, navController);
        this.navController = navController;

        FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        // Turn on Crashlytics data collection and store the setting.
        crashlytics.setCrashlyticsCollectionEnabled(true);

        permissionChecker = new PermissionChecker(this);
        requestManager = Glide.with(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Callbacks are posted on the main looper so the host activity can touch views directly.
        taskReceiver = new TaskReceiver(new Handler(Looper.getMainLooper()));
        taskReceiver.host = this;

        // Set up the preference storage with encryption.
        {
            // Must run before the Hawk reads below and before startLoginActivity, which also reads
            // Hawk.
            Hawk.init(getApplicationContext()).setEncryption(new AesCipher(this)).build();
        }

        // Order of preference: the separate sort keys, then the old combined object (migrated to
        // the separate keys and deleted), otherwise defaults of 1 and 1.
        if (Hawk.contains("sort_set_sortby"))
        {
            sortSettings.sortBy = Hawk.get("sort_set_sortby");
            sortSettings.sortDir = Hawk.get("sort_set_sortdir");
        }
        else if (Hawk.contains("sort_set"))
        {
            // Migrate the old combined sort setting to separate keys.
            SortSettingData savedSetting = Hawk.get("sort_set");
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
            // The separate keys are written even when the old object was null, so the migration
            // branch runs at most once.
            Hawk.put("sort_set_sortby", sortSettings.sortBy);
            Hawk.put("sort_set_sortdir", sortSettings.sortDir);
            Hawk.delete("sort_set");
        }
        else
        {
            sortSettings.sortBy = 1;
            sortSettings.sortDir = 1;
        }
        // Runs on every onCreate; whether LoginActivity really logs in automatically depends on a
        // saved account being present.
        startLoginActivity(true);

        // Rate Dialogを出す。
        OnClickButtonListener clickListener = new OnClickButtonListener()
        {
            @Override
            public void onClickButton(int which)
            {
                Log.d(logTag, "onClick: " + Integer.toString(which));
            }
        };
        // The rate prompt becomes eligible after 0 days since install and 3 launches, with a
        // reminder interval of 2.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setOnClickButtonListener(clickListener)
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * A long D-pad right opens the options menu and records the press; a long back or B asks
     * before exiting. Other keys go to the child fragments.
     */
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
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().openOptionsMenu();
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
            // The repeated events of one press share its down time, so they are swallowed after
            // the long press has been handled.
            if (lastKeyDownTime == event.getDownTime())
            {
                // Ignore the repeated events of a long press that was already handled.
                return true;
            }
        }

        navHostFragment = this.getSupportFragmentManager().getPrimaryNavigationFragment();

        if (navHostFragment != null)
        {
            List<Fragment> fragments = navHostFragment.getChildFragmentManager().getFragments();
            int fs = fragments.size();
            // consumed is overwritten on each match, so when several handler fragments are
            // present, the last one in the list decides.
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
        // The default handling runs only when no fragment consumed the key.
        return (consumed ? true : super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        Fragment navHostFragment;

        // Releasing the long-pressed right key clears the mark, so the next press is not
        // swallowed, and the release itself is consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            if (lastKeyDownTime == event.getDownTime())
            {
                lastKeyDownTime = 0;
                return true;
            }
        }

        navHostFragment = this.getSupportFragmentManager().getPrimaryNavigationFragment();

        if (navHostFragment != null)
        {
            List<Fragment> fragments = navHostFragment.getChildFragmentManager().getFragments();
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
    public boolean onSupportNavigateUp()
    {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Uses the same appBarConfiguration as onCreate, so top-level destinations show the drawer
        // instead of navigating up.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 921)
        {
            // Only the first result is checked; an empty array, as after a cancelled request,
            // shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, R.string.storage_permission_err, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the saved account to LoginActivity, with missing stored fields replaced by empty
     * strings so the login screen always gets non-null strings. The result comes back to
     * onActivityResult under 901.
     */
    public void startLoginActivity(boolean autoLogin)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("login");
        AccountData savedAccountData;

        savedAccountData = new AccountData();

        if (Hawk.contains("account_set"))
        {
            String a = Hawk.get("account_address");
            if (a != null)
            {
                savedAccountData.address = a;
            }
            else
            {
                savedAccountData.address = "";
            }

            String u = Hawk.get("account_account");
            if (u != null)
            {
                savedAccountData.account = u;
            }
            else
            {
                savedAccountData.account = "";
            }

            String p = Hawk.get("account_password");
            if (p != null)
            {
                savedAccountData.password = p;
            }
            else
            {
                savedAccountData.password = "";
            }

            String h = Hawk.get("account_https");
            savedAccountData.https = (h != null && h.equals("true"));
            intent.putExtra("account", savedAccountData);
            // auto is "true" only when an account is saved and the caller asked for automatic
            // login.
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
