/*
 * Runs the follow-up after a background action succeeds, picked by id. After a password reset it
 * clears the fields and shows a dialog whose only button closes the screen. After login or
 * registration it clears the password fields and goes to HomeActivity. After a redeem it shows the
 * plan name and new expiry from the result map. Any other id reads the result as the splash
 * check's Boolean and routes to HomeActivity or LoginActivity.
 */
package app.util;

import android.app.AlertDialog;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.ForgotPasswordActivity;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.RedeemActivity;
import com.dalmelin.app.ui.RegisterActivity;
import com.dalmelin.app.ui.SplashActivity;

import app.core.ResultCallback;

public final class ActionConsumer implements ResultCallback {
    /**
     * Each id expects the activity to be the type its branch casts to; any id above 3 expects a
     * SplashActivity.
     */
    public final byte id;
    public final BaseActivity activity;

    public ActionConsumer(BaseActivity activity, byte id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void accept(Object result) {
        switch (id) {
            case 0:
                final ForgotPasswordActivity reg = (ForgotPasswordActivity) activity;
                // The entered passwords are cleared before the dialog appears, so they don't stay
                // in the input widgets.
                reg.newPasswordInput.setText("");
                reg.confirmPasswordInput.setText("");
                // The dialog can't be cancelled, so the user must press its button, which runs
                // DialogActionListener case 0 and finishes the screen.
                new android.app.AlertDialog.Builder(reg).setTitle("密码已重置").
                        setMessage("密码已重置，请用新密码登录").setPositiveButton("返回登录", new DialogActionListener(reg, (byte) 0)).setCancelable(false).show();
                return;
            case 1:
                final LoginActivity login = (LoginActivity) activity;
                login.passwordInput.setText("");
                login.go(HomeActivity.class, true);
                return;
            case 2:
                final RedeemActivity rda = (RedeemActivity) activity;
                java.util.Map<String, Object> r = (java.util.Map<String, Object>) result;
                // Missing keys fall back to a default plan label and to expiry 0, which goes to
                // formatDateTime unchanged.
                String plan = Json.optString(r, "plan_name", "套餐");
                long exp = Json.optLong(r, "expires_at", 0);
                new AlertDialog.Builder(rda).setTitle("兑换成功").setMessage("已延长套餐：" + plan + "\n到期时间：" + AuroraHelper.formatDateTime(exp)).
                        setPositiveButton("完成", new RedeemDialogListener(rda, (byte) 0)).setNegativeButton("再兑一个", new RedeemDialogListener(rda, (byte) 1)).show();
                return;
            case 3:
                final RegisterActivity reb = (RegisterActivity) activity;
                reb.passwordInput.setText("");
                reb.confirmPasswordInput.setText("");
                reb.go(HomeActivity.class, true);
                return;
            default:
                final SplashActivity splash = (SplashActivity) activity;
                // A null result would throw here when unboxed, so the splash producer must deliver
                // TRUE or FALSE.
                Boolean ok = (Boolean) result;
                splash.go(ok ? HomeActivity.class : LoginActivity.class, true);
        }
    }
}
