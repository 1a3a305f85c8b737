/*
 * Builds the redeem screen once a session exists: an explanation, a code field that asks the
 * keyboard for capitals without suggestions, and a 立即兑换 row run by ActionRunnable in mode 2.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.util.ActionRunnable;
import app.util.AuroraHelper;

public final class RedeemActivity extends BaseActivity {
    public EditText codeInput;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("兑换码");
        if (!requireSession()) return;
        content.addView(AuroraHelper.createTextView(this, "输入兑换码后，权益会立即延长；同一账号对同一个兑换码只能使用一次。", 15));
        codeInput = AuroraHelper.createEditText(this, "兑换码，例如 AVPNXXXXXXXX", InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        content.addView(codeInput);
        action("立即兑换", new ActionRunnable(this, (byte) 2));
    }
}
