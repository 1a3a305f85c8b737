/*
 * Applies a loaded mode to ConnectionModeView on the UI thread. It does so only if the activity is
 * alive, no newer load or change has started, and no save is running. It then checks the matching
 * button, enables the buttons and shows the current setting.
 */
package app.util;

public final class ModeConfirm implements Runnable {
    public final ConnectionModeView view;
    public final int requested;
    public final int mode;

    public ModeConfirm(ConnectionModeView view, int requested, int mode) {
        this.view = view;
        this.requested = requested;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (view.activity.isDestroyed() || requested != view.generation || view.switching) {
            return;
        }

        // The flag is set around check() so ConnectionModeListener treats the change as made in
        // code and does not start a save.
        view.suppressCallback = true;
        view.modeGroup.check(mode != 2 ? 1 : 2);
        view.suppressCallback = false;
        view.setControlsEnabled(true);
        view.statusText.setText("当前设置：" + RouteMode.describe(mode) + "；修改后下次连接生效");
    }
}
