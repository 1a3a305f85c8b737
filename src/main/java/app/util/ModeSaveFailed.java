/*
 * Runs on the UI thread when ModeApplier could not store the chosen route mode: it clears the
 * switching flag, shows the failure and enables the radio pair again so the user can retry.
 */
package app.util;

import com.dalmelin.app.ui.BaseActivity;

public final class ModeSaveFailed implements Runnable {
    public final ConnectionModeView view;
    public final BaseActivity activity;
    public final byte kind;

    public ModeSaveFailed(ConnectionModeView view, BaseActivity activity, byte kind) {
        this.view = view;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Cleared before the destroyed check, as ServiceTask does after a successful save.
        view.switching = false;
        if (activity.isDestroyed()) {
            return;
        }
        view.setControlsEnabled(true);
        view.statusText.setText("保存失败，连接模式未更改，请重试");
    }
}
