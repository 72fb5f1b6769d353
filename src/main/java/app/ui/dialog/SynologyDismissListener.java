/*
 * Cancels the dialog when clicked; the SynologyFragment passed to the constructor is ignored and
 * not stored.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.SynologyFragment;

public class SynologyDismissListener implements DialogInterface.OnClickListener {

    public SynologyDismissListener(SynologyFragment fragment) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
