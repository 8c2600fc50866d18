// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import com.sun.net.httpserver.Headers;
import java.util.Map;

/** A request as an endpoint sees it: query and url-encoded form params merged (UTF-8), headers, raw body. */
public final class Request {
    public final String method;
    /** Path relative to the host root, e.g. "members/login". */
    public final String path;
    public final Map<String, String> params;
    public final Headers headers;
    /** Raw body bytes (a multipart upload is left unparsed here). */
    public final byte[] body;
    /** The user of the x-access-session-id header, or null if none or unknown. */
    public final User user;
    public final StubServer server;

    Request(StubServer server, String method, String path, Map<String, String> params, Headers headers, byte[] body, User user) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.user = user;
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String dflt) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? dflt : v;
    }

    /** A parameter that must be present and not empty, else 11000001. */
    public String need(String name) throws ApiError {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) throw new ApiError(ApiError.BAD_PARAM, "缺少参数 " + name);
        return v.trim();
    }

    public int intParam(String name) throws ApiError {
        try {
            return Integer.parseInt(need(name));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "参数 " + name + " 不是数字");
        }
    }

    public int intParam(String name, int dflt) throws ApiError {
        String v = params.get(name);
        return v == null || v.trim().isEmpty() ? dflt : intParam(name);
    }

    /** The logged-in user, else 11020001. If the request names a student_id, it must be the session's. */
    public User needUser() throws ApiError {
        if (user == null) throw new ApiError(ApiError.BAD_SESSION, "未登录或登录已过期，请重新登录");
        String sid = params.get("student_id");
        if (sid != null && !sid.isEmpty() && !sid.equals(String.valueOf(user.studentId)))
            throw new ApiError(ApiError.BAD_PARAM, "student_id 与当前登录的用户不符");
        return user;
    }
}
