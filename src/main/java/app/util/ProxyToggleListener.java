/*
 * Keeps HomeActivity's showTraffic flag and the traffic view's visibility in step with the switch.
 * When unchecked, the view uses GONE so it takes up no layout space.
 */
package app.util;

import android.view.View;
import android.widget.CompoundButton;

import com.dalmelin.app.ui.HomeActivity;

public final class ProxyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final HomeActivity activity;

    public ProxyToggleListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.showTraffic = isChecked;
        activity.trafficView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
