/*
 * Combines four jobs in one class. It keeps an AES-GCM encrypted string store in private
 * SharedPreferences. It acts as a JSON API facade that bootstraps hosts and syncs the shared
 * ServerClock. It creates X25519 key pairs, computing the public key with Curve25519Field. It also
 * turns WireGuard peer lines into WgPeer objects. The App-backed role needs a role-3 instance in
 * app.tokenStore for the device id and refresh token, and app.sessionStore's keystore for the
 * device public key, so both must be built first.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dalmelin.app.App;

import app.core.AppConfig;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What context and backend hold depends on the constructor and role. Role 3 gives
 * SharedPreferences and the AndroidKeyStore. Another role with an App gives the App and an
 * ApiService. Role 2 gives private and public ByteKeys, and any other role alone gives a peer
 * list. Methods cast these fields, so calling one on the wrong kind of instance throws
 * ClassCastException.
 * The peer-list role is WgConfig's builder: parseConfigLines adds to context, and WgConfig.parse
 * puts the InterfaceConfig in backend.
 */
public final class SecureVault {
    public final Object context;
    public Object backend;

    public SecureVault(App app, byte role) throws IOException, GeneralSecurityException {
        switch (role) {
            case 3:
                context = app.getSharedPreferences("vault", Context.MODE_PRIVATE);
                backend = KeyStore.getInstance("AndroidKeyStore");
                ((KeyStore) backend).load(null);
                // The AES-256 key is created only once per alias. Randomized encryption is
                // required, so the keystore chooses each IV and storeSecret must read it back with
                // getIV().
                if (!((KeyStore) backend).containsAlias("aurora_storage_v1")) {
                    KeyGenerator generator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    generator.init(new KeyGenParameterSpec.Builder(
                            "aurora_storage_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(256)
                            .setBlockModes("GCM")
                            .setEncryptionPaddings("NoPadding")
                            .setRandomizedEncryptionRequired(true)
                            .build());
                    generator.generateKey();
                }
                break;
            default:
                context = app;
                AppConfig config = app.checker;
                List<String> apiHosts = config.apiHosts;
                Map<String, List<String>> pinsByHost = config.pins;
                String serverPub = config.serverSignPub;
                SecureVault tokenStore = app.tokenStore;
                String id;
                // Locks the same monitor that tokenStore's synchronized methods use, so two
                // constructors racing here cannot both find no id and store different ones.
                synchronized (tokenStore) {
                    id = tokenStore.readSecret("device_id");
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        tokenStore.storeSecret("device_id", id);
                    }
                }

                String deviceId = id;
                String version = app.checker.version;
                DeviceSigner deviceSigner = new DeviceSigner(app);
                backend = new ApiService(apiHosts, pinsByHost, serverPub,
                        deviceId, version, deviceSigner);
                break;
        }
    }

    /**
     * Returns null when nothing is stored under key. Otherwise it expects base64 of a 12-byte IV
     * followed by the ciphertext and its 16-byte tag, the layout storeSecret writes.
     */
    public synchronized String readSecret(String key) throws java.security.GeneralSecurityException {
        String stored = ((SharedPreferences) context).getString(key, null);
        if (stored == null) return null;
        byte[] blob = CryptoUtil.decodeBase64(stored, 128 * 1024);
        // 28 is the smallest valid blob: 12 IV bytes plus the 16-byte tag of an empty value.
        if (blob.length < 28) throw new java.security.GeneralSecurityException("vault corrupted");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                ((KeyStore) backend).getKey("aurora_storage_v1", null),
                new GCMParameterSpec(128, Arrays.copyOf(blob, 12)));
        // The AAD binds each ciphertext to its preference name, so a blob copied under another key
        // fails the GCM tag check in doFinal.
        cipher.updateAAD("AURORA-PREF1|".concat(key).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Arrays.copyOfRange(blob, 12, blob.length)),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    public synchronized void storeSecret(String key, String value)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // A null value deletes the entry instead of encrypting it. commit() writes synchronously,
        // and a false result becomes an IOException.
        if (value == null) {
            if (!((SharedPreferences) context).edit().remove(key).commit())
                throw new java.io.IOException("vault write");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ((KeyStore) backend).getKey("aurora_storage_v1", null));
        cipher.updateAAD("AURORA-PREF1|".concat(key).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Writes the IV followed by the ciphertext and tag, matching the split in readSecret; both
        // sides must use the same "AURORA-PREF1|" + key AAD.
        byte[] out = CryptoUtil.concat(new byte[][] {cipher.getIV(),
                cipher.doFinal(value.getBytes(java.nio.charset.StandardCharsets.UTF_8))});
        if (!((SharedPreferences) context).edit().putString(key, CryptoUtil.base64Encode(out)).commit())
            throw new java.io.IOException("vault write");
    }

