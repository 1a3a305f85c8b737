/*
 * Handles the outcome of a send-code request: kind 0 means success, and any other kind treats r as
 * the failure.
 */
package app.core;

import android.os.SystemClock;

import com.dalmelin.app.ui.EmailCodeCooldown;

import app.util.ApiException;
import app.util.AuroraHelper;

public final class SendCodeCallback implements ResultCallback{
public final EmailCodeCooldown owner;
public final byte kind;

public SendCodeCallback(EmailCodeCooldown o,byte k){kind=k;owner=o;}

@Override public void accept(Object r){
EmailCodeCooldown o=owner;
switch(kind){
case 0:{
// Stores an elapsedRealtime deadline 60 seconds ahead under the purpose key, so the cooldown
// ignores wall-clock changes.
o.prefs.edit().putLong(o.purpose,SystemClock.elapsedRealtime()+60_000L).apply();
o.refreshCooldown();
AuroraHelper.showToast(o.activity,"若邮箱可接收邮件，验证码将发送至该邮箱，请查看收件箱和垃圾邮件");
}
break;
default:{
Exception exception=(Exception)r;
boolean isApiError=exception instanceof ApiException;
if(isApiError){
ApiException apiException=(ApiException)exception;
String s=apiException.code;
if("RATE_LIMITED".equals(s)||"CODE_RATE_LIMITED".equals(s)){
// Rate-limit errors extend the cooldown to retryAfter seconds, never below 60; for example,
// retryAfter 0 gives 60 and 120 gives 120.
long seconds=Math.max(60,apiException.retryAfter);
o.prefs.edit().putLong(o.purpose,SystemClock.elapsedRealtime()+(seconds*1000L)).apply();
o.refreshCooldown();
}else o.refreshCooldown();
}else o.refreshCooldown();
// API errors show their own message, and all other failures show a generic network message.
o.activity.showError(isApiError?exception.getMessage():"验证码发送失败，请检查网络后重试");
}
}
}
}
