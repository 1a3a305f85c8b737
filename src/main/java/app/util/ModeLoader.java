/*
 * Loads the mode in two phases. Id 0 runs on the executor, reads the bypass_cn secret and posts
 * ModeConfirm with the resulting mode. If the read throws, it posts itself with id 1, which shows
 * a read-failure message unless the page is gone or a newer generation has started.
 */
package app.util;

import android.app.Activity;

public final class ModeLoader implements Runnable {
    public final byte id;
    public final ConnectionModeView view;
    /**
     * A snapshot of view.generation taken when the load started, compared later to detect a stale
     * result.
     */
    public final int generation;

    public ModeLoader(ConnectionModeView view, int generation, byte id) {
        this.id = id;
        this.view = view;
        this.generation = generation;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                final Activity act = view.activity;
                try {
                    // Only the exact text "false" gives mode 2. A missing value or any other text
                    // gives mode 1, the bypass default.
                    final int mode = "false".equals(view.app.tokenStore.readSecret("bypass_cn")) ? 2 : 1;
                    act.runOnUiThread(new ModeConfirm(view, generation, mode));
                }
                catch (Exception error) {
                    act.runOnUiThread(new ModeLoader(view, generation, (byte) 1));
                    return;
                }
                return;
            default:
                if (!view.activity.isDestroyed() && generation == view.generation) {
                    view.statusText.setText("无法读取连接模式，请重新打开此页面");
                }
        }
    }
}
