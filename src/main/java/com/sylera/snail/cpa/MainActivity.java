package com.sylera.snail.cpa;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.udesk.api.UdeskAPI;

import com.belrefen.common.base.BaseActivity;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.account.UserInfo;
import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.home.fragment.HomeFragment;
import com.belrefen.home.fragment.AllCourseFragment;
import com.belrefen.home.fragment.MineFragment;
import com.belrefen.faq.ui.FaqAllFragment;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.index.request.MessageRequest;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.CategoryBarLayout;
import com.belrefen.util.ui.ClickableBaseFragment;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.mob.MobSDK;
import com.umeng.message.entity.UMessage;

import java.util.Map;

/**
 * Four-tab host screen. It keeps a static reference to the live instance, loads the unread message
 * count, and acts on a cached push message shortly after start.
 */
public final class MainActivity extends BaseActivity implements ResponseCallback, ViewEventListener, Runnable{

	public static MainActivity instance;

	/**
	 * Tab to switch to on the next onResume; -1 means none.
	 */
	private static int pendingTab;

	private MessageRequest messageRequest;

	public CategoryBarLayout categoryBar;

	public int currentTab;

	private ClickableBaseFragment[] fragments;

	private long lastBackPressTime = 0L;

	/**
	 * Tab that back returns to before the double-press exit applies; -1 means none.
	 */
	private int pendingBackTab;

	public static final void setPendingTab(
			int tabIndex){
		pendingTab = tabIndex;
	}

	@Override
	protected final void onCreate(
			Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		MobSDK.init(this);
		instance = this;
		setContentView(R.layout.activity_main);
		if(UserInfo.getInstance().isLoggedIn()){
			messageRequest = new MessageRequest(this, (short) 273);
			messageRequest.start();
		}
		// Starts at -1 so the first switchTab(0) is not skipped by the same-tab check.
		currentTab = -1;
		fragments = new ClickableBaseFragment[4];
		categoryBar = (CategoryBarLayout) findViewById(R.id.gp_category);
		categoryBar.setEventListener(this);
		switchTab(0);
		pendingTab = -1;
		pendingBackTab = -1;
		// The cached push message is handled 200 ms later, after the first tab is in place.
		categoryBar.postDelayed(this, 200);
		CouponManager.getInstance().startLoadTask();
	}

	@Override
	protected final void onPause(){
		super.onPause();
	}

	@Override
	protected final void onResume(){
		super.onResume();
		if(PushMessageCache.getInstance().read){
			PushMessageCache.getInstance().read = false;
			messageRequest = new MessageRequest(this, (short) 273);
			messageRequest.start();
		}
		ClickableBaseFragment frag;
		// Only the visible tab's fragment may auto-load.
		for(int i = 0; i < fragments.length; i++){
			frag = fragments[i];
			if(frag != null) frag.setAutoLoad(currentTab == i);
		}
		// A requested tab is applied once, then cleared.
		if(pendingTab >= 0){
			categoryBar.selectTab(pendingTab);
			switchTab(pendingTab);
		}
		pendingTab = -1;
		FloatPlayerWindow.getInstance().updateWindowPosition(false);
	}

	@Override
	public void onRequestDone(
			short event){
		short code = JsonApiRequest.getCode(event);
		short type = JsonApiRequest.getErrorType(event);
		switch(code){
		case 273:
			// A failed request keeps the previous unread count.
			if(type != 0){
				break;
			}
			if(messageRequest != null){
				int count = messageRequest.getMessageCount();
				PushMessageCache.getInstance().unreadCount = count;
				// The tag is not updated while a tab switch is pending.
				if(pendingTab < 0) categoryBar.updateTagVisibility(count);
			}
			break;
		}
	}

