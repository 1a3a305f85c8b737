/*
 * Builds the plans screen once a session exists. It adds an explanation, three action rows and an
 * empty plansLayout, then starts a FetchTask paired with a FetchCallback. showPaymentChooser
 * offers payment channels for a plan and passes the radio group to PlanDialogClickListener.
 * createOrder runs a RequestTask whose success and error handlers both get the plan and channel.
 */
package com.dalmelin.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import app.util.AuroraHelper;
import app.util.FetchCallback;
import app.util.PaymentIntentConsumer;
import app.util.PlanDialogClickListener;
import app.util.PlanInfo;
import app.util.PlansActionRunnable;

public final class PlansActivity extends BaseActivity {
    public LinearLayout plansLayout;
    public LinearLayout loadingView;
    public Button primaryButton;
    public Button secondaryButton;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("选择你的连接时光");
        // Without a session the screen stops here, so plansLayout stays null and no fetch is
        // started.
        if (!requireSession()) return;
        content.addView(AuroraHelper.createTextView(this, "一次性套餐按剩余期限叠加，自动续费按周期生效", 15));
        action("管理自动续费订阅", new PlansActionRunnable(this, (byte) 0));
        action("重新加载套餐", new PlansActionRunnable(this, (byte) 1));
        action("我的订单 / 继续支付", new PlansActionRunnable(this, (byte) 2));
        plansLayout = new LinearLayout(this);
        plansLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(plansLayout);
        task(new FetchTask(this, (byte) 0), new FetchCallback(this, (byte) 0));
    }

    public final void showPaymentChooser(PlanInfo plan) {
        // waffo is always offered and listed first; epay is added only for plans
        // AuroraHelper.isCnyPeriodPlan accepts, so the list holds one or two channels.
        ArrayList<String> channels = new ArrayList<String>();
        channels.add("waffo");
        if (AuroraHelper.isCnyPeriodPlan(plan)) channels.add("epay");
        LinearLayout chooser = new LinearLayout(this);
        chooser.setOrientation(LinearLayout.VERTICAL);
        int padding = AuroraHelper.toPixels(this, 18);
        chooser.setPadding(padding, padding, padding, 0);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < channels.size(); i++) {
            String channel = channels.get(i);
            RadioButton button = new RadioButton(this);
            // RadioGroup needs a unique id on each button to track the checked one; the channel
            // name travels in the tag.
            button.setId(View.generateViewId());
            button.setTag(channel);
            button.setTextColor(0xffe8eef8);
            button.setTextSize(16);
            button.setText("epay".equals(channel)
                    ? "易支付·支付宝（推荐）\n推荐支付宝，跳转支付宝 App/网页支付"
                    : "Waffo Pancake\n微信 / 支付宝 / 银行卡");
            group.addView(button);
            // The first channel, waffo, starts checked, so the group always has a selection when
            // 继续 is pressed.
            if (i == 0) button.setChecked(true);
        }
        chooser.addView(group);
        new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setView(chooser)
                .setNegativeButton("取消", null)
                .setPositiveButton("继续", new PlanDialogClickListener(this, group, plan))
                .create().show();
    }

    public final void createOrder(PlanInfo plan, String channel) {
        // loadingView is hidden only when it has been set; a null field is skipped.
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        task(new RequestTask(this, plan, channel),
                new PaymentIntentConsumer(this, plan, channel), new OrderErrorHandler(this, plan, channel));
    }
}
