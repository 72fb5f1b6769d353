/*
 * Creates a folder under parentPath, named by the dialog's text input when the button is pressed,
 * and reacts to the code that StorageFileUtils.createDirectory returns.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import app.model.FileHolder;
import app.storage.StorageFileUtils;
import app.storage.ToastUtils;
import app.ui.dialog2.TextInputView;
import com.brisazo.dsfile.R;
import com.brisazo.dsfile.ui.fragment.LocalFragment;

import java.io.File;

public class LocalCreateFolderListener implements DialogInterface.OnClickListener {

    final LocalFragment fragment;
    final TextInputView nameInput;
    final String parentPath;

    public LocalCreateFolderListener(LocalFragment fragment, TextInputView nameInput, String parentPath) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.parentPath = parentPath;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String name = this.nameInput.getText();
        // A name containing "/" such as "a/b" would reach into a nested path, so it is rejected
        // with a toast before storage is touched.
        if (name.contains("/")) {
            ToastUtils.showCenteredToast(this.fragment.activity, this.fragment.getString(R.string.createfolder_error));
            return;
        }
        File newDir = new File(this.parentPath + "/" + name);
        int result = StorageFileUtils.createDirectory(this.fragment.activity, newDir);
        // Result 1 or 4 stores the name in pendingName and lists the parent again; -4 asks for
        // folder access, -5 shows the createfolder_exist message, and any other code does nothing
        // visible.
        if ((result == 1) || (result == 4)) {
            this.fragment.pendingName = name;
            LocalFragment.listDirectory(this.fragment, new FileHolder(new File(this.parentPath)));
        } else if (result == -4) {
            StorageFileUtils.requestFolderAccess(this.fragment.getActivity());
        } else if (result == -5) {
            ToastUtils.showCenteredToast(this.fragment.activity, this.fragment.getString(R.string.createfolder_exist));
        }
    }
}
