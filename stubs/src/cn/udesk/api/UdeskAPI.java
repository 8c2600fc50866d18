// Stand-in for the Udesk customer-service SDK's UdeskAPI (not served by any registry): only what the app calls; opens no chat.
package cn.udesk.api;

import android.app.Activity;
import android.content.Context;

import com.belrefen.account.UserInfo;

public class UdeskAPI {
    /** The user the last chat was opened for (no chat shows). */
    public static UserInfo chatUser;

    public static void openChat(Activity activity, UserInfo user) {
        chatUser = user;
    }

    public static void close(Context context) {
    }
}
