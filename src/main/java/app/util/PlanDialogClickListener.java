/*
 * Handles a dialog button by reading which radio option is checked in the group. It then asks
 * PlansActivity to create an order for the plan, with that option's tag as the provider.
 */
package app.util;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmelin.app.ui.PlansActivity;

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
    public void onClick(DialogInterface d, int w) {
        RadioButton selected = group.findViewById(group.getCheckedRadioButtonId());
        // With nothing checked, getCheckedRadioButtonId returns -1, no view matches, and no order
        // is created.
        if (selected == null) return;
        // A checked button without a tag yields the string "null".
        String provider = String.valueOf(selected.getTag());
        activity.createOrder(plan, provider);
    }
}
