package com.belrefen.home.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylera.snail.cpa.R;

import com.bumptech.glide.Glide;
import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.ViewListAdapter;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AppInfo;
import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.coupon.request.CouponLoadTask;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.index.request.MessageRequest;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.ClickableBaseFragment;
import com.belrefen.util.ui.view.RoundImageView;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.CourseDownloadActivity;
import com.sylera.snail.cpa.FaqActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.SettingsActivity;
import com.sylera.snail.cpa.WebViewActivity;

import java.util.List;

public class MineFragment extends ClickableBaseFragment implements AdapterView.OnItemClickListener, ResponseCallback {
	private RoundImageView avatarView;
	private TextView nameView;
	private TextView newApkView;
	private TextView badgeView;
	private ViewListAdapter couponAdapter;
	private MessageRequest messageRequest;
	/**
	 * Becomes true in onLoadData. Until then refreshUserInfo skips the unread-count request, so
	 * initViews alone never sends it.
	 */
	private boolean hasResumed;
	/**
	 * Used as a case label in onRequestDone, so it must stay a compile-time constant.
	 */
	private final short requestCode = 257;

	private void refreshUserInfo() {
		if (UserInfo.getInstance().isLoggedIn()) {
			nameView.setText(UserInfo.getInstance().getNickname());
			Glide.with(this).load(UserInfo.getInstance().getUrlWithTime())
					.placeholder(R.drawable.ac_default_avatar).error(R.drawable.ac_default_avatar).into(avatarView);
			if (hasResumed) {
				messageRequest = new MessageRequest(this, requestCode);
				messageRequest.start();
			}
		} else {
			nameView.setText(getString(com.sylera.snail.cpa.R.string.ac_username));
			avatarView.setImageResource(R.drawable.ac_default_avatar);
			// Logging out clears the cached unread count so the badge and the tab tag hide.
			PushMessageCache.getInstance().unreadCount = 0;
			updateBadge(0);
		}
		if (CheckThrottle.getInstance().showDialog && newApkView != null) {
			newApkView.setVisibility(View.VISIBLE);
		} else {
			newApkView.setVisibility(View.GONE);
		}
	}

