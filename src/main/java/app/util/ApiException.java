/*
 * Turns a server error code into an exception whose message is a user-facing Chinese text picked
 * by messageFor, and keeps the code and a retry delay for callers that branch on them. Codes that
 * are not listed all get one generic connection-failure message.
 */
package app.util;

public final class ApiException extends Exception {
    public final String code;
    public final int retryAfter;

    public ApiException(String code, int retryAfter) {
        // The retry hint is appended only for the two rate-limit codes and only when retryAfter is
        // above zero, and it shows the argument before clamping.
        super(messageFor(code) + ((("RATE_LIMITED".equals(code) || "CODE_RATE_LIMITED".equals(code)) && retryAfter > 0) ? "（" + retryAfter + " 秒后重试）" : ""));
        this.code = code;
        // Clamped to 0..3600, so -5 becomes 0 and 7200 becomes 3600.
        this.retryAfter = Math.max(0, Math.min(retryAfter, 3600));
    }

    private static String messageFor(String code) {
        // A switch on a null String throws NullPointerException, so a null code fails in the super
        // call before any field is set.
        return switch (code) {
            case "WEAK_PASSWORD" -> "密码需为 8–72 位且包含字母和数字";
            case "CODE_INVALID" -> "邮箱验证码错误，请重新获取";
            case "CODE_EXPIRED" -> "邮箱验证码已过期，请重新获取";
            case "CODE_RATE_LIMITED", "RATE_LIMITED" -> "操作频繁，请稍后重试";
            case "INVALID_PUBLIC_KEY" -> "设备隧道密钥无效，请重置密钥";
            case "EMAIL_TAKEN" -> "邮箱已注册，请直接登录";
            case "INVALID_EMAIL" -> "请输入有效邮箱";
            case "CODE_REQUIRED" -> "请输入邮箱验证码";
            case "INVALID_CREDENTIALS" -> "邮箱或密码不正确";
            case "ACCOUNT_BANNED" -> "账号已停用，请联系管理员";
            case "REGISTER_DISABLED" -> "暂未开放注册";
            case "UNAUTHORIZED" -> "登录已失效，请重新登录";
            case "REFRESH_INVALID" -> "登录凭据已过期，请重新登录";
            case "DEVICE_REVOKED" -> "此设备已被撤销，请重新登录";
            case "DEVICE_LIMIT_REACHED" -> "设备数量已达上限，请先撤销其他设备";
            case "REPLAY_DETECTED", "REPLAY" -> "安全会话需要刷新，请重试";
            case "SESSION_EXPIRED" -> "安全会话已过期，请重试";
            case "BAD_SIGNATURE" -> "安全校验失败，请检查服务配置";
            case "UPDATE_REQUIRED" -> "当前版本已停止支持，请更新应用";
            case "PAYMENT_UNAVAILABLE",
                 "PAYMENT_PROVIDER_NOT_CONFIGURED",
                 "EPAY_UNAVAILABLE",
                 "EPAY_NOT_CONFIGURED",
                 "PAYMENT_PROVIDER_UNAVAILABLE" -> "支付服务暂不可用，请稍后重试或切换支付方式";
            case "PLAN_NOT_SUBSCRIBABLE" -> "此套餐不支持自动续费";
            case "PLAN_NOT_FOUND",
                 "PLAN_DISABLED" -> "套餐已下架，请刷新列表";
            case "ORDER_NOT_PAYABLE" -> "订单已结束，请刷新订单状态";
            case "ORDER_EXPIRED" -> "订单已过期，请重新下单";
            case "REDEEM_INVALID" -> "兑换码无效";
            case "REDEEM_ALREADY_USED" -> "该账号已使用过此兑换码";
            case "REDEEM_USED" -> "兑换码已被使用完";
            case "REDEEM_EXPIRED" -> "兑换码已过期";
            case "REDEEM_DISABLED" -> "兑换码已停用";
            case "REDEEM_PLAN_UNAVAILABLE" -> "兑换码对应套餐暂不可用";
            case "REDEEM_CODE_REQUIRED" -> "请输入兑换码";
            case "ENTITLEMENT_EXPIRED" -> "套餐已到期，请续费";
            case "VPN_NODE_ERROR", "NO_NODE_AVAILABLE" -> "节点暂不可用，请稍后重试";
            case "MAINTENANCE" -> "服务维护中，请稍后再试";
            case "NOT_FOUND" -> "请求的内容不存在";
            case "FORBIDDEN" -> "无权执行此操作";
            case "INVALID_REQUEST" -> "请求格式错误，请更新应用";
            case "NO_ACTIVE_SUBSCRIPTION" -> "暂无可管理的自动续费订阅";
            case "NO_ENTITLEMENT" -> "请先开通套餐";
            case "SERVER_ERROR" -> "服务暂不可用，请稍后重试";
            // Any unlisted code, including an empty one, falls through to the generic
            // network-failure message.
            default -> "连接失败，请检查网络后重试";
        };
    }
}
