package com.belrefen.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.coupon.request.CouponAddRequest;
import com.belrefen.coupon.request.CouponPageRequest;
import com.belrefen.coupon.request.CouponPriceRequest;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.adapter.OrderListAdapter;
import com.belrefen.order.adapter.OrderViewHolder;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.order.page.MyOrderFragment;
import com.belrefen.order.task.CancelOrderTask;
import com.belrefen.order.task.OrderListTask;
import com.belrefen.order.task.SubmitOrderTask;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.Orders;

/**
 * Order flow against the stub server. Each test logs in with its own phone number, so its orders,
 * coupons and bought courses stay apart from the other tests.
 */
public class OrderTest extends PayingTest {
	/**
	 * Last code the SubmitOrderTask callback reported; JsonApiRequest.getErrorType turns it into
	 * the error type the tests compare.
	 */
	private short done;

	/**
	 * Records the callback code in done, so a test can check the error type of this submit as well
	 * as its message.
	 */
	private SubmitOrderTask submit(OrderInfo order, String channel) throws InterruptedException {
		return run(new SubmitOrderTask(c -> done = c, order, channel, (short) 2595));
	}

	/**
	 * Opens the pay page (code 1) for a fresh pending order with the purchase agreement already
	 * ticked. Without the tick, confirming only shows the agreement toast.
	 */
	private static ActivityController<OrderActivity> payPage(long course) throws Exception {
		pendingOrderFor(course);
		ActivityController<OrderActivity> pay = open(OrderActivity.class, 1);
		click(pay.get(), R.id.pay_agreement_cb);
		return pay;
	}