	@Override
	public void onBackPressed(){
		// A pending back tab takes precedence over the exit prompt and is used only once.
		if(pendingBackTab > -1){
			selectTab(pendingBackTab, false);
			pendingBackTab = -1;
			return;
		}
		// uptimeMillis is unaffected by wall-clock changes, so the two-second window stays
		// reliable.
		long time = SystemClock.uptimeMillis();
		// A second back press within two seconds exits the app
		if(time - lastBackPressTime > 2000){
			lastBackPressTime = time;
			new ToastUtil(this).showToast(getString(R.string.click_again_toexit));
		}else{
			// The static instance is cleared before the activity finishes; player and floating
			// window are released after.
			UdeskAPI.close(this);
			instance = null;
			super.onBackPressed();
			ClickableBaseFragment frag = fragments[0];
			if(frag != null && frag instanceof HomeFragment) ((HomeFragment) frag).releaseOnExit();
			AudioPlayerController.getInstance().release();
			if(FloatPlayerWindow.getInstance().isShowing()){
				FloatPlayerWindow.getInstance().hideWindow();
				FloatPlayerWindow.getInstance().setShowing(false);
			}
		}
	}

	public final void selectTab(
			int index, boolean fromBack){
		// Resetting currentTab makes switchTab run even when index is already the current tab.
		if(fromBack){
			currentTab = -1;
		}
		categoryBar.selectTab(index);
		switchTab(index);
	}

	private final void switchTab(
			int index){
		// Re-selecting the current tab does nothing, and onTabShown is not called again.
		if(currentTab == index){
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Fade only for direct switches, not while a pending tab is being applied.
		if(pendingTab < 0){
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		ClickableBaseFragment frag;
		// Fragments are created on first visit. Exactly one is shown; every other created one is
		// told it is hidden, then hidden.
		for(short i = 0; i < fragments.length; i++){
			if(i == index){
				frag = fragments[i];
				if(frag == null){
					frag = createFragment(i);
					fragments[i] = frag;
					frag.setAutoLoad(true);
					transaction.add(R.id.content, frag);
				}else{
					frag.setAutoLoad(true);
					transaction.show(frag);
				}
			}else{
				frag = fragments[i];
				if(frag != null){
					frag.onTabHidden();
					transaction.hide(frag);
				}
			}
		}
		// Allows the commit after state is saved, as switches can come from onResume or posted
		// callbacks.
		transaction.commitAllowingStateLoss();
		currentTab = index;
		if(fragments[index] != null) fragments[index].onTabShown();
	}

	private final ClickableBaseFragment createFragment(
			int index){
		// index must be 0 to 3; any other value returns null.
		ClickableBaseFragment frag = null;
		switch(index){
		case 0:
			frag = new HomeFragment();
			break;
		case 1:
			frag = new FaqAllFragment();
			break;
		case 2:
			frag = new AllCourseFragment();
			break;
		case 3:
			frag = new MineFragment();
			break;
		}
		return frag;
	}

	@Override
	public final void onViewEvent(
			View clickView, int pos){
		// Bar position 0 is not a tab, so positions 1 to 4 map to tabs 0 to 3. For example,
		// position 2 opens tab 1, the FAQ list.
		if(pos > 0){
			pos--;
			if(pos == currentTab){
				if(fragments[pos] != null) fragments[pos].onTabReselected();
			}else{
				switchTab(pos);
			}
			pendingBackTab = -1;
		}
	}

	@Override
	public void run(){
		UMessage msg = PushMessageCache.getInstance().message;
		if(msg != null){
			Map<String, String> params = msg.extra;
			if(params != null && params.containsKey("t")){
				String type = params.get("t");
				if(!StringUtil.isEmpty(type)){
					switch(Integer.parseInt(type)){
					case 13:
						selectTab(2, false);
						break;
					case 2:
						WebViewActivity.startWithShare(params.get("u"), null, this, null, null);
						break;
					default:
					}
				}
			}
			// Cleared after handling, so the message is acted on once, even when it had no usable
			// type.
			PushMessageCache.getInstance().message = null;
		}
	}
}
