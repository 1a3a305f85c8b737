/*
 * Static helpers for three jobs: the key exchange and message protection of a session protocol,
 * checks on the app's signing certificate, debugger state, file hashes and bundled native library,
 * and builders for the app's views, dialogs and notifications. The crypto helpers fit together by
 * size. encodePublicKeyPoint emits the 65-byte uncompressed form that parseP256PublicKey accepts,
 * and ecdhSecret yields 32 bytes. hkdfDerive turns key material into a 32-byte key, which is
 * exactly the size aesGcmCrypt requires. The view builders share toPixels and
 * createGradientBackground, so every size is given in dp. The only shared state is sharedInstance,
 * the clock that formatCountdown reads.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Debug;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelin.app.App;
import com.dalmelin.app.R;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.vpn.KeepAliveService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Declared abstract and holding only static members, so it is never instantiated and every helper
 * is called on the class.
 */
public abstract class AuroraHelper {

    /**
     * One clock for the whole process. formatCountdown subtracts its now() from a target time, so
     * there now() is read as epoch seconds.
     */
    public static final ServerClock sharedInstance = new ServerClock(new TimeSource());

    /**
     * Runs one ECDH agreement and returns the raw shared secret. Both keys must be EC keys on the
     * same curve. A P-256 agreement gives the 32-byte x coordinate, and any other length is
     * rejected with InvalidKeyException. Every failure, checked or not, leaves through rethrow, so
     * callers see the original exception without a throws clause.
     */
    public static byte[] ecdhSecret(PrivateKey privateKey, PublicKey publicKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            byte[] secret = keyAgreement.generateSecret();
            if (secret.length == 32) return secret;
            throw new InvalidKeyException("shared length");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Pipe-separated line of tag, first string, two longs, second string, then the base64 SHA-256
     * of the decoded body. maxLength goes to decodeBase64 unchanged.
     */
    public static String buildSignedLine(String sessionId, long sequence, long timestamp, String nonce, String body, int maxLength) {
        // The hash covers the decoded body rather than its base64 text, so the line depends on the
        // bytes alone. With session s, sequence 5, timestamp 100 and nonce n it reads
        // AURORA-SIG1|s|5|100|n| followed by the hash.
        return "AURORA-SIG1|" + sessionId + '|' + sequence + '|' + timestamp + '|' + nonce + '|' + CryptoUtil.base64Encode(CryptoUtil.sha256(CryptoUtil.decodeBase64(body, maxLength)));
    }

    /**
     * True only for plans that are not lifetime, priced in CNY and billed per hour, day, week or
     * month. Both comparisons ignore case, so "cny" with "Month" also passes. Lowercasing with
     * Locale.ROOT keeps the check independent of the device language. A null currency just fails
     * equalsIgnoreCase, while a null interval on a matching plan throws NullPointerException.
     */
    public static boolean isCnyPeriodPlan(PlanInfo plan) {
        if (!plan.lifetime && "CNY".equalsIgnoreCase(plan.currency)) {
            String interval = plan.interval.toLowerCase(Locale.ROOT);
            return interval.equals("hour") || interval.equals("day") || interval.equals("week") || interval.equals("month");
        }
        return false;
    }

    public static void showToast(Context context, String message) {

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

    }

    /**
     * Returns false unless the path is a non-empty regular file and expectedHex is empty or
     * exactly 64 hex digits in either case. An empty expectedHex means no hash is pinned, and the
     * file is accepted unread. A null one is rejected. Otherwise the file is hashed in 32 KB
     * chunks and compared with MessageDigest.isEqual, whose time does not depend on where the
     * bytes first differ.
     */
    public static boolean verifyFileSha256(File file, String expectedHex) {
        if (file.isFile() && file.length() != 0L && expectedHex != null && (expectedHex.isEmpty() || expectedHex.matches("(?i)[0-9a-f]{64}"))) {
            if (expectedHex.isEmpty()) {
                return true;
            }
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[32768];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read == -1) break;
                        messageDigest.update(buffer, 0, read);
                    }
                    // The stream is closed before comparing. On any failure the catch below closes
                    // it instead and keeps a second failure from close as a suppressed exception.
                    fileInputStream.close();
                    return MessageDigest.isEqual(CryptoUtil.fromHex(expectedHex), messageDigest.digest());
                } catch (Throwable throwable) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                    throw throwable;
                }
            } catch (Exception e) {
                // Every exception, from opening, reading or decoding the hex, becomes false, so
                // callers cannot tell an unreadable file from a mismatch.
                return false;
            }
        }
        return false;
    }

    public static String buildEnvLine(String sessionId, long sequence, long timestamp, String nonce) {
        // Same first five fields as buildSignedLine, but with its own tag and no body hash, and
        // the tag keeps the two line kinds apart. Sequence 5 and timestamp 100 give
        // AURORA-ENV1|s|5|100|n.
        return "AURORA-ENV1|" + sessionId + '|' + sequence + '|' + timestamp + '|' + nonce;

    }

    public static void showStatusNotification(Context context, String text) {
        try {
            // Uses id 8, so each call replaces the previous status notification rather than adding
            // one. It is built as dismissable, with no disconnect action. A SecurityException from
            // notify is dropped, so a status update cannot crash the caller.
            context.getSystemService(NotificationManager.class).notify(8, createStatusNotification(context, text, false));
        } catch (SecurityException e) {
        }
    }

    public static GradientDrawable createGradientBackground(int startColor, int endColor, int radiusDp, Context context) {
        // Diagonal two-color gradient from top left to bottom right. The radius arrives in dp and
        // is converted with toPixels, so 14 dp at density 3.0 gives 42 px corners.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        gradientDrawable.setCornerRadius(toPixels(context, radiusDp));
        return gradientDrawable;
    }

    /**
     * Creates the channel on every call. Registering an existing channel id again does not reset
     * its importance or the user's settings for it. The channel id must equal the one given to
     * Notification.Builder below, or the notification targets a channel that does not exist.
     */
    public static Notification createStatusNotification(Context context, String text, boolean ongoing) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel("aurora_vpn_status", "VPN 连接状态", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        // Tapping the notification opens HomeActivity. NEW_TASK is needed because the context may
        // be a service, and SINGLE_TOP reuses the screen if it is already on top. FLAG_IMMUTABLE
        // is mandatory for PendingIntents on Android 12 and later. UPDATE_CURRENT refreshes an
        // existing intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, (new Intent(context, HomeActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // PRIVATE visibility hides the text on a secure lock screen. The ongoing flag decides
        // whether the user can swipe the notification away.
        Notification.Builder builder = (new Notification.Builder(context, "aurora_vpn_status")).setSmallIcon(R.drawable.ic_vpn).setContentTitle("DalmeLin").setContentText(text).setContentIntent(pendingIntent).setOngoing(ongoing).setCategory("service").setVisibility(Notification.VISIBILITY_PRIVATE);
        if (ongoing) {
            // Request code 1 keeps this service intent apart from the activity intent above. The
            // action string is what KeepAliveService receives when the button is pressed.
            PendingIntent disconnectIntent = PendingIntent.getService(context, 1, (new Intent(context, KeepAliveService.class)).setAction("disconnect"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction((new Notification.Action.Builder(null, "断开连接", disconnectIntent)).build());
        }
        return builder.build();
    }

    /**
     * Full-width primary button on a gradient with 14 dp corners, at least 52 dp tall, with 12 dp
     * above and 4 dp below. Colors are opaque ARGB values and the text size is in sp.
     * setAllCaps(false) keeps the label as given instead of the theme's upper case.
     */
    public static Button createButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(0xFF071B20);
        button.setTextSize(16.0F);
        button.setAllCaps(false);
        button.setMinHeight(toPixels(context, 52));
        button.setBackground(createGradientBackground(0xFF66E5C0, 0xFF6BAEFF, 14, context));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = toPixels(context, 12);
        layoutParams.bottomMargin = toPixels(context, 4);
        button.setLayoutParams(layoutParams);
        return button;
    }

    /**
     * Vertical container with 18 dp padding on every side, 18 dp corners and 16 dp above it.
     * Callers add their rows into it.
     */
    public static LinearLayout createCardLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = toPixels(context, 18);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setBackground(createGradientBackground(0xFF1C2D49, 0xFF132136, 18, context));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = toPixels(context, 16);
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }

    /**
     * Returns true only when the package has exactly one signer and the hex SHA-256 of that
     * certificate equals app.checker.certificateSha256 character for character. The hex is text as
     * CryptoUtil.toHex writes it, so the stored value must use the same letter case. No signer or
     * several signers give false. A missing package propagates NameNotFoundException.
     */
    public static boolean verifyAppSignature(App app) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = app.getPackageManager();
        String packageName = app.getPackageName();
        PackageInfo packageInfo;
        // On API 28 and later, signingInfo is filled only when GET_SIGNING_CERTIFICATES is
        // requested. Older releases offer only the signatures array from GET_SIGNATURES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signers = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signers = packageInfo.signatures;
        }
        if (signers != null && signers.length == 1) {
            SecureRandom random = CryptoUtil.random;
            Charset charset = StandardCharsets.UTF_8;
            // Both sides are compared as UTF-8 bytes of hex text through MessageDigest.isEqual.
            byte[] expected = app.checker.certificateSha256.getBytes(charset);
            byte[] actual = CryptoUtil.toHex(CryptoUtil.sha256(signers[0].toByteArray())).getBytes(charset);
            return expected != null && actual != null && MessageDigest.isEqual(expected, actual);
        }
        return false;
    }

    /**
     * Passes only when the App object recorded no errorMessage and isDebuggerAttached finds no
     * debugger. Otherwise it shows a non-cancelable dialog with that message, or a fixed message
     * about closing debugging tools. The dialog's only button goes to DialogActionListener with
     * code 2.
     */
    public static boolean checkAppIntegrity(Activity activity) {
        App app = (App) activity.getApplication();
        if (app.errorMessage == null && !isDebuggerAttached()) {
            return true;
        }
        (new AlertDialog.Builder(activity)).setTitle("安全校验未通过").setMessage(app.errorMessage == null ? "请关闭调试工具后重新启动应用。" : app.errorMessage).setCancelable(false).setPositiveButton("退出", new DialogActionListener(activity, (byte) 2)).show();
        // show() does not block, so the dialog is still open when false comes back, and the result
        // tells the caller not to continue.
        return false;
    }

    /**
     * The input is in epoch seconds, multiplied by 1000 for Date. Zero or negative shows the
     * not-activated label instead: a MEDIUM date and a SHORT time.
     */
    public static String formatDateTime(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "未开通";
        }
        // The format takes China's locale but the device's default time zone, so the same input
        // prints differently on devices set to different zones.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.CHINA).format(new Date(1000L * epochSeconds));
    }

    /**
     * Checks in increasing cost: the Java debugger connection, then a pending wait for one, then
     * the kernel's TracerPid field, which also catches native tracers. An unreadable status file
     * or a missing field counts as not traced.
     */
    public static boolean isDebuggerAttached() {
        if (Debug.isDebuggerConnected()) {
            return true;
        }
        if (Debug.waitingForDebugger()) {
            return true;
        }
        // A non-zero TracerPid means another process is tracing this one.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            do {
                line = bufferedReader.readLine();
                if (line == null) return false;
            }
            while (!line.startsWith("TracerPid:"));
            // "TracerPid:" is 10 characters, so substring(10) leaves the padded number.
            // "TracerPid:\t1234" trims to 1234 and returns true, while "TracerPid:\t0" returns
            // false.
            return !line.substring(10).trim().equals("0");
        } catch (IOException iOException) {
            return false;
        }
    }

    // Accepts only an uncompressed P-256 point that lies on the curve.
    public static PublicKey parseP256PublicKey(byte[] point) {
        try {
            // The layout is 0x04 followed by 32-byte big-endian x and y. A compressed point or any
            // length but 65 fails with the length message.
            if (point.length == 65 && point[0] == 4) {
                AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
                algorithmParameters.init(new ECGenParameterSpec("secp256r1"));
                // Takes p, a and b from the platform's named secp256r1 parameters rather than from
                // constants.
                ECParameterSpec spec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
                BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 33));
                BigInteger y = new BigInteger(1, Arrays.copyOfRange(point, 33, 65));
                BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
                // Coordinates must lie below p for the curve equation to mean anything. The
                // unsigned BigInteger constructor already keeps them non-negative.
                if (x.compareTo(p) < 0 && y.compareTo(p) < 0) {
                    // Checks y² ≡ x³ + ax + b (mod p), so a point off the curve never becomes a
                    // PublicKey and cannot reach ecdhSecret.
                    if (y.multiply(y).mod(p).equals(x.multiply(x).multiply(x).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p))) return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
                }
                throw new InvalidKeyException("P256 invalid point");
            }
            throw new InvalidKeyException("P256 point length");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // HKDF extract with the salt (32 zero bytes when empty), then expand to a 32-byte key.
    public static byte[] hkdfDerive(byte[] keyMaterial, byte[] salt, byte[] info) {
        // A caller's non-empty salt is only read. The later reuse of the salt variable and the
        // zeroing at the end touch local arrays, never the caller's.
        byte[] part = salt;
        if (salt.length == 0) part = new byte[32];
        // keyMaterial is reassigned to the PRK here, so the zeroing at the end clears the
        // PRK, not the caller's input key material.
        keyMaterial = CryptoUtil.hmacSha256(part, keyMaterial);
        salt = new byte[0];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte counter = 1;
        // Output is capped at 32 bytes and each HMAC-SHA256 block is 32 bytes, so the loop runs
        // once with counter 1. The key is HMAC(PRK, info || 0x01), and the empty previous block
        // and a null info both add nothing.
        while (output.size() < 32) {
            if (info == null) {
                part = new byte[0];
            } else {
                part = info;
            }
            salt = CryptoUtil.hmacSha256(keyMaterial, CryptoUtil.concat(new byte[][]{salt, part, {counter}}));
            // write copies the bytes into the stream, so zeroing the block afterwards leaves the
            // returned key intact. min would trim a final block if more rounds ran.
            output.write(salt, 0, Math.min(salt.length, 32 - output.size()));
            counter++;
        }
        Arrays.fill(keyMaterial, (byte) 0);
        Arrays.fill(salt, (byte) 0);
        return output.toByteArray();
    }

    public static int toPixels(Context context, int dp) {
        // Rounds to the nearest pixel, so 52 dp at density 2.75 gives 143 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isValidEmail(String email) {
        return (email != null && email.length() <= 190 && email.matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+"));
    }

    /**
     * toByteArray is big-endian two's complement, so a coordinate with its top bit set comes back
     * as 33 bytes with a leading zero, and a small one as fewer than 32. Copying the last min(32,
     * length) bytes to the right end of a zeroed 32-byte array handles both cases. 33 bytes lose
     * the sign byte, and 31 bytes land at offset 1. A non-EC key fails the cast.
     */
    public static byte[] encodePublicKeyPoint(PublicKey publicKey) {
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        byte[] prefix = {4};
        byte[] x = ecPublicKey.getW().getAffineX().toByteArray();
        byte[] paddedX = new byte[32];
        int xLength = Math.min(32, x.length);
        System.arraycopy(x, x.length - xLength, paddedX, 32 - xLength, xLength);
        byte[] y = ecPublicKey.getW().getAffineY().toByteArray();
        byte[] paddedY = new byte[32];
        int yLength = Math.min(32, y.length);
        System.arraycopy(y, y.length - yLength, paddedY, 32 - yLength, yLength);
        return CryptoUtil.concat(new byte[][]{prefix, paddedX, paddedY});
    }

    // Copies the wg-go library for the first supported ABI found in the installed APKs.
    public static boolean extractNativeLib(Context context, File target) throws IOException {
        try {
            HashSet<String> apkPaths = new HashSet();
            if (context.getApplicationInfo().sourceDir != null)
                apkPaths.add(context.getApplicationInfo().sourceDir);
            if (context.getApplicationInfo().splitSourceDirs != null)
                apkPaths.addAll(Arrays.asList(context.getApplicationInfo().splitSourceDirs));
            // ABIs form the outer loop in the device's order of preference, so the most preferred
            // ABI found in any APK wins over a less preferred one in the base APK. Within one ABI
            // the HashSet gives no fixed APK order, and it drops a path listed twice.
            for (String abi : Build.SUPPORTED_ABIS) {
                Iterator<String> iterator = apkPaths.iterator();
                while (iterator.hasNext()) {
                    File file = new File(iterator.next());
                    ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
                    try {
                        // Entry names inside the APK use '/', which is File.separatorChar on
                        // Android. mapLibraryName turns wg-go into libwg-go.so.
                        ZipEntry zipEntry = zipFile.getEntry("lib" + File.separatorChar + abi + File.separatorChar + System.mapLibraryName("wg-go"));
                        if (zipEntry != null) {
                            // Opening the stream truncates target, so an earlier copy is
                            // overwritten.
                            FileOutputStream fileOutputStream = new FileOutputStream(target);
                            try {
                                InputStream inputStream = zipFile.getInputStream(zipEntry);
                                try {
                                    byte[] buffer = new byte[32768];
                                    while (true) {
                                        int read = inputStream.read(buffer);
                                        if (read == -1) break;
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                    // sync pushes the copy to storage before success is reported,
                                    // so a later load does not read a half-written file.
                                    fileOutputStream.getFD().sync();
                                    if (inputStream != null) inputStream.close();
                                    fileOutputStream.close();
                                    zipFile.close();
                                    return true;
                                } catch (Throwable throwable) {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (Throwable suppressed) {
                                            throwable.addSuppressed(suppressed);
                                        }
                                    }
                                    throw throwable;
                                }
                            } catch (Throwable throwable) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable suppressed) {
                                    throwable.addSuppressed(suppressed);
                                }
                                throw throwable;
                            }
                        }
                    } catch (Throwable throwable) {
                        try {
                            zipFile.close();
                        } catch (Throwable suppressed) {
                            throwable.addSuppressed(suppressed);
                        }
                        throw throwable;
                    }
                    // This APK has no entry for this ABI, so the archive is closed before the next
                    // path.
                    zipFile.close();
                }
            }
            // false means no installed APK carries the library for any supported ABI. Exceptions
            // instead leave through rethrow.
            return false;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Linear scan that returns the first node with the id, or null when none matches.
     */
    public static PlanNode findItemById(ArrayList<PlanNode> nodes, int id) {
        for (PlanNode planNode : nodes)
            if (planNode.id == id) return planNode;
        return null;
    }

    /**
     * Requires a 32-byte AES-256 key and a 12-byte nonce, and uses a 128-bit tag. Encryption
     * returns ciphertext with the 16-byte tag appended, so 10 plaintext bytes give 26. Decryption
     * expects that layout and throws AEADBadTagException if data or aad changed. aad cannot be
     * null, so pass an empty array for none.
     */
    public static byte[] aesGcmCrypt(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] data) throws GeneralSecurityException {
        if (key.length == 32 && nonce.length == 12) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(data);
        }
        throw new GeneralSecurityException("GCM parameters");
    }

    /**
     * Its single button only dismisses the dialog, since the listener is null. Unlike the
     * integrity dialog, it stays cancelable.
     */
    public static void showAlert(Activity activity, String title, String message) {
        (new AlertDialog.Builder(activity)).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /**
     * Single-line input on a rounded gradient with 14 dp padding on every side and 12 dp above.
     * inputType goes straight to setInputType, so a password type masks the text.
     */
    public static EditText createEditText(Context context, String hint, int inputType) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setTextColor(0xFFE8EEF8);
        editText.setHintTextColor(0xFFA4B4CC);
        editText.setTextSize(16.0F);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setPadding(toPixels(context, 14), toPixels(context, 14), toPixels(context, 14), toPixels(context, 14));
        editText.setBackground(createGradientBackground(0xFF1C2C46, 0xFF162239, 12, context));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = toPixels(context, 12);
        editText.setLayoutParams(layoutParams);
        return editText;
    }

    /**
     * textSize is in sp. Only 8 dp of vertical padding is added, so horizontal spacing comes from
     * the parent.
     */
    public static TextView createTextView(Context context, String text, int textSize) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFE8EEF8);
        textView.setTextSize(textSize);
        textView.setPadding(0, toPixels(context, 8), 0, toPixels(context, 8));
        return textView;
    }

    /** A secondary line: createTextView in the muted colour the screens use for hints and status. */
    public static TextView createLabel(Context context, String text, int textSize) {
        TextView textView = createTextView(context, text, textSize);
        textView.setTextColor(0xFFA4B4CC);
        return textView;
    }

    /**
     * Throws IllegalArgumentException for an empty value, one over 512 chars, or one with any
     * carriage return or line feed, so an accepted value fits on one line. A null value throws
     * NullPointerException from isEmpty.
     */
    public static void validateConfig(String value) {
        if (value.isEmpty() || value.length() > 512 || value.contains("\n") || value.contains("\r"))
            throw new IllegalArgumentException("invalid configuration");
    }

    /**
     * Returns 0 for anything that is not a positive decimal int, so 0 is the failure value. The
     * pattern forbids signs and leading zeros and allows up to 10 digits, which always fit a long.
     * The range check then drops values above Integer.MAX_VALUE. "42" gives 42, while "007", "-5"
     * and "2147483648" give 0.
     */
    public static int parsePositiveInt(String value) {
        if (value != null && value.matches("[1-9][0-9]{0,9}"))
            try {
                long parsed = Long.parseLong(value);
                if (parsed <= Integer.MAX_VALUE) return (int) parsed;
            } catch (NumberFormatException e) {
            }
        return 0;
    }

    /**
     * Counts code points, not chars, so a character outside the basic plane counts once, and the
     * length must be 8 to 72. The string must also contain no NUL and have at least one ASCII
     * letter and one digit. (?s) lets . cross line breaks, so a newline cannot hide them.
     * "abcdefg1" passes, while "abcdefgh" and "12345678" fail.
     */
    public static boolean isStrongPassword(String password) {
        return (password != null && password.indexOf('\000') < 0 && password.codePointCount(0, password.length()) >= 8 && password.codePointCount(0, password.length()) <= 72 && password.matches("(?s).*[A-Za-z].*") && password.matches("(?s).*[0-9].*"));
    }

    /**
     * Selection is checked first, so a node that is both selected and default gets 0. Other
     * default nodes get 1 and the rest get 2.
     */
    public static int statusRank(PlanNode node, int selectedId) {
        if (node.id == selectedId) return 0;
        if (node.isDefault) return 1;
        return 2;
    }

    public static String formatCountdown(long seconds) {
        // The argument is a target time in epoch seconds and is replaced by the time left. It is
        // clamped at zero, so a past target shows all zeros.
        seconds = Math.max(0L, seconds - sharedInstance.now());
        Locale locale = Locale.CHINA;
        // Days are unpadded and unbounded, so 90061 seconds left gives 1 天 01:01:01.
        return String.format(locale, "%d 天 %02d:%02d:%02d", new Object[]{
                Long.valueOf(seconds / 86400L), Long.valueOf(seconds / 3600L % 24L), Long.valueOf(seconds / 60L % 60L), Long.valueOf(seconds % 60L)
        });
    }

    /**
     * Lets checked exceptions escape methods that do not declare them. T is inferred as
     * RuntimeException at each call and the cast is erased, so the original throwable is thrown as
     * is. It never returns, and callers write throw rethrow(t) only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