	@Test
	public void paysWithWeChatAndAlipayWhichStayUnpaidUntilThePaymentIsHeardOf() throws Exception {
		server.User u = logInAs("13822220001");
		OrderInfo order = pendingOrderFor(PAID);
		ActivityController<OrderActivity> pay = open(OrderActivity.class, 1);
		click(pay.get(), R.id.confirm_payment_btn);
		// Confirming before the agreement is ticked stops at this toast.
		until(() -> "请先阅读并同意课程购买协议".equals(toast()));
		click(pay.get(), R.id.pay_agreement_cb);
		click(pay.get(), R.id.payment_fm_wx_rl);
		click(pay.get(), R.id.confirm_payment_btn);
		until(() -> "未安装微信或微信版本过低".equals(toast()));
		// The failed WeChat attempt has already given the order a code.
		String code = order.getOrderCode();
		assertFalse(code.isEmpty());
		click(pay.get(), R.id.payment_fm_zfb_rl);
		click(pay.get(), R.id.confirm_payment_btn);
		until(() -> "支付失败".equals(toast()));
		assertEquals(code, order.getOrderCode()); // the same order, now for Alipay
		assertFalse(u.boughtCourses.contains(PAID));
		// Only the payment notice makes the course bought. A failed client payment leaves it
		// unpaid.
		assertTrue(Orders.of(server).pay(code)); // the payment notice
		assertTrue(u.boughtCourses.contains(PAID));
		OrderInfo listed = run(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(0);
		// After the Alipay notice the listed order has status 2 and pay type 1.
		assertEquals(2, listed.getOrderStatus());
		assertEquals(1, listed.getPayType());
	}

	@Test
	public void paysFreeAndZeroAfterCouponCoursesAtOnceAndLeadsToMyCourses() throws Exception {
		server.User u = logInAs("13822220002");
		ActivityController<OrderActivity> pay = payPage(FREE);
		click(pay.get(), R.id.confirm_payment_btn);
		until(() -> "免费课程已领取成功".equals(toast()));
		assertTrue(u.boughtCourses.contains(FREE));
		// A free course goes straight to the success page with no payment step.
		OrderActivity succeed = next(pay.get(), OrderActivity.class).get();
		click(succeed, R.id.payment_succeed_btn);
		assertEquals(MainActivity.class.getName(), shadowOf(succeed).getNextStartedActivity().getComponent().getClassName());

		run(new CouponAddRequest(c -> {}, (short) 87, "CPA2024")); // 25 yuan
		ActivityController<OrderActivity> cheap = payPage(CHEAP);
		click(cheap.get(), R.id.use_coupon_rl);
		Map<Long, Double> chosen = new HashMap<>(); // as ticked on the coupon list
		for (CouponInfo c : run(new CouponPageRequest(c -> {}, (short) 787, 0, 1)).getCoupons()) chosen.put(c.getUserCouponsId(), c.getMoney());
		OrderActionManager.getInstance().pendingOrder.setCoupons(chosen);
		// Pausing and resuming makes the page read the pending order's coupons again, as when it
		// returns from the coupon list.
		cheap.pause().resume();
		// Offer price 10 minus the 25 coupon shows ￥0.0, not -15.
		assertEquals("￥0.0", ((TextView) cheap.get().findViewById(R.id.payment_fm_open_price)).getText().toString());
		click(cheap.get(), R.id.confirm_payment_btn);
		until(() -> "已用优惠券全额抵扣，购买成功".equals(toast()));
		assertTrue(u.boughtCourses.contains(CHEAP));
		// A fully coupon-covered order lists with pay type 5.
		assertEquals(5, run(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(0).getPayType());
	}

	@Test
	public void listsMyOrdersWithCountdownCancelAndPayAgain() throws Exception {
		logInAs("13822220003");
		// Six orders fill the first page of five and leave one for load-more.
		for (int i = 0; i < 6; i++) submit(pendingOrderFor(PAID), "ali");
		OrderActivity a = open(OrderActivity.class, 3).get();
		RecyclerView list = a.findViewById(R.id.mRecyclerView);
		until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		// Lets the delayed first-visit hint fire. It starts dialog code 21 with type
		// first_to_myorder.
		later(600);
		Intent hint = shadowOf(a).getNextStartedActivity();
		assertEquals(21, hint.getShortExtra("KEY", (short) 0));
		assertEquals("first_to_myorder", hint.getStringExtra("type"));
		MyOrderFragment f = fragment(a);
		f.onLoadmore(null);
		until(() -> list.getAdapter().getItemCount() == 6);

		OrderListAdapter adapter = (OrderListAdapter) list.getAdapter();
		// The row is created and bound by hand so the holder's views can be read directly.
		OrderViewHolder row = (OrderViewHolder) adapter.onCreateViewHolder(list, 0);
		adapter.onBindViewHolder(row, 0);
		assertEquals(View.VISIBLE, row.countdownLayout.getVisibility());

		OrderInfo first = run(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(0);
		// Event 172 followed by onConfirm cancels the first order. Its status then becomes 0.
		f.onUiEvent((short) 172, first, null);
		f.onConfirm(); // the dialog's OK
		// run0, because a BooleanSupplier cannot throw InterruptedException.
		until(() -> run0(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(0).getOrderStatus() == 0);
		OrderInfo second = run(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(1);
		// Event 173 pays again: the order becomes the pending order and OrderActivity opens on
		// code 1.
		f.onUiEvent((short) 173, second, null);
		assertEquals(second.getOrderCode(), OrderActionManager.getInstance().pendingOrder.getOrderCode());
		assertEquals(1, next(a, OrderActivity.class).get().getIntent().getShortExtra("KEY", (short) 0));
	}

	@Test
	public void keepsTheCloseTimeOnRebindAndEmptiesTheListWhenNoOrdersCome() throws Exception {
		logInAs("13822220005");
		submit(pendingOrderFor(PAID), "ali");
		OrderActivity a = open(OrderActivity.class, 3).get();
		RecyclerView list = a.findViewById(R.id.mRecyclerView);
		until(() -> list.getChildCount() == 1);
		OrderListAdapter adapter = (OrderListAdapter) list.getAdapter();
		OrderViewHolder row = (OrderViewHolder) adapter.onCreateViewHolder(list, 0);
		adapter.onBindViewHolder(row, 0);
		OrderInfo unpaid = (OrderInfo) row.countdownView.getTag();
		// 30 minutes is 1800 s, so 1801 s is one second past the limit.
		unpaid.setModifyDate(unpaid.getModifyDate() - 1801); // half an hour later
		adapter.onBindViewHolder(row, 0);
		String closed = row.paymentTimeText.getText().toString();
		// A second rebind must keep the closed text and must not restart a countdown.
		adapter.onBindViewHolder(row, 0);
		assertEquals(closed, row.paymentTimeText.getText().toString());

		logInAs("13822220006"); // no orders
		((MyOrderFragment) fragment(a)).onRefresh(null);
		// Refreshing for an account with no orders must clear the old rows.
		until(() -> list.getChildCount() == 0);
	}

	/**
	 * Lets a lambda run a request. An interruption becomes a test failure.
	 */
	private static <T extends com.belrefen.util.http.RequestThread> T run0(T r) {
		try {
			return run(r);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void keepsThePriceCouponAndOrderStateRules() throws Exception {
		server.User u = logInAs("13822220004");
		run(new CouponAddRequest(c -> {}, (short) 87, "WELCOME")); // 8 yuan
		long coupon = run(new CouponPageRequest(c -> {}, (short) 787, 0, 1)).getCoupons().get(0).getUserCouponsId();

		OrderInfo wrong = pendingOrderFor(PAID);
		wrong.setPayPrice(70);
		// PAID's offer price is 80. A client price of 70 is refused with the server's price and
		// error type 4096.
		assertEquals("价格已变动，应付 80.0 元", submit(wrong, "ali").message);
		assertEquals(4096, JsonApiRequest.getErrorType(done));

		OrderInfo a = pendingOrderFor(PAID);
		a.setCoupons(new HashMap<>(Map.of(coupon, 8.0)));
		// 80 minus the 8-yuan coupon is 72.
		a.setPayPrice(72);
		submit(a, "ali");
		assertEquals(0, JsonApiRequest.getErrorType(done));
		CouponPriceRequest other = new CouponPriceRequest(c -> {}, (short) 45);
		assertEquals(0, run(other).getCouponCount()); // the coupon is held by order a
		CouponPriceRequest onA = new CouponPriceRequest(c -> {}, (short) 45);
		onA.setOrderId(a.getOrderCode());
		// Queried with order a's code, the held coupon is priced for that order.
		assertEquals(Map.of(coupon, 8.0), run(onA).getPrices());
		OrderInfo b = pendingOrderFor(PAID);
		b.setCoupons(new HashMap<>(Map.of(coupon, 8.0)));
		b.setPayPrice(72);
		// One coupon cannot be held by two unpaid orders.
		assertEquals("优惠券 " + coupon + " 不能使用", submit(b, "ali").message);
		b.setCoupons(null);
		b.setPayPrice(80);
		// An unknown invite code is refused even when no coupon is used.
		b.setGuid("NOSUCH");
		assertEquals("该邀请码不存在", submit(b, "wx").message);

		// unpaid for 30 minutes: closed, the coupon is free again, and the order can't be paid or cancelled
		Orders.of(server).backdate(a.getOrderCode(), 1801);
		// Status 0 means the backdated order is now closed.
		assertEquals(0, run(new OrderListTask(c -> {}, (short) 14, 1)).getResult().get(0).getOrderStatus());
		assertEquals(1, run(new CouponPriceRequest(c -> {}, (short) 45)).getCouponCount());
		assertEquals("该订单已关闭或已支付", submit(a, "ali").message);
		assertFalse(Orders.of(server).pay(a.getOrderCode()));
		assertEquals("只有未支付的订单才能取消", run(new CancelOrderTask(c -> {}, a.getOrderCode(), (short) 12)).message);

		OrderInfo free = pendingOrderFor(FREE);
		free.setCoupons(new HashMap<>(Map.of(coupon, 8.0)));
		assertEquals("免费课程不能使用优惠券或邀请码", submit(free, "free").message);
		// paid: bought, and a second order answers "already bought"
		submit(pendingOrderFor(FREE), "free");
		// The first free order reports type 24576. The repeat reports 20480, and the course stays
		// bought.
		assertEquals(24576, JsonApiRequest.getErrorType(done));
		submit(pendingOrderFor(FREE), "free");
		assertEquals(20480, JsonApiRequest.getErrorType(done));
		assertTrue(u.boughtCourses.contains(FREE));
	}
}
