// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/** members/* : account endpoints (com.belrefen.account.request.*), and the avatar picture host. */
final class Members {
    /** Pictures uploaded with members/modHeadurl are served back from this host. */
    static final String AVATAR_HOST = "avatar.learn-app.example";
    static final int WRONG_CODE = 11020011;    // SMS code wrong, used or not issued (app: 4096)
    static final int PHONE_TAKEN = 11020012;   // phone already belongs to a user (app: 4096)
    static final int NO_USER = 11020013;       // no user with this phone (app: 4096)
    static final int ALREADY_BOUND = 11020014; // the phone's user already has another account of this type

    private static final SecureRandom RANDOM = new SecureRandom();

    private Members() {}

    static void register(StubServer s) {
        // code_session_id handed out by sendMessage -> "phone#tag" it was issued for.
        Map<String, String> codeSessions = new ConcurrentHashMap<>();
        // Users who passed checkIsRightPwd and may now change their phone (once).
        Set<User> passwordChecked = ConcurrentHashMap.newKeySet();
        // Avatar path on AVATAR_HOST -> uploaded picture bytes.
        Map<String, byte[]> avatars = new ConcurrentHashMap<>();

        // LoginRequest: account (phone), password, device_*; token key "login"; reads data.list (User.toLoginJson).
        s.on("members/login", "login", req -> {
            String account = req.need("account");
            String password = req.need("password");
            User u = s.userByPhone(account);
            if (u == null || !u.password.equals(password))
                throw new ApiError(ApiError.WRONG_PASSWORD, "账号或密码错误");
            return login(s, u);
        });

        // SendMessageRequest (GET): tag (1 register / new phone / bind, 2 forgot password), phone; reads data.list.session_id.
        s.on("members/sendMessage", "sendMessage", req -> {
            String phone = phone(req);
            int tag = req.intParam("tag");
            if (tag != 1 && tag != 2) throw new ApiError(ApiError.BAD_PARAM, "未知的验证码类型 " + tag);
            if (tag == 2 && s.userByPhone(phone) == null) throw new ApiError(NO_USER, "该手机号尚未注册");
            s.issueCode(phone, tag);
            String session = hex();
            codeSessions.put(session, phone + "#" + tag);
            return new JSONObject().put("list", new JSONObject().put("session_id", session));
        });

        // RegisterRequest: phone, code, nickname, password, code_session_id, device_*; reads data.list.
        s.on("members/register", "register", req -> {
            String phone = phone(req);
            String nickname = req.need("nickname");
            String password = password(req, "password");
            if (nickname.length() < 2 || nickname.length() > 12)
                throw new ApiError(ApiError.BAD_PARAM, "昵称须为2-12个字符");
            if (s.userByPhone(phone) != null) throw new ApiError(PHONE_TAKEN, "该手机号已注册");
            code(s, codeSessions, req, phone, 1);
            return login(s, s.addUser(phone, password, nickname));
        });

        // ForgetPasswordRequest (GET): phone, code, password, code_session_id; no data read.
        s.on("members/forgetPwd", "forgetPwd", req -> {
            String phone = phone(req);
            String password = password(req, "password");
            User u = s.userByPhone(phone);
            if (u == null) throw new ApiError(NO_USER, "该手机号尚未注册");
            code(s, codeSessions, req, phone, 2);
            u.password = password;
            s.dropSessions(u);
            return null;
        });

        // GetUserGuidRequest (members/getUserGuid): in Orders, with the invitation codes.

        // ModifyNickNameRequest: nickname, student_id; no data read.
        s.on("members/modNickName", "modNickName", req -> {
            User u = req.needUser();
            String nickname = req.need("nickname");
            if (nickname.length() < 2 || nickname.length() > 12)
                throw new ApiError(ApiError.BAD_PARAM, "昵称须为2-12个字符");
            u.nickname = nickname;
            return null;
        });

        // ModifyPasswordRequest: new_password, old_password, student_id; shows msg on error.
        s.on("members/modifyPassword", "modifyPassword", req -> {
            User u = req.needUser();
            String old = req.need("old_password");
            String password = password(req, "new_password");
            if (!u.password.equals(old)) throw new ApiError(ApiError.WRONG_PASSWORD, "原密码错误");
            u.password = password;
            return null;
        });

        // CheckPasswordRequest: password, student_id (step 1 of changing the phone).
        s.on("members/checkIsRightPwd", "checkIsRightPwd", req -> {
            User u = req.needUser();
            if (!u.password.equals(req.need("password")))
                throw new ApiError(ApiError.WRONG_PASSWORD, "密码错误");
            passwordChecked.add(u);
            return null;
        });

        // ModifyPhoneRequest: phone, code, student_id, code_session_id (step 2, after checkIsRightPwd).
        s.on("members/modifyPhone", "modifyPhone", req -> {
            User u = req.needUser();
            String phone = phone(req);
            if (!passwordChecked.contains(u)) throw new ApiError(ApiError.BAD_PARAM, "请先验证当前密码");
            User other = s.userByPhone(phone);
            if (other != null && other != u) throw new ApiError(PHONE_TAKEN, "该手机号已注册");
            code(s, codeSessions, req, phone, 1);
            passwordChecked.remove(u);
            u.phone = phone;
            return null;
        });

        // ModifyAvatarRequest: multipart, form field student_id, file part "file"; reads data.value (the new URL).
        s.on("members/modHeadurl", "modHeadurl", req -> {
            byte[] picture = multipart(req, "file");
            User u = req.needUser();
            if (picture == null || picture.length == 0) throw new ApiError(ApiError.BAD_PARAM, "没有收到头像图片");
            String path = "/avatar/" + u.studentId + "-" + hex() + ".png";
            avatars.put(path, picture);
            u.headUrl = "http://" + AVATAR_HOST + path;
            return new JSONObject().put("value", u.headUrl);
        });
        s.host(AVATAR_HOST, ex -> {
            byte[] png = avatars.get(ex.getRequestURI().getPath());
            if (png == null) StubServer.send(ex, 404, "text/plain; charset=utf-8", "没有这张图片".getBytes(StandardCharsets.UTF_8));
            else StubServer.send(ex, 200, "image/png", png);
        });

        // OtherCheckLoginRequest: other_login_type, opend_id, device_*; reads data.list, 11020022 when not bound.
        s.on("members/otherCheckLogin", "otherCheckLogin", req -> {
            String type = loginType(req);
            String openId = req.need("opend_id");
            for (User u : s.users())
                if (openId.equals(u.openIds.get(type))) return login(s, u);
            throw new ApiError(ApiError.NOT_BOUND, "该账号尚未绑定手机号");
        });

        // UserExistRequest (GET): check_key=user_phone, check_value; reads data.value (1 = exists).
        s.on("members/checkUserExist", "checkUserExist", req -> {
            if (!"user_phone".equals(req.need("check_key")))
                throw new ApiError(ApiError.BAD_PARAM, "未知的 check_key");
            return new JSONObject().put("value", s.userByPhone(req.need("check_value")) == null ? 0 : 1);
        });

        // OtherBindLoginRequest: other_login_type, opend_id, phone, code, code_session_id, password, nickname,
        // is_force_bind; binds to the phone's user (its password) or to a new user; reads data.list.
        s.on("members/otherBindLogin", "otherBindLogin", req -> {
            String type = loginType(req);
            String openId = req.need("opend_id");
            String phone = phone(req);
            String password = password(req, "password");
            User u = s.userByPhone(phone);
            if (u != null) {
                if (!u.password.equals(password)) throw new ApiError(ApiError.WRONG_PASSWORD, "该手机号的密码错误");
                String bound = u.openIds.get(type);
                if (bound != null && !bound.equals(openId) && !"y".equals(req.param("is_force_bind")))
                    throw new ApiError(ALREADY_BOUND, "该手机号已绑定其他账号");
            }
            for (User o : s.users())
                if (o != u && openId.equals(o.openIds.get(type)))
                    throw new ApiError(ALREADY_BOUND, "该账号已绑定其他手机号");
            code(s, codeSessions, req, phone, 1);
            if (u == null) u = s.addUser(phone, password, req.param("nickname", ""));
            u.openIds.put(type, openId);
            return login(s, u);
        });
    }

