// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the app's HTTP server. The app reaches it unchanged through the JVM
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port; https.proxyHost=127.0.0.1,
 * https.proxyPort=tunnelPort(), whose CONNECT is passed on to an HTTPS server with a certificate for
 * *.learn-app.example that only the client given tls() trusts); requests are dispatched by host and path.
 * The API host answers over HTTPS only.
 */
public final class StubServer {
    public static final String API_HOST = "www.learn-app.example";
    /** The salt of ApiUrls.createSign. */
    public static final String SALT = "YOUR_SIGN_SALT";

    private record Entry(String tokenKey, Endpoint endpoint, boolean legacy) {}

    /** The success msg of the endpoints that change something; the others say 获取成功, an empty list 没有更多内容了. */
    private static final Map<String, String> DONE = Map.ofEntries(
            Map.entry("members/login", "登录成功"), Map.entry("members/otherCheckLogin", "登录成功"),
            Map.entry("members/sendMessage", "验证码已发送"), Map.entry("members/register", "注册成功"),
            Map.entry("members/forgetPwd", "密码已重置，请用新密码登录"), Map.entry("members/modNickName", "昵称已修改"),
            Map.entry("members/modifyPassword", "密码已修改"), Map.entry("members/checkIsRightPwd", "密码正确"),
            Map.entry("members/modifyPhone", "手机号已更换"), Map.entry("members/modHeadurl", "头像已更新"),
            Map.entry("members/otherBindLogin", "绑定成功，已登录"), Map.entry("members/addCoupon", "兑换成功，优惠券已到账"),
            Map.entry("members/checkGuid", "邀请码可以使用"), Map.entry("members/exchangeCoupon", "邀请奖励已兑换成优惠券"),
            Map.entry("order/handle", "订单已提交"), Map.entry("order/cancelOrder", "已取消订单"),
            Map.entry("v2/User/modifySeeSubject", "已保存所选科目"), Map.entry("user/switchPush", "推送设置已保存"),
            Map.entry("message/readMessage", "消息已读"), Map.entry("message/delMessage", "消息已删除"),
            Map.entry("v2/Category/like", "已收藏"), Map.entry("v2/Category/cancelLike", "已取消收藏"),
            Map.entry("question/like", "已点赞"), Map.entry("question/cancelLike", "已取消点赞"));

    private final JSONObject seed;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private final Map<String, Entry> endpoints = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;
    private SSLContext tls;
    private ExecutorService pool;

    public StubServer() {
        this("stubs/server/seed.json");
    }

