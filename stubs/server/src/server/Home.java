// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

/** index/*, v2/index/*, v2/User/modifySeeSubject, user/* (my courses, push), message/*, version/* : the main tabs, messages and settings. */
final class Home {
    /** Pictures of ads (tiny PNGs) and the pages their links open. */
    static final String ADS_HOST = "ads.learn-app.example";
    /** The new app package of version/getVersion. */
    static final String UPDATE_HOST = "update.learn-app.example";
    /** Rows per page of message/getMessageList and user/getMyAllCourse. */
    static final int PAGE = 5;

    private Home() {}

    static void register(StubServer s) {
        JSONObject seed = s.seed();
        // per user (student id): messages read and deleted, the push switch
        Map<Integer, Set<Integer>> read = new HashMap<>(), deleted = new HashMap<>();
        Map<Integer, Boolean> push = new HashMap<>();

        // OpeningAdLoader: ad_type (12 splash, 10 home popup); reads data.list[] {fid,url,title,pic_url,isurl,summary}.
        s.on("index/openingAd", "openingAd", req -> {
            int type = req.intParam("ad_type");
            JSONArray list = new JSONArray();
            for (JSONObject ad : each(seed.optJSONArray("ads")))
                if (ad.optInt("ad_type") == type) list.put(ad);
            return new JSONObject().put("list", list);
        });

        // HomeIndexRequest: subject_id, student_id (if logged in); reads data.list {...}.
        s.on("v2/index/cpaIndex", "cpaIndex", req -> {
            int subject = req.intParam("subject_id", 0);
            JSONArray free = new JSONArray(), best = new JSONArray(), system = new JSONArray();
            for (JSONObject c : each(seed.optJSONArray("courses"))) {
                if (subject > 0 && c.optInt("subject_id") != subject) continue;
                JSONObject row = Courses.row(s, c, req);
                if (c.optInt("course_type") == 2 || c.optInt("is_free") == 1) free.put(row);
                else if (c.optInt("is_tj") == 1) best.put(row);
                else if (c.optInt("course_type") == 3) system.put(row);
            }
            JSONArray banners = new JSONArray();
            for (JSONObject ad : each(seed.optJSONArray("ads"))) if (ad.optInt("ad_type") == 1) banners.put(ad);
            JSONObject list = new JSONObject()
                    .put("this_study_list", free).put("best_list", best).put("system_list", system)
                    .put("subject_list", seed.optJSONArray("subjects") == null ? new JSONArray() : seed.optJSONArray("subjects"))
                    .put("cpa_course_type_list", seed.optJSONArray("course_types") == null ? new JSONArray() : seed.optJSONArray("course_types"))
                    .put("offset_num", 0)
                    .put("ad", banners);
            for (JSONObject p : each(seed.optJSONArray("points")))
                if (subject <= 0 || p.optInt("subject_id") == subject) {
                    list.put("knowledge_point", p);
                    break;
                }
            return new JSONObject().put("list", list);
        });

        // ModifySeeSubjectRequest: subject_id "37,38," (trailing comma), student_id; reads data.value[] {subject_id,name}.
        s.on("v2/User/modifySeeSubject", "modifySeeSubject", req -> {
            User u = req.needUser();
            JSONArray value = new JSONArray();
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            for (String id : req.need("subject_id").split(",")) {
                if (id.trim().isEmpty()) continue;
                JSONObject subject = null;
                for (JSONObject sj : each(seed.optJSONArray("subjects")))
                    if (String.valueOf(sj.optInt("subject_id")).equals(id.trim())) subject = sj;
                if (subject == null) throw new ApiError(ApiError.BAD_PARAM, "没有这个科目：" + id);
                ids.add(subject.optInt("subject_id"));
                value.put(subject);
            }
            if (ids.isEmpty()) throw new ApiError(ApiError.BAD_PARAM, "请至少选择一个科目");
            synchronized (u) {
                u.seeSubjectIds.clear();
                u.seeSubjectIds.addAll(ids);
            }
            return new JSONObject().put("value", value);
        });

        // MyCoursesRequest: student_id, page_num (from 1); reads data.list[] (CourseInfo keys). None on the page: 11000004.
        s.on("user/getMyAllCourse", "getMyAllCourse", req -> {
            User u = req.needUser();
            int page = Math.max(1, req.intParam("page_num", 1));
            JSONArray mine = new JSONArray();
            for (JSONObject c : each(seed.optJSONArray("courses")))
                if (u.boughtCourses.contains(c.optLong("course_id"))) mine.put(Courses.row(s, c, req));
            return new JSONObject().put("list", page(mine, page));
        });

        // PushStatusRequest: student_id; reads data.list.is_open_push. SwitchPushRequest: is_open_push "1"/"0", student_id.
        s.on("user/getPushStatus", "getPushStatus", req -> {
            User u = req.needUser();
            synchronized (push) {
                return new JSONObject().put("list", new JSONObject().put("is_open_push", push.getOrDefault(u.studentId, true) ? 1 : 0));
            }
        });
        s.on("user/switchPush", "switchPush", req -> {
            User u = req.needUser();
            String open = req.need("is_open_push");
            if (!open.equals("0") && !open.equals("1")) throw new ApiError(ApiError.BAD_PARAM, "is_open_push 只能是0或1");
            synchronized (push) {
                push.put(u.studentId, open.equals("1"));
            }
            return null;
        });

        // VersionRequest: device_type, channel, header "version" (the app's version name without its last part);
        // reads data.list.version_info {is_update, name, up_log, path, channel_name}. Newer than the app's: its is_update, else 0.
        s.on("version/getVersion", "getVersion", req -> {
            JSONObject v = seed.optJSONObject("version");
            String latest = v == null ? "" : v.optString("name");
            boolean newer = compare(latest, req.header("version")) > 0;
            JSONObject info = new JSONObject()
                    .put("is_update", newer && v != null ? v.optInt("is_update") : 0)
                    .put("name", latest)
                    .put("up_log", v == null ? "" : v.optString("up_log"))
                    .put("path", newer ? "http://" + UPDATE_HOST + "/app/CpaSnail-" + latest + ".apk" : "")
                    .put("channel_name", req.param("channel", v == null ? "" : v.optString("channel_name")));
            return new JSONObject().put("list", new JSONObject().put("version_info", info));
        });
        s.host(UPDATE_HOST, ex -> {
            String p = ex.getRequestURI().getPath();
            JSONObject v = seed.optJSONObject("version");
            if (v == null || !p.equals("/app/CpaSnail-" + v.optString("name") + ".apk")) {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "没有这个安装包".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StubServer.send(ex, 200, "application/vnd.android.package-archive", apk(v.optString("name")));
        });

        // Ad pictures (any /pic/<n>.png: a tiny PNG of its own colour) and the web pages the ads and messages link to.
        s.host(ADS_HOST, ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.matches("/pic/\\d+\\.png")) {
                StubServer.send(ex, 200, "image/png", png(Integer.parseInt(p.replaceAll("\\D", ""))));
            } else if (p.startsWith("/page/")) {
                String name = p.substring(6);
                for (String k : new String[] {"ads", "messages"}) // the page is titled as the ad or message linking to it
                    for (JSONObject a : each(seed.optJSONArray(k))) if (a.optString("url").endsWith(p)) name = a.optString("title");
                StubServer.send(ex, 200, "text/html; charset=utf-8",
                        ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>")
                                .getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "页面不存在".getBytes(StandardCharsets.UTF_8));
            }
        });

