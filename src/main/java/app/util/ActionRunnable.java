/*
 * Runs one of three UI actions chosen by the type byte given at construction, casting the stored
 * target to the class that action needs. Type 0 refreshes an email-code cooldown, type 1 reloads
 * the node list, and any other value validates a redeem code and submits it as a background task.
 */
package app.util;

import com.dalmelin.app.ui.EmailCodeCooldown;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.RedeemActivity;
import com.dalmelin.app.ui.ServerCallable;

import java.util.Locale;

public final class ActionRunnable implements Runnable {
    public final byte type;
    public final Object target;
    public ActionRunnable(Object obj, byte b) {
        this.type = b; this.target = obj;}

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((EmailCodeCooldown)this.target).refreshCooldown();
                return;
            case 1:
                NodesActivity activity = (NodesActivity)this.target;
                activity.loadNodes();
                return;
            default:
                RedeemActivity redeemActivity = (RedeemActivity)this.target;
                // Normalizes the input so that " ab-12 cd " becomes "AB12CD": it is trimmed,
                // upper-cased with the root locale, then stripped of everything but A-Z and 0-9.
                // The field is then rewritten with this form, so it shows exactly what is
                // submitted.
                String code = redeemActivity.codeInput.getText().toString().trim().toUpperCase(Locale.ROOT)
                        .replaceAll("[^A-Z0-9]", "");
                if (code.length() < 4 || code.length() > 32) {
                    redeemActivity.showError("请输入有效兑换码");
                    return;
                } else {
                    redeemActivity.codeInput.setText(code);
                    redeemActivity.task(new ServerCallable(redeemActivity, code, (byte)2), new ActionConsumer(redeemActivity,
                            (byte)2));
                    return;
                }
        }
    }
}
