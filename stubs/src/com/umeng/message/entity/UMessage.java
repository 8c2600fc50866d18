// Stand-in for Umeng push's UMessage (not served by any registry): only what the app reads.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;
}
