package app.util;

import com.dalmelin.app.ui.FetchTask;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;

// Runs one of the plans screen actions, chosen by the action code.
public final class PlansActionRunnable implements Runnable {

    public PlansActionRunnable(PlansActivity paramPlansActivity, byte paramByte) {
        _action = paramByte;
        _activity = paramPlansActivity;
    }

    @Override
    public final void run() {
        // Code 0 opens ProfileActivity. Code 1 runs FetchTask with value 0, and every other code
        // runs it with value 1. Each FetchTask is paired with a FetchCallback that gets the
        // same value.
        switch (_action) {
            case 0: {
                _activity.go(ProfileActivity.class, false);
                return;
            }
            case 1: {
                byte i = 0;
                _activity.task(new FetchTask(_activity, i), new FetchCallback(_activity, i));
                return;
            }
            default: {
                byte i = 1;
                _activity.task(new FetchTask(_activity, i), new FetchCallback(_activity, i));
                return;
            }
        }
    }

    private final byte _action;
    private final PlansActivity _activity;

}
