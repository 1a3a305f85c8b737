/*
 * Robolectric tests of the VPN tunnel: connecting and disconnecting from the home switch, changing
 * line while connected, heartbeat tear-down and refusal without entitlement. They also cover
 * choosing a line and global mode, config parsing and error texts, and network loss with a
 * disconnect from the notification. Tests sign in through signIn and drive app.tunnelManager
 * directly or through HomeActivity and NodesActivity. They wait on its state with awaitState.
 * tearDown disconnects and re-enables every api node, so each test starts after the tunnel has
 * left DISCONNECTING and with all lines on.
 */
package com.dalmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ApiException;
import app.util.ConnectionModeView;
import app.util.NetworkWatcher;
import app.util.StatusListener;
import app.util.TunnelException;
import app.util.TunnelManager;
import app.util.WgConfig;

import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.vpn.KeepAliveService;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    ApiStandIn api;
    App app;

    @Before public void setUp() throws Exception {
        app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
    }

    /**
     * Waits until the state leaves DISCONNECTING before the next test; nodes are re-enabled
     * because several tests turn some off.
     */
    @After public void tearDown() throws Exception {
        app.tunnelManager.disconnect("test end");
        Host.await(() -> app.tunnelManager.state != TunnelManager.DISCONNECTING);
        for (ApiStandIn.Node n : api.nodes) n.enabled = true;
    }

    /**
     * Creates a new account each call; with entitled true it holds a month plan ending 86400 after
     * api.now(). Returns the address so a test can change the entitlement later.
     */
    String signIn(boolean entitled) throws Exception {
        app.initialize();
        String email = "t" + System.nanoTime() + "@example.com";
        api.addAccount(email, "passw0rd1");
        if (entitled) api.setEntitlement(email, "month", api.now() + 86400, false);
        app.apiClient.signIn(email, "passw0rd1", null, false);
        return email;
    }

    /**
     * Stores the node id, connects, and waits for CONNECTED or ERROR so a failure ends the wait
     * early; the assert reports statusText as its message.
     */
    void connectOn(String node) throws Exception {
        app.tokenStore.storeSecret("node_id", node);
        app.tunnelManager.connect();
        awaitState(TunnelManager.CONNECTED, TunnelManager.ERROR);
        assertEquals(app.tunnelManager.statusText, TunnelManager.CONNECTED, app.tunnelManager.state);
    }

    /**
     * Returns the heartbeat's "active" field for this peer as an Object, which callers compare
     * with Boolean.TRUE or Boolean.FALSE.
     */
    Object heartbeatActive(String peer) throws Exception {
        return app.apiClient.postJson("/vpn/heartbeat", new JSONObject().put("peer_id", peer), true).get("active");
    }

    /**
     * Clicks the row, the parent of the TextView starting with name, and confirms the switch-line
     * dialog.
     */
    void tapAndConfirm(NodesActivity nodes, String name) throws Exception {
        ((View) find(nodes.nodeListLayout, name).getParent()).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("切换线路？", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Passes once the state equals any given value; on timeout the AssertionError is replaced by
     * one carrying the current state and statusText.
     */
    void awaitState(int... states) throws Exception {
        try { Host.await(() -> { for (int s : states) if (app.tunnelManager.state == s) return true; return false; }); }
        catch (AssertionError e) { throw new AssertionError(app.tunnelManager.state + " " + app.tunnelManager.statusText); }
    }

    @Test public void homeSwitchConnectsOverUdpCountsTrafficAndReleasesPeer() throws Exception {
        signIn(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The switch first asks for VPN permission through an activity for result; RESULT_OK is
        // fed back to grant it.
        home.connectSwitch.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With no node_id stored, the confirm dialog offers the named line before connecting.
        assertEquals("当前线路不可用，是否切换到 香港 01？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitState(TunnelManager.CONNECTED, TunnelManager.ERROR);
        assertEquals(app.tunnelManager.statusText, TunnelManager.CONNECTED, app.tunnelManager.state);
        Host.await(() -> home.statusView.getText().toString().contains("安全连接已建立"));
        assertTrue(home.statusView.getText().toString().endsWith("UDP"));
        // Steps the main looper a second at a time until the download counter no longer reads
        // zero.
        Host.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !home.trafficView.getText().toString().contains("↓ 0 B"); });
        String peer = app.tunnelManager.activePeer.peerId;
        home.connectSwitch.performClick();
        awaitState(TunnelManager.DISCONNECTED);
        assertEquals("已断开连接", app.tunnelManager.statusText);
        assertEquals(Boolean.FALSE, heartbeatActive(peer));
    }

    @Test public void switchingLineWhileConnectedReconnectsOrDropsWhenLapsed() throws Exception {
        String email = signIn(true);
        connectOn("1");
        String oldPeer = app.tunnelManager.activePeer.peerId;
        NodesActivity nodes = Robolectric.buildActivity(NodesActivity.class).setup().get();
        Host.await(() -> nodes.nodeListLayout.getChildCount() == api.nodes.size());
        tapAndConfirm(nodes, "日本 01");
        Host.await(() -> app.tunnelManager.statusText.endsWith("TCP") || app.tunnelManager.state == TunnelManager.ERROR);
        assertEquals(app.tunnelManager.statusText, TunnelManager.CONNECTED, app.tunnelManager.state);
        assertNotEquals(oldPeer, app.tunnelManager.activePeer.peerId);
        assertEquals("2", app.tokenStore.readSecret("node_id"));
        assertEquals(2, nodes.selectedNodeId);
        assertEquals(Boolean.FALSE, heartbeatActive(oldPeer));
        assertEquals(Boolean.TRUE, heartbeatActive(app.tunnelManager.activePeer.peerId));
        api.setEntitlement(email, "month", api.now() - 60, false);
        tapAndConfirm(nodes, "香港 01");
        Host.await(() -> "线路已切换".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        awaitState(TunnelManager.DISCONNECTED);
        assertEquals("线路已切换，套餐权益不可用", app.tunnelManager.statusText);
        assertNull(app.tunnelManager.activePeer);
        assertEquals("1", app.tokenStore.readSecret("node_id"));
    }

    @Test public void inactiveHeartbeatTearsDown() throws Exception {
        signIn(true);
        connectOn("1");
        String peer = app.tunnelManager.activePeer.peerId;
        api.node(1).enabled = false;
        try {
            // With node 1 disabled, one heartbeat call must tear the tunnel down; the state is
            // asserted straight after it, without awaiting.
            app.tunnelManager.heartbeat();
        } finally {
            api.node(1).enabled = true;
        }
        assertEquals(TunnelManager.DISCONNECTED, app.tunnelManager.state);
        assertEquals("连接已被撤销或套餐已到期", app.tunnelManager.statusText);
        assertNull(app.tunnelManager.activePeer);
        assertEquals(Boolean.FALSE, heartbeatActive(peer));
    }

    @Test public void withoutEntitlementServerMessageAndNoTunnel() throws Exception {
        signIn(false);
        app.tokenStore.storeSecret("node_id", "1");
        // Without a plan the connect ends in ERROR with the api's message, and neither a peer nor
        // a backend is kept.
        app.tunnelManager.connect();
        awaitState(TunnelManager.ERROR, TunnelManager.CONNECTED);
        assertEquals(TunnelManager.ERROR, app.tunnelManager.state);
        assertTrue(app.tunnelManager.statusText, app.tunnelManager.statusText.startsWith("请先开通套餐"));
        assertNull(app.tunnelManager.activePeer);
        assertNull(app.tunnelManager.backend);
    }

    /**
     * Unlike the exact-match finders in the other tests, matches the first TextView in pre-order
     * whose text starts with prefix, so rows that add text after the name are still found.
     */
    static View find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), prefix);
            if (f != null) return f;
        }
        return null;
    }

    @Test public void chosenLineAndGlobalModeDriveNextActivation() throws Exception {
        signIn(true);
        api.node(3).enabled = false;
        NodesActivity nodes = Robolectric.buildActivity(NodesActivity.class).setup().get();
        Host.await(() -> nodes.nodeListLayout.getChildCount() == api.nodes.size());
        View off = (View) find(nodes.nodeListLayout, "新加坡 01").getParent();
        assertNotNull(find(off, "状态：暂不可用"));
        off.performClick();
        assertEquals("此线路暂不可用", ShadowToast.getTextOfLatestToast());
        ((View) find(nodes.nodeListLayout, "日本 01").getParent()).performClick();
        Host.await(() -> "已选择：日本 01".equals(ShadowToast.getTextOfLatestToast()));
        ConnectionModeView mode = (ConnectionModeView) find(nodes.content, "全局").getParent().getParent();
        Host.await(() -> mode.globalButton.isEnabled());
        mode.globalButton.performClick();
        Host.await(() -> !mode.switching);
        app.tunnelManager.connect();
        awaitState(TunnelManager.CONNECTED, TunnelManager.ERROR);
        assertEquals("安全连接已建立 · 全局 · TCP", app.tunnelManager.statusText);
    }

    /**
     * Expects WgConfig.parse to throw on an [Interface] section with these lines; fail throws an
     * AssertionError, not an Exception, so it escapes the catch and names the accepted input.
     */
    static void assertRejected(String iface) {
        try {
            WgConfig.parse(new BufferedReader(new StringReader("[Interface]\n" + iface)));
            fail(iface);
        } catch (Exception expected) { }
    }

    @Test public void configAndErrorRules() throws Exception {
        // Both keys are 44 characters ending in '=', the base64 length of 32 bytes; a minimal
        // config with one such peer parses to one peer.
        String key = "PrivateKey = " + "A".repeat(43) + "=\n";
        assertEquals(1, WgConfig.parse(new BufferedReader(new StringReader(
                "[Interface]\n" + key + "Address = 10.0.0.2/32\n[Peer]\nPublicKey = " + "B".repeat(42) + "A=\n"))).peers.size());
        // Rejected: a short key, a /33 prefix, one past the 32 bits of an IPv4 address, and a
        // non-numeric prefix.
        assertRejected("PrivateKey = short\n");
        assertRejected(key + "Address = 10.0.0.2/33\n");
        assertRejected(key + "Address = 10.0.0.2/x\n");
        // errorMessage maps the NO_ENTITLEMENT code and TunnelException codes 4 and 8 to their
        // texts, and a plain IOException to the generic connection-failed text.
        assertEquals("请先开通套餐", TunnelManager.errorMessage(new ApiException("NO_ENTITLEMENT", 0)));
        assertEquals("VPN 授权已失效，请重新授权", TunnelManager.errorMessage(new TunnelException(4, null)));
        assertEquals("节点域名解析失败，请检查网络", TunnelManager.errorMessage(new TunnelException(8, null)));
        assertEquals("连接失败，请检查网络或稍后重试", TunnelManager.errorMessage(new java.io.IOException()));
    }

    @Test public void networkLossRecoveryAndNotificationDisconnect() throws Exception {
        signIn(true);
        connectOn("1");
        List<String> errors = new java.util.Vector<>();
        StatusListener l = new StatusListener() { public void onState(String m, int s) { }
            public void onTraffic(long u, long d) { } public void reportError(String m) { errors.add(m); } };
        app.tunnelManager.listeners.add(l);
        try {
            NetworkWatcher w = new NetworkWatcher(app.tunnelManager);
            w.onLost(null);
            Host.await(() -> !errors.isEmpty());
            assertEquals(List.of("网络暂时断开，正在等待网络恢复"), errors);
            // expiresAt is zeroed so the later check that it exceeds api.now() shows a heartbeat
            // ran after recovery.
            app.tunnelManager.expiresAt = 0;
            w.onAvailable(null);
            Host.await(() -> "网络已恢复，安全隧道正在自动重连".equals(app.tunnelManager.statusText));
            assertTrue("no heartbeat", app.tunnelManager.expiresAt > api.now());
        } finally {
            app.tunnelManager.listeners.remove(l);
        }
        // The "disconnect" action sent to KeepAliveService must end the tunnel with the
        // from-notification status and release the peer.
        Robolectric.buildService(KeepAliveService.class, new Intent().setAction("disconnect")).create().startCommand(0, 1);
        awaitState(TunnelManager.DISCONNECTED);
        assertEquals("已从通知断开", app.tunnelManager.statusText);
        assertNull(app.tunnelManager.activePeer);
        // a foreground start delivered after the disconnect still reaches the foreground, then stops
        KeepAliveService late = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 2).get();
        assertNotNull(shadowOf(late).getLastForegroundNotification());
        assertTrue(shadowOf(late).isStoppedBySelf());
    }
}
