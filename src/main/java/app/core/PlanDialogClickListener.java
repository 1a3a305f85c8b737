/*
 * Handles the payment-method dialog's button: it finds the checked radio button in group and
 * orders plan with that button's tag as the method string.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmelin.app.ui.PlansActivity;

import app.util.PlanInfo;

public final class PlanDialogClickListener implements DialogInterface.OnClickListener {
    public final PlansActivity activity;
    public final RadioGroup group;
    public final PlanInfo plan;

    public PlanDialogClickListener(PlansActivity activity, RadioGroup group, PlanInfo plan) {
        this.activity = activity;
        this.group = group;
        this.plan = plan;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With nothing checked the id is -1, no view is found and no order is created.
        RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
        if (checked != null) {
            // String.valueOf turns a missing tag into "null".
            activity.createOrder(plan, String.valueOf(checked.getTag()));
        }
    }
}