    public StubServer(String seedPath) {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read seed " + seedPath, e);
        }
        JSONArray seeded = seed.optJSONArray("users");
        for (int i = 0; seeded != null && i < seeded.length(); i++) users.add(User.fromSeed(seeded.optJSONObject(i)));
        host(API_HOST, this::api);
        // Endpoint groups, one class per area.
        Members.register(this);
        Other.register(this);
        Home.register(this);
        Questions.register(this);
        Courses.register(this);
        Knowledge.register(this);
        Orders.register(this);
        Media.register(this);
    }

    // ---- lifecycle ----

    /** Binds 127.0.0.1 on a free port and returns it; the HTTPS server and its tunnel take two more. */
    public synchronized int start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tunnel = new ServerSocket(0, 0, http.getAddress().getAddress());
            tls = newTls();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        http.start();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(pool);
        https.createContext("/", this::dispatch);
        https.start();
        ServerSocket listening = tunnel;
        pool.execute(() -> {
            try {
                while (true) {
                    Socket s = listening.accept();
                    pool.execute(() -> tunnel(s));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        return http.getAddress().getPort();
    }

    /** The port of the proxy tunnel to the HTTPS server (https.proxyPort). */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Holds the server's key and trusts its certificate: a client made from it reaches the HTTPS server. */
    public SSLContext tls() {
        return tls;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        tunnel = null;
        pool = null;
    }

    /** A key and self-signed certificate for the app's hosts, made by keytool at each start (nothing kept). */
    private static SSLContext newTls() throws Exception {
        File f = File.createTempFile("stub-server", ".p12");
        char[] pass = "stubserver".toCharArray();
        try {
            f.delete();
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
                    "-alias", "stub", "-keyalg", "EC", "-validity", "30", "-dname", "CN=" + API_HOST,
                    "-ext", "san=dns:" + API_HOST + ",dns:*.learn-app.example").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(f)) {
                ks.load(in, pass);
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(ks, pass);
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(ks);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return c;
        } finally {
            f.delete();
        }
    }

    /** Answers a proxy's CONNECT host:443 and passes the bytes both ways to the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) { // the CONNECT request up to its empty line
                int c = in.read();
                if (c < 0) return;
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException closed) {
                    // the other way closed both
                }
            });
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
            // the client or the server went away
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? args[0] : "stubs/server/seed.json");
        int port = s.start();
        System.out.println("stub server on 127.0.0.1:" + port
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.tunnelPort() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ---- registry ----

    /** The parsed seed.json, for the endpoint groups to take their starting data from. */
    public JSONObject seed() {
        return seed;
    }

    /** A handler for a whole other host (media, pictures...). */
    public void host(String name, HttpHandler handler) {
        hosts.put(name.toLowerCase(), handler);
    }

    /** An endpoint with no signature check. */
    public void on(String path, Endpoint e) {
        on(path, null, e);
    }

    /** An endpoint whose requests are signed with the request class's setTokenKey(tokenKey). */
    public void on(String path, String tokenKey, Endpoint e) {
        endpoints.put(path, new Entry(tokenKey == null ? null : tokenKey.toLowerCase(), e, false));
    }

    /** An old-format endpoint ({"status":100,"ret":..,"data":..}), unsigned, selected by path and its "act" param. */
    public void onLegacy(String path, String act, Endpoint e) {
        endpoints.put(path + "#" + act, new Entry(null, e, true));
    }

    // ---- users, sessions, SMS codes ----

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    public synchronized User userByStudentId(int id) {
        for (User u : users) if (u.studentId == id) return u;
        return null;
    }

    /** Stores a new user with fresh member and student ids. */
    public synchronized User addUser(String phone, String password, String nickname) {
        User u = new User();
        for (User o : users) {
            u.membersId = Math.max(u.membersId, o.membersId);
            u.studentId = Math.max(u.studentId, o.studentId);
        }
        u.membersId++;
        u.studentId++;
        u.phone = phone;
        u.password = password;
        u.nickname = nickname == null ? "" : nickname;
        users.add(u);
        return u;
    }

    public String newSession(User u) {
        String id = hex(16);
        sessions.put(id, u);
        return id;
    }

    public User sessionUser(String id) {
        return id == null ? null : sessions.get(id);
    }

    public void dropSession(String id) {
        if (id != null) sessions.remove(id);
    }

    /** Drops every session of the user (e.g. after a password change). */
    public void dropSessions(User u) {
        sessions.values().removeIf(x -> x == u);
    }

    /** Stores and returns a fresh 6-digit code for phone+tag (no SMS is sent; tests read lastCode). */
    public String issueCode(String phone, int tag) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone + "#" + tag, code);
        lastCodes.put(phone, code);
        return code;
    }

    /** True if code is the one issued for phone+tag; a matching code is consumed. */
    public boolean checkCode(String phone, int tag, String code) {
        return code != null && codes.remove(phone + "#" + tag, code);
    }

    public String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The x-access-token the app sends: md5(tokenKey.toLowerCase() + SALT + timeStamp), lower-case hex. */
    public static String sign(String tokenKey, String timeStamp) {
        try {
            byte[] d = MessageDigest.getInstance("MD5")
                    .digest((tokenKey.toLowerCase() + SALT + timeStamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
            }
            host = host == null ? "" : host.toLowerCase();
            if (host.equals(API_HOST) && !(ex instanceof HttpsExchange)) { // as the real server, the API over TLS only
                send(ex, 403, "text/plain; charset=utf-8", "请使用 HTTPS".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (host.equals("127.0.0.1") || host.equals("localhost")) host = API_HOST; // direct calls from tests
            HttpHandler h = hosts.get(host);
            if (h == null) {
                System.err.println("stub server: no host " + host + " for " + ex.getRequestMethod() + " " + uri);
                send(ex, 404, "text/plain; charset=utf-8", ("没有这个站点：" + host).getBytes(StandardCharsets.UTF_8));
            } else {
                h.handle(ex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    /** The API host: finds the endpoint, checks the signature and session, wraps the reply. */
    private void api(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = new HashMap<>();
        parseForm(uri.getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(body, StandardCharsets.UTF_8), params);

        Entry entry = endpoints.get(path + "#" + params.get("act"));
        if (entry == null) entry = endpoints.get(path);
        if (entry == null) {
            System.err.println("stub server: no endpoint for " + ex.getRequestMethod() + " " + uri);
            send(ex, 404, "text/plain; charset=utf-8", ("没有这个接口：" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sessionId = ex.getRequestHeaders().getFirst("x-access-session-id");
        Request req = new Request(this, ex.getRequestMethod(), path, params, ex.getRequestHeaders(), body,
                sessionUser(sessionId));
        JSONObject reply = new JSONObject();
        try {
            try {
                if (entry.tokenKey != null) {
                    String token = req.header("x-access-token"), stamp = req.header("x-time-stamp");
                    if (token == null || stamp == null || !token.equals(sign(entry.tokenKey, stamp)))
                        throw new ApiError(ApiError.BAD_TOKEN, "请求签名有误：" + path);
                }
                Object data = entry.endpoint.handle(req);
                reply.put(entry.legacy ? "status" : "code", entry.legacy ? 100 : ApiError.OK);
                reply.put(entry.legacy ? "ret" : "msg", data instanceof JSONObject j && j.optJSONArray("list") != null
                        && j.optJSONArray("list").length() == 0 ? "没有更多内容了" : DONE.getOrDefault(path, "获取成功"));
                if (data != null) reply.put("data", data);
            } catch (ApiError e) {
                reply.put(entry.legacy ? "status" : "code", e.code);
                reply.put(entry.legacy ? "ret" : "msg", e.getMessage());
            }
            if (!entry.legacy && sessionId != null && !sessionId.isEmpty())
                reply.put("login_status", new JSONObject().put("is_already_logout", req.user == null));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Sends a whole reply (for host handlers too). */
    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
