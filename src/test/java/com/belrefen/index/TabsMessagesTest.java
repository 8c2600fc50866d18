package com.belrefen.index;

import static com.belrefen.Until.later;
import static com.belrefen.Until.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.index.request.MessageRequest;
import com.belrefen.index.task.InfoListTask;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TabsMessagesTest extends ServerTest {
	/**
	 * Result code from the last request's callback; -1 until any request reports.
	 */
	private short done = -1;

	/**
	 * Builds and fully starts an AccountActivity for the given screen code, stored under "KEY" as
	 * a short, so it must be read back with getShortExtra.
	 */
	private static AccountActivity page(int code) {
		return Robolectric.buildActivity(AccountActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("KEY", (short) code)).setup().get();
	}

	/**
	 * Unread message count, fetched from the server with a fresh MessageRequest.
	 */
	private int unread() throws Exception {
		return run(new MessageRequest(code -> done = code, (short) 257)).getMessageCount();
	}

	@Test
	public void messagesArePagedOpenedAsReadAndDeletedAndTheUnreadCountFollows() throws Exception {
		logIn();
		assertEquals(6, unread());
		AccountActivity list = page(17);
		RecyclerView rows = list.findViewById(R.id.mRecyclerView);
		// Rows load asynchronously, so wait for the adapter to be set and filled before counting.
		until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		assertEquals(5, rows.getAdapter().getItemCount());
		// Robolectric does not lay views out by itself. Measuring and laying out at 1080x1920
		// makes getChildAt return bound rows.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		// open the newest (6, no link), then notice 5 with its link
		rows.getChildAt(1).findViewById(R.id.sys_item_ll).performClick();
		// The click stores the tapped item in PushMessageCache, and the detail page built next
		// shows that item.
		assertEquals(5, PushMessageCache.getInstance().indexItem.getId());
		AccountActivity detail = page(18);
		assertEquals("http://ads.learn-app.example/page/notice-5", ((TextView) detail.findViewById(R.id.sys_info_detail_url)).getText().toString());
		// Opening marks the message read in the background, so poll until the count drops from 6
		// to 5. A failed request gives -1, which keeps the poll going.
		until(() -> server.userByPhone("13800000000") != null && unreadOrZero() == 5);
		// delete the newest
		rows.getChildAt(0).findViewById(R.id.tv_delete).performClick();
		// Deletion completes asynchronously, taking the list from 5 rows to 4.
		until(() -> rows.getAdapter().getItemCount() == 4);
		// The deleted message was still unread, so the unread count drops along with the row.
		assertEquals(4, unread());
		// paging: page 1 has 5 of the 5 left, page 2 none
		assertEquals(5, run(new InfoListTask(code -> done = code, (short) 1024, 1)).getInfoList().size());
		run(new InfoListTask(code -> done = code, (short) 1024, 2));
		// An empty page reports an error, not an empty list.
		assertEquals(12288, JsonApiRequest.getErrorType(done));
		// a deleted message cannot be read or deleted again
		run(new com.belrefen.index.task.ReadInfoTask(code -> done = code, 6, (short) 1026));
		assertEquals(12288, JsonApiRequest.getErrorType(done));
	}

	/**
	 * Turns request failures into -1 so the call can sit inside an until condition; -1 never
	 * equals an expected count.
	 */
	private int unreadOrZero() {
		try {
			return unread();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void aMessagesLinkOpensTheWebPageAndTheTabBarBadgeFollowsTheUnreadCount() throws Exception {
		// A new user is logged in by saving a login response built on a new server session, then
		// restoring UserInfo from storage.
		server.User u = server.addUser("13900000005", "secret5", "Reader");
		com.belrefen.user.UserStore.saveUser(RuntimeEnvironment.getApplication(), new com.belrefen.account.UserInfo(new org.json.JSONObject(u.toLoginJson(server.newSession(u)).toString())));
		com.belrefen.account.UserInfo.getInstance().restore(RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ActivityController<com.sylera.snail.cpa.MainActivity> main = Robolectric.buildActivity(com.sylera.snail.cpa.MainActivity.class).setup();
		main.get().selectTab(3, false);
		View tag = main.get().findViewById(R.id.rl_op_mine).findViewById(R.id.vw_tag);
		// The unread dot shows only once the count has loaded.
		until(() -> tag.getVisibility() == View.VISIBLE);
		// the link of notice 5 opens the web page
		com.belrefen.index.model.IndexItem item = run(new InfoListTask(code -> done = code, (short) 1024, 1)).getInfoList().get(1);
		assertEquals(5, item.getId());
		PushMessageCache.getInstance().indexItem = item;
		TextView link = page(18).findViewById(R.id.sys_info_detail_url);
		((android.text.Spanned) link.getText()).getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(link);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.sylera.snail.cpa.WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://ads.learn-app.example/page/notice-5", web.getStringExtra("url"));
		// Wait for the read of notice 5 to land, so the loop below leaves nothing unread.
		until(() -> unreadOrZero() == 5);
		// Reads every other message so the unread count reaches zero.
		for (int id : new int[] {1, 2, 3, 4, 6}) run(new com.belrefen.index.task.ReadInfoTask(code -> done = code, id, (short) 1026));
		// back on the Mine tab the count is asked again: no unread left, no dot
		main.pause().resume();
		until(() -> tag.getVisibility() == View.GONE);
		// The count text must be hidden as well, not only the dot.
		assertFalse(main.get().findViewById(R.id.mine_msg_count_text).isShown());
	}
}
