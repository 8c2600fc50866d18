/*
 * Base fragment that inflates the layout named by getLayoutId, keeps its activity between onAttach
 * and onDetach, and forwards short events to a UiEventListener. Analytics page start and end are
 * reported from onResume and onPause under the subclass's simple name. View setup belongs in
 * initViews, which onActivityCreated calls after the view exists. Toast and loading-dialog helpers
 * depend on the attach step having run.
 */
package com.belrefen.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrefen.common.ui.LoadingDialog;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.util.ui.listener.UiEventListener;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment implements FragmentCallback {
        protected View rootView;
        protected Activity activity;
        protected UiEventListener listener;
        protected ToastUtil toast;
        protected LoadingDialog loadingDialog;

        /**
         * Read from the runtime class at construction, so each subclass reports its own name.
         */
        private String pageName = getClass().getSimpleName();

        /**
         * Each call makes a new dialog and replaces the reference, so hideLoadingDialog can
         * dismiss only the most recent one.
         */
        protected final void showLoadingDialog() {
                loadingDialog = new LoadingDialog();
                loadingDialog.show(getFragmentManager(), "Dialog");
        }

        protected final void hideLoadingDialog() {
                if (null == loadingDialog) {
                        return;
                }
                // A dialog not yet added keeps its reference for a later call; allowing state loss
                // avoids failing after the activity has saved its state.
                if (loadingDialog.isAdded()) {
                        loadingDialog.dismissAllowingStateLoss();
                        loadingDialog = null;
                }
        }

        protected final void finishActivity() {
                if (null != activity) {
                        activity.finish();
                }
        }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                int layoutId = getLayoutId();
                // With id 0 nothing is inflated and rootView keeps its previous value, null the
                // first time.
                if (layoutId != 0) {
                        rootView = inflater.inflate(layoutId, container, false);
                }
                return rootView;
        }
        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                this.activity = activity;
                // toast exists only from here on, so showToast must not be called before onAttach.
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

        /**
         * Dropped silently when no listener has been set.
         */
        public final void sendEvent(short evt) {
                if (listener != null) {
                        listener.onUiEvent(evt);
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
        public final void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                initViews();
        }

        protected final void showToast(String msg) {
                toast.showToast(msg);
        }

        @Override
        public void onResume() {
                super.onResume();
                MobclickAgent.onPageStart(pageName);
        }

        @Override
        public void onPause() {
                super.onPause();
                MobclickAgent.onPageEnd(pageName);
        }

        @Override
        public final void onDetach() {
                super.onDetach();
                // Cleared so finishActivity becomes a no-op once detached.
                activity = null;
        }
}
