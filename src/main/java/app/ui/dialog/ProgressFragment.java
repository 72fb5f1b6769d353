/*
 * Builds a bare indeterminate ProgressBar as the fragment's whole view; FileListFragment adds it
 * into the activity's nav host container as a loading overlay.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brisazo.dsfile.R;

public class ProgressFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Density turns dp into pixels; at density 2.75, 50 * 2.75 + 0.5 = 138.0, cast to 138 px,
        // the 0.5 rounding to nearest.
        final float scale = requireContext().getResources().getDisplayMetrics().density;
        // The fragment must be added into a container view, since the container supplies the
        // context.
        final ViewGroup subView = container;
        final Context context = subView.getContext();
        final ProgressBar progressBar = new ProgressBar(context);
        // Only a FrameLayout parent gets the fixed size, centring and tint; any other parent gets
        // the bar with default layout.
        if (subView instanceof FrameLayout) {
            // 50dp spinner centred in the container
            int sizePx = (int) (50.0f * scale + 0.5f);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER));
            // BlendModeColorFilter exists only from API 29 (Q); older versions get the same
            // multiplying tint through PorterDuff MULTIPLY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
                indeterminateDrawable.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary), BlendMode.MODULATE));
            } else {
                Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
        return progressBar;
    }
}
