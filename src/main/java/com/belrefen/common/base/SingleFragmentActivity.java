package com.belrefen.common.base;

import android.os.Bundle;
import android.support.v4.b.k;
import android.support.v4.b.t;

import com.belrefen.util.ui.event.UiEventListener;

public abstract class SingleFragmentActivity extends BaseActivity {

	protected abstract k createFragment(short id);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentID = getIntent().getShortExtra(ITPARAM_KEY, FRAGMENT_ID_DEFAULT);
		showFragment();
	}
	
	private final void showFragment(){
		k fragment = createFragment(fragmentID);
		if(null != fragment){
			t transaction = getSupportFragmentManager().a();
			transaction.a(android.R.id.content,  fragment);
			transaction.a();
			if (fragment instanceof FragmentCallback) {
				fmCallback = (FragmentCallback) fragment;
				if(this instanceof  UiEventListener){
					fmCallback.setListener((UiEventListener) this);
				}
			}
		} else {
			finish();
		}
	}
}
