/*
 * Runs one of three registration-screen actions chosen by the type byte. Type 0 shows the terms
 * and privacy text in an alert, type 1 validates the form and submits it as a background task, and
 * any other value finishes the activity. Validation stops at the first failed check and shows that
 * check's message. The checks run in this order: email, six-digit code, password strength,
 * matching confirmation, and the terms box.
 */
package app.util;

import android.app.Activity;

import com.dalmelin.app.ui.AccountActionCallable;
import com.dalmelin.app.ui.RegisterActivity;

public final class RegisterAction implements Runnable {
    public final byte type;
    public final RegisterActivity activity;
    public RegisterAction(RegisterActivity a, byte b) {
        this.type = b; this.activity = a;}

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                Activity context = this.activity;
                AuroraHelper.showAlert(context, "服务条款与隐私说明", "仅在当地法律许可范围内使用本服务，禁止违法活动。套餐价格和期限以付款前页面为准；自动续费可在个人中心取消，取消后保留已付费周期结束。我们为鉴权和履约处理邮箱、设备公钥、订单及连接状态；设备私钥保存在本机加密存储，不上传。支付由收银台服务商处理，本应用不保存银行卡资料。请妥善保护账号；如需账户支持、删除数据或处理争议，请通过部署站点的运营方联系渠道申请。");
                return;
            }
            case 1: {
                RegisterActivity activity = this.activity;
                String email = activity.emailInput.getText().toString().trim();
                // Unlike the email and the code, the password is read untrimmed, and the
                // confirmation is compared against it exactly as typed.
                String password = activity.passwordInput.getText().toString();
                String emailCode = activity.emailCodeHelper.codeField.getText().toString().trim();
                if (!AuroraHelper.isValidEmail(email)) {
                    activity.showError("请输入有效邮箱");
                    return;
                }
                // The code must be exactly six ASCII digits after trimming: "012345" passes, while
                // "12345" and "12 345" fail.
                if (emailCode == null || !emailCode.matches("[0-9]{6}")) {
                    activity.showError("请输入 6 位数字验证码");
                    return;
                }
                if (!AuroraHelper.isStrongPassword(password)) {
                    activity.showError("密码需为 8–72 位且包含字母和数字");
                    return;
                }
                if (!password.equals(activity.confirmPasswordInput.getText().toString())) {
                    activity.showError("两次输入的密码不一致");
                    return;
                } else if (!activity.termsCheckBox.isChecked()) {
                    activity.showError("请先阅读并同意服务条款和隐私说明");
                    return;
                } else {
                    // Only input that passed every check reaches the task, carrying the email,
                    // password and code exactly as read above.
                    activity.task(new AccountActionCallable(activity, email, password, emailCode, (byte)1), new ActionConsumer(activity, (byte)3));
                    return;
                }
            }
            default: {
                this.activity.finish();
                return;
            }
        }
    }
}
