/*
 * Lets each ad type be shown at most twice: a per-type counter in the "home_ad_display"
 * preferences is read, and it is bumped only when the answer is true.
 */
package com.belrefen.ad;

import android.content.Context;
import android.content.SharedPreferences;

public class AdDisplayCounter {

    public static final boolean shouldDisplayAd(Context context, int type) {
        SharedPreferences sp = context.getSharedPreferences("home_ad_display", 0);
        int displayCount = sp.getInt("display-" + type, 0);
        boolean isShow = displayCount < 2;
        if(isShow){
            sp.edit().putInt("display-" + type, (displayCount + 1)).apply();
        }
        return isShow;
    }

}
