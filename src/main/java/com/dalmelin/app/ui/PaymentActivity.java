/*
 * Runs a hosted checkout: it reads the order from the intent, restores the link, expiry, deadline
 * and browser flag from saved state, and rejects a bad order number or untrusted link. On first
 * creation it builds the order card and buttons, posts the poll runnable and the timeout runnable
 * (the timeout only when there is an order number) to the main-thread handler, and opens the
 * browser once. queryPayment rate-limits taps and checks status and expiry before fetching a fresh
 * link on the executor. checkPaymentStatus runs on each resume until a ten-minute deadline.
 * showResult and onDestroy set finished, which stops all further queries.
 */
package com.dalmelin.app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.util.PaymentAction;
import app.util.PaymentDialogListener;
import app.util.PaymentRunnable;
import app.util.AuroraHelper;

/**
 * Hosted payment flow: opens the checkout URL in the system browser and then
 * confirms the paid state by querying the order.
 */
public final class PaymentActivity extends BaseActivity {
    /**
     * A null value means link-only mode: the page is checked through checkoutUrl alone, and
     * queryPayment only opens or copies that link.
     */
    public String orderNo;
    public String checkoutUrl;
    public String paymentProvider;
    public String planName;
    public String currency;
    /** Order expiry time; 0 when unknown. */
    public long expiresAt;
    /** Order status tracked locally for the page lifetime; only "pending" orders can be paid. */
    public String orderStatus;
    public long amountCents;
    /**
     * An elapsedRealtime deadline for status checks. It is set ten minutes after the first
     * creation and restored after recreation, so a rotation does not extend it.
     */
    public long deadline;
    public boolean browserAttempted;
    /**
     * Once true, it blocks status checks and queries, and forces both link buttons off in
     * updateButtons.
     */
    public boolean finished;
    /**
     * Set while a link fetch started by queryPayment is running, so a second fetch is not started.
     */
    public boolean querying;
    /** A payment-status query is in flight. */
    public boolean checking;
    /** 上次允许发起查询的时点（{@link SystemClock#elapsedRealtime}）：查询之间至少间隔 1.5 秒。 */
    public long lastQueryTime;
    public TextView statusView;
    public TextView expiryView;
    public Button openButton;
    public Button copyButton;
    /**
     * Bound to the main looper, so the posted runnables can touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PaymentRunnable timeoutRunnable = new PaymentRunnable(this, (byte) 0);
    public final PaymentRunnable pollRunnable = new PaymentRunnable(this, (byte) 1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("浏览器支付");
        if (!requireSession()) return;
        Intent intent = getIntent();
        orderNo = intent.getStringExtra("order_no");
        // A saved link takes priority over the intent extra, so a link fetched later survives
        // recreation.
        checkoutUrl = savedInstanceState != null && savedInstanceState.containsKey("checkout_url")
                ? savedInstanceState.getString("checkout_url")
                : intent.getStringExtra("url");
        expiresAt = savedInstanceState != null && savedInstanceState.containsKey("expires_at")
                ? savedInstanceState.getLong("expires_at") : intent.getLongExtra("expires_at", 0L);
        // Defaults to pending when no status is passed.
        orderStatus = intent.getStringExtra("order_status");
        if (orderStatus == null) orderStatus = "pending";
        amountCents = intent.getLongExtra("amount_cents", 0L);
        currency = intent.getStringExtra("currency");
        planName = intent.getStringExtra("plan_name");
        paymentProvider = intent.getStringExtra("payment_provider");
        // Any value other than "epay", including null, is replaced by "waffo".
        if (!"epay".equals(paymentProvider)) {
            paymentProvider = "waffo";
        }
        // An empty or missing plan name falls back to the plan_code extra.
        if (planName == null || planName.length() == 0) {
            planName = intent.getStringExtra("plan_code");
        }
        if (currency == null) currency = "";
        deadline = savedInstanceState != null && savedInstanceState.containsKey("deadline")
                ? savedInstanceState.getLong("deadline")
                : SystemClock.elapsedRealtime() + 10 * 60_000L;
        browserAttempted = savedInstanceState != null
                && savedInstanceState.getBoolean("browser_attempted", false);
        // && binds tighter than ||, so the page is rejected in two cases. One is that there is no
        // order number and the link is untrusted. The other is that an order number is present but
        // is not 1–24 letters, digits, "_" or "-". For example, "A1_b-2" passes and a 25-character
        // number fails. With an order number, the link is not checked here.
        if (orderNo == null && !isTrustedUrl(checkoutUrl)
                || orderNo != null && !orderNo.matches("[A-Za-z0-9_-]{1,24}")) {
            // Marking the page finished makes onResume and the query methods do nothing on this
            // rejected page.
            finished = true;
            showError("地址未通过 HTTPS 与域名白名单校验，请返回重试");
            action("返回", new PaymentAction(this, (byte) 0));
            return;
        }

        LinearLayout orderCard = AuroraHelper.createCardLayout(this);
        orderCard.addView(AuroraHelper.createTextView(this,
                "订单号：" + (orderNo == null ? "—" : orderNo), 16));
        // For example, 1999 cents with currency "CNY" shows "CNY 19.99". Locale.CHINA fixes the
        // decimal point, and an amount of 0 or less shows "—".
        orderCard.addView(AuroraHelper.createTextView(this, "金额：" + (amountCents > 0
                ? (currency.length() == 0 ? "" : currency + " ")
                + String.format(Locale.CHINA, "%.2f", amountCents / 100.0) : "—"), 16));
        orderCard.addView(AuroraHelper.createTextView(this,
                "套餐：" + (planName == null || planName.length() == 0 ? "—" : planName), 16));
        orderCard.addView(AuroraHelper.createTextView(this,
                "支付方式：" + ("epay".equals(paymentProvider)
                        ? "易支付·支付宝" : "Waffo Pancake"), 16));
        expiryView = AuroraHelper.createTextView(this, "剩余有效期：" + (expiresAt > 0
                ? AuroraHelper.formatCountdown(expiresAt) : "—"), 16);
        orderCard.addView(expiryView);
        content.addView(orderCard);

        content.addView(AuroraHelper.createTextView(this,
                "支付完成后请返回本 App，系统会自动确认到账。", 14));
        statusView = AuroraHelper.createTextView(this, "", 14);
        statusView.setTextColor(0xffa4b4cc);
        content.addView(statusView);
        openButton = action("打开浏览器支付", new PaymentAction(this, (byte) 2));
        copyButton = action("复制支付链接", new PaymentAction(this, (byte) 3));
        action("刷新状态", new PaymentAction(this, (byte) 4));

        statusView.setText(browserAttempted ? "状态：等待支付" : "状态：正在打开浏览器…");
        handler.post(pollRunnable);
        if (orderNo != null) {
            handler.post(timeoutRunnable);
        }
        // The flag is set before the open is posted and is saved in onSaveInstanceState, so
        // recreation never opens the browser a second time.
        if (!browserAttempted) {
            browserAttempted = true;
            handler.post(new PaymentAction(this, (byte) 2));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the browser resumes this page, which triggers a status check without a
        // tap.
        if (orderNo != null && !finished) {
            checkPaymentStatus();
        }
    }

    public final void checkPaymentStatus() {
        // checking stays true while a query is in flight, so a resume during that time does not
        // start a second one.
        if (finished || checking || orderNo == null || isFinishing()) return;
        if (SystemClock.elapsedRealtime() >= deadline) {
            showResult("查询已超时", "已等待 10 分钟。请回到订单页刷新，支付结果以服务器为准。", false);
            return;
        }
        // The flag is set before the task is handed to the executor, so a re-entrant call sees it
        // at once.
        checking = true;
        app.executor.execute(new ActivityTaskRunnable(this, (byte) 1));
    }

    public final void queryPayment(boolean manual) {
        if (finished || querying || isFinishing() || isDestroyed()) {
            return;
        }
        // 两次允许发起查询之间至少间隔 1.5 秒。
        // 在点击时点（而非异步响应返回时）记录 lastQueryTime，重复点击会被立即拦截丢弃。
        long nowElapsed = SystemClock.elapsedRealtime();
        // A lastQueryTime of 0 lets the first call through. With lastQueryTime=10,000, a call at
        // 11,200 is dropped (1,200 < 1,500) and a call at 11,600 proceeds.
        if (lastQueryTime > 0 && nowElapsed - lastQueryTime < 1500L) {
            return;
        }
        lastQueryTime = nowElapsed;
        // In link-only mode, a manual tap copies the link and an automatic call opens it.
        if (orderNo == null) {
            if (manual) {
                copyCheckoutUrl();
            } else {
                openInBrowser();
            }
            return;
        }
        if (!"pending".equals(orderStatus)) {
            showResult("订单已结束", "该订单无法继续支付，请刷新订单状态。", false);
            return;
        }
        // An expiry of 0 or less means unknown and skips this check. Otherwise it is compared with
        // AuroraHelper.sharedInstance.now().
        if (expiresAt > 0 && expiresAt <= AuroraHelper.sharedInstance.now()) {
            showResult("订单已过期", "订单已过期，请重新下单", false);
            return;
        }
        // The buttons are disabled and querying is set before the background fetch, so taps cannot
        // stack while it runs.
        querying = true;
        updateButtons(false);
        statusView.setText("状态：正在获取最新支付链接…");
        app.executor.execute(new CheckoutRunnable(this, manual));
    }

    public final void openInBrowser() {
        // The link is checked again at open time because it may have been replaced since the page
        // was created.
        if (!isTrustedUrl(checkoutUrl)) {
            showError("支付链接未通过 HTTPS 与域名白名单校验");
            return;
        }
        String error = "系统浏览器无法打开，请稍后重试；也可先复制支付链接";
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl));
            // CATEGORY_BROWSABLE limits resolution to activities that accept browsable links. A
            // null resolution is sent through the same handler as ActivityNotFoundException.
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            if (browser.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(browser);
            statusView.setText("状态：已打开系统浏览器");
            AuroraHelper.showToast(this, "已打开系统浏览器；支付完成后返回本 App，自动确认到账");
            return;
        } catch (ActivityNotFoundException browserUnavailable) {
            error = "未找到可用浏览器，请安装浏览器后重试；也可先复制支付链接";
        } catch (SecurityException permissionDenied) {
            error = "系统拒绝打开浏览器，请检查设备浏览器设置；也可先复制支付链接";
        } catch (RuntimeException malformedUri) {
            // Other failures keep the generic message.
        }
        // Reached only when opening failed, with the message chosen by the catch that matched.
        showError(error);
    }

    public final void copyCheckoutUrl() {
        if (!isTrustedUrl(checkoutUrl)) {
            showError("支付链接未通过 HTTPS 与域名白名单校验，无法复制");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            showError("设备不支持剪贴板，请安装浏览器后重试");
            return;
        }
        // The clip label is shown by the system; only checkoutUrl is the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("ExampleApp 支付链接", checkoutUrl));
        AuroraHelper.showToast(this, "支付链接已复制，请在系统浏览器中打开");
    }

    public final boolean isTrustedUrl(String url) {
        if (url == null || url.length() == 0 || app == null || app.checker == null) return false;
        try {
            Uri uri = Uri.parse(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getHost().length() > 0 && url.regionMatches(true, 0, "https://", 0, 8)
                    && app.checker.hostSet.isAllowedUrl(url);
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    public final void updateButtons(boolean enabled) {
        // Once the page is finished, passing true still leaves both buttons disabled.
        if (openButton != null) openButton.setEnabled(enabled && !finished);
        if (copyButton != null) copyButton.setEnabled(enabled && !finished);
    }

    /**
     * Sets finished, disables the buttons and cancels both posted runnables, so nothing polls
     * after a result. A paid result shows a dialog whose button is handled by
     * PaymentDialogListener. Any other result shows an alert and adds a return button.
     */
    public final void showResult(final String title, final String message, final boolean paid) {
        finished = true;
        updateButtons(false);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(pollRunnable);
        if (paid) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("返回首页并刷新权益", new PaymentDialogListener(this, (byte) 0))
                    .show();
            return;
        }
        AuroraHelper.showAlert(this, title, message);
        action("返回套餐页", new PaymentAction(this, (byte) 1));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("deadline", deadline);
        outState.putBoolean("browser_attempted", browserAttempted);
        // Keeps an already-fetched link across recreation.
        outState.putString("checkout_url", checkoutUrl);
        // Keeps the expiry so the countdown can still be shown after recreation.
        outState.putLong("expires_at", expiresAt);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("离开支付？")
                .setMessage("未付款订单将自动过期；若已完成付款，返回本 App 刷新即可查看权益。")
                .setNegativeButton("继续支付", null)
                .setPositiveButton("离开", new PaymentDialogListener(this, (byte) 1))
                .show();
    }

    @Override
    public void onDestroy() {
        finished = true;
        // Removing every callback and message stops queued polls, timeouts and the automatic open
        // from running after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Refreshes the remaining-validity line. */
    public final void updateExpiryText() {
        if (expiryView == null) return;
        expiryView.setText("剩余有效期：" + (expiresAt > 0
                ? AuroraHelper.formatCountdown(expiresAt) : "—"));
    }

}
