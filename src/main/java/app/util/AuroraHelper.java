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

public abstract class AuroraHelper {

    /**
     * One ServerClock shared across callers; formatCountdown reads it.
     */
    public static final ServerClock sharedInstance = new ServerClock(new TimeSource());

    /**
     * Any secret length other than 32 bytes becomes InvalidKeyException. Every failure, checked
     * ones included, is rethrown unchanged.
     */
    public static byte[] ecdhSecret(PrivateKey paramPrivateKey, PublicKey paramPublicKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(paramPrivateKey);
            keyAgreement.doPhase(paramPublicKey, true);
            byte[] secret = keyAgreement.generateSecret();
            if (secret.length == 32) return secret;
            throw new InvalidKeyException("shared length");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Pipe-separated line of tag, first string, two longs, second string, then the base64 SHA-256
     * of the decoded body. paramInt goes to decodeBase64 unchanged.
     */
    public static String buildSignedLine(String paramString1, long paramLong1, long paramLong2, String paramString2, String paramString3, int paramInt) {
        return "AURORA-SIG1|" + paramString1 + '|' + paramLong1 + '|' + paramLong2 + '|' + paramString2 + '|' + CryptoUtil.base64Encode(CryptoUtil.sha256(CryptoUtil.decodeBase64(paramString3, paramInt)));
    }

    public static boolean isCnyPeriodPlan(PlanInfo paramPlanInfo) {
        // Only non-lifetime CNY plans with an hour, day, week or month interval qualify.
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        if (!paramPlanInfo.lifetime && "CNY".equalsIgnoreCase(paramPlanInfo.currency)) {
            String str = paramPlanInfo.interval.toLowerCase(Locale.ROOT);
            return str.equals("hour") || str.equals("day") || str.equals("week") || str.equals("month");
        }
        return false;
    }

    public static void showToast(Context paramContext, String paramString) {

        Toast.makeText(paramContext, paramString, Toast.LENGTH_LONG).show();

    }

    public static boolean verifyFileSha256(File paramFile, String paramString) {
        // A missing or empty file, or a null hash, yields false. The hash must be empty or exactly
        // 64 hex digits in either case.
        if (paramFile.isFile() && paramFile.length() != 0L && paramString != null && (paramString.isEmpty() || paramString.matches("(?i)[0-9a-f]{64}"))) {
            // An empty expected hash accepts the file without reading it.
            if (paramString.isEmpty()) {
                return true;
            }
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                FileInputStream fileInputStream = new FileInputStream(paramFile);
                try {
                    byte[] arrayOfByte = new byte[32768];
                    while (true) {
                        int i = fileInputStream.read(arrayOfByte);
                        if (i == -1) break;
                        messageDigest.update(arrayOfByte, 0, i);
                    }
                    fileInputStream.close();
                    // Constant-time compare of the decoded expected digest with the file digest.
                    // Any read or digest error reaches the outer catch and yields false.
                    return MessageDigest.isEqual(CryptoUtil.fromHex(paramString), messageDigest.digest());
                } catch (Throwable throwable) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same layout as buildSignedLine, but it ends with the fourth field as given instead of a body
     * hash.
     */
    public static String buildEnvLine(String paramString1, long paramLong1, long paramLong2, String paramString2) {
        return "AURORA-ENV1|" + paramString1 + '|' + paramLong1 + '|' + paramLong2 + '|' + paramString2;

    }

    /**
     * Posts with id 8 and not ongoing. A SecurityException is dropped, so a status update never
     * throws to the caller.
     */
    public static void showStatusNotification(Context paramContext, String paramString) {
        try {
            paramContext.getSystemService(NotificationManager.class).notify(8, createStatusNotification(paramContext, paramString, false));
        } catch (SecurityException e) {
        }
    }

    /**
     * Gradient runs top-left to bottom-right. The radius is given in dp.
     */
    public static GradientDrawable createGradientBackground(int paramInt1, int paramInt2, int paramInt3, Context paramContext) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{paramInt1, paramInt2});
        gradientDrawable.setCornerRadius(toPixels(paramContext, paramInt3));
        return gradientDrawable;
    }

    /**
     * The channel id must match the builder's. Recreating an existing channel is allowed and keeps
     * the importance the user chose. When ongoing, the notification adds an action that sends
     * "disconnect" to KeepAliveService.
     */
    public static Notification createStatusNotification(Context paramContext, String paramString, boolean paramBoolean) {
        NotificationManager notificationManager = paramContext.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel("aurora_vpn_status", "VPN 连接状态", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        PendingIntent pendingIntent = PendingIntent.getActivity(paramContext, 0, (new Intent(paramContext, HomeActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = (new Notification.Builder(paramContext, "aurora_vpn_status")).setSmallIcon(R.drawable.ic_vpn).setContentTitle("DalmeLin").setContentText(paramString).setContentIntent(pendingIntent).setOngoing(paramBoolean).setCategory("service").setVisibility(Notification.VISIBILITY_PRIVATE);
        if (paramBoolean) {
            PendingIntent pendingIntent1 = PendingIntent.getService(paramContext, 1, (new Intent(paramContext, KeepAliveService.class)).setAction("disconnect"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction((new Notification.Action.Builder(null, "断开连接", pendingIntent1)).build());
        }
        return builder.build();
    }

    public static Button createButton(Context paramContext, String paramString) {
        Button button = new Button(paramContext);
        button.setText(paramString);
        button.setTextColor(0xFF071B20);
        button.setTextSize(16.0F);
        button.setAllCaps(false);
        button.setMinHeight(toPixels(paramContext, 52));
        button.setBackground(createGradientBackground(0xFF66E5C0, 0xFF6BAEFF, 14, paramContext));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = toPixels(paramContext, 12);
        layoutParams.bottomMargin = toPixels(paramContext, 4);
        button.setLayoutParams(layoutParams);
        return button;
    }

    public static LinearLayout createCardLayout(Context paramContext) {
        LinearLayout linearLayout = new LinearLayout(paramContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int i = toPixels(paramContext, 18);
        linearLayout.setPadding(i, i, i, i);
        linearLayout.setBackground(createGradientBackground(0xFF1C2D49, 0xFF132136, 18, paramContext));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = toPixels(paramContext, 16);
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }

    /**
     * On API 28 and up this reads signingInfo; older releases use the signatures array. Only
     * exactly one signer passes. The hex text of that certificate's SHA-256 is compared in
     * constant time with checker.expectedHash, so the expected value must use the same hex letter
     * case as CryptoUtil.toHex.
     */
    public static boolean verifyAppSignature(App paramApp) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = paramApp.getPackageManager();
        String str = paramApp.getPackageName();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_SIGNATURES);
        }
        Signature[] arrayOfSignature;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            arrayOfSignature = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            arrayOfSignature = packageInfo.signatures;
        }
        if (arrayOfSignature != null && arrayOfSignature.length == 1) {
            SecureRandom random = CryptoUtil.random;
            Charset charset = StandardCharsets.UTF_8;
            byte[] expected = paramApp.checker.certificateSha256.getBytes(charset);
            byte[] actual = CryptoUtil.toHex(CryptoUtil.sha256(arrayOfSignature[0].toByteArray())).getBytes(charset);
            return expected != null && actual != null && MessageDigest.isEqual(expected, actual);
        }
        return false;
    }

    /**
     * Returns true only when App holds no errorMessage and no debugger is attached. Otherwise it
     * shows a dialog that cannot be cancelled, whose only button passes code 2 to
     * DialogActionListener, and returns false. The message is errorMessage when set, else a prompt
     * to close debugging tools.
     */
    public static boolean checkAppIntegrity(Activity paramActivity) {
        App app = (App) paramActivity.getApplication();
        if (app.errorMessage == null && !isDebuggerAttached()) {
            return true;
        }
        (new AlertDialog.Builder(paramActivity)).setTitle("安全校验未通过").setMessage(app.errorMessage == null ? "请关闭调试工具后重新启动应用。" : app.errorMessage).setCancelable(false).setPositiveButton("退出", new DialogActionListener(paramActivity, (byte) 2)).show();
        return false;
    }

    /**
     * The input is in epoch seconds, multiplied by 1000 for Date. Zero or negative shows the
     * not-activated label instead. Styles 2 and 3 are DateFormat.MEDIUM date and SHORT time.
     */
    public static String formatDateTime(long paramLong) {
        if (paramLong <= 0L) {
            return "未开通";
        }
        return DateFormat.getDateTimeInstance(2, 3, Locale.CHINA).format(new Date(1000L * paramLong));
    }

    /**
     * Checks the Java debugger first, then native tracing. An unreadable status file or a missing
     * TracerPid line counts as not traced.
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
            String str;
            do {
                str = bufferedReader.readLine();
                if (str == null) return false;
            }
            while (!str.startsWith("TracerPid:"));
            // substring(10) skips the 10 characters of "TracerPid:".
            boolean bool = str.substring(10).trim().equals("0");
            return !bool;
        } catch (IOException iOException) {
            return false;
        }
    }

    // Accepts only an uncompressed P-256 point that lies on the curve.
    public static PublicKey parseP256PublicKey(byte[] paramArrayOfbyte) {
        try {
            // The only accepted encoding is 65 bytes with prefix 0x04. Compressed 33-byte points
            // are rejected.
            if (paramArrayOfbyte.length == 65 && paramArrayOfbyte[0] == 4) {
                AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
                algorithmParameters.init(new ECGenParameterSpec("secp256r1"));
                ECParameterSpec eCParameterSpec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
                BigInteger bigInteger1 = new BigInteger(1, Arrays.copyOfRange(paramArrayOfbyte, 1, 33));
                BigInteger bigInteger2 = new BigInteger(1, Arrays.copyOfRange(paramArrayOfbyte, 33, 65));
                BigInteger bigInteger3 = ((ECFieldFp) eCParameterSpec.getCurve().getField()).getP();
                ECParameterSpec eCParameterSpec1 = eCParameterSpec;
                BigInteger bigInteger4;
                // Both coordinates must be below the field prime p, and y² mod p must equal (x³ +
                // ax + b) mod p. Any other input ends in InvalidKeyException, so an off-curve
                // point never reaches KeyFactory or key agreement.
                if (bigInteger1.compareTo(bigInteger3) < 0 && bigInteger2.compareTo(bigInteger3) < 0) {
                    bigInteger4 = bigInteger2;
                    if (bigInteger2.multiply(bigInteger2).mod(bigInteger3).equals(bigInteger1.multiply(bigInteger1).multiply(bigInteger1).add(eCParameterSpec.getCurve().getA().multiply(bigInteger1)).add(eCParameterSpec.getCurve().getB()).mod(bigInteger3))) return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(bigInteger1, bigInteger4), eCParameterSpec1));
                } else {
                    bigInteger4 = bigInteger2;
                }
                throw new InvalidKeyException("P256 invalid point");
            }
            throw new InvalidKeyException("P256 point length");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // HKDF extract with the salt (32 zero bytes when empty), then expand to a 32-byte key.
    public static byte[] hkdfDerive(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3) {
        byte[] arrayOfByte2 = paramArrayOfbyte2;
        if (paramArrayOfbyte2.length == 0) arrayOfByte2 = new byte[32];
        // paramArrayOfbyte1 is reassigned to the PRK here, so the zeroing at the end clears the
        // PRK, not the caller's input key material.
        paramArrayOfbyte1 = CryptoUtil.hmacSha256(arrayOfByte2, paramArrayOfbyte1);
        paramArrayOfbyte2 = new byte[0];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte b = 1;
        // One HMAC-SHA256 block is 32 bytes, so this runs once with counter 1: T(1) = HMAC(PRK,
        // empty || info || 0x01). A null info counts as empty.
        while (byteArrayOutputStream.size() < 32) {
            if (paramArrayOfbyte3 == null) {
                arrayOfByte2 = new byte[0];
            } else {
                arrayOfByte2 = paramArrayOfbyte3;
            }
            paramArrayOfbyte2 = CryptoUtil.hmacSha256(paramArrayOfbyte1, CryptoUtil.concat(new byte[][]{paramArrayOfbyte2, arrayOfByte2, {b}}));
            byteArrayOutputStream.write(paramArrayOfbyte2, 0, Math.min(paramArrayOfbyte2.length, 32 - byteArrayOutputStream.size()));
            b++;
        }
        // Wipes the PRK and the last block. The returned array is a separate copy taken from the
        // stream.
        Arrays.fill(paramArrayOfbyte1, (byte) 0);
        Arrays.fill(paramArrayOfbyte2, (byte) 0);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Converts dp to px, rounded: 14 dp at density 2.75 is 38.5, giving 39.
     */
    public static int toPixels(Context paramContext, int paramInt) {
        return Math.round(paramInt * paramContext.getResources().getDisplayMetrics().density);
    }

    /**
     * At most 190 characters. The domain needs at least one dot, and no label may start or end
     * with a hyphen. matches() anchors the whole string.
     */
    public static boolean isValidEmail(String paramString) {
        return (paramString != null && paramString.length() <= 190 && paramString.matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+"));
    }

    /**
     * Writes the 65-byte form 0x04 || X || Y that parseP256PublicKey accepts. toByteArray is
     * signed and minimal, so a coordinate can come back as 33 bytes with a leading zero sign byte,
     * or as 31 bytes or fewer. Copying the last 32 bytes or fewer right-aligned drops the sign
     * byte and left-pads with zeros.
     */
    public static byte[] encodePublicKeyPoint(PublicKey paramPublicKey) {
        ECPublicKey ecPublicKey = (ECPublicKey) paramPublicKey;
        byte[] arrayOfByte1 = {4};
        byte[] arrayOfByte2 = ecPublicKey.getW().getAffineX().toByteArray();
        byte[] arrayOfByte3 = new byte[32];
        int j = Math.min(32, arrayOfByte2.length);
        System.arraycopy(arrayOfByte2, arrayOfByte2.length - j, arrayOfByte3, 32 - j, j);
        byte[] arrayOfByte4 = ecPublicKey.getW().getAffineY().toByteArray();
        byte[] arrayOfByte5 = new byte[32];
        int i = Math.min(32, arrayOfByte4.length);
        System.arraycopy(arrayOfByte4, arrayOfByte4.length - i, arrayOfByte5, 32 - i, i);
        return CryptoUtil.concat(new byte[][]{arrayOfByte1, arrayOfByte3, arrayOfByte5});
    }

    // Copies the wg-go library for the first supported ABI found in the installed APKs.
    public static boolean extractNativeLib(Context paramContext, File paramFile) throws IOException {
        try {
            HashSet<String> hashSet = new HashSet();
            if (paramContext.getApplicationInfo().sourceDir != null)
                hashSet.add(paramContext.getApplicationInfo().sourceDir);
            if (paramContext.getApplicationInfo().splitSourceDirs != null)
                hashSet.addAll(Arrays.asList(paramContext.getApplicationInfo().splitSourceDirs));
            for (String str : Build.SUPPORTED_ABIS) {
                Iterator<String> iterator = hashSet.iterator();
                while (iterator.hasNext()) {
                    File file = new File(iterator.next());
                    // Mode 1 is ZipFile.OPEN_READ.
                    ZipFile zipFile = new ZipFile(file, 1);
                    try {
                        ZipEntry zipEntry = zipFile.getEntry("lib" + File.separatorChar + str + File.separatorChar + System.mapLibraryName("wg-go"));
                        if (zipEntry != null) {
                            paramFile.getAbsolutePath();
                            // Overwrites any existing file at the target path.
                            FileOutputStream fileOutputStream = new FileOutputStream(paramFile);
                            try {
                                InputStream inputStream = zipFile.getInputStream(zipEntry);
                                try {
                                    byte[] arrayOfByte = new byte[32768];
                                    while (true) {
                                        int i = inputStream.read(arrayOfByte);
                                        if (i == -1) break;
                                        fileOutputStream.write(arrayOfByte, 0, i);
                                    }
                                    // Forces the bytes to disk before true is returned.
                                    fileOutputStream.getFD().sync();
                                    if (inputStream != null) inputStream.close();
                                    fileOutputStream.close();
                                    zipFile.close();
                                    return true;
                                } catch (Throwable throwable) {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (Throwable throwable1) {
                                            throwable.addSuppressed(throwable1);
                                        }
                                    }
                                    throw throwable;
                                }
                            } catch (Throwable throwable) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable throwable1) {
                                    throwable.addSuppressed(throwable1);
                                }
                                throw throwable;
                            }
                        }
                    } catch (Throwable throwable) {
                        try {
                            zipFile.close();
                        } catch (Throwable throwable1) {
                            throwable.addSuppressed(throwable1);
                        }
                        throw throwable;
                    }
                    zipFile.close();
                }
            }
            return false;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the first match, or null when none matches.
     */
    public static PlanNode findItemById(ArrayList<PlanNode> paramArrayList, int paramInt) {
        for (PlanNode planNode : paramArrayList)
            if (planNode.id == paramInt) return planNode;
        return null;
    }

    /**
     * The key must be 32 bytes and the nonce 12 bytes, else GeneralSecurityException. The tag is
     * 128 bits, so encryption returns the ciphertext plus 16 tag bytes, and decrypting altered
     * data or AAD fails with AEADBadTagException. A nonce must not repeat under one key.
     */
    public static byte[] aesGcmCrypt(boolean paramBoolean, byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3, byte[] paramArrayOfbyte4) throws GeneralSecurityException {
        if (paramArrayOfbyte1.length == 32 && paramArrayOfbyte2.length == 12) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(paramBoolean ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(paramArrayOfbyte1, "AES"), new GCMParameterSpec(128, paramArrayOfbyte2));
            // The same AAD bytes must be passed when decrypting, or the tag check fails.
            cipher.updateAAD(paramArrayOfbyte3);
            return cipher.doFinal(paramArrayOfbyte4);
        }
        throw new GeneralSecurityException("GCM parameters");
    }

    public static void showAlert(Activity paramActivity, String paramString1, String paramString2) {
        (new AlertDialog.Builder(paramActivity)).setTitle(paramString1).setMessage(paramString2).setPositiveButton("知道了", null).show();
    }

    public static EditText createEditText(Context paramContext, String paramString, int paramInt) {
        EditText editText = new EditText(paramContext);
        editText.setHint(paramString);
        editText.setTextColor(0xFFE8EEF8);
        editText.setHintTextColor(0xFFA4B4CC);
        editText.setTextSize(16.0F);
        editText.setInputType(paramInt);
        editText.setSingleLine(true);
        editText.setPadding(toPixels(paramContext, 14), toPixels(paramContext, 14), toPixels(paramContext, 14), toPixels(paramContext, 14));
        editText.setBackground(createGradientBackground(0xFF1C2C46, 0xFF162239, 12, paramContext));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = toPixels(paramContext, 12);
        editText.setLayoutParams(layoutParams);
        return editText;
    }

    public static TextView createTextView(Context paramContext, String paramString, int paramInt) {
        TextView textView = new TextView(paramContext);
        textView.setText(paramString);
        textView.setTextColor(0xFFE8EEF8);
        textView.setTextSize(paramInt);
        textView.setPadding(0, toPixels(paramContext, 8), 0, toPixels(paramContext, 8));
        return textView;
    }

    /** A secondary line: createTextView in the muted colour the screens use for hints and status. */
    public static TextView createLabel(Context paramContext, String paramString, int paramInt) {
        TextView textView = createTextView(paramContext, paramString, paramInt);
        textView.setTextColor(0xFFA4B4CC);
        return textView;
    }

    /**
     * Empty, longer than 512 characters, or containing CR or LF throws IllegalArgumentException.
     */
    public static void validateConfig(String paramString) {
        if (paramString.isEmpty() || paramString.length() > 512 || paramString.contains("\n") || paramString.contains("\r"))
            throw new IllegalArgumentException("invalid configuration");
    }

    /**
     * The regex admits 1 to 10 digits with no leading zero, which can still pass int range, so the
     * value is parsed as long and capped at Integer.MAX_VALUE. "2147483648", "0", "007", negatives
     * and null all give 0.
     */
    public static int parsePositiveInt(String paramString) {
        if (paramString != null && paramString.matches("[1-9][0-9]{0,9}"))
            try {
                long l = Long.parseLong(paramString);
                if (l <= 2147483647L) return (int) l;
            } catch (NumberFormatException numberFormatException) {
            }
        return 0;
    }

    /**
     * Needs 8 to 72 code points, so a surrogate pair counts once. It also needs no NUL, at least
     * one ASCII letter and one digit. (?s) lets the dot cross line breaks, so a newline cannot
     * hide a later letter or digit.
     */
    public static boolean isStrongPassword(String paramString) {
        return (paramString != null && paramString.indexOf('\000') < 0 && paramString.codePointCount(0, paramString.length()) >= 8 && paramString.codePointCount(0, paramString.length()) <= 72 && paramString.matches("(?s).*[A-Za-z].*") && paramString.matches("(?s).*[0-9].*"));
    }

    /**
     * Returns 0 for the given id even when that item is also the default, 1 for the default, and 2
     * otherwise.
     */
    public static int statusRank(PlanNode paramPlanItem, int paramInt) {
        if (paramPlanItem.id == paramInt) return 0;
        if (paramPlanItem.isDefault) return 1;
        return 2;
    }

    /**
     * The input and sharedInstance.now() are treated as seconds, and a past target clamps to 0.
     * For example, 93784 seconds left gives "1 天 02:03:04".
     */
    public static String formatCountdown(long paramLong) {
        paramLong = Math.max(0L, paramLong - sharedInstance.now());
        Locale locale = Locale.CHINA;
        return String.format(locale, "%d 天 %02d:%02d:%02d", new Object[]{
                Long.valueOf(paramLong / 86400L), Long.valueOf(paramLong / 3600L % 24L), Long.valueOf(paramLong / 60L % 60L), Long.valueOf(paramLong % 60L)
        });
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves unwrapped and undeclared.
     * The return type only lets callers write "throw rethrow(...)" so the compiler sees the branch
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }
}
