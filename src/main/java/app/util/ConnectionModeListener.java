/*
 * Handles the user picking a connection mode. It ignores checks made in code and any clicks while
 * a save is running. Otherwise it locks the buttons and hands the save to ModeApplier on the app
 * executor.
 */
package app.util;

import android.widget.RadioGroup;

import com.dalmelin.app.App;
import com.dalmelin.app.ui.BaseActivity;

public final class ConnectionModeListener implements RadioGroup.OnCheckedChangeListener {
    public final ConnectionModeView view;
    public final App app;
    public final BaseActivity activity;

    public ConnectionModeListener(ConnectionModeView view, App app, BaseActivity activity) {
        this.view = view;
        this.app = app;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // ModeConfirm sets suppressCallback while it checks a button in code, so a load does not
        // start a save.
        if (view.suppressCallback || view.switching) {
            return;
        }
        // Button id 2 maps to mode 2. Any other id maps to mode 1, including -1 from a cleared
        // group.
        final int requested = checkedId != 2 ? 1 : 2;
        view.switching = true;
        // Bumping generation makes any load still in progress drop its result.
        view.generation++;
        view.setControlsEnabled(false);
        app.executor.execute(new ModeApplier(view, app, requested, activity));
    }
}
