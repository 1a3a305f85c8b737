/*
 * Receives the Order produced for a chosen plan and opens PaymentActivity with intent extras for
 * the order number, checkout URL, expiry, amount, currency, plan name and code, and payment
 * provider. Order details that are absent are filled from the PlanInfo this callback was created
 * with.
 */
package app.core;

import android.content.Intent;

import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;

import app.util.Order;
import app.util.PlanInfo;

public final class PaymentLauncher implements ResultCallback
{
    public PaymentLauncher(PlansActivity activity, PlanInfo plan, String provider)
    {
        this.activity = activity;
        this.plan = plan;
        this.provider = provider;
    }

    public final PlansActivity activity;

    public final PlanInfo plan;

    /**
     * Passed through unchanged as the payment_provider extra.
     */
    public final String provider;

    @Override
    public void accept(Object order)
    {
        Order result = (Order)order;
        PlansActivity activity = this.activity;
        Intent intent = new Intent(activity, PaymentActivity.class);
        String orderNo = result.orderNo;
        String checkoutUrl = result.checkoutUrl;
        long expiresAt = result.expiresAt;
        long amountCents = result.amountCents;
        PlanInfo plan = this.plan;
        String currency = result.currency;
        String planCode = result.planCode;
        intent.putExtra("order_no", orderNo);
        intent.putExtra("url", checkoutUrl);
        intent.putExtra("expires_at", expiresAt);
        // A non-positive order amount, or an empty currency or plan code, falls back to the
        // selected plan's value. For example, amountCents 0 sends plan.amountCents.
        intent.putExtra("amount_cents", amountCents > 0L ? amountCents : plan.amountCents);
        intent.putExtra("currency", currency.isEmpty() ? plan.currency : currency);
        // The plan name always comes from the selected plan, never from the order.
        intent.putExtra("plan_name", plan.name);
        intent.putExtra("plan_code", planCode.isEmpty() ? plan.code : planCode);
        intent.putExtra("payment_provider", provider);
        // Starts the payment screen on top of the plans screen without finishing it.
        activity.startActivity(intent);
    }
}
