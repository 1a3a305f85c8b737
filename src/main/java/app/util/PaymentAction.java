/*
 * Handles the payment screen's actions. Ids 0 to 4 close the screen, open plans, query the payment
 * with false or true, or check the status. Any other id runs the retry after a failed query.
 */
package app.util;

import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;

public final class PaymentAction implements Runnable {
    public final byte id;
    public final PaymentActivity activity;

    public PaymentAction(PaymentActivity activity, byte id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.go(PlansActivity.class, false);
                return;
            case 2:
                activity.queryPayment(false);
                return;
            case 3:
                activity.queryPayment(true);
                return;
            case 4:
                activity.checkPaymentStatus();
                return;
            default:
                // checking is cleared before the lifecycle test, so a later check is not blocked
                // even while the screen is closing.
                activity.checking = false;
                if (activity.finished || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.showError("查询暂时失败，正在重试；请勿重复付款");
                // Retries by posting the activity's timeoutRunnable again after 3000 ms. Meanwhile
                // the message warns the user not to pay twice.
                activity.handler.postDelayed(activity.timeoutRunnable, 3000);
        }
    }
}
