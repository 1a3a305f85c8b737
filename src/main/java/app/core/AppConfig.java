/*
 * Loads the app's settings from the packaged asset aurora.cfg. The constructor reads the whole
 * asset under a size cap, splits off a 12-byte nonce, decrypts the rest with a key rebuilt in
 * memory, and parses the plaintext as JSON. It then copies that JSON into immutable public fields:
 * API and web host lists, a host-keyed pin map, a DeviceSigner built from the allowed hosts, and
 * several strings. Any read, decrypt, parse or validation failure leaves the constructor by
 * exception, so it never returns a partly filled instance.
 */
package app.core;

import com.dalmelin.app.App;

import app.util.ApiClient;
import app.util.AuroraHelper;
import app.util.DeviceSigner;
import app.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppConfig
{
    public AppConfig(App app) throws IOException, GeneralSecurityException
    {
        List webHosts;
        List list;
        int i;
        Object cfgJson;
        InputStream input = app.getAssets().open("aurora.cfg");
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1)
            {
                // The cap is checked before writing, so the buffer never holds more than 65536
                // bytes; with 65000 bytes held, a 4096-byte read gives 69096 and fails.
                if (output.size() + n > 65536)
                {
                    throw new IOException("config size");
                }
                output.write(buf, 0, n);
            }
            cfgJson = output.toByteArray();
            output.close();
        }
        catch (Throwable e)
        {
            // On failure the stream is closed here, any close error is attached to the original
            // exception, and that exception is rethrown; the success path closes the stream below.
            try
            {
                input.close();
            }
            catch (Throwable suppressed)
            {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        input.close();

        byte[] cfgBytes = (byte[])cfgJson;
        // At least 28 bytes are required: the 12-byte nonce plus 16 bytes of ciphertext.
        if (cfgBytes.length < 28)
        {
            throw new IOException("config");
        }
        // The config key is kept split in two arrays and recovered by XOR.
        final int[][] parts = {{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}};
        final int[] pad = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        byte[] keyBytes2 = new byte[32];
        int j = 0;
        while (j < 32)
        {
            // j / 8 picks the part and j % 8 the slot within it; for example, j = 13 reads
            // parts[1][5] and pairs it with pad[13].
            keyBytes2[j] = (byte)(parts[j / 8][j % 8] ^ pad[j]);
            ++j;
        }
        Map config;
        try
        {
            // Layout: 12-byte nonce followed by the encrypted JSON.
            byte[] nonce = Arrays.copyOf(cfgBytes, 12);
            byte[] plain = AuroraHelper.aesGcmCrypt(false, keyBytes2, nonce, "AURORA-CFG1".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(cfgBytes, 12, cfgBytes.length));
            config = Json.parse(new String(plain, StandardCharsets.UTF_8), 65536);
        }
        finally
        {
            // The rebuilt key is wiped whether decryption and parsing succeed or throw.
            Arrays.fill(keyBytes2, (byte)0);
        }

        this.apiHosts = readStringList(config, "api_hosts");
        LinkedHashMap<String, List<String>> pinMap = new LinkedHashMap<String, List<String>>();
        Iterator iterator = Json.asMap(config.get("pins")).entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            ArrayList<String> pins = new ArrayList<String>();
            Iterator pinIterator = Json.asList(entry.getValue()).iterator();
            while (pinIterator.hasNext())
            {
                Object pin = pinIterator.next();
                // A non-string pin aborts loading with IOException, whereas readStringList reports
                // the same problem with IllegalArgumentException.
                if (!(pin instanceof String))
                {
                    throw new IOException("config pin");
                }
                pins.add((String)pin);
            }
            // Host keys are lowercased with Locale.ROOT so lookups do not depend on the device
            // locale. Two keys that differ only in case collapse into one, and the later key's
            // pins win.
            pinMap.put(((String)entry.getKey()).toLowerCase(Locale.ROOT), Collections.unmodifiableList(pins));
        }
        this.pins = Collections.unmodifiableMap(pinMap);
        this.webHosts = readStringList(config, "web_hosts");
        // Allowed hosts are every web host plus the host of each API URL. buildUrl rejects an API
        // URL with another scheme with IOException.
        ArrayList<String> allowedHosts = new ArrayList<String>(this.webHosts);
        list = this.apiHosts;
        i = 0;
        while (i < list.size())
        {
            String apiItem = (String)list.get(i);
            URL apiUrl = ApiClient.buildUrl(apiItem, "");
            if ("https".equals(apiUrl.getProtocol()))
            {
                allowedHosts.add(apiUrl.getHost());
            }
            ++i;
        }
        this.hostSet = new DeviceSigner(allowedHosts);
        this.serverSignPub = Json.getString(config, "server_sign_pub");
        this.version = Json.getString(config, "version");
        this.updateUrl = Json.getString(config, "update_url");
        this.certificateSha256 = Json.getString(config, "certificate_sha256");
        // This check runs only after every field has been read, and an empty web_hosts list is
        // allowed.
        if (this.apiHosts.isEmpty() || this.pins.isEmpty())
        {
            throw new IOException("config incomplete");
        }
        webHosts = this.apiHosts;
        i = 0;
        while (i < webHosts.size())
        {
            ApiClient.buildUrl((String)webHosts.get(i), "");
            ++i;
        }
    }

    public final List apiHosts;

    public final DeviceSigner hostSet;

    public final Map pins;

    public final List webHosts;

    public final String serverSignPub;

    public final String version;

    public final String updateUrl;

    public final String certificateSha256;

    /**
     * Starts as the shared immutable empty map. It is volatile so that a map assigned later on one
     * thread is seen by readers on other threads.
     */
    public volatile Map overrides = Collections.EMPTY_MAP;

    /**
     * Copies a JSON array of strings into an unmodifiable list, failing with
     * IllegalArgumentException on the first non-string item.
     */
    public static List readStringList(Map config, String key)
    {
        ArrayList<String> out = new ArrayList<String>();
        Iterator iterator = Json.asList(config.get(key)).iterator();
        while (iterator.hasNext())
        {
            Object item = iterator.next();
            if (!(item instanceof String))
            {
                throw new IllegalArgumentException("config list");
            }
            out.add((String)item);
        }
        return Collections.unmodifiableList(out);
    }
}
