/*
 * Runs one login-screen action chosen by the action byte: 0 validates the entered email and
 * password and submits them as a background task, 1 opens registration, and any other value opens
 * password recovery.
 */
package app.core;

import com.dalmelin.app.ui.ForgotPasswordActivity;
import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.LoginOrCreateOrderCallable;
import com.dalmelin.app.ui.RegisterActivity;

import app.util.ActionConsumer;
import app.util.AuroraHelper;

public final class LoginAction implements Runnable
{
    public LoginAction(LoginActivity activity, byte action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final byte action;

    public final LoginActivity activity;

    @Override
    public void run()
    {
        String message;
        byte action = this.action;
        LoginActivity activity = this.activity;
        switch (action) {
            case 0:
                String email = activity.emailInput.getText().toString().trim();
                // The password is taken untrimmed, so surrounding spaces count toward its length.
                String password = activity.passwordInput.getText().toString();
                if (!AuroraHelper.isValidEmail(email)) {
                    message = "请输入有效邮箱";
                } else {
                    // Accepts 8 to 72 characters inclusive; for example, a 7-character password
                    // shows the length error instead of starting the task.
                    if (password.length() >= 8 && password.length() <= 72) {
                        activity.task(new LoginOrCreateOrderCallable(activity, email, password), new ActionConsumer(activity, (byte) 1));
                        return;
                    }
                    message = "请输入 8–72 位密码";
                }
                // Each validation failure shows its message and returns without starting any task.
                activity.showError(message);
                return;
            case 1:
                activity.go(RegisterActivity.class, false);
                return;
            default:
                activity.go(ForgotPasswordActivity.class, false);
                return;
        }
    }
}
