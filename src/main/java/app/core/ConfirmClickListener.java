/*
 * Handles a dialog button click by running the action picked by a byte code fixed at construction,
 * casting the stored target to the type that code expects; the clicked button index is ignored.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Process;

import com.dalmelin.app.ui.ForgotPasswordActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.ProfileCallable;

import app.util.SplashRunnable;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final Object target;
    public ConfirmClickListener(Object target, byte action) {
        this.action = action;
        this.target = target;
    }
    @Override
    public final void onClick(DialogInterface ignored, int index) {
        // The target has to match the code, or the cast throws ClassCastException: code 0 needs a
        // ForgotPasswordActivity, 1 a ProfileActivity and 2 any Activity.
        switch (this.action) {
            case 0:
                ForgotPasswordActivity activity = (ForgotPasswordActivity) this.target;
                activity.finish();
                break;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) this.target;
                profileActivity.task(new ProfileCallable(profileActivity, (byte) 3), new ProfileResultHandler(profileActivity, (byte) 2));
                break;
            case 2:
                ((Activity) this.target).finishAffinity();
                // After finishAffinity ends this activity and those below it in the task, the
                // app's own process is killed.
                Process.killProcess(Process.myPid());
                break;
            default:
                // Any other code treats the target as a SplashRunnable. A null target makes the click
                // do nothing.
                SplashRunnable task = (SplashRunnable) this.target;
                if (task != null) {
                    task.run();
                }
                break;
        }
    }
}