        // Messages: the same system messages for everyone, read and deleted per user.
        // MessageRequest: student_id; reads data.list.count (unread, not deleted).
        s.on("message/getUnreadCount", "getUnreadCount", req -> {
            User u = req.needUser();
            int n = 0;
            synchronized (read) {
                for (JSONObject m : each(seed.optJSONArray("messages"))) {
                    int id = m.optInt("id");
                    if (!has(deleted, u, id) && !has(read, u, id)) n++;
                }
            }
            return new JSONObject().put("list", new JSONObject().put("count", n));
        });
        // InfoListTask: student_id, page_num; reads data.list[] {id,title,content,time,url,is_read}, newest first.
        s.on("message/getMessageList", "getMessageList", req -> {
            User u = req.needUser();
            int page = Math.max(1, req.intParam("page_num", 1));
            JSONArray all = new JSONArray();
            synchronized (read) {
                JSONArray seeded = seed.optJSONArray("messages");
                for (int i = seeded == null ? -1 : seeded.length() - 1; i >= 0; i--) {
                    JSONObject m = seeded.optJSONObject(i);
                    int id = m.optInt("id");
                    if (has(deleted, u, id)) continue;
                    all.put(new JSONObject(m.toString()).put("is_read", has(read, u, id) ? 1 : 0));
                }
            }
            return new JSONObject().put("list", page(all, page));
        });
        // ReadInfoTask / DeleteInfoTask: student_id, id.
        s.on("message/readMessage", "readMessage", req -> mark(read, deleted, req, seed, false));
        s.on("message/delMessage", "delMessage", req -> mark(read, deleted, req, seed, true));
    }

    private static Object mark(Map<Integer, Set<Integer>> read, Map<Integer, Set<Integer>> deleted, Request req,
                               JSONObject seed, boolean delete) throws ApiError {
        User u = req.needUser();
        int id = req.intParam("id");
        synchronized (read) {
            boolean known = false;
            for (JSONObject m : each(seed.optJSONArray("messages"))) known |= m.optInt("id") == id;
            if (!known || has(deleted, u, id)) throw new ApiError(ApiError.NOT_ALLOWED, "该消息不存在或已删除");
            (delete ? deleted : read).computeIfAbsent(u.studentId, k -> new HashSet<>()).add(id);
        }
        return null;
    }

    private static boolean has(Map<Integer, Set<Integer>> m, User u, int id) {
        Set<Integer> ids = m.get(u.studentId);
        return ids != null && ids.contains(id);
    }

    /** Rows of one page (PAGE each, from 1); an empty page answers 11000004, as the app reads "no data". */
    private static JSONArray page(JSONArray all, int page) throws ApiError {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE; i < all.length() && i < page * PAGE; i++) out.put(all.opt(i));
        if (out.length() == 0) throw new ApiError(ApiError.NOT_ALLOWED, page == 1 ? "暂无消息" : "没有更多消息了");
        return out;
    }

    private static Iterable<JSONObject> each(JSONArray a) {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    /** Compares dotted version names ("1.1" > "1.0.9"); a missing one counts as 0. */
    static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A stand-in package: a zip-signature header, the version name and filler, some 64 KB (so progress shows). */
    static byte[] apk(String version) {
        byte[] b = new byte[64 * 1024];
        byte[] head = ("PK\u0003\u0004CpaSnail " + version).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++) b[i] = (byte) (i * 31);
        return b;
    }

    /** A 4x4 RGB PNG of one colour chosen by n. */
    static byte[] png(int n) {
        try {
            int w = 4, h = 4;
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int o = y * (1 + w * 3) + 1 + x * 3;
                    raw[o] = (byte) (40 * n);
                    raw[o + 1] = (byte) (120 + 20 * n);
                    raw[o + 2] = (byte) (200 - 30 * n);
                }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            byte[] buf = new byte[256];
            int len = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
