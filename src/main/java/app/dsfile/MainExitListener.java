/*
 * Dialog handler that dismisses the dialog and then ends the process with exit status 0.
 */
package app.dsfile;

import android.content.DialogInterface;

import com.brisazo.dsfile.MainActivity;

public class MainExitListener implements DialogInterface.OnClickListener {

    public MainExitListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);
    }
}
