/*
 * Turns a created Order into a launch of PaymentActivity, copying the order number, checkout URL,
 * expiry and amount into intent extras. Where the order has no amount, currency or plan code, the
 * values from the PlanInfo chosen in PlansActivity are used instead. The payment provider is
 * passed through unchanged.
 */
package app.util;

import android.content.Intent;

import app.core.ResultCallback;

import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;

public final class PaymentIntentConsumer implements ResultCallback {
    public final PlansActivity activity;
    public final PlanInfo plan;
    public final String provider;

    public PaymentIntentConsumer(PlansActivity activity, PlanInfo plan, String provider) {
        this.activity = activity;
        this.plan = plan;
        this.provider = provider;
    }

    @Override
    public void accept(Object result) {
        Order order = (Order) result;
        Intent intent = new Intent(activity, PaymentActivity.class);
        String orderNo = order.orderNo;
        String planCode = order.planCode;
        String currency = order.currency;
        intent.putExtra("order_no", orderNo);
        intent.putExtra("url", order.checkoutUrl);
        intent.putExtra("expires_at", order.expiresAt);
        // An amount of zero or below counts as missing, so an order amount of 0 sends the plan's
        // amountCents instead.
        intent.putExtra("amount_cents",
                order.amountCents > 0 ? order.amountCents : plan.amountCents);
        // currency and planCode must be non-null, since only an empty string switches to the
        // plan's value.
        intent.putExtra("currency", currency.isEmpty() ? plan.currency : currency);
        intent.putExtra("plan_name", plan.name);
        intent.putExtra("plan_code", planCode.isEmpty() ? plan.code : planCode);
        intent.putExtra("payment_provider", provider);
        activity.startActivity(intent);
    }
}
