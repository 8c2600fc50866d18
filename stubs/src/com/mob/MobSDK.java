// Stand-in for MobSDK (not served by any registry): only what the app calls.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
