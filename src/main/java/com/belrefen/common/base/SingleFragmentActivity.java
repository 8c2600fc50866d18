/*
 * Activity that shows one fragment in the content view, chosen by the short id in the ITPARAM_KEY
 * extra, and registers it as the back-press callback.
 */
package com.belrefen.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.belrefen.util.ui.listener.UiEventListener;

public abstract class SingleFragmentActivity extends BaseActivity {

	protected abstract Fragment createFragment(short id);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentID = getIntent().getShortExtra(ITPARAM_KEY, FRAGMENT_ID_DEFAULT);
		showFragment();
	}
	
	private final void showFragment(){
		// 重建时（如旋转屏幕）沿用已恢复的片段
		Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A fragment restored after recreation is reused and not added again, which would stack a
		// second copy; only a new one is committed.
		Fragment fragment = null != restored ? restored : createFragment(fragmentID);
		if(null != fragment){
			if(null == restored){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(android.R.id.content,  fragment);
				transaction.commit();
			}
			if (fragment instanceof FragmentCallback) {
				fmCallback = (FragmentCallback) fragment;
				// The activity is passed as listener only if it implements UiEventListener; a null
				// fragment from createFragment finishes the activity.
				if(this instanceof  UiEventListener){
					fmCallback.setListener((UiEventListener) this);
				}
			}
		} else {
			finish();
		}
	}
}
