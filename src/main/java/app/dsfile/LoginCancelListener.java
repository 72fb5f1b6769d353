/*
 * Dialog button handler whose only action is to cancel the dialog that was clicked.
 */
package app.dsfile;

import android.content.DialogInterface;

import com.brisazo.dsfile.LoginActivity;

public class LoginCancelListener implements DialogInterface.OnClickListener {

    public LoginCancelListener(LoginActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
