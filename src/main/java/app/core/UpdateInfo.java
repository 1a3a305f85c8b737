/*
 * Decides from remote config overrides whether an update is offered or required, and whether it
 * can be installed in-app or must fall back to the browser. parse compares the build version
 * against min_version and latest_version, checks the URL against the config's web hosts and the
 * hash for SHA-256 form, then packs the outcome into an immutable UpdateInfo; formatSize renders
 * the size for display.
 */
package app.core;

import java.util.Locale;
import java.util.Map;

import app.util.DeviceSigner;
import app.util.Json;
import app.util.VersionUtils;

public final class UpdateInfo {
    public final String version;
    public final String downloadUrl;
    public final String sha256;
    public final long size;
    public final boolean forced;
    public final boolean inAppAvailable;
    public final boolean browserFallback;
    public UpdateInfo(String version, String downloadUrl, String sha256, long size, boolean forced, boolean inAppAvailable, boolean browserFallback) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.size = size;
        this.forced = forced;
        this.inAppAvailable = inAppAvailable;
        this.browserFallback = browserFallback;
    }
    // "1.0.6" is the version of this build
    public static UpdateInfo parse(AppConfig config) {
        Map<String, Object> gates = config.overrides;
        String latest = Json.optString(gates, "latest_version", "").trim();
        String min = Json.optString(gates, "min_version", config.version).trim();
        boolean forced;
        try {
            forced = VersionUtils.compare("1.0.6", min) < 0;
        } catch (Exception e) {
            forced = true;
        }
        boolean available;
        try {
            available = !latest.isEmpty() && VersionUtils.compare(latest, "1.0.6") > 0;
        } catch (Exception e) {
            latest = "";
            available = false;
        }
        String rawUrl = Json.optString(gates, "update_url", config.updateUrl).trim();
        String sha = Json.optString(gates, "update_sha256", "").trim().toLowerCase(Locale.ROOT);
        boolean shaOk  = sha != null && sha.matches("(?i)[0-9a-f]{64}");
        long size = Json.optLong(gates, "update_size", Json.optLong(gates, "size", 0));
        // inApp and browser never both hold: with wanted true, exactly one is set depending on
        // whether URL and hash both pass; with wanted false, both are false.
        boolean wanted = available || forced;
        boolean urlOk  = !rawUrl.isEmpty() && new DeviceSigner(config.webHosts).isAllowedUrl(rawUrl);
        boolean inApp  = wanted && urlOk && shaOk;
        boolean browser = wanted && !(urlOk && shaOk);
        // With latest empty and forced set, version falls back to min; otherwise it is latest,
        // which may be empty.
        String version = latest.isEmpty() && forced ? min : latest;
        return new UpdateInfo(version, rawUrl, sha, size, forced, inApp, browser);
    }
    public final String formatSize() {
        if (this.size <= 0) return "";
        double s = this.size;
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches GB: 1536 gives "1.5
        // KB", 500 gives "500 B", and anything larger than GB stays in GB.
        while (s >= 1024 && i < units.length - 1) { s /= 1024; i++; }
        return i == 0 ? String.format(Locale.ROOT, "%.0f %s", s, units[i]) : String.format(Locale.ROOT, "%.1f %s", s, units[i]);
    }
}
