/*
 * Handles clicks by kind: kind 0 runs the target as a Runnable, kind 1 checks an email address and
 * starts a server task for it, and any other kind opens NodesActivity from a HomeActivity target.
 * In kind 1 the task is a ServerCallable of kind 0, and SendCodeCallback objects of kinds 0 and 1
 * are passed as its two further handlers.
 */
package app.core;

import android.view.View;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.EmailCodeCooldown;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.ServerCallable;

import app.util.AuroraHelper;

public final class ClickHandler implements View.OnClickListener {
    public final byte kind;
    public final Object target;

    public ClickHandler(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        final byte kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            default: {
                final BaseActivity homeActivity = (HomeActivity)target;
                homeActivity.go(NodesActivity.class, false);
                return;
            }
            case 0: {
                ((Runnable)target).run();
                return;
            }
            case 1: {
                final EmailCodeCooldown emailCodeCooldown = (EmailCodeCooldown)target;
                final BaseActivity activity = emailCodeCooldown.activity;
                // A click while another task is running is ignored without any message.
                if (!activity.isTaskRunning()) {
                    final String trim = emailCodeCooldown.emailField.getText().toString().trim();
                    if (!AuroraHelper.isValidEmail(trim)) {
                        activity.showError("\u8bf7\u8f93\u5165\u6709\u6548\u90ae\u7bb1");
                    }
                    else {
                        // The send button is disabled before the task starts so a second tap can't
                        // start another request, and nothing in this method enables it again.
                        emailCodeCooldown.sendButton.setEnabled(false);
                        activity.task(new ServerCallable(emailCodeCooldown, trim, (byte)0), new SendCodeCallback(emailCodeCooldown, (byte)0), new SendCodeCallback(emailCodeCooldown, (byte)1));
                    }
                }
                return;
            }
        }
    }
}
