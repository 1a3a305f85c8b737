/*
 * Delivers a background task's outcome on the UI thread: the first constructor carries a result
 * (mode 0), the second an exception (mode 1). Both paths do nothing once the activity is finishing
 * or destroyed. Otherwise they clear taskRunning and hide the progress view before handing over. A
 * RuntimeException thrown by the result callback is shown as a data-format error.
 */
package com.dalmelin.app.ui;

import android.view.View;

import app.util.ApiException;
import app.util.AuroraHelper;
import app.core.ResultCallback;

public final class UiCallbackRunnable implements Runnable {
    public final byte mode;
    public final BaseActivity activity;
    public final Object value;
    public final ResultCallback callback;

    public UiCallbackRunnable(BaseActivity baseActivity, ResultCallback resultCallback,
                       Object serverObject) {
        mode = 0;
        activity = baseActivity; callback = resultCallback; value = serverObject;
    }

    public UiCallbackRunnable(BaseActivity baseActivity, Exception input,
                       ResultCallback resultCallback) {
        mode = 1;
        activity = baseActivity; value = input; callback = resultCallback;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                final BaseActivity activity = this.activity;
                final ResultCallback callback = this.callback;
                final Object value = this.value;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.taskRunning = false; activity.progress.setVisibility(View.GONE);
                try { callback.accept(value); }
                catch (RuntimeException bug) { activity.showError("服务端数据格式异常，请刷新或更新应用"); }
                break;
            }

            default: {
                final BaseActivity activity = this.activity;
                final Throwable error = (Exception) this.value;
                final ResultCallback callback = this.callback;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.taskRunning = false; activity.progress.setVisibility(View.GONE);
                // A recorded app error message takes priority over this request's error and
                // triggers the integrity check instead.
                if (activity.app.errorMessage != null) {
                    AuroraHelper.checkAppIntegrity(activity); return;
                }
                if (error instanceof ApiException) {
                    String code = ((ApiException) error).code;
                    // These three codes end the session: the tunnel is disconnected, logout runs
                    // on the executor through ActivityTaskRunnable mode 0, and the login screen
                    // replaces this one.
                    if (code.equals("UNAUTHORIZED") || code.equals("REFRESH_INVALID")
                            || code.equals("DEVICE_REVOKED")) {
                        activity.showError(error.getMessage());
                        activity.app.tunnelManager.disconnect("登录已失效");
                        activity.app.executor.execute(new ActivityTaskRunnable(
                                activity, (byte)0)); activity.go(LoginActivity.class,true);
                        return;
                    }
                }
                String message = "网络或安全校验失败，请检查网络与服务配置后重试";
                // With a callback, the callback handles the exception, and only if it throws is a
                // generic retry message shown; without one, an ApiException's own message replaces
                // the default network message.
                if (callback != null) {
                    try { callback.accept(error); return; }
                    catch (RuntimeException ignore) { message = "请求失败，请稍后重试"; }
                } else if (error instanceof ApiException) {
                    message = error.getMessage();
                }
                activity.showError(message);
            }
        }
    }
}
