/*
 * Dialog handler that cancels the dialog and then ends the whole process with exit status -1.
 */
package app.dsfile;

import android.content.DialogInterface;

import com.brisazo.dsfile.IntroActivity;

public class IntroExitListener implements DialogInterface.OnClickListener {

    public IntroExitListener(IntroActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        System.exit(-1);
    }
}
