/*
 * Shared base for the app's screens. layout builds a scrolling column that later views are
 * appended to, and it must run before action, task or addRoutingModeSetting, which use content and
 * progress. task shows the spinner and hands work to the app's executor through TaskRunnable. The
 * lifecycle callbacks keep the resumed and stopped flags current, attach nodeStatusListener to the
 * tunnel manager only while resumed, and register the download-complete receiver for UpdateManager
 * only between onStart and onStop.
 */
package com.dalmelin.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmelin.app.App;

import java.util.concurrent.Callable;

import app.core.DownloadCompleteReceiver;
import app.core.ResultCallback;
import app.core.TaskRunnable;
import app.util.AuroraHelper;
import app.util.ClickDispatcher;
import app.util.ConnectionModeView;
import app.util.InsetsListener;
import app.util.NodeChoice;

/**
 * The screens' base: a scrolling page of views built in code, background tasks on the app's
 * executor with results on the UI thread, and the shared integrity and session gates.
 */
public abstract class BaseActivity extends Activity {
    public App app;
    public LinearLayout content;
    public ProgressBar progress;
    /**
     * Set by task; isTaskRunning reports it.
     */
    public boolean taskRunning;
    public boolean resumed;
    public boolean stopped;
    public AlertDialog dialog;
    /** The node choice whose confirmation dialog is showing. */
    public NodeChoice statusListener;
    /**
     * Created in onCreate and attached to the tunnel manager only between onResume and onPause.
     */
    public NodeStatusListener nodeStatusListener;
    public UpdateManager updates;
    public DownloadCompleteReceiver downloadReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        nodeStatusListener = new NodeStatusListener(this);
        updates = new UpdateManager(this);
    }

    /** Builds the page: a title, the content column and a hidden progress bar. */
    public final void layout(String title) {
        setTitle(title);
        ScrollView scroll = new ScrollView(this);
        // Lets a short column stretch to the full screen height.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0b1628);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = AuroraHelper.toPixels(this, 20);
        content.setPadding(padding, padding, padding, padding);
        TextView heading = AuroraHelper.createTextView(this, title, 26);
        content.addView(heading);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        content.addView(progress);
        scroll.addView(content);
        // Window insets are applied to the scroll view, so content is padded clear of the system
        // bars.
        scroll.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(scroll);
    }

    public static void applyInsetsPadding(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public final Button action(String label, Runnable runnable) {
        Button button = AuroraHelper.createButton(this, label);
        // Each button's click goes through a ClickDispatcher of kind 0 that wraps the given
        // runnable.
        button.setOnClickListener(new ClickDispatcher(runnable, (byte) 0));
        content.addView(button);
        return button;
    }

    public final void task(Callable callable, ResultCallback onResult) {
        task(callable, onResult, null);
    }

    /** Runs the callable on the app's executor and delivers its outcome on the UI thread. */
    public final void task(Callable callable, ResultCallback onResult, ResultCallback onError) {
        // The flag and the spinner are set before the work is queued, so isTaskRunning is already
        // true when this method returns.
        taskRunning = true;
        progress.setVisibility(View.VISIBLE);
        app.executor.execute(new TaskRunnable(this, callable, onResult, onError));
    }

    public final boolean isTaskRunning() {
        return taskRunning;
    }

    public final void go(Class<?> target, boolean finishThis) {
        startActivity(new Intent(this, target));
        if (finishThis) finish();
    }

    public final void showError(String text) {
        AuroraHelper.showAlert(this, "提示", text);
    }

    /** Without a stored session the login screen opens instead, and false is returned. */
    public final boolean requireSession() {
        // A failed integrity check returns false without opening any other screen.
        if (!AuroraHelper.checkAppIntegrity(this)) return false;
        if (app.initialized && app.isLoggedIn()) return true;
        // Initialized but signed out leads to login, and uninitialized leads to the splash screen;
        // this screen is finished either way.
        go(app.initialized ? LoginActivity.class : SplashActivity.class, true);
        return false;
    }

    public final void addRoutingModeSetting() {
        ConnectionModeView view = new ConnectionModeView(this, app);
        content.addView(view);
        view.loadMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        updates.started = true;
        updates.stopped = false;
        // A new receiver on each start, so one registered in onStart is unregistered in the
        // matching onStop.
        downloadReceiver = new DownloadCompleteReceiver(updates);
        registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), RECEIVER_EXPORTED);
        // Runs after the receiver is registered.
        updates.resumeDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        app.tunnelManager.listeners.addIfAbsent(nodeStatusListener);
        // A node switch that arrived while this screen was paused is replayed at once.
        if (app.tunnelManager.pendingSwitch != null) nodeStatusListener.onNodeChanged(app.tunnelManager.pendingSwitch);
    }

    @Override
    public void onPause() {
        resumed = false;
        app.tunnelManager.listeners.remove(nodeStatusListener);
        super.onPause();
    }

    @Override
    public void onStop() {
        stopped = true;
        updates.stopped = true;
        // Nulled after unregistering, so the receiver is never unregistered twice.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        downloadReceiver = null;
        super.onStop();
    }
}
