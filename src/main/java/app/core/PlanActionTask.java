package app.core;

import com.dalmelin.app.ui.FetchTask;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;

import app.util.FetchCallback;

/**
 * Kind 0 opens the profile screen. Any other kind runs FetchTask kind 2 (the orders) as a task,
 * answered by FetchCallback kind 2.
 */
public final class PlanActionTask implements Runnable {
    public final byte kind;
    public final PlansActivity activity;

    public PlanActionTask(PlansActivity plansActivity, byte b) {
        this.kind = b;
        this.activity = plansActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.go(ProfileActivity.class, false);
                return;
            default:
                this.activity.task(new FetchTask(this.activity, (byte)2), new FetchCallback(this.activity, (byte)2));
                return;
        }
    }
}
