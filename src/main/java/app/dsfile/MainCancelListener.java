/*
 * Dialog button handler whose only action is to cancel the dialog that was clicked.
 */
package app.dsfile;

import android.content.DialogInterface;

import com.brisazo.dsfile.MainActivity;

public class MainCancelListener implements DialogInterface.OnClickListener {

    public MainCancelListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
