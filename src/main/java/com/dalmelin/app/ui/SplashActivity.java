/*
 * Shows the launch screen with a tagline and a 重新连接 row, then at once runs SplashCallable in mode
 * 0, with its result going to UiUpdater in mode 2.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;

import app.util.AuroraHelper;
import app.util.SplashRunnable;

public class SplashActivity extends BaseActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("DalmeLin");
        content.addView(AuroraHelper.createLabel(this, "建立可信连接，保护每一次访问", 16));
        action("重新连接", new SplashRunnable(this, (byte) 0));
        task(new SplashCallable(this, (byte) 0),
                new UiUpdater(this, (byte) 2));
    }
}
