package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.LocalFragment;

import java.util.ArrayList;

/**
 * Dismisses, then passes the items, path, ids and the flag fixed at construction to startMove.
 */
public class LocalBatchFlagListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final ArrayList items;
    final String path;
    final long[] ids;
    final boolean flag;

    public LocalBatchFlagListener(LocalFragment fragment, ArrayList items, String path, long[] ids, boolean flag) {
        this.fragment = fragment;
        this.items = items;
        this.ids = ids;
        this.path = path;
        this.flag = flag;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.startMove(this.items, this.path, this.ids, this.flag);
    }
}
