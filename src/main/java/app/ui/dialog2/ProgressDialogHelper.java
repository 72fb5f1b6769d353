/*
 * Builds a cancelable dialog around the progress_dialog layout, with a progress bar and a
 * percentage label. setProgress updates both, and setMessage changes the dialog's own message.
 * cancelListener is looked up only when the dialog is cancelled, and a touch outside does not
 * cancel it.
 */
package app.ui.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.dsfile.R;

public class ProgressDialogHelper {

    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final TextView messageView;
    public DialogInterface.OnCancelListener cancelListener;

    public ProgressDialogHelper(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        progressBar = layout.findViewById(R.id.progress);
        messageView = layout.findViewById(R.id.text);
        // The bar starts empty until the first setProgress call.
        progressBar.setProgress(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setMessage("");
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

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    /**
     * A value of 42 sets the bar to 42 and the label to "42%". The value is not clamped here.
     */
    public void setProgress(int progress) {
        String message = "" + progress + "%";
        progressBar.setProgress(progress);
        messageView.setText(message);
    }

}