    public SecureVault(byte role) {
        switch (role) {
            case 2:
                SecureRandom random = new SecureRandom();
                byte[] privateKey = new byte[32];
                random.nextBytes(privateKey);
                // X25519 clamping: clearing the low three bits of byte 0 makes the scalar a
                // multiple of 8.
                privateKey[0] &= (byte) 248;
                // Clears bit 255 and sets bit 254. A last byte of 0x00 becomes 0x40, and 0xFF
                // becomes 0x7F.
                privateKey[31] = (byte) ((privateKey[31] & 127) | 64);
                // This is the only clamping applied. The ByteKey constructor below changes no
                // bits, so keys handed to it directly reach scalarMult as given.
                ByteKey key = new ByteKey(privateKey);
                context = key;
                // Derive the matching public key the same way as the key constructor.
                backend = new SecureVault(key).backend;
                break;
            default:
                context = new ArrayList<WgPeer>();
                break;
        }
    }

    /** Holds the given X25519 private key and computes its public key. */
    public SecureVault(ByteKey key) {
        context = key;
        byte[] derived = new byte[32];
        byte[] clamped = Arrays.copyOf(key.bytes, key.bytes.length);
        Curve25519Field field = new Curve25519Field();
        // The locals alias the field's arrays under different names: z is field.z2, z2 is
        // field.z3, x2 is field.x2, and z3 is field.x1.
        int[] z = field.z2;
        int[] z2 = field.z3;
        int[] x2 = field.x2;
        int[] z3 = field.x1;
        try {
            // Starting state is x1 = x3 = 9 (the Curve25519 base point u-coordinate), x2 = 1,
            // field.z2 = 0 and field.z3 = 1.
            Arrays.fill(z3, 0);
            z3[0] = 9;
            Arrays.fill(x2, 0);
            x2[0] = 1;
            Arrays.fill(z, 0);
            System.arraycopy(z3, 0, field.x3, 0, z3.length);
            Arrays.fill(z2, 0);
            z2[0] = 1;
            field.scalarMult(clamped);
            field.invert(z2, z);
            field.mul(x2, x2, z2);

            // Pack the 26-bit limbs into 32 little-endian bytes.
            for (int byteIndex = 0; byteIndex < 32; byteIndex++) {
                // Byte i covers bits 8i to 8i+7, found in limb 8i/26 at shift 8i%26. Byte 31 reads
                // limb 9 at shift 14, so limbs 0 to 9 are used.
                int offset = byteIndex << 3;
                int shift = offset % 26;
                int limbIndex = offset / 26;
                // With a shift of at most 18, all eight bits lie in one limb; above that they span
                // two. Byte 3 has offset 24, so it takes limb 0's top two bits and limb 1's low
                // six; the byte cast keeps the low eight bits.
                if (shift <= 18) {
                    derived[byteIndex] = (byte) (x2[limbIndex] >> shift);
                } else {
                    int low = x2[limbIndex] >> shift;
                    int high = x2[limbIndex + 1] << (26 - shift);
                    derived[byteIndex] = (byte) (low | high);
                }
            }
        } finally {
            // reset runs both after success and when the arithmetic throws.
            field.reset();
        }
        backend = new ByteKey(derived);
    }

    public Map<String, Object> getJson(String path) throws IOException, GeneralSecurityException, ApiException {
        // GET requests are always authenticated, and pass the text "{}" as the body argument.
        return ((ApiService) backend).request("GET", path, new JSONObject().toString(), true);
    }

