/*
 * Handles a dialog button for a target that depends on id. Id 0 finishes the
 * ForgotPasswordActivity. Id 1 starts a ProfileCallable task handled by ProfileResultHandler code
 * 2. Id 2 finishes the activity's task stack and ends the process. Any other id runs the
 * SplashRunnable target, if there is one.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmelin.app.ui.ForgotPasswordActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.ProfileCallable;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final byte id;
    public final Object target;

    public DialogActionListener(Object target, byte id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                ((ForgotPasswordActivity) target).finish();
                return;
            case 1:
                final ProfileActivity act = (ProfileActivity) target;
                act.task(new ProfileCallable(act, (byte) 3), new ProfileResultHandler(act, (byte) 2));
                return;
            case 2:
                final Activity a = (Activity) target;
                a.finishAffinity();
                // Killing its own process after finishAffinity ends the app outright instead of
                // leaving it cached.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            default:
                final SplashRunnable run = (SplashRunnable) target;
                // For this branch the target may be null; the click then does nothing more.
                if (run != null) {
                    run.run();
                }
        }
    }
}
