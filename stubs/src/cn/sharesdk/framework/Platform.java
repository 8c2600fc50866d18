// Stand-in for ShareSDK (not served by any registry): only what the app calls; nothing is sent anywhere.
// share() reports onComplete; a sign-in (showUser) reports onError unless a test set the next
// signed-in account with setNextSignIn. Listeners are called later on the main looper.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    private static final int ACTION_USER_INFOR = 8;
    private static final int SHARE = 9;

    private static String nextUserId;
    private static String nextUserName;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    // The next showUser on any platform signs in as this account (its unionid is userId too); one-shot.
    public static synchronized void setNextSignIn(String userId, String userName) {
        nextUserId = userId;
        nextUserName = userName;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is ignored in this stub; in ShareSDK it chooses whether sign-in may go through the
     * platform's installed client app.
     */
    public void SSOSetting(boolean disableSSO) {
    }

    /**
     * The removeCookie flag is ignored here; only the stored account values are cleared, whereas
     * ShareSDK can also clear the platform's web cookies.
     */
    public void removeAccount(boolean removeCookie) {
        db.values.clear();
    }

    public void share(ShareParams params) {
        final PlatformActionListener l = listener;
        post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    /**
     * The account argument is ignored: each call consumes the one-shot account from setNextSignIn,
     * whereas ShareSDK looks up the named account, or the signed-in user when it is null.
     */
    public void showUser(String account) {
        final String userId;
        final String userName;
        synchronized (Platform.class) {
            userId = nextUserId;
            userName = nextUserName;
            nextUserId = null;
            nextUserName = null;
        }
        db.values.clear();
        if (userId != null) {
            db.values.put(PlatformDb.USER_ID, userId);
            db.values.put(PlatformDb.UNION_ID, userId);
            db.values.put(PlatformDb.USER_NAME, userName);
        }
        final PlatformActionListener l = listener;
        post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (userId != null) {
                    l.onComplete(Platform.this, ACTION_USER_INFOR, new HashMap<String, Object>(db.values));
                } else {
                    l.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException(name + ": no account can sign in with the ShareSDK stand-in"));
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class ShareParams {
        private final HashMap<String, Object> values = new HashMap<String, Object>();

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }
    }
}
