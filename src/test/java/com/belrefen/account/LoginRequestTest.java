package com.belrefen.account;

import static org.junit.Assert.*;

import com.belrefen.ServerTest;
import com.belrefen.account.request.LoginRequest;
import com.belrefen.common.base.JsonApiRequest;

import org.junit.Test;

public class LoginRequestTest extends ServerTest {
	private short done = -1;

	@Test
	public void logsInWithPhoneAndPassword() throws Exception {
		LoginRequest r = run(new LoginRequest("13800000000", "123456", null, code -> done = code, (short) 7));
		assertEquals(7, JsonApiRequest.getCode(done));
		assertEquals(0, JsonApiRequest.getErrorType(done));
		assertEquals("13800000000", r.getUser().getPhone());
		assertNotNull(server.sessionUser(r.getUser().getSessionId()));
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception {
		LoginRequest r = run(new LoginRequest("13800000000", "bad", null, code -> done = code, (short) 7));
		assertEquals(4096, JsonApiRequest.getErrorType(done));
		assertEquals("wrong account or password", r.message);
		assertNull(r.getUser());
	}
}
