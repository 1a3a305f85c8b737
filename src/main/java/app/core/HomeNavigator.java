/*
 * Wraps a HomeActivity and a byte code into a Runnable, so this one class serves as the handler
 * for several home-screen actions.
 */
package app.core;

import com.dalmelin.app.ui.ActivityDataLoader;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.UiUpdater;

/**
 * Codes 0, 1 and 2 open the nodes, plans and profile screens. Every other code loads node data and
 * passes the result to a UiUpdater.
 */
public final class HomeNavigator implements Runnable {
    public final byte action;
    public final HomeActivity activity;
    public HomeNavigator(HomeActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Each screen opens through the activity's go helper with the same false flag.
                this.activity.go(NodesActivity.class, false);
                break;
            case 1:
                this.activity.go(PlansActivity.class, false);
                break;
            case 2:
                this.activity.go(ProfileActivity.class, false);
                break;
            default:
                // Code 0 on both ActivityDataLoader and UiUpdater selects their node-data
                // variants; task gets the loader first and the result handler second.
                this.activity.task(new ActivityDataLoader(this.activity, (byte) 0), new UiUpdater(this.activity, (byte) 0));
                break;
        }
    }
}
