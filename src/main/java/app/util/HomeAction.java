/*
 * Handles the home screen's actions. Ids 0 to 3 open the nodes, plans, redeem and profile screens
 * through go with false. Any other id reloads the home data with an ActivityDataLoader task whose
 * result goes to UiUpdater code 0.
 */
package app.util;

import com.dalmelin.app.ui.ActivityDataLoader;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.RedeemActivity;
import com.dalmelin.app.ui.UiUpdater;

public final class HomeAction implements Runnable {
    public final byte id;
    public final HomeActivity activity;

    public HomeAction(HomeActivity activity, byte id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                activity.go(NodesActivity.class, false);
                return;
            case 1:
                activity.go(PlansActivity.class, false);
                return;
            case 2:
                activity.go(RedeemActivity.class, false);
                return;
            case 3:
                activity.go(ProfileActivity.class, false);
                return;
            default:
                // Every id above 3 lands here, so a new screen id needs its own case above this
                // one.
                activity.task(new ActivityDataLoader(activity, (byte) 0), new UiUpdater(activity, (byte) 0));
        }
    }
}
