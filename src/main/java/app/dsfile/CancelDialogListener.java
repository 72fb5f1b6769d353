/*
 * Dialog button handler whose only action is to cancel the dialog that was clicked.
 */
package app.dsfile;

import android.content.DialogInterface;

import com.brisazo.dsfile.DirSelectActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(DirSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
