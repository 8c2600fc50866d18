package com.belrefen.account.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.account.request.CheckPasswordRequest;
import com.belrefen.account.request.LoginRequest;
import com.belrefen.account.request.ModifyNickNameRequest;
import com.belrefen.account.request.ModifyPasswordRequest;
import com.belrefen.account.request.ModifyPhoneRequest;
import com.belrefen.account.request.OtherBindLoginRequest;
import com.belrefen.account.request.RegisterRequest;
import com.belrefen.account.request.SendMessageRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.RequestThread;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.GuideActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, from the screens the app opens, against stubs/server. */
public class AccountsTest extends ServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the code each request passes to its callback; tests read it through
	 * JsonApiRequest.getErrorType.
	 */
	private short done;

	@Before
	public void loggedOut() {
		// Every test starts logged out, whatever the previous one left.
		UserInfo.getInstance().reset(app);
	}

	/** Lets every running request finish and deliver its result (and the requests those start). */
	private static void settle() throws InterruptedException {
		// A delivered result can start more requests, so joining and idling repeat. This runs up
		// to 20 rounds and returns without failing if work remains.
		for (int round = 0; round < 20; round++) {
			for (Thread t : requests()) t.join(20000);
			shadowOf(Looper.getMainLooper()).idle();
			if (requests().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) return;
		}
	}

	private static List<Thread> requests() {
		List<Thread> running = new ArrayList<>();
		// Scans all live JVM threads, so requests started by any screen are counted.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof RequestThread && t.isAlive()) running.add(t);
		return running;
	}

	private static Activity open(Intent intent) {
		return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
	}

	private Activity open(int page) {
		// startedPage reads KEY with getShortExtra, so the page must be put as a short.
		return open(new Intent(app, AccountActivity.class).putExtra("KEY", (short) page));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		settle();
	}

	private static List<Intent> started(Activity a) {
		List<Intent> all = new ArrayList<>();
		// Drains the started-activity queue. A later call on the same activity sees only what was
		// started since.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) all.add(i);
		return all;
	}

	private static Intent startedPage(Activity a, int page) {
		for (Intent i : started(a))
			if (AccountActivity.class.getName().equals(i.getComponent().getClassName()) && i.getShortExtra("KEY", (short) 0) == page) return i;
		throw new AssertionError("page " + page + " not opened");
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String text(int res, Object... args) {
		return app.getString(res, args);
	}

	private static server.User newUser(String phone) {
		// Tests that log in as this user rely on the password secret1.
		return server.addUser(phone, "secret1", "Newbie");
	}

	/** Signs a user in as the login page leaves it (saved and current). */
	private static void signIn(server.User u) throws Exception {
		// Logs in through the real request, then stores the user as current, as the login page
		// does.
		LoginRequest r = run(new LoginRequest(u.phone, u.password, null, null, (short) 1));
		UserInfo.getInstance().update(RuntimeEnvironment.getApplication(), r.getUser());
	}

	@Test
	public void logsInWithPhoneAndPasswordFromTheGuide() throws Exception {
		org.robolectric.android.controller.ActivityController<GuideActivity> gc = Robolectric.buildActivity(GuideActivity.class).setup();
		Activity guide = gc.get();
		guide.findViewById(R.id.login).performClick();
		// Robolectric only records the started intent, so the page is opened from it here.
		Activity login = open(startedPage(guide, 1));
		type(login, R.id.login_input_phone, "13800000000");
		type(login, R.id.login_input_password, "123456");
		click(login, R.id.btn_ok);

		assertTrue(login.isFinishing());
		UserInfo me = UserInfo.getInstance();
		assertTrue(me.isLoggedIn());
		// The stored session must map back to the seeded user on the server.
		assertSame(server.userByPhone("13800000000"), server.sessionUser(me.getSessionId()));
		assertEquals(server.userByPhone("13800000000").guid, me.getUserGuid());
		assertEquals(6, me.getUserGuid().length());
		assertEquals(me.getSessionId(), UserStore.loadUser(app).getSessionId());
		assertEquals(me.getUserGuid(), UserStore.loadUser(app).getUserGuid());
		// Resuming the guide once logged in is what moves it on to MainActivity.
		gc.pause().resume(); // back on the guide, which goes on to the main tabs
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void loginShowsItsHintsAndTheServersMessage() throws Exception {
		Activity login = open(1);
		// An empty phone and a five-character password get the app's own hints. Only the wrong
		// six-character password reaches the server.
		type(login, R.id.login_input_phone, "");
		click(login, R.id.btn_ok);
		assertEquals(text(R.string.ac_err_no_id), toast());
		type(login, R.id.login_input_phone, "13800000000");
		type(login, R.id.login_input_password, "12345");
		click(login, R.id.btn_ok);
		assertEquals(text(R.string.ac_err_passwd), toast());
		type(login, R.id.login_input_password, "654321");
		click(login, R.id.btn_ok);
		assertEquals("账号或密码错误", toast());
		assertFalse(UserInfo.getInstance().isLoggedIn());
		assertFalse(login.isFinishing());
		// register mode: a malformed phone gets no code
		click(login, R.id.register_btn);
		type(login, R.id.login_input_phone, "1380000");
		click(login, R.id.register_btn_get_test_code);
		assertEquals(text(R.string.ac_err_phone), toast());
		// No code is recorded for the malformed phone, so nothing was sent.
		assertNull(server.lastCode("1380000"));
	}

	@Test
	public void registersWithAnSmsCode() throws Exception {
		Activity login = open(1);
		click(login, R.id.register_btn);
		type(login, R.id.login_input_phone, "13911110001");
		click(login, R.id.register_btn_get_test_code);
		TextView sendCode = login.findViewById(R.id.register_btn_get_test_code);
		assertFalse(sendCode.isEnabled());
		// After sending, the button is disabled and counts down from 60.
		assertEquals(text(R.string.ac_send_code_count, 60), sendCode.getText().toString());
		// In register mode the password field takes the SMS code.
		type(login, R.id.login_input_password, server.lastCode("13911110001"));
		type(login, R.id.register_input_name, "Snail");
		type(login, R.id.register_set_password, "mypass1");
		click(login, R.id.btn_ok);

		assertTrue(login.isFinishing());
		server.User u = server.userByPhone("13911110001");
		assertEquals("Snail", u.nickname);
		assertEquals("mypass1", u.password);
		assertSame(u, server.sessionUser(UserInfo.getInstance().getSessionId()));
		assertEquals(u.guid, UserInfo.getInstance().getUserGuid());
		List<Intent> next = started(login);
		// Registration opens the profile page (16) marked from_regist, plus a course page (610).
		assertEquals(2, next.size());
		for (Intent i : next) {
			boolean profile = AccountActivity.class.getName().equals(i.getComponent().getClassName());
			assertEquals(profile ? AccountActivity.class.getName() : CourseActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(profile ? 16 : 610, i.getShortExtra("KEY", (short) 0));
			assertEquals(profile, i.getBooleanExtra("from_regist", false));
		}
		assertTrue(ShadowToast.showedToast(text(R.string.ac_hint_send_coupon)));
	}

	@Test
	public void registerRejectsAWrongOrUsedCodeAndATakenPhone() throws Exception {
		SendMessageRequest send = run(new SendMessageRequest("13911110002", 1, null, (short) 7));
		String code = server.lastCode("13911110002");
		// Picks a code that cannot equal the real one.
		String wrong = code.equals("000000") ? "111111" : "000000";
		RegisterRequest r = run(new RegisterRequest("13911110002", wrong, "Snail", "mypass1", null, send.getSessionId(), c -> done = c, (short) 8));
		assertEquals(4096, JsonApiRequest.getErrorType(done));
		assertEquals("验证码错误或已失效", r.message);
		run(new RegisterRequest("13911110002", code, "Snail", "mypass1", null, send.getSessionId(), c -> done = c, (short) 8));
		assertEquals(0, JsonApiRequest.getErrorType(done));
		// Reusing the code after a successful registration hits the taken phone.
		r = run(new RegisterRequest("13911110002", code, "Snail", "mypass1", null, send.getSessionId(), c -> done = c, (short) 8));
		assertEquals("该手机号已注册", r.message);
		send = run(new SendMessageRequest("13911110003", 1, null, (short) 7));
		code = server.lastCode("13911110003");
		run(new RegisterRequest("13911110003", code, "Snail", "mypass1", null, send.getSessionId(), null, (short) 8));
		// A code already used for one phone registers no other phone.
		r = run(new RegisterRequest("13911110004", code, "Snail", "mypass1", null, send.getSessionId(), c -> done = c, (short) 8));
		assertEquals("验证码错误或已失效", r.message);
		assertNull(server.userByPhone("13911110004"));
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		newUser("13911110010");
		Activity forget = open(1);
		click(forget, R.id.login_forget_password);
		forget = open(startedPage(forget, 3));
		type(forget, R.id.et_mobile, "13911110011");
		click(forget, R.id.send_mobile_authcode);
		assertEquals("该手机号尚未注册", toast());
		type(forget, R.id.et_mobile, "13911110010");
		click(forget, R.id.send_mobile_authcode);
		type(forget, R.id.et_msg, server.lastCode("13911110010"));
		type(forget, R.id.et_new_pass, "fresh12");
		type(forget, R.id.et_Confirm_pass, "fresh12");
		click(forget, R.id.bt_ok);

		assertTrue(forget.isFinishing());
		// The old password must now fail and the new one succeed.
		LoginRequest r = run(new LoginRequest("13911110010", "secret1", null, c -> done = c, (short) 1));
		assertNull(r.getUser());
		r = run(new LoginRequest("13911110010", "fresh12", null, c -> done = c, (short) 1));
		assertEquals("13911110010", r.getUser().getPhone());
	}

	@Test
	public void showsTheUserAgreementFromRegisterAndFromPayment() throws Exception {
		Activity login = open(1);
		click(login, R.id.register_btn);
		click(login, R.id.register_user_agreement);
		Activity agreement = open(startedPage(login, 20));
		assertEquals(text(R.string.ac_agreement), ((TextView) agreement.findViewById(com.belrefen.common.R.id.titleText)).getText().toString());
		CharSequence body = ((TextView) agreement.findViewById(R.id.tv_user_agreeinfo)).getText();
		assertTrue(body.length() > 1507);
		// Opened with page 20 alone, the page shows a different title but the same body.
		agreement = open(20); // as PaymentFragment opens it
		assertEquals(text(R.string.ac_service_agreement), ((TextView) agreement.findViewById(com.belrefen.common.R.id.titleText)).getText().toString());
		assertEquals(body.toString(), ((TextView) agreement.findViewById(R.id.tv_user_agreeinfo)).getText().toString());
	}

	@Test
	public void editsTheProfile() throws Exception {
		server.User u = newUser("13911110020");
		signIn(u);
		Activity profile = open(16);
		// avatar: picked from the gallery, uploaded, served back
		byte[] png = java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		File picked = File.createTempFile("avatar", ".png");
		Files.write(picked.toPath(), png);
		profile.findViewById(R.id.ac_rl_avatar).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		assertEquals(u.headUrl, UserInfo.getInstance().getHeadUrl());
		try (InputStream in = new URL(u.headUrl).openStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}
		// nickname
		profile.findViewById(R.id.ac_rl_nickname).performClick();
		Activity page = open(startedPage(profile, 11));
		type(page, R.id.et_name, "Renamed");
		click(page, R.id.save);
		assertTrue(page.isFinishing());
		assertEquals("Renamed", u.nickname);
		assertEquals("Renamed", UserStore.loadUser(app).getNickname());
		// password
		profile.findViewById(R.id.ac_rl_password).performClick();
		page = open(startedPage(profile, 12));
		type(page, R.id.et_pass, "secret1");
		type(page, R.id.et_newpass, "secret2");
		type(page, R.id.et_repass, "secret2");
		click(page, R.id.btn_ok);
		assertTrue(page.isFinishing());
		assertEquals("secret2", u.password);
		// phone: the password first, then a code sent to the new phone
		profile.findViewById(R.id.ac_rl_phone).performClick();
		page = open(startedPage(profile, 13));
		type(page, R.id.metPhone, "13911110020");
		// On page 13 the code field takes the current password.
		type(page, R.id.et_auth_code, "secret2");
		click(page, R.id.bt_bind);
		assertTrue(page.isFinishing());
		// Page 13 finishing opens page 14, where the new phone gets an SMS code.
		page = open(startedPage(page, 14));
		type(page, R.id.metPhone, "13911110021");
		click(page, R.id.bt_send_code);
		type(page, R.id.et_auth_code, server.lastCode("13911110021"));
		click(page, R.id.bt_bind);
		assertTrue(page.isFinishing());
		assertEquals("13911110021", u.phone);
		assertEquals("13911110021", UserStore.loadUser(app).getPhone());
		// Changing the phone keeps the same session.
		assertSame(u, server.sessionUser(UserInfo.getInstance().getSessionId()));
	}

	@Test
	public void profileChangesCheckPasswordsCodesAndTakenPhones() throws Exception {
		server.User u = newUser("13911110030");
		signIn(u);
		ModifyPasswordRequest pw = run(new ModifyPasswordRequest("nope123", "other12", c -> done = c, (short) 145));
		assertEquals("原密码错误", pw.message);
		assertEquals("secret1", u.password);
		SendMessageRequest send = run(new SendMessageRequest("13911110031", 1, null, (short) 1));
		// Changing the phone before the password is checked is refused.
		ModifyPhoneRequest phone = run(new ModifyPhoneRequest("13911110031", server.lastCode("13911110031"), send.getSessionId(), c -> done = c, (short) 2));
		assertEquals("请先验证当前密码", phone.message);
		CheckPasswordRequest check = run(new CheckPasswordRequest("wrong12", c -> done = c, (short) 2));
		assertEquals(4096, JsonApiRequest.getErrorType(done));
		assertEquals("密码错误", check.message);
		run(new CheckPasswordRequest("secret1", c -> done = c, (short) 2));
		assertEquals(0, JsonApiRequest.getErrorType(done));
		send = run(new SendMessageRequest("13800000000", 1, null, (short) 1));
		// Even after the password check and with a valid code, a taken phone is refused and the
		// phone stays unchanged.
		phone = run(new ModifyPhoneRequest("13800000000", server.lastCode("13800000000"), send.getSessionId(), c -> done = c, (short) 2));
		assertEquals("该手机号已注册", phone.message);
		assertEquals("13911110030", u.phone);
	}

	@Test
	public void signsInWithQqAndBindsItToAPhone() throws Exception {
		org.robolectric.android.controller.ActivityController<AccountActivity> lc = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class).putExtra("KEY", (short) 1)).setup();
		Activity login = lc.get();
		// Sets the QQ identity the next sign-in returns.
		Platform.setNextSignIn("qq-open-1", "QQ friend");
		click(login, R.id.login_qq_btn);
		// An unknown QQ id is not logged in but sent to bind page 23 with type 2 and its openId.
		Intent bindIntent = startedPage(login, 23);
		assertEquals(2, bindIntent.getIntExtra("type", 0));
		assertEquals("qq-open-1", bindIntent.getStringExtra("openId"));
		assertFalse(UserInfo.getInstance().isLoggedIn());

		Activity bind = open(bindIntent);
		type(bind, R.id.et_bind_phone, "13911110040");
		click(bind, R.id.tv_bind_send_code);
		type(bind, R.id.et_bind_code, server.lastCode("13911110040"));
		type(bind, R.id.et_bind_password, "qqpass1");
		click(bind, R.id.bt_bind);
		assertTrue(bind.isFinishing());
		server.User u = server.userByPhone("13911110040");
		assertEquals("QQ friend", u.nickname);
		assertEquals("qq-open-1", u.openIds.get("qq_openid"));
		assertSame(u, server.sessionUser(UserInfo.getInstance().getSessionId()));
		// Resuming the login page after binding makes it finish.
		lc.pause().resume(); // back on the login page, which closes as after a login
		assertTrue(login.isFinishing());

		// next time the same QQ account signs straight in
		UserInfo.getInstance().reset(app);
		login = open(1);
		Platform.setNextSignIn("qq-open-1", "QQ friend");
		click(login, R.id.login_qq_btn);
		assertTrue(login.isFinishing());
		assertEquals("13911110040", UserInfo.getInstance().getPhone());
		assertEquals(u.guid, UserInfo.getInstance().getUserGuid());
	}

	@Test
	public void bindingNeedsThePhonesPasswordAndAFreeAccount() throws Exception {
		server.User owner = newUser("13911110050");
		// The owner already holds qq-open-50, so binding that id to another phone must fail.
		owner.openIds.put("qq_openid", "qq-open-50");
		SendMessageRequest send = run(new SendMessageRequest("13800000000", 1, null, (short) 1));
		String code = server.lastCode("13800000000");
		// Each bind fails for one reason: wrong password for the phone, QQ id already owned, phone
		// already bound, wrong code.
		OtherBindLoginRequest bind = run(new OtherBindLoginRequest(2, app, "13800000000", "wrong12", code, send.getSessionId(), "qq-open-51", "x", c -> done = c, (short) 3));
		assertEquals("该手机号的密码错误", bind.message);
		bind = run(new OtherBindLoginRequest(2, app, "13800000000", "123456", code, send.getSessionId(), "qq-open-50", "x", c -> done = c, (short) 3));
		assertEquals("该账号已绑定其他手机号", bind.message);
		bind = run(new OtherBindLoginRequest(2, app, "13911110050", "secret1", code, send.getSessionId(), "qq-open-52", "x", c -> done = c, (short) 3));
		assertEquals("该手机号已绑定其他账号", bind.message);
		bind = run(new OtherBindLoginRequest(1, app, "13800000000", "123456", "000000".equals(code) ? "111111" : "000000", send.getSessionId(), "wb-1", "x", c -> done = c, (short) 3));
		assertEquals("验证码错误或已失效", bind.message);
		// The refused bind must leave the weibo id unset.
		assertNull(server.userByPhone("13800000000").openIds.get("weibo_openid"));
	}

	@Test
	public void loginSurvivesARestartUntilTheServerDropsTheSession() throws Exception {
		signIn(server.userByPhone("13800000000"));
		String session = UserInfo.getInstance().getSessionId();
		// Clearing the singleton and rerunning onCreate acts as a new process, so the session must
		// come back from storage.
		java.lang.reflect.Field single = UserInfo.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null); // the process is gone
		app.onCreate();
		assertTrue(UserInfo.getInstance().isLoggedIn());
		assertEquals(session, UserInfo.getInstance().getSessionId());
		run(new ModifyNickNameRequest("Demo", c -> done = c, (short) 1));
		assertEquals(0, JsonApiRequest.getErrorType(done));

		// Once the server drops the session, the next request marks the user logged out.
		server.dropSession(session);
		ModifyNickNameRequest r = run(new ModifyNickNameRequest("Demo", c -> done = c, (short) 1));
		assertEquals(8192, JsonApiRequest.getErrorType(done));
		assertTrue(r.loggedOut);
		// Mine -> system messages: the list's request needs the session (the messages area serves the list itself)
		server.on("message/getMessageList", "getMessageList", req -> {
			req.needUser();
			return null;
		});
		Activity messages = open(17);
		settle();
		assertFalse(UserInfo.getInstance().isLoggedIn());
		// Logging out clears the stored session id and opens the login page (1).
		assertEquals("", UserStore.loadUser(app).getSessionId());
		startedPage(messages, 1);
	}
}
