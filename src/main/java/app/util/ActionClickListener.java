/*
 * Sends a dialog click to one of three actions, chosen by id. Id 0 starts an EntitlementLoader
 * task on NodesActivity for the PlanNode in value, with NodeSwitchCallback as its handler. Id 1
 * treats value as a list of Order and uses the tapped index to pick one; if the order is still
 * pending and not expired, it opens PaymentActivity with the order's fields. Every other id starts
 * a ServerCallable on ProfileActivity with the String in value, handled by ProfileResultHandler
 * code 4. The activity and value casts must match the id, or the click throws ClassCastException.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.NodeSwitchCallback;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.EntitlementLoader;
import com.dalmelin.app.ui.ServerCallable;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick. Only 0 and 1 have their own cases, so any other value needs a
     * ProfileActivity and a String value.
     */
    public final byte id;
    public final BaseActivity activity;
    public final Object value;

    public ActionClickListener(BaseActivity activity, Object value, byte id) {
        this.id = id;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (id) {
            case 0:
                final NodesActivity act = (NodesActivity) activity;
                final PlanNode node = (PlanNode) value;
                act.task(new EntitlementLoader(act, node, true), new NodeSwitchCallback(act, node, true));
                return;
            case 1:
                final Context ctx = (PlansActivity) activity;
                final java.util.ArrayList<Order> orders = (java.util.ArrayList<Order>) value;
                // The which argument is the index of the tapped list row, so this list must be in
                // the same order as the rows the dialog shows.
                Order o = orders.get(which);
                String status = o.status;
                long exp = o.expiresAt;
                // Status is checked before expiry, so an order that has ended and is also past its
                // time reports as ended.
                if (!status.equals("pending")) {
                    AuroraHelper.showToast(ctx, "订单已结束，请刷新订单状态");
                    return;
                }
                else if (exp > 0 && exp <= AuroraHelper.sharedInstance.now()) {
                    AuroraHelper.showToast(ctx, "订单已过期，请重新下单");
                    return;
                }

                // The extras pass the whole order to PaymentActivity by value under these key
                // names.
                Intent pay = new Intent(ctx, PaymentActivity.class);
                pay.putExtra("order_no", o.orderNo).putExtra("url", o.checkoutUrl);
                pay.putExtra("expires_at", exp).putExtra("amount_cents", o.amountCents).putExtra("currency", o.currency);
                pay.putExtra("plan_code", o.planCode).putExtra("payment_provider", o.payProvider).putExtra("order_status", o.status);
                ctx.startActivity(pay);
                return;
            default:
                final ProfileActivity prof = (ProfileActivity) activity;
                final String key = (String) value;
                prof.task(new ServerCallable(prof, key, (byte) 1), new ProfileResultHandler(prof, (byte) 4));
        }
    }
}
