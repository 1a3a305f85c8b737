/*
 * Shows a two-option radio group for the connection mode and a status line, and loads and saves
 * the choice off the main thread. loadMode bumps generation and reads the stored setting through
 * ModeLoader, which reports back through ModeConfirm. A user change goes through
 * ConnectionModeListener and ModeApplier, and switching stays set until ServiceTask kind 0 reports
 * the save. The flags are shared with those classes and written from tasks posted back with
 * runOnUiThread.
 */
package app.util;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmelin.app.App;
import com.dalmelin.app.ui.BaseActivity;

public final class ConnectionModeView extends LinearLayout {
    public final RadioGroup modeGroup;
    public final RadioButton bypassButton;
    public final RadioButton globalButton;
    public final TextView statusText;
    public final BaseActivity activity;
    public final App app;
    /**
     * True only while ModeConfirm checks a button in code, so the listener skips that change.
     */
    public boolean suppressCallback;
    /**
     * Set from a user change until the save reports back. While it is set, loadMode and
     * ModeConfirm do nothing and further changes are ignored.
     */
    public boolean switching;
    /**
     * A counter stamped on each load or change. A load result is applied only if its stamp still
     * matches, so the newest request wins.
     */
    public int generation;

    public ConnectionModeView(BaseActivity baseActivity, App application) {
        super(baseActivity);
        activity = baseActivity;
        app = application;
        setOrientation(VERTICAL);
        addView(AuroraHelper.createTextView(activity, "连接模式（默认绕过大陆）", 19));
        modeGroup = new RadioGroup(activity);
        bypassButton = new RadioButton(activity);
        // Button ids 1 and 2 equal the mode numbers, and the listener and ModeConfirm rely on this
        // to map between buttons and modes.
        bypassButton.setId(1);
        bypassButton.setText("绕过大陆");
        bypassButton.setTextColor(-1511688);
        globalButton = new RadioButton(activity);
        globalButton.setId(2);
        globalButton.setText("全局");
        globalButton.setTextColor(-1511688);
        modeGroup.addView(bypassButton);
        modeGroup.addView(globalButton);
        addView(modeGroup);
        statusText = AuroraHelper.createTextView(activity, "正在读取设置…", 14);
        statusText.setTextColor(-5983028);
        addView(statusText);
        // The buttons stay disabled until a load confirms which mode is stored.
        setControlsEnabled(false);
        modeGroup.setOnCheckedChangeListener(new ConnectionModeListener(this, application, activity));
    }

    public final void setControlsEnabled(boolean enabled) {
        bypassButton.setEnabled(enabled);
        globalButton.setEnabled(enabled);
    }

    public final void loadMode() {
        if (switching) {
            return;
        }
        // Pre-increment example: generation 3 becomes 4 and the loader carries 4. If a user change
        // meanwhile raises it to 5, the loader's result is dropped.
        int current = ++generation;
        setControlsEnabled(false);
        app.executor.execute(new ModeLoader(this, current, (byte) 0));
    }
}
