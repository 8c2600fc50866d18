package com.belrefen.coupon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.GetUserGuidRequest;
import com.belrefen.coupon.fragment.FailureCouponFragment;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.coupon.request.CouponPageRequest;
import com.belrefen.order.PayingTest;
import com.belrefen.order.model.OrderInfo;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CouponTest extends PayingTest {

	/**
	 * The adapter's positions count the list's header views, so index 0 here is the first coupon,
	 * not a header.
	 */
	private static CouponInfo row(ListView list, int i) {
		return (CouponInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	/**
	 * Clicks the first row with this batch name and fails the test if there is none. A second pick
	 * of the same batch unticks it.
	 */
	private static void pick(ListView list, String batch) {
		for (int i = 0; i < rows(list); i++) {
			if (row(list, i).getBatchName().equals(batch)) {
				int pos = list.getHeaderViewsCount() + i;
				// The position is passed as both the position and the id, and the view is built
				// fresh for the click.
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
				return;
			}
		}
		fail("no coupon " + batch);
	}

	@Test
	public void listsMyValidAndExpiredCouponsByPage() throws Exception {
		logIn();
		CouponActivity a = open(CouponActivity.class, 9).get();
		ListView list = a.findViewById(R.id.gen_empty_data_container);
		// The first page brings five coupons, the second one more, and a third load brings none
		// and only shows the toast.
		until(() -> rows(list) == 5);
		FailureCouponFragment f = fragment(a);
		f.onLoadmore(null);
		until(() -> rows(list) == 6);
		f.onLoadmore(null);
		until(() -> "没有更多优惠券了".equals(toast()));
		assertEquals(6, rows(list));
		// The coupon that ends first comes first, so the order follows the end date.
		assertEquals("周末福利", row(list, 0).getBatchName()); // the one ending first
		click(a, R.id.coupon_btn_look_failure);
		ListView expired = next(a, CouponActivity.class).get().findViewById(R.id.gen_empty_data_container);
		until(() -> rows(expired) == 1);
		assertEquals("去年礼券", row(expired, 0).getBatchName());
		assertEquals(2, row(expired, 0).getStatus());
	}

	@Test
	public void redeemsACouponCodeOnce() throws Exception {
		logInAs("13811110001");
		CouponActivity a = open(CouponActivity.class, 13).get();
		EditText code = a.findViewById(R.id.coupon_et_code);
		code.setText("NOSUCH");
		click(a, R.id.coupon_btn_exchange);
		until(() -> "该兑换码不存在".equals(toast()));
		code.setText("cpa2024");
		click(a, R.id.coupon_btn_exchange);
		until(a::isFinishing);
		// Asks the server for the first page directly, so the redemption is checked there and not
		// only by the screen closing.
		List<CouponInfo> mine = run(new CouponPageRequest(c -> {}, (short) 787, 0, 1)).getCoupons();
		assertEquals(1, mine.size());
		assertEquals(25.0, mine.get(0).getMoney(), 0);

		// The same code in upper case is refused as already used, so codes match whatever their
		// case. The coupon count stays at one.
		CouponActivity again = open(CouponActivity.class, 13).get();
		((EditText) again.findViewById(R.id.coupon_et_code)).setText("CPA2024");
		click(again, R.id.coupon_btn_exchange);
		until(() -> "该兑换码已被使用".equals(toast()));
		assertFalse(again.isFinishing());
		assertEquals(1, run(new CouponPageRequest(c -> {}, (short) 787, 0, 1)).getCoupons().size());
	}

	@Test
	public void choosesCouponsForAnOrderAndThePriceFollows() throws Exception {
		logIn();
		OrderInfo order = pendingOrderFor(PAID);
		ActivityController<OrderActivity> pay = open(OrderActivity.class, 1);
		TextView coupons = pay.get().findViewById(R.id.coupon_count_price);
		until(() -> coupons.getText().toString().equals("6张可用"));
		click(pay.get(), R.id.use_coupon_rl);
		CouponActivity choose = next(pay.get(), CouponActivity.class).get();
		ListView list = choose.findViewById(R.id.gen_empty_data_container);
		until(() -> rows(list) == 5);
		pick(list, "春季特惠");
		pick(list, "新人专享");
		pick(list, "周末福利");
		// A second tap on a ticked row unticks it, which leaves two coupons on the order.
		pick(list, "周末福利"); // unticked again
		assertEquals(2, order.getCoupons().size());
		// The pay screen reads the order again only when it resumes, so the prices follow the
		// choice only after this.
		pay.pause().resume();
		assertEquals("￥50.0", ((TextView) pay.get().findViewById(R.id.payment_fm_open_price)).getText().toString());
		assertEquals("-￥30.0", coupons.getText().toString());

		// coupons and a friend's invite code don't go together
		click(pay.get(), R.id.frends_code_rl);
		// With coupons on the order, the invite-code row starts nothing.
		assertNull(shadowOf(pay.get()).getNextStartedActivity());
	}

	@Test
	public void checksAFriendsInviteCodeAndRefusesMyOwn() throws Exception {
		logIn();
		run(new GetUserGuidRequest(c -> {}, (short) 0)); // as the login page does
		String own = UserInfo.getInstance().getUserGuid();
		// The keypad has only digit keys, so a code with any other character could not be typed.
		assertTrue(own, own.matches("\\d{6}")); // the keypad has only digits
		server.addUser("13811110002", "123456", "Friend").guid = "246824";
		OrderInfo order = pendingOrderFor(PAID);
		ActivityController<CustomDialogActivity> d = open(CustomDialogActivity.class, 24);
		LinearLayout boxes = d.get().findViewById(R.id.input_frends_code_ll);
		// Own code first, then an unknown one, then the friend's. Only the last closes the dialog
		// and sets the order's guid.
		for (String code : new String[] {own, "111111", "246824"}) {
			boxes.getChildAt(0).performClick(); // a box opens the keypad
			View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			for (char key : code.toCharArray()) keys.findViewWithTag(String.valueOf(key)).performClick();
			click(d.get(), R.id.btn_use_frends_code);
			if (code.equals(own)) until(() -> "不能使用自己的邀请码".equals(toast()));
			if (code.equals("111111")) until(() -> "该邀请码不存在".equals(toast()));
			// The boxes clear only after a delay, and typing into them before that would add to
			// the old digits.
			later(600); // the boxes clear
		}
		until(d.get()::isFinishing);
		assertEquals("246824", order.getGuid());
	}
}
