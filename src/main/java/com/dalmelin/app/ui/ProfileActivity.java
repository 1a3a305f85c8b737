/*
 * Builds the account screen once a session exists: a loading text, action rows with a routing-mode
 * setting among them, and an empty actionsLayout. It then calls loadAccount, which runs
 * ProfileCallable in mode 1 in the background and hands the result to UiUpdater in mode 1.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AuroraHelper;
import app.util.ProfileActionTask;

/**
 * Account screen. The byte passed with each action selects that handler's behaviour, so the
 * numbers must stay in step with ProfileActionTask and ProfileInfoRunnable.
 */
public final class ProfileActivity extends BaseActivity {
    public TextView accountText;
    public LinearLayout actionsLayout;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("个人中心");
        // Returning here leaves accountText and actionsLayout null, so the task and the rows are
        // never created.
        if (!requireSession()) return;
        accountText = AuroraHelper.createTextView(this, "正在加载账号…", 17);
        content.addView(accountText);
        action("刷新账号与设备", new ProfileActionTask(this, (byte) 0));
        action("选择线路", new ProfileActionTask(this, (byte) 3));
        addRoutingModeSetting();
        action("购买与续费", new ProfileActionTask(this, (byte) 4));
        action("兑换码",new ProfileActionTask( this, (byte) 5));
        action("取消自动续费", new ProfileActionTask(this, (byte) 6));
        action("管理订阅 / 恢复续费",new ProfileActionTask( this, (byte) 7));
        action("重置设备隧道密钥",new ProfileActionTask( this, (byte) 8));
        action("查看连接诊断（反馈问题时用）", new ProfileInfoRunnable(this, (byte) 2));
        action("加入 Telegram 官方频道（可选，不强制）",new ProfileActionTask(this, (byte) 1));
        action("关于与安全说明", new ProfileInfoRunnable(this, (byte) 0));
        action("检查更新", new ProfileInfoRunnable(this, (byte) 1));
        action("退出登录", new ProfileActionTask(this, (byte) 2));
        actionsLayout = new LinearLayout(this);
        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(actionsLayout);
        loadAccount();
    }

    /**
     * Builds fresh task objects on each call, so it can run again to reload without reusing state.
     */
    public final void loadAccount() {
        task(new ProfileCallable(this, (byte) 1),
                new UiUpdater(this, (byte) 1));
    }

}
