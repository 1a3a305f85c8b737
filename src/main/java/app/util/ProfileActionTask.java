/*
 * Runs one profile-screen action picked by a byte code. Some codes act at once: reloading the
 * account, opening the channel link, or moving to the nodes, plans or redeem screens. Others show
 * a confirmation dialog whose positive button hands off to a listener object carrying its own byte
 * code. Code 7 starts background work through the activity, and that work's result goes to
 * ProfileResultHandler.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.ProfileCallable;
import com.dalmelin.app.ui.ProfileDialogListener;
import com.dalmelin.app.ui.RedeemActivity;

public final class ProfileActionTask implements Runnable {

    // 2 log out
    public final byte action;
    public final ProfileActivity activity;

    /**
     * Only stores the values; nothing runs until run() is called.
     */
    public ProfileActionTask(ProfileActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        final var activity = this.activity;
        // Codes 0 to 7 are matched explicitly, and every other value, negatives included, falls to
        // the reset-key dialog in the default branch.
        switch (action) {
            case 0 -> activity.loadAccount();
            case 1 -> {
                try {
                    // If no installed app handles ACTION_VIEW for this link, startActivity throws,
                    // and the catch shows the link in an alert so the user can copy it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/join")));
                } catch (Exception e) {
                    AuroraHelper.showAlert(activity, "Telegram 官方频道", "https://channel.example/join\n\n未找到可打开链接的应用，请复制链接到浏览器访问。");
                }
            }
            // A null negative listener just dismisses the dialog, so only the positive button does
            // anything, through ProfileDialogListener code 1.
            case 2 -> new AlertDialog.Builder(activity)
                    .setTitle("退出登录？")
                    .setMessage("将断开 VPN 并清除本机登录凭据。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("退出", new ProfileDialogListener(activity, (byte) 1))
                    .show();
            case 3 -> {
                activity.go(NodesActivity.class, false);
            }
            case 4 -> {
                activity.go(PlansActivity.class, false);
            }
            case 5 -> {
                activity.go(RedeemActivity.class, false);
            }
            // Unlike the log-out and reset dialogs, this confirmation goes to DialogActionListener
            // rather than ProfileDialogListener.
            case 6 -> new AlertDialog.Builder(activity)
                    .setTitle("取消自动续费？")
                    .setMessage("取消后不再自动扣费，已付费权益保留至当前周期结束。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("确认取消", new DialogActionListener(activity, (byte) 1))
                    .show();
            // The callable and the result handler both use code 0, and handler code 0 opens
            // PaymentActivity with the returned portal_url.
            case 7 -> activity.task(new ProfileCallable(activity, (byte) 0), new ProfileResultHandler(activity, (byte) 0));
            default -> new AlertDialog.Builder(activity)
                    .setTitle("重置隧道密钥？")
                    .setMessage("下次连接将生成新的密钥，需先断开当前连接。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("重置", new ProfileDialogListener(activity, (byte) 0))
                    .show();
        }
    }
}
