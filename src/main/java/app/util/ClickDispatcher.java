/*
 * Routes a view click by the type byte. Type 0 runs the payload as a Runnable. Type 1 treats the
 * payload as an EmailCodeCooldown and starts sending a code to the entered address. Any other
 * value opens NodesActivity from a HomeActivity payload. The payload's class must match the type,
 * or the cast throws ClassCastException.
 */
package app.util;

import android.view.View;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.EmailCodeCooldown;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.ServerCallable;

/** Click listener that runs a Runnable, sends an e-mail code or opens the node list. */
public final class ClickDispatcher implements View.OnClickListener {
    public final byte type; // 0=Runnable, 1=sendCode, other=goNodes
    public final Object payload;

    public ClickDispatcher(Object payload, byte type) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                ((Runnable) payload).run();
                break;
            case 1: {
                EmailCodeCooldown c = (EmailCodeCooldown) payload;
                BaseActivity activity = c.activity;
                // Repeated clicks do nothing while the activity already has a task running.
                if (activity.isTaskRunning()) break;
                String email = c.emailField.getText().toString().trim();
                if (!AuroraHelper.isValidEmail(email)) {
                    activity.showError("\u8bf7\u8f93\u5165\u6709\u6548\u90ae\u7bb1");
                    break;
                }
                // The send button is disabled before the task starts so it cannot be pressed
                // again, and both CodeSendCallback instances, typed 0 and 1, receive the same
                // cooldown object.
                c.sendButton.setEnabled(false);
                activity.task(
                        new ServerCallable(c, email, (byte) 0),
                        new CodeSendCallback(c, (byte) 0),
                        new CodeSendCallback(c, (byte) 1));
                break;
            }
            default:
                ((HomeActivity) payload).go(NodesActivity.class, false);
                break;
        }
    }
}
