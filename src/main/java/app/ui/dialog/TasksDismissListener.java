/*
 * Dismisses the dialog without running its cancel listener, then asks the tasks fragment to cancel
 * its transfers.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.ui.fragment.TasksFragment;

public class TasksDismissListener implements DialogInterface.OnClickListener {

    public final TasksFragment fragment;

    public TasksDismissListener(TasksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.cancelTransfers();
    }

}
