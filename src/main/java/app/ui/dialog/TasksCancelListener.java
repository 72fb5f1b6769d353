/*
 * Cancels the dialog so that its OnCancelListener runs. The given fragment is ignored.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.TasksFragment;

public class TasksCancelListener implements DialogInterface.OnClickListener {

    public TasksCancelListener(TasksFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
