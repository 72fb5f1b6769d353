/*
 * Login screen that builds an account from the form or from the launching intent and passes it to
 * ApiClient. The result is then turned into this activity's result for its caller. NAS discovery
 * can also fill the address: FindNasClickListener writes baseAddress, httpPort and httpsPort, and
 * the HTTPS checkbox listener combines them into host or host:port. An intent with action login
 * fills the form and may log in at once. Action logout rebuilds the stored session and starts a
 * logout task. Result code 901 either returns the session extras or, for some errors, asks for a
 * numeric code.
 */
package com.brisazo.dsfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.dsfile.EnterKeyListener;
import app.dsfile.LoginCancelListener;
import app.dsfile.LoginConfirmListener;
import app.model.AccountData;
import app.model.SynologyData;
import app.storage.ApiClient;
import app.storage.NasFinder;
import app.storage.ResultCallback;
import app.storage.ToastUtils;

/**
 * Login screen that collects address, account, password and the HTTPS flag, logs in through
 * ApiClient, and hands the session back to the caller with setResult. Results arrive through
 * onTaskResult.
 */
public class LoginActivity extends AppCompatActivity implements ResultCallback {
    public EditText addressField;
    public EditText accountField;
    public EditText passwordField;
    public CheckBox httpsCheckBox;
    public Button loginButton;
    /**
     * Created in onCreate with this activity set as its listener, so ApiClient reports back to
     * onTaskResult.
     */
    public ApiClient presenter;
    /**
     * Holds this, set in onCreate; FindNasClickListener uses it as the context for NasFinder and
     * for toasts.
     */
    public Activity activity;
    /**
     * Discovered host without a port; null until the first search, and empty after a search that
     * found nothing usable.
     */
    public String baseAddress;
    /**
     * Ports from the discovery reply; each is 0 until one is read.
     */
    public int httpPort;
    public int httpsPort;

    public ImageView findNasView;
    /**
     * Replaced by a new finder on each tap of findNasView.
     */
    public NasFinder nasFinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;

        addressField = findViewById(R.id.login_field_address);
        accountField = findViewById(R.id.login_field_account);
        passwordField = findViewById(R.id.login_field_password);
        httpsCheckBox = findViewById(R.id.login_field_https_checkbox);
        loginButton = findViewById(R.id.btn_login);

        findNasView = findViewById(R.id.login_field_find_nas);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynologyData data = new SynologyData();
                // 입력값에 http:// 가 입력되어있으면 제거해준다.
                String address = addressField.getText().toString().trim();

                if (address.indexOf("://") > 0) {
                    addressField.setText(address.substring(address.indexOf("://") + 3));
                }

                // Re-read from the field, so the stripped form is what goes into accountData.
                data.accountData.address = addressField.getText().toString().trim();
                data.accountData.account = accountField.getText().toString().trim();
                data.accountData.password = passwordField.getText().toString().trim();
                data.accountData.https = httpsCheckBox.isChecked();

