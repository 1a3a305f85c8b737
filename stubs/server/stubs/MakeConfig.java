/*
 * Generator for the settings asset src/main/assets/aurora.cfg, standing in for the build step that
 * would produce it for a real deployment. Not part of the app. The asset layout is the one
 * app.core.AppConfig reads: a 12-byte random nonce, then AES-256-GCM (128-bit tag) of the JSON under
 * the app's all-zero key with AAD "AURORA-CFG1". The JSON points the app at ApiStandIn:
 *   api_hosts   https://localhost:18443 (ApiClient pins by host "localhost")
 *   pins        localhost -> sha256/<base64 SHA-256 of the SPKI in standin-tls.p12>
 *   web_hosts   web.localhost (DeviceSigner.isAllowedUrl needs a dotted host on port 443)
 *   server_sign_pub  server-sign.pub.pem, public half of server-sign.pk8.b64 (pair made here on first run)
 *   certificate_sha256  lower-hex SHA-256 of app-signing.der (the signing certificate the host gives the package)
 * Usage: java stubs.MakeConfig [output file]   (run from the project root)
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MakeConfig {
    public static final int PORT = ApiStandIn.DEFAULT_PORT;
    public static final String PUB_PEM = "server-sign.pub.pem";

    public static void main(String[] args) throws Exception {
        File dir = ApiStandIn.dir();
        File out = new File(args.length > 0 ? args[0] : new File(dir, "../../src/main/assets/aurora.cfg").getPath());
        File keyFile = new File(dir, ApiStandIn.SIGN_KEY);
        File pubFile = new File(dir, PUB_PEM);
        // The key pair is made once; both halves are kept (delete both files to make a new pair).
        if (!keyFile.isFile() && !pubFile.isFile()) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = g.generateKeyPair();
            Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n");
            Files.writeString(pubFile.toPath(), pem(pair.getPublic().getEncoded()) + "\n");
        }
        String pem = Files.readString(pubFile.toPath()).trim();

        KeyStore ks = ApiStandIn.keyStore("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, ApiStandIn.TLS_STORE))) { ks.load(in, ApiStandIn.TLS_PASSWORD.toCharArray()); }
        String pin = "sha256/" + ApiStandIn.b64(ApiStandIn.sha256(ks.getCertificate(ApiStandIn.TLS_ALIAS).getPublicKey().getEncoded()));
        String certSha = ApiStandIn.hex(ApiStandIn.sha256(Files.readAllBytes(new File(dir, "app-signing.der").toPath())));

        Map<String, Object> cfg = ApiStandIn.MiniJson.map(
                "api_hosts", List.of("https://localhost:" + PORT),
                "pins", ApiStandIn.MiniJson.map("localhost", List.of(pin)),
                "web_hosts", List.of(ApiStandIn.WEB_HOST),
                "server_sign_pub", pem,
                "version", "1.0.16",
                "update_url", "https://" + ApiStandIn.WEB_HOST + "/app.apk",
                "certificate_sha256", certSha);
        byte[] plain = ApiStandIn.MiniJson.write(cfg).getBytes(StandardCharsets.UTF_8);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD("AURORA-CFG1".getBytes(StandardCharsets.UTF_8));
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), ApiStandIn.concat(nonce, c.doFinal(plain)));
        System.out.println("wrote " + out.getCanonicalPath() + "\n" + new String(plain, StandardCharsets.UTF_8));
    }

    static String pem(byte[] spki) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(spki)
                + "\n-----END PUBLIC KEY-----";
    }
}
