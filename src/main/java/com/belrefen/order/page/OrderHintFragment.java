/*
 * Shows a hint image chosen by the "type" string from the launching intent, and when tapped
 * records in default shared preferences that the hint was seen. shouldShowHint reads the same key
 * with a default of true, so a hint keeps showing until saveHintShown writes false.
 */
package com.belrefen.order.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.sylera.snail.cpa.R;

public class OrderHintFragment extends BaseFragment implements View.OnClickListener {

    private String type;

    public static final boolean shouldShowHint(Context context,String type) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(type, true);
    }

    @Override
    public void initViews() {
        super.initViews();
        type = activity.getIntent().getStringExtra("type");
        rootView.findViewById(R.id.hint_rl).setOnClickListener(this);
        ImageView imageView  = (ImageView) rootView.findViewById(R.id.hint_img);
        // Types other than the two listed set no image.
        switch (type) {
            case "first_to_myorder":
                imageView.setImageResource(R.drawable.first_to_order_hint_img);
                break;
            case "first_to_home_fragment":
                Point point = StringUtil.getScreenSize(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int top = getStatusBarHeight();
                // Places the image below the status bar, plus a band 314/750 of the screen width,
                // plus 40 dp. For example, a 1080-pixel width at density 3 with a 60-pixel status
                // bar gives 60 + 452 + 120 = 632.
                layoutParams.topMargin = (int)(top+point.x*314/750+40*AppInfo.density);
                layoutParams.rightMargin = (int)(8*AppInfo.density);
                imageView.setImageResource(R.drawable.first_in_app_hint_img);
                imageView.setLayoutParams(layoutParams);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.first_to_order_hint;
    }


    public void saveHintShown(String type) {
        // commit writes synchronously, so the flag is stored before the activity finishes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(type, false).commit();
    }

    @Override
    public void onClick(View v) {
        // Any tap on the hint layout clears that type's flag and closes the host activity.
        switch (type)
        {
            case "first_to_myorder":
                saveHintShown("first_to_myorder");
                break;
            case "first_to_home_fragment":
                saveHintShown("first_to_home_fragment");
                break;
        }
        finishActivity();
    }
}
