/*
 * Binds one order record to a list row, showing course title, schedule, chapter count, a coloured
 * status badge, price and payment method. onInitViews caches the child views, and onBind fills
 * them from an OrderInfo by choosing a branch on its status code. An unpaid order still inside its
 * 30-minute window gets a running countdown, with this view as the countdown's listener and the
 * order stored as its tag. When the countdown reports completion, onViewEvent marks the order
 * closed in the model and calls onBind again so the row redraws as closed.
 */
package com.belrefen.order.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belrefen.common.util.DateUtil;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.ui.TimerTextView;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.R;

public class OrderItemView extends BaseItemView implements ViewEventListener {

	private TextView titleView, openCourseTimeView;// 标题&开课时间
	private TextView courseNumView, paymentModeView;// 章节数目&付款方式
	private TextView paymentStateView, payPriceView, paymentTimeView, timeLabelView;// 订单状态&实付款&付款时间
	/**
	 * Only one of this row and countdownLayout is visible: pay time normally, countdown while an
	 * order awaits payment.
	 */
	private View payTimeLayout;
	private TimerTextView countdownView;
	private View countdownLayout;

	public OrderItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrderItemView(Context context) {
		super(context);
	}

	@Override
	protected void onInitViews() {
		titleView = (TextView) findViewById(R.id.order_tv_title);
		openCourseTimeView = (TextView) findViewById(R.id.order_tv_open_course_time);
		timeLabelView = (TextView) findViewById(R.id.order_tv_txt_time);
		courseNumView = (TextView) findViewById(R.id.order_tv_course_num);
		paymentModeView = (TextView) findViewById(R.id.order_tv_payment_mode);
		paymentStateView = (TextView) findViewById(R.id.order_payment_state);
		payPriceView = (TextView) findViewById(R.id.order_pay_price);
		paymentTimeView = (TextView) findViewById(R.id.order_payment_time);
		payTimeLayout = findViewById(R.id.order_rl_pay_time);
		countdownView = (TimerTextView) findViewById(R.id.order_countdown);
		countdownLayout = findViewById(R.id.order_rl_countdown);
	}

	@Override
	protected void onRelease() {
	}

	@Override
	protected void onBind(Object obj) {
		if (obj == null || !(obj instanceof OrderInfo))
			return;
		OrderInfo orderInfo = (OrderInfo) obj;
		CourseInfo c = orderInfo.getCourseInfo();
		Resources res = getResources();
		// Without course info these three views keep whatever text an earlier bind left in them.
		if (c != null) {
			titleView.setText(c.getName());
			openCourseTimeView.setText(c.getDateRange());
			courseNumView.setText(String.format(res.getString(R.string.course_part_num), c.getPartNum()));
		}
		// Resets state from any earlier bind so a reused row never keeps ticking for another
		// order.
		countdownView.stop();
		countdownLayout.setVisibility(View.GONE);
		payTimeLayout.setVisibility(View.VISIBLE);
		// Grey is kept for closed and unknown statuses; paid and waiting branches override it.
		int color = 0xFF686868;
		switch (orderInfo.getOrderStatus()) {
		case 2:
		case 3:
		case 4:
			color = 0xFFE46E81;
			paymentStateView.setText(R.string.order_status_yet_pay);
			timeLabelView.setText(R.string.order_txt_pay_time);
			paymentTimeView.setText(DateUtil.formatDate(orderInfo.getModifyDate(), "yyyy.MM.dd  HH:mm:ss"));
			break;
		case 1:
			// unpaid orders are closed 30 minutes after the order time
			if (System.currentTimeMillis() / 1000 - orderInfo.getModifyDate() > 30 * 60) {
				paymentStateView.setText(R.string.order_status_yet_cancel);
				timeLabelView.setText(R.string.order_txt_close_time);
				// Writes the closed state back into the model with the close time, so a later bind
				// of the same object takes the default branch instead of adding 1800 again; e.g.
				// modifyDate 1000 and now 3000 gives 2000 > 1800, close time 2800.
				orderInfo.setOrderStatus(0);
				orderInfo.setModifyDate(orderInfo.getModifyDate() + 1800);
				paymentTimeView.setText(DateUtil.formatDate(orderInfo.getModifyDate(), "yyyy.MM.dd  HH:mm:ss"));
			} else {
				color = 0xFFFDB238;
				paymentStateView.setText(R.string.order_status_wait_pay);
				countdownLayout.setVisibility(View.VISIBLE);
				payTimeLayout.setVisibility(View.GONE);
				// Remaining seconds until closing; e.g. modifyDate 1000 and now 1600 gives 1000 +
				// 1800 - 1600 = 1200.
				countdownView.setTime((int) (orderInfo.getModifyDate() + 1800 - System.currentTimeMillis() / 1000));
				countdownView.setTimeListener(this);
				// The tag lets onViewEvent recover the order when the countdown ends.
				countdownView.setTag(orderInfo);
				countdownView.start();
			}
			break;
		default:
			paymentStateView.setText(R.string.order_status_yet_cancel);
			timeLabelView.setText(R.string.order_txt_close_time);
			paymentTimeView.setText(DateUtil.formatDate((orderInfo.getModifyDate()), "yyyy.MM.dd  HH:mm:ss"));
			break;
		}
		GradientDrawable bg = new GradientDrawable();
		bg.setStroke(1, color);
		// The 18 radius is scaled by screen density to get pixels.
		bg.setCornerRadius(18 * AppInfo.density);
		paymentStateView.setTextColor(color);
		paymentStateView.setBackgroundDrawable(bg);
		payPriceView.setText("￥" + orderInfo.getPrice());
		// Pay types other than 1, 2 and 4 leave the previous text in place.
		switch (orderInfo.getPayType()) {
		case 1:
			paymentModeView.setText(R.string.order_pay_type_ali);
			break;
		case 2:
			paymentModeView.setText(R.string.order_pay_type_weixin);
			break;
		case 4:
			paymentModeView.setText(R.string.order_pay_type_zero_yuan);
			break;
		}
	}

	@Override
	public void onViewEvent(View v, int state) {
		switch (v.getId()) {
		case R.id.order_countdown:
			switch (state) {
			case 1:
				// countdown finished: the order is closed
				Object obj = v.getTag();
				if (obj != null && obj instanceof OrderInfo) {
					OrderInfo info = (OrderInfo) obj;
					info.setOrderStatus(0);
					// The close time here is based on the order date; status 0 makes the rebind
					// take the default branch.
					info.setModifyDate(info.getOrderDate() + 30 * 60);
					onBind(info);
				}
				break;
			}
			break;
		}
	}

}
