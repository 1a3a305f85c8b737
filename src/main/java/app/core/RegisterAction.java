/*
 * Runs one registration-screen action chosen by the action byte: 0 shows the terms and privacy
 * text, 1 validates the form and submits a background account task, and any other value closes the
 * screen.
 */
package app.core;

import com.dalmelin.app.ui.AccountActionCallable;
import com.dalmelin.app.ui.RegisterActivity;

import app.util.ActionConsumer;
import app.util.AuroraHelper;

public final class RegisterAction implements Runnable
{
    public RegisterAction(RegisterActivity activity, byte action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final byte action;

    public final RegisterActivity activity;

    @Override
    public void run()
    {
        String message;
        byte action = this.action;
        RegisterActivity activity = this.activity;
        switch (action) {
            case 0:
                AuroraHelper.showAlert(activity, "服务条款与隐私说明", "仅在当地法律许可范围内使用本服务，禁止违法活动。套餐价格和期限以付款前页面为准；自动续费可在个人中心取消，取消后保留已付费周期结束。我们为鉴权和履约处理邮箱、设备公钥、订单及连接状态；设备私钥保存在本机加密存储，不上传。支付由收银台服务商处理，本应用不保存银行卡资料。请妥善保护账号；如需账户支持、删除数据或处理争议，请通过部署站点的运营方联系渠道申请。");
                return;
            case 1:
                RegisterActivity registerActivity = activity;
                String email = registerActivity.emailInput.getText().toString().trim();
                String password = registerActivity.passwordInput.getText().toString();
                // The code comes from the shared email-code helper's field and is trimmed like the
                // email, while the password is not trimmed.
                String code = registerActivity.emailCodeHelper.codeField.getText().toString().trim();
                // Checks run in a fixed order and only the first failure is shown: email, then
                // 6-digit code, password strength, confirmation match and terms consent. For
                // example, a valid email with code 12345 reports the code error even if the
                // passwords also differ.
                if (!AuroraHelper.isValidEmail(email)) {
                    message = "请输入有效邮箱";
                } else if (code == null || !code.matches("[0-9]{6}")) {
                    message = "请输入 6 位数字验证码";
                } else if (!AuroraHelper.isStrongPassword(password)) {
                    message = "密码需为 8–72 位且包含字母和数字";
                } else if (!password.equals(registerActivity.confirmPasswordInput.getText().toString())) {
                    message = "两次输入的密码不一致";
                } else {
                    // The task starts only when every earlier check has passed and the terms box
                    // is checked.
                    if (registerActivity.termsCheckBox.isChecked()) {
                        registerActivity.task(new AccountActionCallable(registerActivity, email, password, code, (byte) 1), new ActionConsumer(registerActivity, (byte) 3));
                        return;
                    }
                    message = "请先阅读并同意服务条款和隐私说明";
                }
                registerActivity.showError(message);
                return;
            default:
                activity.finish();
                return;
        }
    }
}
