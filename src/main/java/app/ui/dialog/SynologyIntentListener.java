package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;

/**
 * Dismisses, then opens the video player at the saved position given at construction. The cancel
 * variant passes -1.
 */
public class SynologyIntentListener implements DialogInterface.OnClickListener {

    final SynologyFragment fragment;
    final FileHolder item;
    final Intent intent;
    final int savedPosition;

    public SynologyIntentListener(SynologyFragment fragment, FileHolder item, Intent intent, int savedPosition) {
        this.fragment = fragment;
        this.item = item;
        this.intent = intent;
        this.savedPosition = savedPosition;
    }

    public void onClick(DialogInterface dialog, int option) {
        dialog.dismiss();
        fragment.openVideoPlayer(item, intent, savedPosition);
    }

}
