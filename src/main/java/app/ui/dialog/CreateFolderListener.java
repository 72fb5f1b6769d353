/*
 * Handles the confirm click of a new-folder dialog. It dismisses the dialog and reads the trimmed
 * name. It then either starts an ApiClient.CreateFolderTask or shows a centred toast when the name
 * is reserved or already in the fragment's listing.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.brisazo.dsfile.R;
import com.brisazo.dsfile.ui.fragment.SynologyFragment;

import app.model.FileHolder;
import app.storage.ApiClient;
import app.storage.ToastUtils;
import app.ui.dialog2.TextInputView;

public class CreateFolderListener implements DialogInterface.OnClickListener {

    public final SynologyFragment fragment;
    public final TextInputView inputView;
    public final String folderPath;

    public CreateFolderListener(SynologyFragment fragment, TextInputView inputView, String folderPath) {
        this.fragment = fragment;
        this.inputView = inputView;
        this.folderPath = folderPath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String folderName = inputView.getText();
        if (!ApiClient.isInvalidFileName(folderName)) {
            // validate
            boolean exists = false;
            // The duplicate check is exact and case-sensitive, and only looks at the items the
            // fragment holds right now.
            for (FileHolder fh : fragment.fileItems) {
                if (fh.fileName.equals(folderName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The loading state is turned on before the create task starts.
                fragment.setLoading(true);
                ApiClient apiClient = fragment.taskManager;
                // The path is joined with a slash: folderPath /home and name docs give /home/docs.
                FileHolder folder = new FileHolder(folderPath + "/" + folderName);
                new ApiClient.CreateFolderTask(apiClient.activity, folder, apiClient.listener).execute();
            } else {
                ToastUtils.showCenteredToast(fragment.activity, fragment.getString(R.string.createfolder_exist));
            }
        } else {
            ToastUtils.showCenteredToast(fragment.activity, fragment.getString(R.string.error_reserved_name));
        }
    }

}
