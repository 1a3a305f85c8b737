/*
 * Robolectric tests of buying a plan and following its payment. They cover the plan list and
 * pay-method chooser, handing the checkout link to a browser, and polling an order until it is
 * paid or expired. They also cover refusing checkout links off the web host, resuming a pending
 * order from the order list, and switching provider after one fails. setUp gives each test a
 * freshly signed-in account on the api object that Host.setUp returns. Outcomes are read from
 * started intents, the latest AlertDialog and the api's order records.
 */
package com.dalmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    App app;
    ApiStandIn api;

    /**
     * Host.setUp wires the app to the api before initialize, and the account exists on the api
     * before apiClient signs in; the nanoTime suffix gives every test its own address.
     */
    @Before public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
        app.initialize();
        String email = "pay" + System.nanoTime() + "@example.com";
        api.addAccount(email, "Passw0rd1");
        app.apiClient.signIn(email, "Passw0rd1", null, false);
    }

    /**
     * Collects every TextView's text under v in pre-order, so button labels are included; the
     * instanceof check sits in the loop condition, so a plain View adds nothing and ends the walk.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first TextView, buttons included, whose whole text equals label; the loop stops
     * once b is set, so with duplicate labels the earliest in pre-order wins, and null means no
     * match.
     */
    static View button(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) return root;
        View b = null;
        for (int i = 0; b == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            b = button(((ViewGroup) root).getChildAt(i), label);
        return b;
    }

    /** A month-plan order's payment page, with a browser installed; waits for the link to open. */
    PaymentActivity openPayment() throws Exception {
        // The response supplies the order number, checkout URL and expires_at, which is cast to
        // Long below, so that field must arrive as a Long.
        Map<String, Object> order = app.apiClient.postJson("/orders",
                new JSONObject().put("plan_code", "month").put("pay_provider", "waffo"), false);
        String no = (String) order.get("order_no"), url = (String) order.get("checkout_url");
        // Registers a browser for a VIEW intent with the BROWSABLE category on exactly this URL,
        // so the shadow package manager can resolve the link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "org.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        Intent intent = new Intent(app, PaymentActivity.class).putExtra("order_no", no).putExtra("url", url)
                .putExtra("expires_at", (Long) order.get("expires_at"));
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // peek leaves the intent queued; the two flags are awaited too, so no status check or
        // query is still running when the test goes on.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null && !p.checking && !p.querying);
        // getNextStartedActivity removes the browser intent from the queue, so callers can later
        // assert that nothing else was started.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        return p;
    }

    @Test public void plansAreListedAndBuyingOpensPayment() throws Exception {
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        Host.await(() -> plans.plansLayout.getChildCount() == 4);
        List<String> shown = texts(plans.content, new ArrayList<>());
        for (String s : new String[]{"月付套餐", "价格：CNY 18.00", "季付套餐", "价格：CNY 48.00", "年付套餐  · 超值",
                "价格：CNY 168.00", "月付（自动续费）", "价格：CNY 15.00 / 期（自动续费）"})
            assertTrue(s, shown.contains(s));
        // Clicks the first buy button in pre-order; the planCode check below shows it belongs to
        // the month plan.
        button(plans.plansLayout, "购买").performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择支付方式", shadowOf(chooser).getTitle().toString());
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(plans).peekNextStartedActivity() != null);
        Intent next = shadowOf(plans).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        String no = next.getStringExtra("order_no");
        assertEquals("month", api.orders.get(no).planCode);
        assertEquals("https://" + ApiStandIn.WEB_HOST + "/pay/" + no, next.getStringExtra("url"));
    }

    @Test public void paymentWaitsUntilPaidThenOffersHome() throws Exception {
        PaymentActivity p = openPayment();
        button(p.content, "刷新状态").performClick();
        Host.await(() -> !p.checking);
        assertEquals("状态：等待支付", p.statusView.getText().toString());
        api.markPaid(p.orderNo);
        button(p.content, "刷新状态").performClick();
        Host.await(() -> p.finished);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("返回首页并刷新权益", done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work queued by the click has run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void expiredOrderSaysExpired() throws Exception {
        PaymentActivity p = openPayment();
        api.expireOrder(p.orderNo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1.5 s query spacing
        // Reopening the browser must surface the expiry instead: the page finishes with the
        // expired title, and since openPayment consumed the first intent, the null check proves no
        // new one started.
        button(p.content, "打开浏览器支付").performClick();
        Host.await(() -> p.finished);
        assertEquals("订单已过期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void checkoutLinksOutsideWebHostsAreRefused() throws Exception {
        Intent intent = new Intent(app, PaymentActivity.class).putExtra("url", "https://pay.evil.example/x");
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.finished);
        assertNull(shadowOf(app).getNextStartedActivity());
        String web = "https://" + ApiStandIn.WEB_HOST;
        // The accepted form is https on exactly WEB_HOST with no port and no user info. Each
        // rejected case breaks one of these: plain http, the host as a prefix of a longer host, a
        // user@ prefix, or port 8443.
        assertTrue(p.isTrustedUrl(web + "/pay/AO1"));
        for (String bad : new String[]{"http://" + ApiStandIn.WEB_HOST + "/pay/AO1", web + ".evil.example/pay",
                "https://user@" + ApiStandIn.WEB_HOST + "/pay", web + ":8443/pay"})
            assertFalse(bad, p.isTrustedUrl(bad));
    }

    @Test public void myOrdersContinuesThePendingOrder() throws Exception {
        // One month order is marked paid and one quarter order stays pending, so the list must
        // show both states with their prices.
        String paid = (String) app.apiClient.postJson("/orders",
                new JSONObject().put("plan_code", "month").put("pay_provider", "waffo"), false).get("order_no");
        api.markPaid(paid);
        String pending = (String) app.apiClient.postJson("/orders",
                new JSONObject().put("plan_code", "quarter").put("pay_provider", "waffo"), false).get("order_no");
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        Host.await(() -> !plans.isTaskRunning());
        button(plans.content, "我的订单 / 继续支付").performClick();
        Host.await(() -> !plans.isTaskRunning() && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("我的订单", list.getTitle().toString());
        List<String> rows = new ArrayList<>();
        for (CharSequence row : list.getItems()) rows.add(row.toString());
        assertTrue(rows.toString(), rows.contains(paid + "\nCNY 18.00 · 已支付"));
        int row = rows.indexOf(pending + "\nCNY 48.00 · 待支付（点按继续支付）");
        assertTrue(rows.toString(), row >= 0);
        list.clickOnItem(row);
        Intent next = shadowOf(plans).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pending, next.getStringExtra("order_no"));
        assertEquals("https://" + ApiStandIn.WEB_HOST + "/pay/" + pending, next.getStringExtra("url"));
        // getLongExtra falls back to 0, so a missing extra fails unless the record's expiresAt is
        // 0 too.
        assertEquals(api.orders.get(pending).expiresAt, next.getLongExtra("expires_at", 0));
    }
    @Test public void failedEpayOrderOffersWaffo() throws Exception {
        // Turns the "epay" provider off on the api; finally turns it back on for later tests.
        api.epayAvailable = false;
        try {
            PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
            Host.await(() -> plans.plansLayout.getChildCount() == 4);
            button(plans.plansLayout, "购买").performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            ((android.widget.RadioButton) shadowOf(chooser).getView().findViewWithTag("epay")).setChecked(true);
            // The radio button tagged "epay" in the chooser's view was checked first, so
            // confirming orders through that provider.
            chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until secondaryButton exists and no task runs, then expects the latest dialog
            // to suggest retrying or switching to "waffo".
            Host.await(() -> plans.secondaryButton != null && !plans.isTaskRunning());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("易支付暂不可用时，可重试或切换到 Waffo。"));
            assertEquals(View.VISIBLE, plans.secondaryButton.getVisibility());
            // Clicking the secondary button starts the next screen with payment_provider set to
            // "waffo".
            plans.secondaryButton.performClick();
            Host.await(() -> shadowOf(plans).peekNextStartedActivity() != null);
            assertEquals("waffo", shadowOf(plans).getNextStartedActivity().getStringExtra("payment_provider"));
        } finally {
            api.epayAvailable = true;
        }
    }
}
