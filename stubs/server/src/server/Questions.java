// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * question/* : the Q\&A (com.belrefen.faq.task.*). Questions come from seed.json "questions"; likes are kept per
 * user (student id) in memory. Answer pages, their pictures and the teachers' photos are served by the host
 * {@link #HOST}, made here in code.
 */
final class Questions {
    static final String HOST = "faq.learn-app.example";
    /** Rows per page of question/all and question/myQuestions. */
    static final int PAGE_SIZE = 5;

    private Questions() {}

    /** One seeded question and the students who like it. */
    private static final class Q {
        final JSONObject seed;
        final long id;
        final int subjectId;
        final int otherLikes; // likes by users the stub doesn't model
        final Set<Integer> likers = new HashSet<>();

        Q(JSONObject seed) {
            this.seed = seed;
            id = seed.optLong("question_id");
            subjectId = seed.optInt("subject_id");
            otherLikes = seed.optInt("likes");
        }

        int likeNum() {
            return otherLikes + likers.size();
        }

        JSONObject row(User u) throws JSONException {
            return new JSONObject().put("question_id", id).put("question", seed.optString("question"))
                    .put("is_like", u != null && likers.contains(u.studentId) ? 1 : 0)
                    .put("has_img", seed.optInt("images") > 0 ? 1 : 0).put("all_like_num", likeNum())
                    .put("headurl", "http://" + HOST + "/head/" + id + ".png")
                    .put("nickname", seed.optString("teacher")).put("subject_name", seed.optString("subject_name"));
        }
    }

    static void register(StubServer s) {
        Map<Long, Q> questions = new LinkedHashMap<>();
        JSONArray seeded = s.seed().optJSONArray("questions");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            Q q = new Q(seeded.optJSONObject(i));
            questions.put(q.id, q);
        }

        // ListTask type "all": GET subject_id (0 = all), student_id, page_num (from 1); token "all"; reads data.list.
        s.on("question/all", "all", req -> {
            User u = req.user == null ? null : req.needUser();
            int subject = req.intParam("subject_id", 0);
            List<Q> rows = new ArrayList<>();
            synchronized (questions) {
                for (Q q : questions.values()) if (subject == 0 || q.subjectId == subject) rows.add(q);
                return page(rows, req.intParam("page_num", 1), u);
            }
        });

        // ListTask type "myQuestions": the questions the user likes (collected), same params and keys; token "myquestions".
        s.on("question/myQuestions", "myQuestions", req -> {
            User u = req.needUser();
            int subject = req.intParam("subject_id", 0);
            List<Q> rows = new ArrayList<>();
            synchronized (questions) {
                for (Q q : questions.values())
                    if (q.likers.contains(u.studentId) && (subject == 0 || q.subjectId == subject)) rows.add(q);
                return page(rows, req.intParam("page_num", 1), u);
            }
        });

        // DetailTask: GET question_id, student_id; token "getonequestioninfo"; reads data.list {is_like, all_like_num,
        // share_url, share_title, share_content, content_url, recomment_course_info [{course_id, name, app_thumb}]}.
        s.on("question/getOneQuestionInfo", "getOneQuestionInfo", req -> {
            User u = req.user == null ? null : req.needUser();
            synchronized (questions) {
                Q q = find(questions, req);
                JSONObject j = q.row(u);
                j.put("content_url", "http://" + HOST + "/answer/" + q.id + ".html");
                j.put("share_url", "http://" + HOST + "/share/" + q.id + ".html");
                j.put("share_title", q.seed.optString("question"));
                j.put("share_content", q.seed.optString("answer"));
                JSONArray courses = new JSONArray();
                JSONArray rec = q.seed.optJSONArray("recommend");
                for (int i = 0; rec != null && i < rec.length(); i++) courses.put(course(s, rec.optJSONObject(i)));
                j.put("recomment_course_info", courses);
                return new JSONObject().put("list", j);
            }
        });

        // LikeTask: POST question_id, student_id; token = the action; only the status is read.
        s.on("question/like", "like", req -> {
            User u = req.needUser();
            synchronized (questions) {
                if (!find(questions, req).likers.add(u.studentId))
                    throw new ApiError(ApiError.NOT_ALLOWED, "您已经赞过了");
            }
            return null;
        });
        s.on("question/cancelLike", "cancelLike", req -> {
            User u = req.needUser();
            synchronized (questions) {
                if (!find(questions, req).likers.remove(u.studentId))
                    throw new ApiError(ApiError.NOT_ALLOWED, "您还没有赞过");
            }
            return null;
        });

        // The answer pages (/answer/ID.html, /share/ID.html) and the pictures (any *.png: answer images, photos, thumbs).
        s.host(HOST, ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".png")) {
                StubServer.send(ex, 200, "image/png", png(path.hashCode() & 0xffffff));
                return;
            }
            Q q = null;
            try {
                q = questions.get(Long.parseLong(path.replaceAll("^/(answer|share)/(\\d+)\\.html$", "$2")));
            } catch (NumberFormatException ignored) {
                // not a page
            }
            if (q == null) {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", ("没有这个页面：" + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                    .append(q.seed.optString("question")).append("</h3><p>").append(q.seed.optString("answer"))
                    .append("</p>");
            for (int i = 1; i <= q.seed.optInt("images"); i++)
                html.append("<img src=\"http://" + HOST + "/image/" + q.id + "-" + i + ".png\"/>");
            StubServer.send(ex, 200, "text/html; charset=utf-8",
                    html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static Q find(Map<Long, Q> questions, Request req) throws ApiError {
        Q q;
        try {
            q = questions.get(Long.parseLong(req.need("question_id")));
        } catch (NumberFormatException e) {
            q = null;
        }
        if (q == null) throw new ApiError(ApiError.BAD_PARAM, "该问题不存在");
        return q;
    }

    private static JSONObject page(List<Q> rows, int page, User u) throws ApiError, JSONException {
        if (page < 1) throw new ApiError(ApiError.BAD_PARAM, "page_num 从1开始");
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) list.put(rows.get(i).row(u));
        return new JSONObject().put("list", list);
    }

    /** A recommended course: the seeded course of that id if there is one, else the question's own record. */
    private static JSONObject course(StubServer s, JSONObject rec) throws JSONException {
        JSONArray courses = s.seed().optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            JSONObject c = courses.optJSONObject(i);
            if (c != null && c.optLong("course_id") == rec.optLong("course_id"))
                return new JSONObject().put("course_id", c.optLong("course_id")).put("name", c.optString("name"))
                        .put("app_thumb", c.optString("app_thumb", rec.optString("app_thumb")));
        }
        return rec;
    }

    /** A tiny 8x8 PNG of one colour. */
    static byte[] png(int colour) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(colour >> 16);
                raw.write(colour >> 8);
                raw.write(colour);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[512];
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