	/**
	 * 1–9 shows the digit at the layout's size, 10–99 uses an 18dp square and more than 99 shows
	 * "99+" in a 21dp square. At density 2.0 these squares are 36px and 42px.
	 */
	private void updateBadge(int badgeCount) {
		if (badgeCount > 0) {
			badgeView.setVisibility(View.VISIBLE);
			int smallSize = (int) (18 * AppInfo.density);
			int largeSize = (int) (21 * AppInfo.density);
			if (badgeCount < 10) {
				badgeView.setText(badgeCount + "");
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
			if (badgeCount > 99) {
				params.height = largeSize;
				params.width = largeSize;
				badgeView.setText("99+");
			} else if (badgeCount > 9) {
				params.height = smallSize;
				params.width = smallSize;
				badgeView.setText(badgeCount + "");
			}
			// Needed so the changed layout params take effect.
			badgeView.requestLayout();
		} else {
			badgeView.setVisibility(View.GONE);
		}

		// Forwarded only while attached and once MainActivity and its category bar exist. Zero is
		// forwarded too.
		if (isAdded() && MainActivity.instance != null && MainActivity.instance.categoryBar != null) {
			MainActivity.instance.categoryBar.updateTagVisibility(badgeCount);
		}
	}

	@Override
	public void onLoadData() {
		super.onLoadData();
		// Picks up coupons from the load task if the list was still empty when initViews ran.
		if (couponAdapter != null && couponAdapter.getCount() < 1) {
			CouponLoadTask task = CouponManager.getInstance().getLoadTask();
			if (task != null) {
				List<CouponDetail> li = task.getCoupons();
				if (li != null && li.size() > 0) {
					couponAdapter.setItems(li);
				}
			}
		}
		hasResumed = true;
		refreshUserInfo();
	}

	@Override
	public void initViews() {
		super.initViews();
		setTitle(com.sylera.snail.cpa.R.string.option_mine);
		avatarView = (RoundImageView) contentView.findViewById(com.sylera.snail.cpa.R.id.mi_user_icon);
		badgeView = (TextView) contentView.findViewById(com.sylera.snail.cpa.R.id.mine_msg_count_text);
		nameView = (TextView) contentView.findViewById(com.sylera.snail.cpa.R.id.mi_user_name);
		newApkView = (TextView) contentView.findViewById(com.sylera.snail.cpa.R.id.mine_new_apk_view);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_user_info_rl).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_sysem_message).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_user_setting).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_user_order).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_user_faq).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_coupon).setOnClickListener(this);
		contentView.findViewById(com.sylera.snail.cpa.R.id.mine_my_download).setOnClickListener(this);
		ListView listView = (ListView) contentView.findViewById(com.sylera.snail.cpa.R.id.mine_lv_activity);
		listView.setOnItemClickListener(this);
		CouponLoadTask task = CouponManager.getInstance().getLoadTask();
		List<CouponDetail> li = null;
		if (task != null) {
			li = task.getCoupons();
		}
		couponAdapter = new ViewListAdapter<>(li, com.sylera.snail.cpa.R.layout.mine_item_menu);
		listView.setAdapter(couponAdapter);
		refreshUserInfo();
		// Starts from the cached count, before any unread-count request has answered.
		updateBadge(PushMessageCache.getInstance().unreadCount);
	}

	@Override
	public void onRequestDone(short rspCode) {
		switch (JsonApiRequest.getCode(rspCode)) {
		// unread message count request
		case requestCode:
			// On an error the badge keeps its previous count.
			if (messageRequest != null && JsonApiRequest.getErrorType(rspCode) == 0) {
				int count = messageRequest.getMessageCount();
				PushMessageCache.getInstance().unreadCount = count;
				updateBadge(count);
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return com.sylera.snail.cpa.R.layout.mine_fm;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.sylera.snail.cpa.R.id.mine_user_info_rl:
			if (!UserInfo.getInstance().isLoggedIn()) {
				AccountActivity.launch(activity, (short) 1);
				return;
			}
			AccountActivity.launch(activity, (short) 16);
			break;
		case com.sylera.snail.cpa.R.id.mine_user_faq:
			if (UserInfo.getInstance().isLoggedIn()) {
				FaqActivity.launch(activity, (short) 35);
				return;
			}
			AccountActivity.launch(activity, (short) 1);
			break;
		case com.sylera.snail.cpa.R.id.mine_user_order:
			if (!UserInfo.getInstance().isLoggedIn()) {
				AccountActivity.launch(activity, (short) 1);
				return;
			}
			OrderActivity.launch(activity, (short) 3);
			break;
		case com.sylera.snail.cpa.R.id.mine_sysem_message:
			if (UserInfo.getInstance().isLoggedIn()) {
				AccountActivity.launch(activity, (short) 17);
				return;
			}
			AccountActivity.launch(activity, (short) 1);
			break;
		case com.sylera.snail.cpa.R.id.mine_coupon:
			if (UserInfo.getInstance().isLoggedIn()) {
				CouponActivity.launch(activity, (short) 9);
				return;
			}
			AccountActivity.launch(activity, (short) 1);
			break;
		case com.sylera.snail.cpa.R.id.mine_my_download:
			if (UserInfo.getInstance().isLoggedIn()) {
				CourseDownloadActivity.launch(activity, (short) 8);
				return;
			}
			AccountActivity.launch(activity, (short) 1);
			break;
		case com.sylera.snail.cpa.R.id.mine_user_setting:
			SettingsActivity.launch(activity, (short) 1);
			break;
		default:
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		// Non-coupon rows are ignored.
		if (null == obj || !(obj instanceof CouponDetail))
			return;
		CouponDetail item = (CouponDetail) obj;
		int type = item.getType();
		// Type 1 opens CouponActivity with the detail passed through CouponManager. Every other
		// type opens its URL in a web view with sharing.
		if (type == 1) {
			CouponManager.getInstance().setCouponDetail(item);
			CouponActivity.launch(activity, (short) 10);
			return;
		}
		WebViewActivity.startWithShare(item.getUrl(), item.getTitle(), getActivity(), null, null);
	}
}
