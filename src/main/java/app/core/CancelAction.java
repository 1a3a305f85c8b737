package app.core;

import android.content.DialogInterface;

public final class CancelAction implements DialogInterface.OnCancelListener {
    public final SplashTask action;
    public CancelAction(SplashTask action) {
        this.action = action;
    }
    @Override
    public final void onCancel(DialogInterface ignored) {
        // Cancelling the dialog runs the task. A null task throws NullPointerException.
        this.action.run();
    }
}
