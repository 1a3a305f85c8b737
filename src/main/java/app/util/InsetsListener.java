/*
 * Pads the view for window insets through BaseActivity.applyInsetsPadding and returns the same
 * insets unchanged.
 */
package app.util;

import android.view.View;
import android.view.WindowInsets;

import com.dalmelin.app.ui.BaseActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        BaseActivity.applyInsetsPadding(view, insets);
        return insets;
    }
}
