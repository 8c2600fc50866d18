/*
 * Shows the payment-success page with a back button and one button that opens the main activity
 * with tab 2 as the pending tab.
 */
package com.belrefen.order.page;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrefen.common.base.TitleBarFragment;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;

public class PaymentSucceedFragment extends TitleBarFragment {

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.pay_succeed);
        createBackButton();
        ((TextView)contentView.findViewById(R.id.payment_succeed_btn)).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_succeed_fm;
    }

    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Back finishes the activity without going through canGoBack.
            case R.id.gen_btn_topleft:
                finishActivity();
                break;
            case R.id.payment_succeed_btn:
                // Tab 2 is recorded before MainActivity starts, and this screen's activity is not
                // finished here.
                MainActivity.setPendingTab(2);
                startActivity(new Intent(activity, MainActivity.class));
                break;
            default:
                break;
        }
    }
}
