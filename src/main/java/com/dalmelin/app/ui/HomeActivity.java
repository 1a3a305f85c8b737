/*
 * The main screen: the account summary (loaded by ActivityDataLoader 0 and shown by UiUpdater 0),
 * the chosen node, the tunnel status with its connect switch, the traffic line and the entries to
 * nodes, plans, redeem and profile. While resumed it listens to the tunnel manager and asks it for
 * byte counters once a second.
 */
package com.dalmelin.app.ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import app.util.AuroraHelper;
import app.util.ClickDispatcher;
import app.util.HomeAction;
import app.util.ProxyToggleListener;
import app.util.StatusListener;
import app.util.TunnelManager;
import app.util.VpnStateTask;

public final class HomeActivity extends BaseActivity implements StatusListener, View.OnClickListener, Runnable {
    public static final int VPN_PERMISSION_REQUEST = 1;

    public TextView accountView;
    public TextView nodeView;
    public TextView statusView;
    public Switch connectSwitch;
    public TextView trafficView;
    public boolean showTraffic = true;
    /** The traffic line under the other version's names, as HomeSwitchListener toggles it. */
    public View panel;
    public boolean panelVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("DalmeLin");
        if (!requireSession()) return;
        accountView = AuroraHelper.createTextView(this, "正在加载账号…", 16);
        content.addView(accountView);
        // Tapping the node line opens the node list.
        nodeView = AuroraHelper.createLabel(this, "线路：自动选择（点按更换）", 15);
        nodeView.setOnClickListener(new ClickDispatcher(this, (byte) 2));
        content.addView(nodeView);
        statusView = AuroraHelper.createTextView(this, app.tunnelManager.statusText, 18);
        content.addView(statusView);
        connectSwitch = new Switch(this);
        connectSwitch.setText("安全连接");
        connectSwitch.setTextColor(0xffe8eef8);
        // A click listener, so setChecked from onState never starts or stops the tunnel.
        connectSwitch.setOnClickListener(this);
        content.addView(connectSwitch);
        Switch trafficSwitch = new Switch(this);
        trafficSwitch.setText("显示流量");
        trafficSwitch.setTextColor(0xffe8eef8);
        trafficSwitch.setChecked(showTraffic);
        trafficSwitch.setOnCheckedChangeListener(new ProxyToggleListener(this));
        content.addView(trafficSwitch);
        trafficView = AuroraHelper.createLabel(this, "流量：↓ 0 B  ↑ 0 B", 14);
        panel = trafficView;
        content.addView(trafficView);
        action("选择线路", new HomeAction(this, (byte) 0));
        action("购买与续费", new HomeAction(this, (byte) 1));
        action("兑换码", new HomeAction(this, (byte) 2));
        action("个人中心", new HomeAction(this, (byte) 3));
        action("刷新", new HomeAction(this, (byte) 4));
        new HomeAction(this, (byte) 4).run();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusView == null) return;
        app.tunnelManager.listeners.addIfAbsent(this);
        onState(app.tunnelManager.statusText, app.tunnelManager.state);
        statusView.removeCallbacks(this);
        statusView.post(this);
    }

    @Override
    public void onPause() {
        app.tunnelManager.listeners.remove(this);
        if (statusView != null) statusView.removeCallbacks(this);
        super.onPause();
    }

    /** The connect switch: on asks for the VPN permission when needed and connects, off disconnects. */
    @Override
    public void onClick(View view) {
        if (connectSwitch.isChecked()) {
            Intent permission = VpnService.prepare(this);
            if (permission != null) {
                startActivityForResult(permission, VPN_PERMISSION_REQUEST);
                return;
            }
            app.tunnelManager.connect();
        } else {
            app.tunnelManager.disconnect("已断开连接");
        }
        onState(app.tunnelManager.statusText, app.tunnelManager.state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != VPN_PERMISSION_REQUEST || statusView == null) return;
        if (resultCode == RESULT_OK) {
            app.tunnelManager.connect();
        } else {
            showError("需要允许建立 VPN 连接后才能连接");
        }
        onState(app.tunnelManager.statusText, app.tunnelManager.state);
    }

    /** Ticks once a second while resumed; a counter read is queued only when connected and none is queued. */
    @Override
    public void run() {
        if (!resumed || statusView == null) return;
        TunnelManager tunnel = app.tunnelManager;
        synchronized (tunnel) {
            // trafficReadQueued marks a read already queued; VpnStateTask 4 clears it when done.
            if (showTraffic && tunnel.state == TunnelManager.CONNECTED && !tunnel.trafficReadQueued) {
                tunnel.trafficReadQueued = true;
                tunnel.scheduler.execute(new VpnStateTask(tunnel, (byte) 4));
            }
        }
        statusView.postDelayed(this, 1000);
    }

    /** The switch is on while connecting, awaiting a switch confirmation or connected. */
    @Override
    public void onState(String message, int state) {
        if (statusView == null) return;
        statusView.setText(message);
        connectSwitch.setChecked(state == TunnelManager.CONNECTING || state == TunnelManager.SWITCH_CONFIRMATION
                || state == TunnelManager.CONNECTED);
        // Nothing can be started or stopped while a teardown runs.
        connectSwitch.setEnabled(state != TunnelManager.DISCONNECTING);
        if (state != TunnelManager.CONNECTED) trafficView.setText("流量：↓ 0 B  ↑ 0 B");
    }

    @Override
    public void onTraffic(long rxBytes, long txBytes) {
        if (trafficView == null) return;
        trafficView.setText("流量：↓ " + formatBytes(rxBytes) + "  ↑ " + formatBytes(txBytes));
    }

    @Override
    public void reportError(String message) {
        if (statusView != null && resumed) AuroraHelper.showToast(this, message);
    }

    /** 1023 gives "1023 B", 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
