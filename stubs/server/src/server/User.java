// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A member as the server keeps it (in memory). Seeded from seed.json "users". */
public final class User {
    public int membersId;
    public int studentId;
    public String phone = "";
    public String password = "";
    public String nickname = "";
    public String headUrl = "";
    public String guid = "";
    public final List<Integer> seeSubjectIds = new ArrayList<>();
    /** Third-party logins bound to this user: other_login_type (e.g. "qq_openid") -> open id. */
    public final Map<String, String> openIds = new HashMap<>();
    /** Courses this user has paid orders for (set by Orders, read by Courses as has_buy). */
    public final java.util.Set<Long> boughtCourses = new java.util.HashSet<>();

    static User fromSeed(JSONObject j) {
        User u = new User();
        u.membersId = j.optInt("members_id");
        u.studentId = j.optInt("student_id");
        u.phone = j.optString("phone");
        u.password = j.optString("password");
        u.nickname = j.optString("nickname");
        u.headUrl = j.optString("headurl");
        u.guid = j.optString("guid");
        JSONArray ids = j.optJSONArray("see_subject_id");
        for (int i = 0; ids != null && i < ids.length(); i++) u.seeSubjectIds.add(ids.optInt(i));
        JSONObject open = j.optJSONObject("open_ids");
        for (Iterator<String> it = open == null ? null : open.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            u.openIds.put(k, open.optString(k));
        }
        return u;
    }

    /** The user object the login-type replies carry in data.list (keys read by UserInfo(JSONObject)). */
    public JSONObject toLoginJson(String sessionId) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("membersId", membersId);
        j.put("student_id", studentId);
        j.put("nickname", nickname);
        j.put("trueSessionId", sessionId);
        j.put("headurl", headUrl);
        j.put("phone", phone);
        j.put("expire", System.currentTimeMillis() / 1000 + 30L * 24 * 3600);
        j.put("see_subject_id", new JSONArray(seeSubjectIds));
        return j;
    }
}
