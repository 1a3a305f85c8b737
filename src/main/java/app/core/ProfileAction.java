/*
 * Runs one profile-screen action chosen by the action byte: reloading the account, opening nodes
 * or plans, requesting a payment portal, or showing a confirmation dialog for cancelling
 * auto-renewal, resetting the tunnel key, or logging out.
 */
package app.core;

import android.app.AlertDialog;

import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.ProfileCallable;
import com.dalmelin.app.ui.ProfileDialogListener;

public final class ProfileAction implements Runnable
{
    public ProfileAction(ProfileActivity activity, byte action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final byte action;

    public final ProfileActivity activity;

    @Override
    public void run()
    {
        byte action = this.action;
        ProfileActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.loadAccount();
                return;
            case 1:
                activity.go(NodesActivity.class, false);
                return;
            case 2:
                activity.go(PlansActivity.class, false);
                return;
            case 3:
                // The negative button has no listener, so it only dismisses the dialog; the
                // positive button hands off to ConfirmClickListener.
                new AlertDialog.Builder(activity).setTitle("取消自动续费？").setMessage("取消后不再自动扣费，已付费权益保留至当前周期结束。").setNegativeButton("返回", null).setPositiveButton("确认取消", new ConfirmClickListener(activity, (byte) 1)).show();
                return;
            case 4:
                // The task's result reaches ProfileResultHandler case 0, which opens
                // PaymentActivity with the returned portal_url.
                activity.task(new ProfileCallable(activity, (byte) 0), new ProfileResultHandler(activity, (byte) 0));
                return;
            case 5:
                new AlertDialog.Builder(activity).setTitle("重置隧道密钥？").setMessage("下次连接将生成新的密钥，需先断开当前连接。").setNegativeButton("返回", null).setPositiveButton("重置", new ProfileDialogListener(activity, (byte) 0)).show();
                return;
            default:
                // Any value other than 0 to 5 falls through to the logout dialog.
                new AlertDialog.Builder(activity).setTitle("退出登录？").setMessage("将断开 VPN 并清除本机登录凭据。").setNegativeButton("返回", null).setPositiveButton("退出", new ProfileDialogListener(activity, (byte) 1)).show();
                return;
        }
    }
}