    public Map<String, Object> postJson(String path, JSONObject body, boolean authenticated)
            throws IOException, GeneralSecurityException, ApiException {
        return ((ApiService) backend).request("POST", path, body.toString(), authenticated);
    }

    /**
     * Parses one peer. Every line must carry a known key and PublicKey is required. The peer is
     * appended to context only after all lines succeed, so a failure adds nothing.
     */
    public void parseConfigLines(ArrayList<String> lines) {
        try {
            WgPeerBuilder builder = new WgPeerBuilder();
            for (String rawLine : lines) {
                // A line that WgLine.parse rejects raises the exception supplied by
                // ParseErrorFactory kind 1.
                WgLine line = WgLine.parse(rawLine).orElseThrow(new ParseErrorFactory((byte) 1));
                String key = line.key;
                String value = line.value;
                // Keys match without regard to case. A repeated key overwrites the earlier value,
                // except AllowedIPs, whose entries accumulate.
                switch (key.toLowerCase(Locale.ENGLISH)) {
                    case "publickey":
                        try {
                            builder.publicKey = ByteKey.decode(value);
                        } catch (KeyFormatException ex) {
                            throw new ConfigParseException(ex);
                        }
                        break;
                    case "presharedkey":
                        try {
                            builder.preSharedKey = Optional.of(ByteKey.decode(value));
                        } catch (KeyFormatException ex) {
                            throw new ConfigParseException(ex);
                        }
                        break;
                    case "endpoint":
                        try {
                            builder.endpoint = Optional.of(EndpointParser.parse(value));
                        } catch (LaunchException ex) {
                            throw new ConfigParseException(ex);
                        }
                        break;
                    case "persistentkeepalive":
                        try {
                            int keepAlive = Integer.parseInt(value);
                            if (keepAlive < 0 || keepAlive > 65535) throw new ConfigParseException(null);

                            // 0 disables keepalive and is stored as empty. "25" stores 25, while
                            // "-1" or "70000" throw ConfigParseException.
                            builder.persistentKeepalive = (keepAlive == 0) ? Optional.empty() : Optional.of(keepAlive);
                        } catch (NumberFormatException ex) {
                            throw new ConfigParseException(ex);
                        }
                        break;
                    case "allowedips":
                        try {
                            // Splits on WgLine.LIST_SEPARATOR and appends each parsed entry; one
                            // bad entry fails the whole peer.
                            String[] tokens = WgLine.LIST_SEPARATOR.split(value);
                            int count = tokens.length;

                            for (int index = 0; index < count; index++) {
                                String token = tokens[index];
                                AllowedIp ip = AllowedIp.parse(token);
                                builder.allowedIps.add(ip);
                            }
                            break;
                        } catch (LaunchException ex) {
                            throw new ConfigParseException(ex);
                        }
                    default:
                        // Unknown keys are rejected rather than ignored.
                        throw new ConfigParseException(null);
                }
            }

            if (builder.publicKey == null) throw new ConfigParseException(null);
            WgPeer peer = new WgPeer(builder);
            ((ArrayList<WgPeer>) context).add(peer);
        } catch (Throwable thrown) {
            // Rethrows the original exception unchanged, checked ones included, although this
            // method declares none.
            throw sneakyThrow(thrown);
        }
    }

