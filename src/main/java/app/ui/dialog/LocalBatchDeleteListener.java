/*
 * Dialog button handler that dismisses the dialog, then calls LocalFragment.startCopy with the
 * items, path and file totals fixed at construction and false as the last argument.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.LocalFragment;

import java.util.ArrayList;

public class LocalBatchDeleteListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final ArrayList items;
    final String path;
    final long[] fileTotals;

    public LocalBatchDeleteListener(LocalFragment fragment, ArrayList items, String path, long[] fileTotals) {
        this.fragment = fragment;
        this.items = items;
        this.path = path;
        this.fileTotals = fileTotals;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.startCopy(this.items, this.path, this.fileTotals, false);
    }
}
