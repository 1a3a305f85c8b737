/*
 * Keeps one of four kinds of state in store, chosen by the constructor: a pin list for
 * isAllowedUrl, an App for signRefresh, an AndroidKeyStore holding the EC P-256 device key, or a
 * NetworkContext for notifyState. signRefresh reaches that keystore through the App's
 * sessionStore, so the no-arg instance must exist before it is called. Calling a method on the
 * wrong kind of instance throws ClassCastException, except isAllowedUrl, which returns false.
 */
package app.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dalmelin.app.App;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

public final class DeviceSigner implements TokenPatterns {
    public final Object store;

    public DeviceSigner(NetworkContext store) {
        // Construction fails with IllegalArgumentException unless the inherited TOKEN_PATTERN
        // accepts the literal "aurora".
        if (!TOKEN_PATTERN.matcher("aurora").matches()) throw new IllegalArgumentException();
        this.store = store;
    }

    /**
     * Accepts only https URLs with no user info, a host, and either no port or 443. The lowercased
     * host must then equal a plain pin or sit strictly below a "*." pin: "*.api.test" admits
     * "eu.api.test" but not "api.test". Any exception, a cast failure included, yields false.
     */
    public boolean isAllowedUrl(String u){try{java.net.URI uri=new java.net.URI(u);if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getRawUserInfo()!=null||uri.getHost()==null||(uri.getPort()!=-1&&uri.getPort()!=443))return false;String h=uri.getHost().toLowerCase(java.util.Locale.ROOT);if(!isValidHostname(h))return false;for(String pin:(ArrayList<String>) store){pin=pin.toLowerCase(java.util.Locale.ROOT);if(pin.startsWith("*.")){String s=pin.substring(2);if(isValidHostname(s)&&h.endsWith("."+s)&&!h.equals(s))return true;}else if(isValidHostname(pin)&&h.equals(pin))return true;}}catch(Exception ignored){}return false;}

    /**
     * Requires a dot, at most 253 characters, not only digits and dots, and labels of 1 to 63
     * lowercase letters, digits or inner hyphens. The -1 split keeps empty labels, so "a..b" and a
     * trailing dot fail.
     */
    public static boolean isValidHostname(String h){if(h.length()>253||h.indexOf('.')<0||h.matches("[0-9.]+"))return false;for(String l:h.split("\\.",-1))if(!l.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))return false;return true;}

    public DeviceSigner(List<String> validPins) { this.store = new ArrayList<>(validPins); }

    public DeviceSigner(App app) {
        this.store = app;
    }

    public DeviceSigner() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        store = KeyStore.getInstance("AndroidKeyStore");
        ((KeyStore) store).load(null);
        // The key is generated only when the alias is missing, so every instance signs with the
        // same persisted key.
        if (!((KeyStore) store).containsAlias("aurora_dev_key")) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            gen.initialize(new KeyGenParameterSpec.Builder("aurora_dev_key", KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            gen.generateKeyPair();
        }
    }

    public String signRefresh(String sessionId, long nonce)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException {
        DeviceSigner keyHolder = ((App) store).sessionStore;
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign((PrivateKey) ((KeyStore) keyHolder.store).getKey("aurora_dev_key", null));
        // The signed text is "AURORA-REFRESH1|", then CryptoUtil.toHex of CryptoUtil.sha256 over
        // the UTF-8 session id, then "|" and the decimal nonce. With nonce 42 the text ends in
        // "|42".
        s.update(("AURORA-REFRESH1|"
                + CryptoUtil.toHex(CryptoUtil.sha256(sessionId.getBytes(StandardCharsets.UTF_8))) + "|" + nonce)
                .getBytes(StandardCharsets.UTF_8));
        return CryptoUtil.base64Encode(s.sign());
    }

    public void notifyState(int state) {
        NetworkContext owner = (NetworkContext) store;
        TunnelManager controller = owner.controller;
        App app = owner.app;
        // Task kind 6 is scheduled only for state 1 while the tunnel is connected or its teardown
        // failed; any other case does nothing.
        if (state == 1 && (controller.state == TunnelManager.CONNECTED || controller.teardownFailed)) {
            controller.scheduler.execute(new ActivityTask(controller, app, (byte) 6));
        }
    }
}
