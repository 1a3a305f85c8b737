/*
 * Adds the email-code row (a six-digit numeric field and a send button) to an activity's content.
 * It keeps the button disabled while a cooldown stored in SharedPreferences is pending. The key is
 * "register" or "forgot" and holds a deadline in SystemClock.elapsedRealtime milliseconds.
 * refreshCooldown compares that deadline with the clock, relabels the button and reposts
 * cooldownTick on the main-thread handler, so the countdown keeps advancing.
 */
package com.dalmelin.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.util.ActionRunnable;
import app.util.AuroraHelper;
import app.util.ClickDispatcher;

public final class EmailCodeCooldown {
    public final boolean register;
    public final BaseActivity activity;
    public final EditText emailField;
    public final EditText codeField;
    public final Button sendButton;
    public final SharedPreferences prefs;
    public final String purpose;
    /**
     * Bound to the main looper so ticks touch views on the UI thread; RegisterActivity clears its
     * callbacks in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActionRunnable cooldownTick;

    public EmailCodeCooldown(BaseActivity baseActivity, EditText editText, boolean isRegister) {
        cooldownTick = new ActionRunnable(this, (byte)0);
        activity = baseActivity; emailField = editText; register = isRegister;
        prefs = activity.getSharedPreferences("email_code_cooldown", Context.MODE_PRIVATE);
        purpose = register ? "register" : "forgot";
        LinearLayout codeRow = new LinearLayout(activity); codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeField = AuroraHelper.createEditText(activity, "6 位邮箱验证码", InputType.TYPE_CLASS_NUMBER);
        codeField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6) });
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0,-2, 1);
        fieldParams.rightMargin = AuroraHelper.toPixels(activity, 8);
        codeField.setLayoutParams(fieldParams); codeRow.addView(codeField);
        sendButton = AuroraHelper.createButton(activity, "获取验证码");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AuroraHelper.toPixels(activity, 136), -2);
        buttonParams.topMargin = AuroraHelper.toPixels(activity, 12);
        sendButton.setLayoutParams(buttonParams); codeRow.addView(sendButton);
        activity.content.addView(codeRow);
        sendButton.setOnClickListener(new ClickDispatcher(this,(byte) 1));
        // Runs last, once sendButton exists, so a cooldown saved by an earlier screen shows at
        // once.
        refreshCooldown();
    }

    public final void refreshCooldown() {
        // Removing any queued tick first keeps at most one countdown posted when this is called
        // repeatedly.
        handler.removeCallbacks(cooldownTick);
        // Remaining cooldown in ms; anything beyond an hour is treated as invalid
        long nextRequestAt = prefs.getLong(purpose, 0) - SystemClock.elapsedRealtime();
        if (nextRequestAt > 3600000L) nextRequestAt = 0;
        if (nextRequestAt <= 0) {
            sendButton.setEnabled(true); sendButton.setText("获取验证码"); return;
        }
        sendButton.setEnabled(false);
        // Rounds up to whole seconds: 1500 ms left gives (999+1500)/1000 = 2, and 1 ms gives 1, so
        // a disabled button never reads 0.
        sendButton.setText((999 + nextRequestAt) / 1000 + " 秒后重试");
        // Waits one second, or only the remainder when less is left, so the final tick lands at
        // the deadline and re-enables the button.
        handler.postDelayed(cooldownTick, Math.min(1000, nextRequestAt));
    }
}
