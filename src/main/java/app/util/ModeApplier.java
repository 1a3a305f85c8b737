/*
 * Saves a mode change in the background. It stores the chosen mode as the bypass_cn secret, then
 * posts ServiceTask kind 0 to the UI thread to re-enable the buttons. If any exception is thrown,
 * it posts ModeSaveFailed instead.
 */
package app.util;

import com.dalmelin.app.App;
import com.dalmelin.app.ui.BaseActivity;

public final class ModeApplier implements Runnable {
    public final ConnectionModeView view;
    public final App app;
    public final int mode;
    public final BaseActivity activity;

    public ModeApplier(ConnectionModeView view, App app, int mode, BaseActivity activity) {
        this.view = view;
        this.app = app;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // The stored text is "true" or "false". ModeLoader reads only "false" as mode 2, so
            // mode 2 is stored as "false" and mode 1 as "true".
            app.tokenStore.storeSecret("bypass_cn", Boolean.toString(RouteMode.isBypass(mode)));
            activity.runOnUiThread(new ServiceTask(view, activity, mode, (byte) 0));
        }
        catch (Exception error) {
            activity.runOnUiThread(new ModeSaveFailed(view, activity, (byte) 1));
        }
    }
}
