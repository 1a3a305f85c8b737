/*
 * Small tasks chosen by role. 0: PaymentActivity shows a fetched Order (UI thread). 1: NodesActivity
 * loads the node list as a Callable returning ItemList(nodes, saved node id). 3: TunnelManager
 * tears down for disconnect(message) on its scheduler. 4: listeners are told of a pending node
 * switch (main thread). 5: one listener is told the current status (main thread). 6: the backend
 * reported the tunnel down while connected (or after a failed stop), so it is torn down.
 */
package app.util;

import com.dalmelin.app.ui.NodesActivity;
import com.dalmelin.app.ui.PaymentActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class ActivityTask implements Runnable, Callable<Object> {
    public final byte role;
    public final Object owner;
    public final Object value;

    public ActivityTask(Object owner, Object value, byte role) {
        this.role = role;
        this.owner = owner;
        this.value = value;
    }

    public ActivityTask(Object owner, byte role) {
        this(owner, null, role);
    }

    @Override
    public Object call() throws Exception {
        if (role != 1) {
            run();
            return null;
        }
        NodesActivity activity = (NodesActivity) owner;
        Map<String, Object> response = activity.app.apiClient.postJson("/nodes", new JSONObject(), true);
        ArrayList<PlanNode> nodes = new ArrayList<>();
        for (Object item : Json.asList(response.get("nodes"))) {
            nodes.add(new PlanNode(Json.asMap(item)));
        }
        // Ordered by the server's sort key, then by name.
        Comparator<PlanNode> order = Comparator.comparingLong((ToLongFunction<PlanNode>) new NodeBytesFunction());
        nodes.sort(order.thenComparing((Function<PlanNode, String>) new NodeMapper((byte) 0)));
        return new ItemList(nodes, AuroraHelper.parsePositiveInt(activity.app.tokenStore.readSecret("node_id")));
    }

    @Override
    public void run() {
        switch (role) {
            case 0: {
                PaymentActivity payment = (PaymentActivity) owner;
                Order order = (Order) value;
                payment.checking = false;
                if (payment.finished || payment.isDestroyed() || payment.isFinishing()) return;
                payment.orderStatus = order.status;
                payment.expiresAt = order.expiresAt;
                if (!order.checkoutUrl.isEmpty()) payment.checkoutUrl = order.checkoutUrl;
                payment.updateExpiryText();
                if ("paid".equals(order.status)) {
                    payment.showResult("支付成功", "权益已到账，返回首页刷新即可使用。", true);
                } else if ("expired".equals(order.status) || order.expiresAt > 0 && order.expiresAt <= AuroraHelper.sharedInstance.now()) {
                    payment.showResult("订单已过期", "订单已过期，请重新下单", false);
                } else if (!"pending".equals(order.status)) {
                    payment.showResult("订单已结束", "该订单无法继续支付，请刷新订单状态。", false);
                } else {
                    payment.statusView.setText("状态：等待支付");
                    // Still pending: asked again in 3 s, the same pace as after a failed query.
                    payment.handler.postDelayed(payment.timeoutRunnable, 3000);
                }
                return;
            }
            case 3:
                ((TunnelManager) owner).teardown((String) value, false);
                return;
            case 4:
                for (StatusListener listener : ((TunnelManager) owner).listeners) {
                    listener.onNodeChanged((NodeChoice) value);
                }
                return;
            case 5: {
                TunnelManager controller = (TunnelManager) owner;
                ((StatusListener) value).onState(controller.statusText, controller.state);
                return;
            }
            case 6: {
                TunnelManager controller = (TunnelManager) owner;
                // Checked again: a disconnect queued earlier on the same thread may have finished.
                if (controller.state == TunnelManager.CONNECTED || controller.teardownFailed) {
                    controller.teardown("VPN 已被系统断开", false);
                }
                return;
            }
            default:
        }
    }
}
