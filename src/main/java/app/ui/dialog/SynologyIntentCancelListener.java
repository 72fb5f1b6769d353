/*
 * Keeps the item and intent given at construction and passes them to
 * SynologyFragment.openVideoPlayer on click. Unlike the Local counterpart it dismisses instead of
 * cancelling, so a cancel listener on the dialog does not fire.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;

/**
 * Dismisses, then still opens the video player, passing -1 as the saved position.
 */
public class SynologyIntentCancelListener implements DialogInterface.OnClickListener {

    final SynologyFragment fragment;
    final FileHolder item;
    final Intent intent;

    public SynologyIntentCancelListener(SynologyFragment fragment, FileHolder item, Intent intent) {
        this.fragment = fragment;
        this.item = item;
        this.intent = intent;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.openVideoPlayer(item, intent, -1);
    }

}
