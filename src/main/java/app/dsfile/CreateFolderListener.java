/*
 * Handles the confirm button of a new-folder dialog by creating the typed name under parentPath.
 * In mode 1 it creates the folder on local storage at once and reopens the parent. In any other
 * mode it checks the loaded listing for a clash, shows progress and starts
 * ApiClient.CreateFolderTask. A name containing a slash always gets the error toast.
 */
package app.dsfile;

import android.content.DialogInterface;
import android.util.Log;

import app.model.FileHolder;
import app.storage.ApiClient;
import app.storage.StorageFileUtils;
import app.storage.ToastUtils;
import app.ui.dialog2.TextInputView;

import com.brisazo.dsfile.DirSelectActivity;
import com.brisazo.dsfile.R;

import java.io.File;

public class CreateFolderListener implements DialogInterface.OnClickListener {

    public final DirSelectActivity activity;
    public final TextInputView nameSource;
    public final String parentPath;

    public CreateFolderListener(DirSelectActivity activity, TextInputView nameSource, String parentPath) {
        this.activity = activity;
        this.nameSource = nameSource;
        this.parentPath = parentPath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes before any work, so after a rejected name the user has to open it
        // again.
        dialog.dismiss();

        // Mode 1 creates the folder directly on the device file system
        if (activity.mode == 1) {
            final String name = nameSource.getText();
            final boolean hasPathSeparator = name.contains("/");
            if (!hasPathSeparator) {
                // An empty name yields parentPath plus a slash, which File treats as the parent
                // itself. When the parent exists, the already-exists toast is shown.
                File file = new File(parentPath + "/" + name);
                if (!file.exists()) {
                    try {
                        int result = StorageFileUtils.createDirectory(activity.getApplicationContext(), file);
                        // Only a positive result counts as success. Zero, a negative result or an
                        // exception all fall through to the error toast.
                        if (result > 0) {
                            // The name is stored on the activity before the parent is reopened,
                            // and the return skips the error toast below.
                            activity.selectedName = name;
                            FileHolder dirHolder = new FileHolder(new File(parentPath));
                            activity.openDirectory(dirHolder);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(DirSelectActivity.TAG, e.toString());
                    }
                    ToastUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.createfolder_error));

                } else {
                    ToastUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.createfolder_exist));
                }
            } else {
                ToastUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.createfolder_error));
            }

        } else {
            String name = nameSource.getText();
            boolean hasPathSeparator = name.contains("/");
            if (!hasPathSeparator) {
                boolean isExist = false;
                // The clash check covers only names already loaded in activity.items and uses an
                // exact, case-sensitive match.
                for (FileHolder fileHolder : activity.items) {
                    if (fileHolder.fileName.equals(name)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    // The task is built with the client's own activity and listener, not with this
                    // dialog's activity.
                    activity.showProgress(true);
                    ApiClient apiClient = activity.apiClient;
                    FileHolder folderHolder = new FileHolder(parentPath + "/" + name);
                    new ApiClient.CreateFolderTask(apiClient.activity, folderHolder, apiClient.listener).execute();
                } else {
                    ToastUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.createfolder_exist));
                }
            } else {
                ToastUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.createfolder_error));
            }
        }
    }
}
