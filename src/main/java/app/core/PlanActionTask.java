package app.core;

import com.dalmelin.app.ui.NodeLoadCallable;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;

/**
 * Kind 0 opens the profile screen. Any other kind runs NodeLoadCallable kind 2 as a task, answered
 * by ActionCallback kind 2.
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
                this.activity.task(new NodeLoadCallable(this.activity, (byte)2), new ActionCallback(this.activity, (byte)2));
                return;
        }
    }
}
