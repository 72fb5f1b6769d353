/*
 * Builds a single-line text field wrapped in a FrameLayout, ready to serve as a dialog's custom
 * view. getText returns its content with surrounding whitespace trimmed.
 */
package app.ui.dialog2;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brisazo.dsfile.R;

public class TextInputView {

    public final EditText editText;
    public final FrameLayout layout;

    public TextInputView(Context context) {
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMaxLines(1);
        editText.setHint("");

        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled here: it hides the soft keyboard and
                // returns true, which consumes the event. The key-up and all other keys pass
                // through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.text_margin);
        lp.rightMargin = lp.leftMargin;
        // The height is fixed from text_height, which overrides the WRAP_CONTENT given above.
        lp.height = context.getResources().getDimensionPixelSize(R.dimen.text_height);
        editText.setLayoutParams(lp);

        // The FrameLayout parent applies the side margins set in the layout params.
        layout = new FrameLayout(context);
        layout.addView(editText);
    }

    public String getText() {
        // Input "  docs " gives "docs", and input of only spaces gives an empty string.
        return editText.getText().toString().trim();
    }

}
