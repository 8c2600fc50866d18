/*
 * Base activity that closes through a swipe-back helper, makes the status bar translucent on
 * KitKat and later, and starts push messaging unless the stored "open_push" preference is false.
 * Back presses first ask the hosted fragment's FragmentCallback, then let the helper run the
 * close. When the activity is finishing, onStop releases that callback and clears its listener,
 * and onDestroy then runs the onClose hook.
 */
package com.belrefen.common.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.belrefen.common.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import cn.bingoogolapple.swipebacklayout.BGASwipeBackHelper;

public abstract class BaseActivity extends FragmentActivity implements
        BGASwipeBackHelper.Delegate {
        /**
         * Fragment id used when the launching intent carries no ITPARAM_KEY extra;
         * SingleFragmentActivity reads it.
         */
        static final short FRAGMENT_ID_DEFAULT = 0;

        public static final String ITPARAM_KEY = "KEY";
        public static final String ITPARAM_CONTENT = "content";

        protected short fragmentID;
        /**
         * Hosted fragment's callback; while null, back presses are never vetoed.
         */
        protected FragmentCallback fmCallback;
        protected BGASwipeBackHelper mSwipeBackHelper;

        private void initSwipeBackFinish() {
                mSwipeBackHelper = new BGASwipeBackHelper(this, this);
        }

        @Override
        public boolean isSupportSwipeBack() {
                return true;
        }

        /**
         * 正在滑动返回
         */
        @Override
        public void onSwipeBackLayoutSlide(float slideOffset) {
        }

        /**
         * 取消滑动返回
         */
        @Override
        public void onSwipeBackLayoutCancel() {
        }

        @Override
        public void onBackPressed() {
                // The back press goes through only with a null callback or one whose canGoBack
                // returns true. super.onBackPressed is never called, so closing happens only
                // through the helper, and a press during an active slide is dropped.
                if (null == fmCallback || fmCallback.canGoBack()) {
                        if (!mSwipeBackHelper.isSliding()) {
                                mSwipeBackHelper.backward();
                        }
                }
        }

        /**
         * 滑动返回执行完毕
         */
        @Override
        public void onSwipeBackLayoutExecuted() {
                mSwipeBackHelper.swipeBackward();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // Built first so mSwipeBackHelper is non-null before onBackPressed or the swipe
                // callbacks dereference it.
                initSwipeBackFinish();
                super.onCreate(savedInstanceState);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                // umeng 消息推送
                if (PrefUtil.getBoolean(this, "open_push", true)) {
                        // The preference defaults to true, so push starts unless it was explicitly
                        // set to false.
                        PushAgent.getInstance(this).onAppStart();
                }
        }

        protected void onClose() {
        }

        /**
         * Final so subclasses put their cleanup in onClose, which runs after the framework's
         * destroy work.
         */
        @Override
        protected final void onDestroy() {
                super.onDestroy();
                onClose();
        }

        @Override
        protected void onPause() {
                super.onPause();
                MobclickAgent.onPause(this);
        }

        @Override
        protected void onResume() {
                super.onResume();
                MobclickAgent.onResume(this);
        }

        @Override
        protected void onStop() {
                super.onStop();
                // The callback is released only when the activity is really finishing, not on a
                // plain stop; clearing the listener and the field drops the fragment's link back
                // to this activity.
                if (isFinishing() && null != fmCallback) {
                        fmCallback.release();
                        fmCallback.setListener(null);
                        fmCallback = null;
                }
        }
}
