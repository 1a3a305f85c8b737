package app.util;

import com.dalmelin.app.ui.FetchTask;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;

// Runs one of the plans screen actions, chosen by the action code.
public final class PlansActionRunnable implements Runnable {

    public PlansActionRunnable(PlansActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Code 0 opens ProfileActivity. Code 1 runs FetchTask with value 0, and every other code
        // runs it with value 1. Each FetchTask is paired with a FetchCallback that gets the
        // same value.
        switch (action) {
            case 0: {
                activity.go(ProfileActivity.class, false);
                return;
            }
            case 1: {
                activity.task(new FetchTask(activity, (byte) 0), new FetchCallback(activity, (byte) 0));
                return;
            }
            default: {
                activity.task(new FetchTask(activity, (byte) 1), new FetchCallback(activity, (byte) 1));
                return;
            }
        }
    }

    private final byte action;
    private final PlansActivity activity;

}
