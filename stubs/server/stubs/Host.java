/*
 * The host's part under Robolectric (tests and the start harness), standing in for what a device
 * and its installer provide: the AndroidKeyStore provider, TLS trust in the API stand-in's
 * certificate, the package's signing certificate, and the API stand-in itself on this machine.
 */
package stubs;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static ApiStandIn api;

    /** Idempotent for the JVM; the signing certificate is set again for each new application. */
    public static synchronized ApiStandIn setUp(Application app) throws Exception {
        AndroidKeyStoreStandIn.install();
        if (api == null) {
            ApiStandIn.trustOnHost();
            api = ApiStandIn.start(ApiStandIn.DEFAULT_PORT);
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature(
                Files.readAllBytes(new File(ApiStandIn.dir(), "app-signing.der").toPath()))});
        info.signingInfo = signing;
        return api;
    }

    /** Runs the main looper until the condition holds; background tasks post their results to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
