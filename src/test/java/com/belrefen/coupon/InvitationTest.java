package com.belrefen.coupon;

import static org.junit.Assert.*;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.coupon.request.CouponPageRequest;
import com.belrefen.order.PayingTest;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.order.task.SubmitOrderTask;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.R;

import org.junit.Test;

import server.Orders;

public class InvitationTest extends PayingTest {

	@Test
	public void invitesFriendsWithMyCodeAndExchangesThemForACoupon() throws Exception {
		logIn();
		// The coupon list stays null until this task has run.
		CouponManager.getInstance().startLoadTask(); // MainActivity.onCreate
		until(() -> CouponManager.getInstance().getLoadTask().getCoupons() != null);
		CouponDetail invite = CouponManager.getInstance().getLoadTask().getCoupons().get(0);
		assertEquals(1, invite.getType());
		CouponManager.getInstance().setCouponDetail(invite); // Mine's activity list
		CouponActivity page = open(CouponActivity.class, 10).get();
		LinearLayout boxes = page.findViewById(R.id.input_frends_code_ll);
		// The code has six digits, one per box, so a filled sixth box means the whole code is
		// shown.
		until(() -> ((TextView) boxes.getChildAt(5)).getText().length() == 1);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) code.append(((TextView) boxes.getChildAt(i)).getText());
		assertEquals(server.userByPhone("13800000000").guid, code.toString());
		assertTrue(((TextView) page.findViewById(R.id.invite_tv_rules)).getText().toString().contains("每有3位好友"));

		// a friend buys a course with the code
		logInAs("13833330001");
		OrderInfo order = pendingOrderFor(PAID);
		order.setGuid(code.toString());
		// The friend's order must be submitted and then paid before it counts for the inviter.
		run(new SubmitOrderTask(c -> {}, order, "ali", (short) 2595));
		assertTrue(Orders.of(server).pay(order.getOrderCode()));
		logIn();

		click(page, R.id.look_my_benefactor);
		CouponActivity mine = next(page, CouponActivity.class).get();
		TextView exchange = mine.findViewById(R.id.exchange_coupon);
		// The server counts the friends and the possible exchanges. The label only shows what it
		// sends.
		until(() -> exchange.getText().toString().equals("可兑换1次，立即兑换"));
		assertEquals(4, rows((ListView) mine.findViewById(R.id.my_benefactor_list_view)));
		click(mine, R.id.exchange_coupon);
		until(() -> exchange.getText().toString().equals("还差3位好友即可兑换"));
		boolean got = false;
		// The reward may land on either of the first two pages, so both are searched.
		for (int p = 1; p <= 2; p++)
			for (CouponInfo c : run(new CouponPageRequest(x -> {}, (short) 787, 0, p)).getCoupons())
				got |= c.getBatchName().equals("邀请奖励") && c.getMoney() == 50;
		assertTrue(got);
	}

	@Test
	public void closesWhenNoInvitationIsChosen() {
		// With no invitation chosen, the screen finishes as soon as it opens.
		CouponManager.getInstance().setCouponDetail(null);
		assertTrue(open(CouponActivity.class, 10).get().isFinishing());
	}
}
