/*
 * Handles a dialog button for PaymentActivity. Action 0 opens HomeActivity through go(..., true);
 * any other action finishes the activity, whichever button was pressed.
 */
package app.util;

import android.content.DialogInterface;

import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.PaymentActivity;

public final class PaymentDialogListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final PaymentActivity activity;

    public PaymentDialogListener(PaymentActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) activity.go(HomeActivity.class, true);
        else activity.finish();
    }
}
