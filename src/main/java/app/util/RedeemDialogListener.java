/*
 * Handles a dialog button on the redeem screen according to the type byte and ignores which button
 * was pressed. Type 0 calls go with HomeActivity and true, and any other type empties the code
 * input.
 */
package app.util;

import android.content.DialogInterface;

import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.RedeemActivity;

public final class RedeemDialogListener implements DialogInterface.OnClickListener {
    public final byte type;
    public final RedeemActivity activity;

    public RedeemDialogListener(RedeemActivity a, byte b) {
        this.type = b;
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                RedeemActivity activity = this.activity;
                activity.go(HomeActivity.class, true);
                return;
            }
            default: {
                this.activity.codeInput.setText("");
                return;
            }
        }
    }
}
