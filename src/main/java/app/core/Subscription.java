/*
 * Reads a subscription map. A missing or non-true active or auto_renew becomes false, plan_code
 * defaults to empty, and expires_at defaults to 0.
 */
package app.core;

import java.util.Map;

import app.util.Json;

public final class Subscription{
public final boolean active,autoRenew;public final String code;public final long expiresAt;
public Subscription(Map<String,Object>m){active=Boolean.TRUE.equals(m.get("active"));autoRenew=Boolean.TRUE.equals(m.get("auto_renew"));code=Json.optString(m,"plan_code","");Json.optString(m,"subscription_status","无");expiresAt=Json.optLong(m,"expires_at",0);}
}
