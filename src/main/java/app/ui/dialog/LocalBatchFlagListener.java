/*
 * Holds everything a move needs until the user answers the dialog, so the values are those
 * captured when the dialog was built, not when the button is pressed.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.LocalFragment;

import java.util.ArrayList;

/**
 * Dismisses, then passes the items, path, file totals and same-root flag fixed at construction to startMove.
 */
public class LocalBatchFlagListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final ArrayList items;
    final String path;
    final long[] fileTotals;
    /**
     * Passed through unchanged as the last argument of startMove.
     */
    final boolean sameRoot;

    public LocalBatchFlagListener(LocalFragment fragment, ArrayList items, String path, long[] fileTotals, boolean sameRoot) {
        this.fragment = fragment;
        this.items = items;
        this.fileTotals = fileTotals;
        this.path = path;
        this.sameRoot = sameRoot;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.startMove(this.items, this.path, this.fileTotals, this.sameRoot);
    }
}
