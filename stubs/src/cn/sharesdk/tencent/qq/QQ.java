// Stand-in for ShareSDK (not served by any registry): only what the app calls; nothing is sent anywhere.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
