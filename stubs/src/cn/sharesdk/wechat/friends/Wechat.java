// Stand-in for ShareSDK (not served by any registry): only what the app calls; nothing is sent anywhere.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
