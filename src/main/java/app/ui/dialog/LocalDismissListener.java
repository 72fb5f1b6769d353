/*
 * Cancels the dialog on click; the fragment passed to the constructor is not kept.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.LocalFragment;

public class LocalDismissListener implements DialogInterface.OnClickListener {

    public LocalDismissListener(LocalFragment fragment) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
