/*
 * Dismisses the dialog, then calls LocalFragment.enqueueUpload with the fragment, the path fixed
 * at construction and false as the last argument.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.LocalFragment;

public class LocalPathDismissListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final String path;

    public LocalPathDismissListener(LocalFragment fragment, String path) {
        this.fragment = fragment;
        this.path = path;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        LocalFragment.enqueueUpload(this.fragment, this.path, false);
    }
}
