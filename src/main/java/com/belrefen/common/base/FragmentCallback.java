/*
 * Contract between a hosted fragment and its activity: take a UI event listener, allow or block a
 * back press, and release resources.
 */
package com.belrefen.common.base;

import com.belrefen.util.ui.listener.UiEventListener;

/**
 * 子活动片段回调
 * 
 */
interface FragmentCallback {

	public abstract void setListener(UiEventListener listener);

	/**当前活动片段 按下回退键</br>
	 * 是否执行 onBackPressed()</br>
	 */
	public abstract boolean canGoBack();

	/**
	 * 释放资源
	 */
	public abstract void release();

}
