/*
 * Performs one payment-screen action picked by a byte code: close the screen, react to a failed
 * status query, open checkoutUrl in the system browser, copy it to the clipboard, recheck payment
 * status, or go back to plans. The browser and copy actions go ahead only when the activity's
 * isTrustedUrl accepts checkoutUrl.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.PlansActivity;

import app.util.AuroraHelper;

public final class PaymentAction implements Runnable {
    public final byte action;
    public final PaymentActivity activity;
    public PaymentAction(PaymentActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                // checking is cleared on both paths, whether or not a retry is scheduled.
                this.activity.checking = false;
                // The retry is skipped once the activity is finished, finishing or destroyed, so
                // no message or delayed callback is aimed at a closed screen.
                if (!this.activity.finished && !this.activity.isDestroyed() && !this.activity.isFinishing()) {
                    this.activity.showError("查询暂时失败，正在重试；请勿重复付款");
                    // The retry runs timeoutRunnable after 3000 ms.
                    this.activity.handler.postDelayed(this.activity.timeoutRunnable, 3000);
                    break;
                }
                break;
            case 2:
                String message;
                boolean safe = this.activity.isTrustedUrl(this.activity.checkoutUrl);
                // The message is picked up front, so a failed URL check shows the HTTPS and
                // domain-list error and any unexpected RuntimeException later reuses the
                // browser-failure text.
                String defaultMessage = safe ? "系统浏览器无法打开，请稍后重试；也可先复制支付链接" : "支付链接未通过 HTTPS 与域名白名单校验";
                if (!safe) {
                    this.activity.showError(defaultMessage);
                    break;
                }
                try {
                    Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(this.activity.checkoutUrl));
                    browser.addCategory("android.intent.category.BROWSABLE");
                    // A VIEW intent with no matching activity is turned into
                    // ActivityNotFoundException so it gets the same no-browser message in the
                    // catch below.
                    if (browser.resolveActivity(this.activity.getPackageManager()) == null) throw new ActivityNotFoundException();
                    this.activity.startActivity(browser);
                    this.activity.statusView.setText("状态：已打开系统浏览器");
                    AuroraHelper.showToast(this.activity, "已打开系统浏览器；支付完成后返回本 App，自动确认到账");
                    break;
                } catch (ActivityNotFoundException e) {
                    message = "未找到可用浏览器，请安装浏览器后重试；也可先复制支付链接";
                } catch (SecurityException e) {
                    message = "系统拒绝打开浏览器，请检查设备浏览器设置；也可先复制支付链接";
                } catch (RuntimeException e) {
                    // Reached only for RuntimeExceptions other than the two caught above, since
                    // Java tries catch clauses in order.
                    message = defaultMessage;
                }
                // Only failing paths get here; the success path breaks out from inside the try.
                this.activity.showError(message);
                break;
            case 3:
                if (!this.activity.isTrustedUrl(this.activity.checkoutUrl)) {
                    this.activity.showError("支付链接未通过 HTTPS 与域名白名单校验，无法复制");
                    break;
                } else {
                    ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService("clipboard");
                    if (clipboard == null) {
                        this.activity.showError("设备不支持剪贴板，请安装浏览器后重试");
                        break;
                    } else {
                        clipboard.setPrimaryClip(ClipData.newPlainText("ExampleApp 支付链接", this.activity.checkoutUrl));
                        AuroraHelper.showToast(this.activity, "支付链接已复制，请在系统浏览器中打开");
                        break;
                    }
                }
            case 4:
                this.activity.checkPaymentStatus();
                break;
            default:
                this.activity.go(PlansActivity.class, false);
                break;
        }
    }
}
