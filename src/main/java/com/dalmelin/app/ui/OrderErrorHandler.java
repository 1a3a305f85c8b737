/*
 * Handles a failed order creation on the plans screen by showing an error and a retry panel whose
 * buttons target the same plan. The panel is built once into activity.loadingView and reused,
 * while its texts, listeners and visibility are reset on every failure.
 */
package com.dalmelin.app.ui;

import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ActionClickListener;
import app.core.ActivityClickListener;
import app.core.ResultCallback;
import app.util.ApiException;
import app.util.AuroraHelper;
import app.util.PlanInfo;

public final class OrderErrorHandler implements ResultCallback {
    public final PlansActivity activity;
    public final PlanInfo plan;
    public final String provider;

    public OrderErrorHandler(PlansActivity activity, PlanInfo plan, String provider) {
        this.activity = activity;
        this.plan = plan;
        this.provider = provider;
    }
    @Override
    public final void accept(Object input) {
        Exception exception = (Exception) input;
        PlansActivity activity = this.activity;
    // Only an ApiException's own message is shown; any other exception gets the generic network
    // text. For provider epay, a failure message X reads as the prefix, then X, then a line
    // suggesting a retry or Waffo.
    String message = "网络或安全校验失败，请检查网络后重试"; if (exception instanceof ApiException) message = exception.getMessage(); String provider = this.provider; String display = "创建订单失败："; if ("epay".equals(provider)) display += message + "\n易支付暂不可用时，可重试或切换到 Waffo。"; else display += message; activity.showError(display);
    if (activity.loadingView == null) { LinearLayout layout = new LinearLayout(activity); activity.loadingView = layout; layout.setOrientation(LinearLayout.VERTICAL); activity.content.addView(layout); activity.primaryButton = AuroraHelper.createButton(activity, "重试"); layout.addView(activity.primaryButton); activity.secondaryButton = AuroraHelper.createButton(activity, "改用 Waffo Pancake"); layout.addView(activity.secondaryButton); }
            activity.primaryButton.setText("epay".equals(provider) ? "重试易支付" : "重试 Waffo");
            // The retry listener receives the same plan and provider that failed.
            activity.primaryButton.setOnClickListener(new ActionClickListener(activity, this.plan, provider, (byte) 0));
            // The Waffo button shows only after an epay failure, though its listener is set every
            // time.
            activity.secondaryButton.setVisibility("epay".equals(provider) ? android.view.View.VISIBLE : android.view.View.GONE);
            activity.secondaryButton.setOnClickListener(new ActivityClickListener(activity, this.plan, (byte) 0)); activity.loadingView.setVisibility(android.view.View.VISIBLE); 
    }
}
