/*
 * Checks for an update away from the UI thread: fetches the bootstrap again, reads it with
 * UpdateInfo.fromResponse and posts the result back to the manager's handler, which offers it
 * through showUpdateDialog. Kind 0 is the quiet scheduled check, kind 1 the check the user asked
 * for; kind 2 is the delivery on the UI thread.
 */
package app.util;

import com.dalmelin.app.App;
import com.dalmelin.app.ui.UpdateManager;

public final class UpdateCheckTask implements Runnable {
    public final byte kind;
    public final UpdateManager manager;
    public final UpdateState state;

    /** Starts a check; the manager's updateState becomes this check. */
    public UpdateCheckTask(UpdateManager manager, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.state = new UpdateState(kind == 1);
        manager.updateState = this.state;
    }

    public UpdateCheckTask(UpdateManager manager, UpdateState state, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void run() {
        final UpdateManager manager = this.manager;
        final UpdateState state = this.state;
        switch (kind) {
            case 2: {
                state.done = true;
                if (!manager.isActive()) return;
                UpdateInfo info = state.info;
                if (info == null) {
                    // A scheduled check fails quietly.
                    if (state.manual) manager.activity.showError("检查更新失败，请检查网络后重试");
                    return;
                }
                if (info.hasUpdate || info.requiresUpdate) {
                    manager.showUpdateDialog(info, null);
                } else if (state.manual) {
                    AuroraHelper.showToast(manager.activity, info.hasWarning
                            ? "服务端更新地址或校验信息无效，请稍后重试" : "当前已是最新版本");
                }
                return;
            }
            default: {
                try {
                    App app = manager.app;
                    app.initialize();
                    app.apiClient.fetchBootstrap();
                    state.info = UpdateInfo.fromResponse(app.checker);
                } catch (Exception e) {
                    state.info = null;
                }
                manager.handler.post(new UpdateCheckTask(manager, state, (byte) 2));
            }
        }
    }
}
