/*
 * Builds update state from the config's override map by comparing the built-in CURRENT_VERSION
 * with the latest and minimum versions it lists. Versions that cannot be compared lean toward
 * caution: a failing minimum check counts as required, and a failing latest check drops the latest
 * version. The download URL and SHA-256 are checked next, and formatSize renders the reported size
 * for display.
 */
package app.util;

import java.util.Locale;
import java.util.Map;

import app.core.AppConfig;

/** Update metadata compared against the app version 1.0.16. */
public final class UpdateInfo {
    private static final String CURRENT_VERSION = "1.0.16";
    public final String version;
    public final String url;
    public final String sha256;
    public final long size;
    public final boolean hasUpdate;
    public final boolean requiresUpdate;
    public final boolean hasWarning;

    public UpdateInfo(String version, String url, String sha256, long size,
            boolean hasUpdate, boolean requiresUpdate, boolean hasWarning) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.hasUpdate = hasUpdate;
        this.requiresUpdate = requiresUpdate;
        this.hasWarning = hasWarning;
    }

    public static UpdateInfo fromResponse(AppConfig settings) {
        Map<String, Object> content = settings.overrides;
        String latest = Json.optString(content, "latest_version", "").trim();
        String minimum = Json.optString(content, "min_version", settings.version).trim();
        boolean minRequired;
        try {
            // The minimum counts as required when VersionUtils.compare ranks the current version
            // below it; min_version defaults to settings.version when absent.
            minRequired = VersionUtils.compare(CURRENT_VERSION, minimum) < 0;
        } catch (Exception ignored) {
            minRequired = true;
        }
        boolean available;
        try {
            available = !latest.isEmpty() && VersionUtils.compare(latest, CURRENT_VERSION) > 0;
        } catch (Exception ignored) {
            latest = "";
            available = false;
        }
        String url = Json.optString(content, "update_url", settings.updateUrl).trim();
        String sha = Json.optString(content, "update_sha256", "").trim().toLowerCase(Locale.ROOT);
        // An absent hash is accepted, but a present one must be exactly 64 hex digits.
        boolean validSha = sha != null && (sha.isEmpty() || sha.matches("(?i)[0-9a-f]{64}"));
        // update_size takes precedence, then size, then 0.
        long size = Json.optLong(content, "update_size", Json.optLong(content, "size", 0));
        boolean applicable = available || minRequired;
        boolean validUrl = !url.isEmpty() && new DeviceSigner(settings.webHosts).isAllowedUrl(url);
        // When an update applies, exactly one of trusted and warning is true; when none applies,
        // both are false.
        boolean trusted = applicable && validUrl && validSha;
        boolean warning = applicable && (!validUrl || !validSha);
        // With no usable latest version but a required minimum, the minimum is shown as the target
        // version.
        String visible = latest.isEmpty() && minRequired ? minimum : latest;
        // Arguments map by position: hasUpdate receives minRequired, requiresUpdate receives
        // trusted, and hasWarning receives warning.
        return new UpdateInfo(visible, url, sha, size, minRequired, trusted, warning);
    }

    public String formatSize() {
        if (size <= 0) return "";
        double value = size;
        int unit = 0;
        String[] units = {"B", "KB", "MB", "GB"};
        // Divides by 1024 until the value is below 1024 or the unit reaches GB, so 1536 gives "1.5
        // KB" and 500 gives "500 B".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0
                ? String.format(Locale.ROOT, "%.0f %s", value, units[unit])
                : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
