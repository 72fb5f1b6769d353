/*
 * Handles the confirm button of a one-time-code dialog. It builds a SynologyData from the login
 * screen's address, account, password and HTTPS box plus the entered code, then passes it to
 * activity.presenter.login.
 */
package app.dsfile;

import android.content.DialogInterface;
import android.widget.EditText;

import app.model.SynologyData;

import com.brisazo.dsfile.LoginActivity;

//确认登录请求
public class LoginConfirmListener implements DialogInterface.OnClickListener {

    public final LoginActivity activity;
    public final EditText inputField;

    public LoginConfirmListener(LoginActivity activity, EditText inputField) {
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SynologyData data = new SynologyData();
        data.accountData.address = activity.addressField.getText().toString().trim();
        data.accountData.account = activity.accountField.getText().toString().trim();
        // trim applies to the password too, so its leading or trailing spaces are never sent.
        data.accountData.password = activity.passwordField.getText().toString().trim();
        data.accountData.https = activity.httpsCheckBox.isChecked();
        data.otpCode = inputField.getText().toString().trim();
        activity.presenter.login(data);
    }
}
