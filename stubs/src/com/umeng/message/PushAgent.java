// Stand-in for Umeng push's PushAgent (not served by any registry): only what the app calls; there is no push server.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * Always empty, unlike the real device token.
     */
    public String getRegistrationId() {
        return "";
    }

    public void onAppStart() {
    }
}
