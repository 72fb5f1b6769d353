/*
 * Cancels the dialog so that its OnCancelListener runs. The fragment argument is not kept.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.SynologyFragment;

public class SynologyCancelListener implements DialogInterface.OnClickListener {

    public SynologyCancelListener(SynologyFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
