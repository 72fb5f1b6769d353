/*
 * Cancels the dialog, leaves selection mode, clears pendingName and lists again the directory
 * whose path the fragment's header shows.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import app.model.FileHolder;
import com.brisazo.dsfile.ui.fragment.LocalFragment;

import java.io.File;

public class LocalNavigateCurrentListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;

    public LocalNavigateCurrentListener(LocalFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        fragment.setSelectionMode(false);
        fragment.pendingName = null;
        // The path is read at click time, so it follows whatever the header shows then, not at
        // construction.
        final String path = fragment.headerText.getText().toString();
        LocalFragment.listDirectory(fragment, new FileHolder(new File(path)));
    }
}
