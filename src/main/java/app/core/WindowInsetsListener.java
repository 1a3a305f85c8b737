/*
 * Turns system window insets into view padding through BaseActivity and returns the insets
 * unconsumed for further handling.
 */
package app.core;

import android.view.View;
import android.view.WindowInsets;

import com.dalmelin.app.ui.BaseActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        BaseActivity.applyInsetsPadding(view, insets);
        return insets;
    }
}
