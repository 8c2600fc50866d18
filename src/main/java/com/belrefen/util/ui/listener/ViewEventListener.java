package com.belrefen.util.ui.listener;

import android.view.View;

public interface ViewEventListener {

    /**
     * Event codes passed as what to onViewEvent; keep each value distinct.
     */
    public static final int EVENT_CONTENTCHG = 3;
    public static final int EVENT_EMPTY = 4;
    
    
    /**
     * @param v 事件产生view.
     * @param what 事件类型.
     */
    public void onViewEvent(View v, int what);
}
