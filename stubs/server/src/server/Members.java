// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import org.json.JSONObject;

/** members/* : account endpoints (com.belrefen.account.request.*). */
final class Members {
    private Members() {}

    static void register(StubServer s) {
        // LoginRequest: account (phone), password, device_*; token key "login"; reads data.list (User.toLoginJson).
        s.on("members/login", "login", req -> {
            String account = req.need("account");
            String password = req.need("password");
            User u = s.userByPhone(account);
            if (u == null || !u.password.equals(password))
                throw new ApiError(ApiError.WRONG_PASSWORD, "wrong account or password");
            return new JSONObject().put("list", u.toLoginJson(s.newSession(u)));
        });
    }
}
