/*
 * Four-tab bottom bar whose icons, labels, indicators and container ids are held in parallel
 * arrays indexed 0 to 3. The first layout pass looks up each tab's child views, registers this bar
 * as their click listener and selects tab 0. Clicks re-highlight the tapped tab and report it to
 * the listener, while selectTab highlights without reporting. A tag view on the last tab is shown
 * or hidden from the push-message unread count and the CheckThrottle flag.
 */
package com.belrefen.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.sylera.snail.cpa.R;

public final class CategoryBarLayout extends LinearLayout implements View.OnClickListener {

	private static final int[] selectedIcons = { R.drawable.option_ic_bar_home_hl,
			R.drawable.option_ic_bar_faq_hl, R.drawable.option_ic_bar_course_hl,
			R.drawable.option_ic_bar_mine_hl };

	private static final int[] normalIcons = { R.drawable.option_ic_bar_home_nm,
			R.drawable.option_ic_bar_faq_nm, R.drawable.option_ic_bar_course_nm,
			R.drawable.option_ic_bar_mine_nm };

	private static final int[] tabIds = new int[] { R.id.rl_op_home,
			R.id.rl_op_faq, R.id.rl_op_course, R.id.rl_op_mine };

	private static final int[] tabTitles = new int[] { R.string.option_find,
			R.string.option_faq, R.string.option_purchase,
			R.string.option_mine };

	/**
	 * Child views are bound only on the first onLayout. selectTab and onClick use the view arrays,
	 * so they need that pass to have run.
	 */
	private boolean firstLayout = true;

	private ViewEventListener eventListener;
	private ImageView[] iconViews = new ImageView[4];
	private TextView[] labelViews = new TextView[4];

	private View[] indicatorViews = new View[4];

	private View tagView;

	public CategoryBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Selected tabs get dark text, the highlighted icon and a visible indicator. The others get
	 * grey text, the normal icon and an INVISIBLE indicator, which keeps its space in the layout.
	 * No listener is notified.
	 */
	public final void selectTab(int index) {
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				labelViews[i].setTextColor(0xff383838);
				iconViews[i].setImageResource(selectedIcons[i]);
				indicatorViews[i].setVisibility(View.VISIBLE);
			} else {
				iconViews[i].setImageResource(normalIcons[i]);
				labelViews[i].setTextColor(0xff989898);
				indicatorViews[i].setVisibility(View.INVISIBLE);
			}
		}
		updateTagVisibility(PushMessageCache.getInstance().unreadCount);
	}

	/**
	 * The argument is treated as a count: any value above zero, or CheckThrottle's showDialog
	 * flag, shows the tag, and otherwise it is GONE.
	 */
	public void updateTagVisibility(int pageType) {
		if(tagView != null){
			if (pageType > 0 || CheckThrottle.getInstance().showDialog) {
				tagView.setVisibility(View.VISIBLE);
			} else {
				tagView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onClick(View v) {
		for (int i = 0; i < 4; i++) {
			if (tabIds[i] == v.getId()) {
				labelViews[i].setTextColor(0xff383838);
				iconViews[i].setImageResource(selectedIcons[i]);
				indicatorViews[i].setVisibility(View.VISIBLE);
				if (eventListener != null) {
					// Tabs are reported 1-based, so tapping the first tab sends 1 and the last
					// sends 4.
					eventListener.onViewEvent(this, i + 1);
				}
			} else {
				iconViews[i].setImageResource(normalIcons[i]);
				labelViews[i].setTextColor(0xff989898);
				indicatorViews[i].setVisibility(View.INVISIBLE);
			}
		}
		if (tagView != null) {
			// After a click the tag also depends on login: without showDialog it shows only for a
			// logged-in user with unread messages, unlike updateTagVisibility, which ignores
			// login.
			if (!CheckThrottle.getInstance().showDialog
					&& (!UserInfo.getInstance().isLoggedIn() || PushMessageCache
							.getInstance().unreadCount <= 0)) {
				tagView.setVisibility(View.GONE);
			} else {
				tagView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (firstLayout) {
			for (int i = 0; i < 4; i++) {
				View container = findViewById(tabIds[i]);
				labelViews[i] = (TextView) container.findViewById(R.id.tv_label);
				labelViews[i].setText(tabTitles[i]);
				labelViews[i].setTextColor(0xff989898);
				iconViews[i] = (ImageView) container.findViewById(R.id.iv_icon);
				iconViews[i].setImageResource(normalIcons[i]);
				indicatorViews[i] = container.findViewById(R.id.home_ic_selected);
				// Only the last tab's container carries the tag view.
				if (i == 3) {
					tagView = container.findViewById(R.id.vw_tag);
				}
				container.setOnClickListener(this);
			}
			selectTab(0);
		}
		firstLayout = false;
	}

	public final void setEventListener(ViewEventListener eventListener) {
		this.eventListener = eventListener;
	}
}
