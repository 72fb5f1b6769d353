/*
 * Key listener for an input field that hides the soft keyboard when Enter is pressed.
 */
package app.dsfile;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brisazo.dsfile.LoginActivity;

public class EnterKeyListener implements View.OnKeyListener {

    public final LoginActivity activity;
    public final EditText inputField;

    public EnterKeyListener(LoginActivity activity, EditText inputField) {
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so one press hides the keyboard once and not on both down
        // and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    activity.hideKeyboard(inputField);
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the field still receives Enter.
        return false;
    }
}