    private static JSONObject login(StubServer s, User u) throws org.json.JSONException {
        return new JSONObject().put("list", u.toLoginJson(s.newSession(u)));
    }

    private static String phone(Request req) throws ApiError {
        String phone = req.need("phone");
        if (!phone.matches("1\\d{10}")) throw new ApiError(ApiError.BAD_PARAM, "请输入正确的手机号");
        return phone;
    }

    private static String password(Request req, String name) throws ApiError {
        String p = req.need(name);
        if (p.length() < 6 || p.length() > 16) throw new ApiError(ApiError.BAD_PARAM, "密码须为6-16位");
        return p;
    }

    private static String loginType(Request req) throws ApiError {
        String type = req.need("other_login_type");
        if (!type.equals("weibo_openid") && !type.equals("qq_openid") && !type.equals("weixin_openid"))
            throw new ApiError(ApiError.BAD_PARAM, "未知的第三方登录类型");
        return type;
    }

    /** The code must be the one sent to phone under tag, through the session sendMessage handed out; used once. */
    private static void code(StubServer s, Map<String, String> codeSessions, Request req, String phone, int tag) throws ApiError {
        String session = req.need("code_session_id");
        if (!(phone + "#" + tag).equals(codeSessions.get(session)) || !s.checkCode(phone, tag, req.need("code")))
            throw new ApiError(WRONG_CODE, "验证码错误或已失效");
        codeSessions.remove(session);
    }

    /** The named file part of a multipart/form-data body; its plain fields go into req.params. */
    private static byte[] multipart(Request req, String fileField) {
        String type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String delimiter = "\r\n--" + type.substring(b + 9).trim();
        String body = "\r\n" + new String(req.body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (int at = body.indexOf(delimiter); at >= 0; ) {
            int start = at + delimiter.length();
            int next = body.indexOf(delimiter, start);
            if (next < 0 || body.startsWith("--", start)) break;
            String part = body.substring(start, next);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = part.substring(0, headEnd), content = part.substring(headEnd + 4);
                String name = attribute(head, "name");
                if (attribute(head, "filename") != null) {
                    if (fileField.equals(name)) file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else if (name != null) {
                    req.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return file;
    }

    private static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String hex() {
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
