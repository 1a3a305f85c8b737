package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.ProfileActivity;

import app.util.PlanInfo;

/**
 * The kind picks the action, and the activity and payload must have the matching types or a cast
 * fails. 0 checks out the PlanInfo with the fixed "waffo" method. 1 opens the method dialog. Any other
 * kind asks for confirmation before revoking the device named by the payload.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final byte kind;
    public final BaseActivity activity;
    public final Object payload;

    public ActivityClickListener(BaseActivity activity, Object payload, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
        case 0:
            ((PlansActivity) activity).createOrder((PlanInfo) payload, "waffo");
            break;
        case 1:
            ((PlansActivity) activity).showPaymentChooser((PlanInfo) payload);
            break;
        default:
            ProfileActivity profile = (ProfileActivity) activity;
            String device = (String) payload;
            new AlertDialog.Builder(profile).setTitle("撤销设备？")
                    .setMessage("该设备的登录凭据和连接将失效。")
                    .setNegativeButton("返回", null)
                    .setPositiveButton("撤销", new DialogClickListener(profile, device, (byte) 1))
                    .show();
        }
    }
}
