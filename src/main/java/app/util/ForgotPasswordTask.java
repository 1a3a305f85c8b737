/*
 * Runs the reset-password screen's actions. Id 0 checks the email, the code and the new password,
 * and if all pass it starts an AccountActionCallable task whose success goes to ActionConsumer
 * case 0. Any other id closes the screen.
 */
package app.util;

import com.dalmelin.app.ui.AccountActionCallable;
import com.dalmelin.app.ui.ForgotPasswordActivity;

public final class ForgotPasswordTask implements Runnable {
    public final byte id;
    public final ForgotPasswordActivity activity;

    public ForgotPasswordTask(ForgotPasswordActivity activity, byte id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                final String mail = activity.emailInput.getText().toString().trim();
                final String otp = activity.resetController.codeField.getText().toString().trim();
                // The new password is not trimmed, so spaces count toward its length and must
                // match the confirm field exactly.
                final String newPass = activity.newPasswordInput.getText().toString();
                // The checks run in order and only the first failure is shown: a bad email hides a
                // weak-password message.
                String error;
                if (!AuroraHelper.isValidEmail(mail)) {
                    error = "请输入有效邮箱";
                }
                else if (otp == null || !otp.matches("[0-9]{6}")) {
                    error = "请输入 6 位数字验证码";
                }
                else if (!AuroraHelper.isStrongPassword(newPass)) {
                    error = "新密码需为 8–72 位且包含字母和数字";
                }
                else if (!newPass.equals(activity.confirmPasswordInput.getText().toString())) {
                    error = "两次输入的新密码不一致";
                }
                else {
                    // Returning here skips showError when the input is valid.
                    activity.task(new AccountActionCallable(activity, mail, otp, newPass, (byte) 0), new ActionConsumer(activity, (byte) 0));
                    return;
                }
                activity.showError(error);
                return;
            default:
                activity.finish();
        }
    }
}
