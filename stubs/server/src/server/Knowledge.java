// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v2/Category/* and v2/User/getKIV : knowledge points and their audio.
 * Points and categories come from seed.json ("points", "point_classes"); a point's "course_ids" name the seeded
 * courses that unlock it. A point is bought when the user has bought one of them. Each audio has a
 * full file (AES-128-CBC under the 32-character key getKIV hands out: key = first 16 chars, IV = last 16,
 * as MediaServerRunner decrypts it) and a free clip whose key is its file name (ResourceDownloader).
 * Audio, the content pages and their pictures are served by the host {@link #HOST}. getKIV also keys a course's
 * audio lessons (Courses.audioUrl, encrypted by Media) for the course's buyers.
 */
final class Knowledge {
    static final String HOST = "knowledge.learn-app.example";
    static final int PAGE_SIZE = 5;

    private Knowledge() {}

    static void register(StubServer s) {
        State st = new State(s.seed());
        s.host(HOST, ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = st.file(p);
            if (b == null) StubServer.send(ex, 404, "text/plain", new byte[0]);
            else StubServer.send(ex, 200, p.endsWith(".png") ? "image/png" : p.endsWith(".html")
                    ? "text/html; charset=utf-8" : "audio/mpeg", b);
        });
        String c = "v2/Category/";
        // ClassifyRequest: subject_id -> {list:[{title, category_classify_id, subject_id}]}
        s.on(c + "classify", "classify", req -> {
            int subject = req.intParam("subject_id");
            JSONArray list = new JSONArray();
            for (JSONObject k : st.classes) if (k.optInt("subject_id") == subject) list.put(k);
            return new JSONObject().put("list", list);
        });
        // KnowledgeListRequest: page_num, category_classify_id (0 = all), subject_id
        s.on(c + "all", "all", req -> {
            int subject = req.intParam("subject_id"), klass = req.intParam("category_classify_id", 0);
            int page = Math.max(1, req.intParam("page_num", 1));
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject p : st.points)
                if (p.optInt("subject_id") == subject && (klass == 0 || p.optInt("classify_id") == klass)) hits.add(p);
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++)
                list.put(st.item(hits.get(i), req.user));
            return new JSONObject().put("list", list);
        });
        // CategoryInfoRequest: category_id, student_id, from ("search" counts towards the hot searches)
        s.on(c + "getOneCategoryInfo", "getOneCategoryInfo", req -> {
            JSONObject p = st.point(req);
            long id = p.getLong("category_id");
            if ("search".equals(req.param("from"))) st.count(id);
            JSONObject j = st.item(p, req.user);
            j.put("detail", p.optString("detail"));
            j.put("content_url", "http://" + HOST + "/content/" + id + ".html");
            j.put("share_info", new JSONObject().put("url", "http://" + HOST + "/content/" + id + ".html")
                    .put("title", p.optString("title")).put("content", p.optString("detail")));
            JSONObject audio = p.optJSONObject("audio");
            if (audio != null && audio.optInt("is_free") != 1 && j.getInt("is_buy") != 1)
                j.put("buy_course", st.courses(s, p, req));
            return new JSONObject().put("list", j);
        });
        // LinkCourseRequest: category_id -> the courses of the point
        s.on(c + "linkCourse", "linkCourse",
                req -> new JSONObject().put("list", st.courses(s, st.point(req), req)));
        // CategoryRequest: POST category_id, student_id; token key = path
        s.on(c + "like", "like", req -> {
            st.likes(req.needUser()).add(st.point(req).getLong("category_id"));
            return null;
        });
        s.on(c + "cancelLike", "cancelLike", req -> {
            st.likes(req.needUser()).remove(st.point(req).getLong("category_id"));
            return null;
        });
        // HotSearchRequest: subject_ids "37,38" -> the most searched points, {list:[{category_id, title}]}
        s.on(c + "hotSearch", "hotSearch", req -> {
            Set<Integer> subjects = new HashSet<>();
            for (String x : req.param("subject_ids", "").split(","))
                if (x.trim().matches("\\d+")) subjects.add(Integer.parseInt(x.trim()));
            List<JSONObject> hot = new ArrayList<>();
            for (JSONObject p : st.points)
                if (subjects.contains(p.optInt("subject_id")) && st.searches(p.getLong("category_id")) > 0) hot.add(p);
            hot.sort((a, b) -> st.searches(b.optLong("category_id")) - st.searches(a.optLong("category_id")));
            JSONArray list = new JSONArray();
            for (JSONObject p : hot.subList(0, Math.min(8, hot.size())))
                list.put(new JSONObject().put("category_id", p.getLong("category_id")).put("title", p.optString("title")));
            return new JSONObject().put("list", list);
        });
        // SearchAllRequest: time_cache -> every point when the data changed since, else none
        s.on(c + "searchAll", "searchAll", req -> {
            long since = req.param("time_cache", "0").matches("\\d+") ? Long.parseLong(req.param("time_cache")) : 0;
            JSONArray list = new JSONArray();
            for (JSONObject p : st.points)
                if (since < st.version)
                    list.put(new JSONObject().put("category_id", p.getLong("category_id")).put("title", p.optString("title"))
                            .put("subject_id", p.optInt("subject_id")).put("subject_name", p.optString("subject_name")));
            return new JSONObject().put("list", new JSONObject().put("category_list", list).put("time_cache", st.version));
        });
        // KivRequest: audio_id, part_id, part_type, student_id -> {value: 32-char key} for who may hear it all
        s.on("v2/User/getKIV", "getKIV", req -> {
            User u = req.needUser();
            int audioId = req.intParam("audio_id");
            for (JSONObject p : st.points) {
                JSONObject a = p.optJSONObject("audio");
                if (a == null || a.optInt("audio_id") != audioId) continue;
                if (a.optInt("is_free") != 1 && !st.bought(p, u))
                    throw new ApiError(ApiError.NOT_ALLOWED, "购买该知识点的课程后才能收听完整音频");
                return new JSONObject().put("value", st.keys.get(audioId));
            }
            JSONArray courses = s.seed().optJSONArray("courses"); // a course's audio lesson: its buyers get the key
            for (int i = 0; courses != null && i < courses.length(); i++) {
                JSONArray parts = courses.getJSONObject(i).optJSONArray("parts");
                for (int j = 0; parts != null && j < parts.length(); j++) {
                    if (parts.getJSONObject(j).optInt("audio_id") != audioId) continue;
                    if (!Courses.bought(u, courses.getJSONObject(i)))
                        throw new ApiError(ApiError.NOT_ALLOWED, "购买该课程后才能收听音频");
                    return new JSONObject().put("value", Media.audioKey(Courses.audioUrl(audioId)));
                }
            }
            throw new ApiError(ApiError.BAD_PARAM, "没有这个音频：" + audioId);
        });
    }

    /** The area's data: seeded points, per-user collections, search counts, audio keys. */
    static final class State {
        final List<JSONObject> points = new ArrayList<>(), classes = new ArrayList<>();
        final Map<Long, Integer> searches = new HashMap<>();
        final Map<Integer, Set<Long>> likes = new HashMap<>();
        /** audio_id -> key of the full file; audio_id -> key of the free clip (its file name). */
        final Map<Integer, String> keys = new HashMap<>(), freeKeys = new HashMap<>();
        final long version = System.currentTimeMillis() / 1000;

        State(JSONObject seed) {
            SecureRandom r = new SecureRandom();
            add(seed.optJSONArray("points"), points);
            add(seed.optJSONArray("point_classes"), classes);
            for (JSONObject p : points) {
                searches.put(p.optLong("category_id"), p.optInt("searches"));
                JSONObject a = p.optJSONObject("audio");
                if (a == null) continue;
                keys.put(a.optInt("audio_id"), hex(r));
                freeKeys.put(a.optInt("audio_id"), hex(r));
            }
        }

        private static void add(JSONArray a, List<JSONObject> to) {
            for (int i = 0; a != null && i < a.length(); i++) to.add(a.optJSONObject(i));
        }

        private static String hex(SecureRandom r) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", r.nextInt(256)));
            return sb.toString();
        }

        synchronized void count(long id) {
            searches.merge(id, 1, Integer::sum);
        }

        synchronized int searches(long id) {
            return searches.getOrDefault(id, 0);
        }

        synchronized Set<Long> likes(User u) {
            return likes.computeIfAbsent(u.studentId, k -> java.util.Collections.synchronizedSet(new HashSet<>()));
        }

        JSONObject point(Request req) throws ApiError {
            long id;
            try {
                id = Long.parseLong(req.need("category_id"));
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_PARAM, "参数 category_id 不是数字");
            }
            for (JSONObject p : points) if (p.optLong("category_id") == id) return p;
            throw new ApiError(ApiError.BAD_PARAM, "没有这个知识点：" + id);
        }

        boolean bought(JSONObject p, User u) {
            JSONArray ids = p.optJSONArray("course_ids");
            for (int i = 0; u != null && ids != null && i < ids.length(); i++)
                if (u.boughtCourses.contains(ids.optLong(i))) return true;
            return false;
        }

        /** The list item: title, is_like, category_id, subject_*, is_buy, tags, audio. */
        JSONObject item(JSONObject p, User u) throws Exception {
            long id = p.getLong("category_id");
            JSONObject j = new JSONObject().put("title", p.optString("title")).put("category_id", id)
                    .put("is_like", u != null && likes(u).contains(id) ? 1 : 0)
                    .put("subject_id", p.optInt("subject_id")).put("subject_name", p.optString("subject_name"))
                    .put("is_buy", bought(p, u) ? 1 : 0).put("tags", p.optJSONArray("tags") == null ? new JSONArray() : p.getJSONArray("tags"));
            JSONObject a = p.optJSONObject("audio");
            if (a != null) {
                int aid = a.getInt("audio_id");
                j.put("audio", new JSONObject(a.toString()).put("is_encryption", 1).put("modifydate", version)
                        .put("audio_times", a.optInt("seconds"))
                        .put("audio_url", "http://" + HOST + "/audio/" + aid + ".mp3")
                        .put("free_url", "http://" + HOST + "/audio/free/" + freeKeys.get(aid) + ".mp3"));
            }
            return j;
        }

        /** The seeded courses of a point, as every course row is made, has_buy for the asking user. */
        JSONArray courses(StubServer s, JSONObject p, Request req) throws Exception {
            JSONArray ids = p.optJSONArray("course_ids"), list = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++)
                list.put(Courses.row(s, Courses.course(s.seed().optJSONArray("courses"), String.valueOf(ids.optLong(i))), req));
            return list;
        }

        /** A file of the media host: /audio/ID.mp3, /audio/free/KEY.mp3, /content/ID.html, /img/ID.png. */
        byte[] file(String path) {
            try {
                String name = path.substring(path.lastIndexOf('/') + 1), base = name.replaceFirst("\\.\\w+$", "");
                if (path.startsWith("/audio/free/")) {
                    for (Map.Entry<Integer, String> e : freeKeys.entrySet())
                        if (e.getValue().equals(base)) return encrypt(wav(1), base);
                } else if (path.startsWith("/audio/") && base.matches("\\d+") && keys.containsKey(Integer.parseInt(base))) {
                    int aid = Integer.parseInt(base);
                    for (JSONObject p : points) {
                        JSONObject a = p.optJSONObject("audio");
                        if (a != null && a.optInt("audio_id") == aid) return encrypt(wav(Math.max(1, a.optInt("seconds"))), keys.get(aid));
                    }
                } else if (path.startsWith("/content/") && base.matches("\\d+")) {
                    for (JSONObject p : points)
                        if (p.optLong("category_id") == Long.parseLong(base))
                            return ("<html><body><h3>" + p.optString("title") + "</h3><p>" + p.optString("detail")
                                    + "</p><img src=\"http://" + HOST + "/img/" + base + ".png\"/></body></html>").getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/img/")) {
                    return png(8, 8);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        }

        /** AES-128-CBC/PKCS5: key = first 16 characters, IV = the other 16. */
        static byte[] encrypt(byte[] data, String keyIv) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(keyIv.substring(16).getBytes(StandardCharsets.UTF_8)));
            return c.doFinal(data);
        }

        /** A mono 8 kHz 8-bit WAV of a 440 Hz tone. */
        static byte[] wav(int seconds) {
            int n = 8000 * seconds;
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(n);
            for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
            return b.array();
        }

        /** A grey w x h PNG (8-bit greyscale). */
        static byte[] png(int w, int h) throws Exception {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) z.write(0x99);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 0).put(new byte[3]).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
            CRC32 crc = new CRC32();
            crc.update(type.getBytes(StandardCharsets.US_ASCII));
            crc.update(data);
            out.write(ByteBuffer.allocate(4).putInt(data.length).array());
            out.write(type.getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }
    }
}