                // Passing null makes hideKeyboard use the focused view.
                hideKeyboard(null);
                presenter.login(data);
            }
        });
        // Enter in the password field only hides the keyboard and consumes the key; it does not
        // start a login.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        findNasView.setOnClickListener(new FindNasClickListener(this));

        // Builds the address from the discovered host and the port of the chosen protocol, leaving
        // out 5001 for HTTPS and 5000 for HTTP: httpsPort 5443 gives host:5443, and 5001 gives
        // just host.
        httpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (baseAddress != null && !baseAddress.equals("")) {
                    String address = "";
                    if (isChecked) {
                        if (httpsPort != 5001) {
                            address = baseAddress + ':' + httpsPort;
                        } else {
                            address = baseAddress;
                        }
                    } else {
                        if (httpPort != 5000) {
                            address = baseAddress + ':' + httpPort;
                        } else {
                            address = baseAddress;
                        }
                    }
                    addressField.setText(address);
                }
            }
        });

        // Created before the intent is read, because the login and logout branches use it straight
        // away.
        presenter = new ApiClient(this);
        presenter.listener = this;

        String action;
        Intent intent = getIntent();
        // With no intent action the form starts empty.
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
            if (action.equals("login")) {
                final AccountData accountData = getIntent().getParcelableExtra("account");
                final String auto = getIntent().getStringExtra("auto");

                // A saved account with an empty address skips the prefill altogether.
                if (accountData != null && !accountData.address.equals("")
                        && accountData.address.length() > 0) {
                    addressField.setText(accountData.address);
                    accountField.setText(accountData.account);
                    passwordField.setText(accountData.password);
                    // During onCreate baseAddress is still null, so this change does not make the
                    // checkbox listener overwrite the address set above.
                    httpsCheckBox.setChecked(accountData.https);

                    // Only the exact string "true" logs in at once with the saved account;
                    // otherwise focus moves to the login button for the user to confirm.
                    if (auto.equals("true")) {
                        SynologyData data = new SynologyData();
                        data.accountData = accountData;
                        presenter.login(data);
                    } else {
                        loginButton.requestFocus();
                    }
                }
            } else if (action.equals("logout")) {
                final AccountData accountData = getIntent().getParcelableExtra("account");
                final String cookie = getIntent().getStringExtra("cookie");
                // Logout runs only when a cookie is passed. The session is rebuilt from the
                // account and cookie and stored in ApiClient.session before the task starts.
                if (cookie != null) {
                    if (accountData != null && !accountData.address.equals("") && accountData.address.length() > 0) {
                        addressField.setText(accountData.address);
                        accountField.setText(accountData.account);
                        passwordField.setText(accountData.password);
                        httpsCheckBox.setChecked(accountData.https);

                        SynologyData data = new SynologyData();
                        data.accountData = accountData;
                        data.cookie = cookie;

                        ApiClient.session = new SynologyData(data);
                        // The task gets the presenter's activity and listener, which are this
                        // activity.
                        new ApiClient.LogoutTask(presenter.activity, presenter.listener).execute();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // TaskQueue.cancelAll is called before finishing, so the caller gets RESULT_CANCELED with
        // no data.
        TaskQueue.cancelAll();
        ToastUtils.showCenteredToast(this, getString(R.string.login_cancel));
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onTaskResult(int what, int result, Bundle data) {
        // Only code 901 is handled, and within it results 1, -1 and -3; any other value is
        // ignored.
        if (what == 901) {
            if (result == 1) {
                final AccountData accountData = data.getParcelable("account");
                final String path = data.getString("path");
                final String sid = data.getString("sid");
                final String cookie = data.getString("cookie");

                // The caller gets the logged-in account, path, sid and cookie as extras, and this
                // screen closes.
                Intent intent = new Intent();
                intent.putExtra("account", accountData);
                intent.putExtra("path", path);
                intent.putExtra("sid", sid);
                intent.putExtra("cookie", cookie);

                setResult(RESULT_OK, intent);
                finish();
            } else if (result == -1) {
                final int errcode = data.getInt("errcode");
                final String errmsg = data.getString("errmsg");

                ToastUtils.showCenteredToast(this, errmsg);

                // For errcode 403 or 404 a dialog asks for a numeric code; other error codes only
                // show the toast.
                if (errcode == 403 || errcode == 404) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    EditText editText = new EditText(this);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setMaxLines(1);
                    editText.setText("");
                    editText.setOnKeyListener(new EnterKeyListener(this, editText));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The text_margin dimension is applied on both sides of the input inside its
                    // FrameLayout.
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.text_margin);
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.text_margin);
                    editText.setLayoutParams(params);

                    FrameLayout container = new FrameLayout(this);
                    container.addView(editText);

                    builder.setTitle(getString(R.string.otp_code) + " : ");
                    builder.setView(container);
                    // Not cancelable, so the dialog closes only through OK or cancel, handled by
                    // LoginConfirmListener with the entered field and by LoginCancelListener.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_str),
                            new LoginConfirmListener(this, editText));
                    builder.setNegativeButton(getString(R.string.cancel_str),
                            new LoginCancelListener(this));
                    builder.show();
                }
            } else if (result == -3) {
                // Result -3 only tells the user; the screen stays open.
                ToastUtils.showCenteredToast(this, getString(R.string.login_cancel));
            }
        }
    }

    /**
     * Hides the soft keyboard using the given view's window token; with null it uses the focused
     * view, then a new unattached View when nothing has focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view == null) {
            view = getCurrentFocus();
            if (view == null)
                view = new View(this);
        }
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
