/*
 * Keeps a HomeActivity panel in step with a switch: the checked state is saved in panelVisible,
 * and the panel is shown when on and removed from layout with GONE when off.
 */
package app.core;

import android.view.View;
import android.widget.CompoundButton;

import com.dalmelin.app.ui.HomeActivity;

public final class HomeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final HomeActivity activity;
    public HomeSwitchListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton ignored, boolean connected) {
        HomeActivity activity = this.activity;
        activity.panelVisible = connected;
        activity.panel.setVisibility(connected ? View.VISIBLE : View.GONE);
    }
}
