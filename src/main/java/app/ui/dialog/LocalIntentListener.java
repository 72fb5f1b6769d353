package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.LocalFragment;

/**
 * Dismisses, then opens the video player at the saved position given at construction. The cancel
 * variant passes -1.
 */
public class LocalIntentListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final FileHolder item;
    final Intent intent;
    final int savedPosition;

    public LocalIntentListener(LocalFragment fragment, FileHolder item, Intent intent, int savedPosition) {
        this.fragment = fragment;
        this.item = item;
        this.intent = intent;
        this.savedPosition = savedPosition;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.launchVideoPlayer(this.item, this.intent, this.savedPosition);
    }
}
