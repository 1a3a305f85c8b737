package com.dalmelin.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppConfig;
import app.util.AuroraHelper;
import app.util.CrashHandler;
import app.util.DeviceSigner;
import app.util.SecureVault;
import app.util.TunnelManager;

/**
 * The application: reads the settings asset, opens the token and device key stores, builds the
 * API facade and the tunnel controller, and records the integrity result.
 */
public final class App extends Application {
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public volatile boolean initialized;
    /** Set when the integrity check fails; the screens then show it and go no further. */
    public volatile String errorMessage;
    public PackageInfo appInfo;
    public AppConfig checker;
    public SecureVault tokenStore;
    public DeviceSigner sessionStore;
    public SecureVault apiClient;
    public TunnelManager tunnelManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        tunnelManager = new TunnelManager(this);
    }

    /** Runs once; later calls return at once. A failed integrity check throws after recording it. */
    public synchronized void initialize() throws PackageManager.NameNotFoundException, IOException, GeneralSecurityException {
        if (initialized) return;
        appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        checker = new AppConfig(this);
        boolean signed;
        try { signed = AuroraHelper.verifyAppSignature(this); } catch (RuntimeException e) { signed = false; }
        if (!signed) {
            errorMessage = "应用签名校验失败，请从官方渠道重新安装。";
            throw new SecurityException(errorMessage);
        }
        tokenStore = new SecureVault(this, (byte) 3);
        sessionStore = new DeviceSigner();
        apiClient = new SecureVault(this, (byte) 1);
        initialized = true;
    }

    /** A session exists while a refresh token is stored. */
    public boolean isLoggedIn() {
        try {
            String token = tokenStore == null ? null : tokenStore.readSecret("refresh_token");
            return token != null && !token.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
