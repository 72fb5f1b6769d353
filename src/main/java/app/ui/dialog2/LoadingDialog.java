/*
 * Builds a dialog around the loading_dialog layout and exposes its text view for the message. The
 * back key cancels it, but a touch outside does not.
 */
package app.ui.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.dsfile.R;

public class LoadingDialog {

    public final AlertDialog dialog;
    public final TextView messageView;
    /**
     * Read when the dialog is cancelled, so it can be set after construction. If it is null,
     * cancelling just closes the dialog.
     */
    public DialogInterface.OnCancelListener cancelListener;

    public LoadingDialog(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.loading_dialog, null);
        messageView = layout.findViewById(R.id.text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
    }

}
