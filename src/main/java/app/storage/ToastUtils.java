/*
 * Shows a short toast whose text is centered by wrapping the message in a SpannableString that
 * carries a center AlignmentSpan.
 */
package app.storage;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

public class ToastUtils {

	// Toastのテキストを中央揃えにして表示する
	public static void showCenteredToast(Context context, String message) {
		SpannableString spannableString = new SpannableString(message);
		spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
			0, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Toast.makeText(context, spannableString, Toast.LENGTH_SHORT).show();
	}
}
