/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which no JVM host has. It is not part
 * of the app: the host side (tests, start harness) registers it with install(); the app never does.
 * Written from the app's own calls: SecureVault (role 3: KeyStore load(null)/containsAlias/getKey,
 * KeyGenerator "AES" with a KeyGenParameterSpec, then JDK Cipher "AES/GCM/NoPadding") and
 * DeviceSigner (KeyPairGenerator "EC" with a KeyGenParameterSpec carrying ECGenParameterSpec
 * secp256r1, getKey -> PrivateKey for SHA256withECDSA, getCertificate(alias).getPublicKey()).
 * Keys live in memory for the life of the process (a device keeps them across app restarts);
 * reset() forgets them. KeyGenParameterSpec is read by reflection, so this class needs no Android
 * classes and works whichever class loader the spec came from.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final String ENTRIES_KEY = "stand-in.entries";

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "AndroidKeyStore stand-in (host side only)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
        put("KeyPairGenerator.EC", EcGen.class.getName());
        // alias -> SecretKey, or KeyPair for EC keys. Kept on the registered provider object (a JDK
        // map), so every KeyStore instance, and code from another class loader, sees the same keys.
        put(ENTRIES_KEY, new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> entries() {
        Provider p = Security.getProvider(NAME);
        if (p == null) throw new IllegalStateException("AndroidKeyStore stand-in not installed");
        return (Map<String, Object>) p.get(ENTRIES_KEY);
    }

    /** Registers the provider once (last in order, so it never shadows the JDK's own EC/AES). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Forgets all keys, like a fresh device. */
    public static void reset() {
        if (Security.getProvider(NAME) != null) entries().clear();
    }

    static Object call(Object spec, String method) {
        try {
            return spec.getClass().getMethod(method).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
        }
    }

    static String aliasOf(AlgorithmParameterSpec spec) {
        String alias = (String) call(spec, "getKeystoreAlias");
        if (alias == null || alias.isEmpty()) throw new IllegalArgumentException("alias");
        return alias;
    }

    /** Minimal certificate carrying only the public key, as getCertificate(alias) returns. */
    public static final class KeyCertificate extends Certificate {
        final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object e = entries().get(alias);
            return e instanceof KeyPair ? ((KeyPair) e).getPrivate() : (Key) e;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object e = entries().get(alias);
            return e instanceof KeyPair ? new KeyCertificate(((KeyPair) e).getPublic()) : null;
        }
        @Override public Date engineGetCreationDate(String alias) { return entries().containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            entries().put(alias, chain != null && chain.length > 0
                    ? new KeyPair(chain[0].getPublicKey(), (java.security.PrivateKey) key) : key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { entries().remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries().keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries().containsKey(alias); }
        @Override public int engineSize() { return entries().size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries().containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object> e : entries().entrySet())
                if (e.getValue() instanceof KeyPair && ((KeyPair) e.getValue()).getPublic().equals(cert.getPublicKey())) return e.getKey();
            return null;
        }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream in, char[] pw) {
            if (in != null) throw new IllegalArgumentException("AndroidKeyStore loads with null only");
        }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        String alias;
        int bits = 256;
        SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = aliasOf(spec);
            int size = (Integer) call(spec, "getKeySize");
            bits = size <= 0 ? 256 : size;
            if (bits != 128 && bits != 192 && bits != 256) throw new IllegalArgumentException("AES key size");
            if (r != null) random = r;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            entries().put(alias, key);
            return key;
        }
    }

    public static final class EcGen extends KeyPairGeneratorSpi {
        String alias;
        AlgorithmParameterSpec params = new ECGenParameterSpec("secp256r1");
        SecureRandom random = new SecureRandom();

        @Override public void initialize(int keySize, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = aliasOf(spec);
            Object p = call(spec, "getAlgorithmParameterSpec");
            int size = (Integer) call(spec, "getKeySize");
            if (p instanceof AlgorithmParameterSpec) params = (AlgorithmParameterSpec) p;
            else if (size > 0 && size != 256) throw new IllegalArgumentException("only P-256 is provided");
            if (r != null) random = r;
        }
        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                // Any EC generator but this one (so this provider never calls itself).
                KeyPairGenerator gen = null;
                for (Provider p : Security.getProviders("KeyPairGenerator.EC"))
                    if (!NAME.equals(p.getName())) { gen = KeyPairGenerator.getInstance("EC", p); break; }
                if (gen == null) throw new IllegalStateException("no EC provider");
                gen.initialize(params, random);
                KeyPair pair = gen.generateKeyPair();
                entries().put(alias, pair);
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
