// Stand-in for BGASwipeBackLayout's BGASwipeBackHelper (not served by any registry): only what the app calls.
package cn.bingoogolapple.swipebacklayout;

import android.app.Activity;

// No edge-slide gesture is installed, so a slide is never in progress.
public class BGASwipeBackHelper {
    public interface Delegate {
        boolean isSupportSwipeBack();

        void onSwipeBackLayoutSlide(float slideOffset);

        void onSwipeBackLayoutCancel();

        void onSwipeBackLayoutExecuted();
    }

    private final Activity activity;

    public BGASwipeBackHelper(Activity activity, Delegate delegate) {
        this.activity = activity;
    }

    public boolean isSliding() {
        return false;
    }

    public void backward() {
        activity.finish();
    }

    // the page already slid away, so finish without a transition
    @SuppressWarnings("deprecation")
    public void swipeBackward() {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