    public synchronized void logout() throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The refresh token is removed first. If that commit fails, the IOException stops the
        // method before wg_private is removed.
        storeSecret("refresh_token", null);
        storeSecret("wg_private", null);
    }

    public void signIn(String email, String password, String emailCode, boolean registering)
            throws IOException, GeneralSecurityException, ApiException, JSONException {
        // Needs context to be an App and sessionStore's keystore to hold aurora_dev_key;
        // getCertificate returns null for a missing alias, and this chain then throws
        // NullPointerException. The email is lowercased, then trimmed.
        JSONObject body = new JSONObject()
                .put("email", email.toLowerCase(Locale.ROOT).trim())
                .put("password", password)
                .put("device_pub", CryptoUtil.base64Encode(
                        ((KeyStore) ((App) context).sessionStore.store)
                                .getCertificate("aurora_dev_key").getPublicKey().getEncoded()))
                .put("device_name", deviceModel());

        // Only registration sends email_code, as an empty string when none was given.
        if (registering) body.put("email_code", emailCode == null ? "" : emailCode);
        Map<String, Object> response = postJson(registering ? "/auth/register" : "/auth/login", body, false);
        App app = (App) context;
        // Both paths post without authentication; the returned refresh token is then kept
        // encrypted in app.tokenStore.
        app.tokenStore.storeSecret("refresh_token", Json.getString(response, "refresh_token"));
    }

    public static String deviceModel() {
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        // A 70-character manufacturer and model string keeps its first 64 characters; shorter
        // names pass unchanged.
        return model.length() > 64 ? model.substring(0, 64) : model;
    }

    public void fetchBootstrap() {
        try {
            App app = (App) context;
            AppConfig state = app.checker;
            ApiService client = (ApiService) backend;
            Runnable update = null;
            synchronized (client) {
                Exception last = null;
                // Walks a copy of the host list, so hosts appended below are not tried in this
                // pass and adding them cannot cause ConcurrentModificationException. The first
                // host that passes every check wins and ends the loop.
                for (String host : new ArrayList<>(client.hosts)) {
                    try {
                        Map<String, Object> response = client.verifyResponse(
                                client.config.request(host, "/api/v1/bootstrap", "GET", null, null));
                        if (Json.getLong(response, "v") != 1) throw new GeneralSecurityException("bootstrap version");

                        // The timestamp comes from ts, or from server_time when ts is absent. It
                        // must lie within 300 of the clock's now() before the clock is synced to
                        // it.
                        long serverTime = Json.getLong(response, response.containsKey("ts") ? "ts" : "server_time");
                        ServerClock systemClock = AuroraHelper.sharedInstance;
                        if (Math.abs(serverTime - systemClock.now()) > 300) throw new GeneralSecurityException("bootstrap freshness");
                        systemClock.sync(serverTime);
                        client.host = host;
                        Object apiHostsNode = response.get("api_hosts");
                        if (apiHostsNode instanceof List) {
                            for (Object entry : Json.asList(apiHostsNode)) {
                                if (entry instanceof String) {
                                    String candidate = (String) entry;
                                    URL url = ApiClient.buildUrl(candidate, "");
                                    ApiClient apiClient = client.config;
                                    String hostname = url.getHost();
                                    // A candidate is added only if the pinned-host table has a
                                    // non-empty pin list for its lowercased hostname, it is not
                                    // already listed, and fewer than 10 hosts are held.
                                    List<String> pins = (List<String>) apiClient.pinnedHosts.get(hostname.toLowerCase(Locale.ROOT));
                                    if (pins == null || pins.isEmpty()) continue;

                                    if (!client.hosts.contains(candidate) && client.hosts.size() < 10)
                                        client.hosts.add(candidate);
                                }
                            }
                        }
                        // Capturing the response in update lets the overrides assignment run after
                        // the client lock is released; a non-null update also marks success.
                        update = () -> state.overrides = response;
                        break;
                    } catch (Exception ex) {
                        last = ex;
                    }
                }

                // When every host failed, the last failure is thrown; with an empty host list, an
                // IOException is thrown instead.
                if (update == null)
                    throw (last != null) ? last : new IOException("bootstrap unavailable");
            }

            update.run();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Map<String, Object> fetchProfile() throws IOException, GeneralSecurityException, ApiException {
        // This GET of /me is authenticated. Its server_time resyncs the shared clock before the
        // profile is returned, and an out-of-range timestamp throws from sync.
        Map<String, Object> response = getJson("/me");
        long serverTime = Json.getLong(response, "server_time");
        ServerClock systemClock = AuroraHelper.sharedInstance;
        systemClock.sync(serverTime);
        return response;
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(e). T is inferred as RuntimeException, so the unchecked
        // cast does nothing at runtime and the original throwable propagates.
        throw (T) thrown;
    }
}
