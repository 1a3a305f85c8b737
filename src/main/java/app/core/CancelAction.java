/*
 * Adapts a SplashRunnable into a dialog cancel listener, running it on every cancel whichever
 * dialog fired.
 */
package app.core;

import android.content.DialogInterface;

import app.util.SplashRunnable;

public final class CancelAction implements DialogInterface.OnCancelListener {
    public final SplashRunnable action;
    public CancelAction(SplashRunnable action) {
        this.action = action;
    }
    @Override
    public final void onCancel(DialogInterface ignored) {
        this.action.run();
    }
}
