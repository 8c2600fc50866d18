// Stand-in for BGASwipeBackLayout's BGASwipeBackHelper (not served by any registry), under the
// ProGuard names the app calls (b_2 = helper, b_2.a_2 = Delegate): only what the app calls.
package cn.bingoogolapple.swipebacklayout;

import android.app.Activity;

// No edge-slide gesture is installed, so a slide is never in progress.
public class b_2 {
    public interface a_2 {
        boolean isSupportSwipeBack();

        void onSwipeBackLayoutSlide(float slideOffset);

        void onSwipeBackLayoutCancel();

        void onSwipeBackLayoutExecuted();
    }

    private final Activity activity;

    public b_2(Activity activity, a_2 delegate) {
        this.activity = activity;
    }

    // isSliding
    public boolean a() {
        return false;
    }

    // backward
    public void d() {
        activity.finish();
    }

    // swipeBackward: the page already slid away, so finish without a transition
    @SuppressWarnings("deprecation")
    public void e() {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
