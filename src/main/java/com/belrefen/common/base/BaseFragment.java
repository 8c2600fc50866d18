package com.belrefen.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.k;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrefen.common.ui.LoadingDialog;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.util.ui.event.UiEventListener;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends k implements FragmentCallback {
        protected View rootView;
        protected Activity activity;
        protected UiEventListener listener;
        protected ToastUtil toast;
        protected LoadingDialog loadingDialog;

        private String pageName = getClass().getSimpleName();

        protected final void showLoading4() {
                loadingDialog = new LoadingDialog();
                loadingDialog.a(n(), "Dialog");
        }

        protected final void hideLoading4() {
                if (null == loadingDialog) {
                        return;
                }
                if (loadingDialog.p()) {
                        loadingDialog.b();
                        loadingDialog = null;
                }
        }

        protected final void finishActivity() {
                if (null != activity) {
                        activity.finish();
                }
        }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = l().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = l().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
        public View a(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                int layoutId = getLayoutId();
                if (layoutId != 0) {
                        rootView = inflater.inflate(layoutId, container, false);
                }
                return rootView;
        }
        @Override
        public void a(Activity activity) {
                super.a(activity);
                this.activity = activity;
                this.toast = new ToastUtil(activity);
        }

        @Override
        public final void setListener(UiEventListener listener) {
                this.listener = listener;
        }

        /**取得布局id**/
        protected abstract int getLayoutId();

        protected final void showToast(int resId) {
                toast.showToast(resId);
        }

        public final void sendEvent(short evt) {
                if (listener != null) {
                        listener.onEvent(evt);
                }
        }
        public void initViews(){
        }
        @Override
        public boolean canGoBack() {
                return true;
        }

        @Override
        public void release() {}

        @Override
        public final void d(Bundle savedInstanceState) {
                super.d(savedInstanceState);
                initViews();
        }

        protected final void showToast(String msg) {
                toast.showToast(msg);
        }

        @Override
        public void s() {
                super.s();
                MobclickAgent.onPageStart(pageName);
        }

        @Override
        public void t() {
                super.t();
                MobclickAgent.onPageEnd(pageName);
        }

        @Override
        public final void u() {
                super.u();
                activity = null;
        }
}
