/*
 * Shows the selectorui_dialog layout with Cancel and OK buttons. Only OK does anything: it
 * forwards to positiveListener if one is set at click time. No references into the layout are
 * kept, so callers cannot read its views through this class.
 */
package app.ui.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.dsfile.R;

public class SelectorDialog {

    public final AlertDialog dialog;
    public DialogInterface.OnClickListener positiveListener;

    public SelectorDialog(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.selectorui_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        // AlertDialog closes itself after a button click, so an empty handler is enough for Cancel
        // to close the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
            }
        });
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the dialog with no further action, and touches outside are ignored.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing
            }
        });
    }

}
