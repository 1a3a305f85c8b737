/*
 * Shows a screen's loaded data on the UI thread, chosen by kind. Kind 0 fills the home summary
 * from ActivityDataLoader 0, kind 1 the profile's account text and device list from
 * ProfileCallable 1 (each other device gets a revoke button), and kind 2 offers the splash
 * screen's UpdateInfo, going on with SplashRunnable 1 once no update holds it up.
 */
package com.dalmelin.app.ui;

import android.widget.Button;

import java.util.Map;

import app.core.ActivityClickListener;
import app.core.ResultCallback;
import app.util.ApiService;
import app.util.AuroraHelper;
import app.util.Json;
import app.util.SplashRunnable;
import app.util.Subscription;
import app.util.UpdateInfo;

public final class UiUpdater implements ResultCallback {
    public final byte kind;
    public final BaseActivity activity;

    public UiUpdater(BaseActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /** The account lines shared by home and profile: email, plan and its end. */
    public static String describeAccount(Map<String, Object> me) {
        StringBuilder text = new StringBuilder("账号：").append(Json.optString(me, "email", ""));
        Object entitlement = me.get("entitlement");
        Subscription plan = entitlement instanceof Map ? new Subscription(Json.asMap(entitlement)) : null;
        if (plan != null && plan.active) {
            text.append("\n套餐：").append(Json.optString(Json.asMap(entitlement), "plan_name", plan.planCode))
                    .append("\n到期：").append(AuroraHelper.formatDateTime(plan.expiresAt))
                    .append(plan.autoRenew ? "（自动续费）" : "");
        } else {
            text.append("\n套餐：未开通或已到期");
        }
        return text.toString();
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case 0: {
                final HomeActivity home = (HomeActivity) activity;
                final Map<String, Object> data = (Map<String, Object>) result;
                home.accountView.setText(describeAccount(Json.asMap(data.get("me"))));
                Object nodeName = data.get("node_name");
                home.nodeView.setText("线路：" + (nodeName == null ? "自动选择" : nodeName) + "（点按更换）");
                return;
            }
            case 1: {
                final ProfileActivity profile = (ProfileActivity) activity;
                final Map<String, Object> data = (Map<String, Object>) result;
                profile.accountText.setText(describeAccount(Json.asMap(data.get("me"))));
                // Rebuilt on every load, so a revoked device disappears after the reload.
                profile.actionsLayout.removeAllViews();
                profile.actionsLayout.addView(AuroraHelper.createTextView(profile, "已登录设备", 17));
                String ownId = ((ApiService) profile.app.apiClient.backend).deviceId;
                for (Object item : Json.asList(Json.asMap(data.get("devices")).get("items"))) {
                    Map<String, Object> device = Json.asMap(item);
                    Object idValue = device.containsKey("device_id") ? device.get("device_id") : device.get("id");
                    String id = idValue == null ? "" : String.valueOf(idValue);
                    String name = Json.optString(device, "device_name", Json.optString(device, "name", "未命名设备"));
                    if (Boolean.TRUE.equals(device.get("current")) || id.equals(ownId)) {
                        profile.actionsLayout.addView(AuroraHelper.createLabel(profile, name + "（本机）", 15));
                        continue;
                    }
                    // ActivityClickListener asks for confirmation before the revoke is sent.
                    Button revoke = AuroraHelper.createButton(profile, "撤销设备：" + name);
                    revoke.setOnClickListener(new ActivityClickListener(profile, id, (byte) 2));
                    profile.actionsLayout.addView(revoke);
                }
                return;
            }
            default: {
                final SplashActivity splash = (SplashActivity) activity;
                splash.updates.showUpdateDialog((UpdateInfo) result, new SplashRunnable(splash, (byte) 1));
            }
        }
    }
}
