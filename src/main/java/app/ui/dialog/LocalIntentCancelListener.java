/*
 * Keeps the item and intent from construction and hands both to LocalFragment.launchVideoPlayer on
 * click. It calls cancel rather than dismiss, which also fires any cancel listener set on the
 * dialog.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.LocalFragment;

/**
 * Cancels, then still opens the video player, passing -1 as the saved position.
 */
public class LocalIntentCancelListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final FileHolder item;
    final Intent intent;

    public LocalIntentCancelListener(LocalFragment fragment, FileHolder item, Intent intent) {
        this.fragment = fragment;
        this.item = item;
        this.intent = intent;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        fragment.launchVideoPlayer(this.item, this.intent, -1);
    }
}
