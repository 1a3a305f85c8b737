/*
 * Shows what FetchTask loaded, chosen by kind (the kind the task ran with). Kind 0 lists the
 * plans in PlansActivity.plansLayout, one card with a buy button each; a renewing plan also gets
 * the auto-renew consent box, which app.core.ActionClickListener checks before the payment
 * chooser opens. Any other kind shows the account's orders as a dialog list; a tapped row goes to
 * ActionClickListener 1, which continues payment only for a pending, unexpired order.
 */
package app.util;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ResultCallback;

import com.dalmelin.app.ui.PlansActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class FetchCallback implements ResultCallback {
    public final byte kind;
    public final PlansActivity activity;

    public FetchCallback(PlansActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /** Example: 1999 cents in CNY gives "CNY 19.99"; Locale.CHINA keeps '.' as the separator. */
    public static String formatAmount(String currency, long cents) {
        return (currency.isEmpty() ? "" : currency + " ") + String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    @Override
    public void accept(Object result) {
        final PlansActivity activity = this.activity;
        switch (kind) {
            case 0: {
                final ArrayList<PlanInfo> plans = (ArrayList<PlanInfo>) result;
                // A reload replaces the previous cards.
                activity.plansLayout.removeAllViews();
                if (plans.isEmpty()) {
                    activity.plansLayout.addView(AuroraHelper.createTextView(activity, "暂无可购买的套餐", 15));
                    return;
                }
                for (final PlanInfo plan : plans) {
                    LinearLayout card = AuroraHelper.createCardLayout(activity);
                    TextView name = AuroraHelper.createTextView(activity,
                            plan.name + (plan.badge.isEmpty() ? "" : "  · " + plan.badge), 19);
                    name.setTypeface(null, Typeface.BOLD);
                    card.addView(name);
                    card.addView(AuroraHelper.createTextView(activity, "价格：" + plan.formatPrice()
                            + (plan.autoRenew ? "（自动续费）" : ""), 16));
                    for (Object feature : plan.features) {
                        card.addView(AuroraHelper.createTextView(activity, "· " + feature, 14));
                    }
                    Button buy = AuroraHelper.createButton(activity, plan.autoRenew ? "开通自动续费" : "购买");
                    if (plan.autoRenew) {
                        // A renewing plan charges every period, so the chooser opens only after
                        // this box is ticked.
                        CheckBox consent = new CheckBox(activity);
                        consent.setText("我同意按周期自动扣费，可随时在个人中心取消");
                        consent.setTextColor(0xffa4b4cc);
                        card.addView(consent);
                        buy.setOnClickListener(new app.core.ActionClickListener(activity, consent, plan));
                    } else {
                        buy.setOnClickListener(v -> activity.showPaymentChooser(plan));
                    }
                    card.addView(buy);
                    activity.plansLayout.addView(card);
                }
                return;
            }
            default: {
                final ArrayList<Order> orders = (ArrayList<Order>) result;
                if (orders.isEmpty()) {
                    AuroraHelper.showAlert(activity, "我的订单", "暂无订单");
                    return;
                }
                // Rows keep the list's order: ActionClickListener looks the order up by row index.
                String[] rows = new String[orders.size()];
                for (int i = 0; i < rows.length; i++) {
                    Order order = orders.get(i);
                    String status = "pending".equals(order.status) ? "待支付（点按继续支付）"
                            : "paid".equals(order.status) ? "已支付"
                            : "expired".equals(order.status) ? "已过期" : order.status;
                    rows[i] = order.orderNo + "\n" + (order.amountCents > 0
                            ? formatAmount(order.currency, order.amountCents) + " · " : "") + status;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("我的订单")
                        .setItems(rows, new ActionClickListener(activity, orders, (byte) 1))
                        .setNegativeButton("关闭", null)
                        .show();
            }
        }
    }
}
