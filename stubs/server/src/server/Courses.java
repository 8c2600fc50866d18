// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * course/* : courses, parts, teachers, comments, pictures. Courses, teachers and comments come from seed.json
 * ("courses", "teachers", "comments"); has_buy comes from User.boughtCourses; buy_num counts the users who bought.
 * Live and playback URLs are handed only to buyers, encrypted under the request's own x-access-token as the app's
 * CipherKeys.decode + CryptoUtil.decrypt undo them. Pictures, pages, handouts and free clips are made on the host MEDIA;
 * a lesson's full audio is on Media's audio host, its key handed to buyers by v2/User/getKIV (Knowledge).
 */
final class Courses {
    private Courses() {}

    static final String MEDIA = "courses.learn-app.example";
    /** Courses per page of course/all. */
    static final int PAGE = 3;

    static void register(StubServer s) {
        JSONObject seed = s.seed();
        JSONArray courses = seed.optJSONArray("courses"), teachers = seed.optJSONArray("teachers"),
                comments = seed.optJSONArray("comments");

        s.on("course/one", "one", req -> {
            JSONObject c = course(courses, req.need("course_id"));
            return list("course_info", info(s, c, teachers, req, true));
        });
        s.on("course/getAppraisal", "getAppraisal", req -> {
            long id = Long.parseLong(req.need("course_id"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++)
                if (comments.getJSONObject(i).optLong("course_id") == id) found.add(comments.getJSONObject(i));
            found.sort((a, b) -> Long.compare(b.optLong("regdate"), a.optLong("regdate")));
            JSONArray out = new JSONArray();
            for (JSONObject c : found)
                out.put(new JSONObject().put("nickname", c.optString("nickname")).put("headurl", c.optString("headurl"))
                        .put("regdate", c.optLong("regdate")).put("content", c.optString("content"))
                        .put("stars", c.optInt("stars")));
            return list("appraisal_list", out);
        });
        s.on("course/getPackCourse", "getPackCourse", req -> {
            JSONObject pack = course(courses, req.need("course_id"));
            JSONArray ids = pack.optJSONArray("pack"), out = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject c = info(s, course(courses, ids.getString(i)), teachers, req, false);
                if (bought(req.user, pack)) c.put("has_buy", 1);
                out.put(c);
            }
            if (out.length() == 0) throw new ApiError(ApiError.NOT_ALLOWED, "该套餐暂无课程");
            return list("course_list", out);
        });
        s.on("course/all", "all", req -> {
            int subject = req.intParam("subject_id", 0), type = req.intParam("course_type", 1);
            int page = Math.max(1, req.intParam("page_num", 1));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < courses.length(); i++) {
                JSONObject c = courses.getJSONObject(i);
                if (c.optInt("course_type") == type && (subject == 0 || c.optInt("subject_id") == subject)) found.add(c);
            }
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++)
                out.put(info(s, found.get(i), teachers, req, false));
            return list("course_info", out);
        });
        s.host(MEDIA, ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".png")) {
                String text = path.startsWith("/qcode/") ? "http://" + MEDIA + "/group" + path.replace(".png", "") : path;
                StubServer.send(ex, 200, "image/png", qr(text));
            } else if (path.endsWith(".pdf")) {
                StubServer.send(ex, 200, "application/pdf", pdf(path));
            } else if (path.endsWith(".mp3")) {
                StubServer.send(ex, 200, "audio/wav", wav());
            } else {
                String title = path, id = path.replaceAll("\\D", ""); // titled as the course or live lesson of its id
                for (int i = 0; courses != null && i < courses.length(); i++) {
                    JSONObject c = courses.optJSONObject(i);
                    JSONArray parts = c.optJSONArray("parts");
                    if (id.equals(c.optString("course_id"))) title = c.optString("name");
                    for (int k = 0; parts != null && k < parts.length(); k++)
                        if (id.equals(parts.optJSONObject(k).optString("live_id"))) title = parts.optJSONObject(k).optString("name");
                }
                String html = "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>";
                StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static JSONObject list(String key, Object value) throws Exception {
        return new JSONObject().put("list", new JSONObject().put(key, value));
    }

    static JSONObject course(JSONArray courses, String id) throws Exception {
        for (int i = 0; i < courses.length(); i++)
            if (String.valueOf(courses.getJSONObject(i).optLong("course_id")).equals(id)) return courses.getJSONObject(i);
        throw new ApiError(ApiError.NOT_ALLOWED, "没有这门课程：" + id);
    }

    static boolean bought(User u, JSONObject c) {
        return u != null && u.boughtCourses.contains(c.optLong("course_id"));
    }

    /** A course row as every list carries it (CourseInfo keys, without parts). */
    static JSONObject row(StubServer s, JSONObject c, Request req) throws Exception {
        return info(s, c, s.seed().optJSONArray("teachers"), req, false);
    }

    /** A course as CourseInfo reads it; with parts (course/one) when full. */
    static JSONObject info(StubServer s, JSONObject c, JSONArray teachers, Request req, boolean full) throws Exception {
        JSONObject j = new JSONObject();
        for (String k : new String[] {"course_id", "name", "subject_id", "subject_name", "price", "offerprice",
                "start_date", "end_date", "is_big", "is_tj", "is_free", "course_type", "classes", "show_price",
                "qcode_type", "qcode_type_name", "qcode_moreinfo"})
            if (c.has(k)) j.put(k, c.get(k));
        long id = c.optLong("course_id");
        String media = "http://" + MEDIA;
        j.put("app_thumb", media + "/thumb/" + id + ".png");
        j.put("content_url", media + "/intro/" + id + ".html");
        j.put("share_url", media + "/share/" + id + ".html");
        j.put("qcode", c.optBoolean("group") ? media + "/qcode/" + id + ".png" : "");
        boolean bought = bought(req.user, c);
        j.put("has_buy", bought ? 1 : 0);
        int buyers = 0;
        for (User u : s.users()) if (u.boughtCourses.contains(id)) buyers++;
        j.put("buy_num", buyers);
        j.put("studentsnum", buyers);
        JSONArray parts = c.optJSONArray("parts");
        j.put("part_num", parts == null ? 0 : parts.length());
        j.put("teacher_info", teachers(teachers, c.optJSONArray("teacher_ids")));
        if (!full) return j;
        JSONArray wares = new JSONArray();
        String token = req.header("x-access-token");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i), info = new JSONObject();
            JSONObject w = new JSONObject().put("name", p.optString("name")).put("part_id", p.optLong("part_id"))
                    .put("type", p.optInt("type")).put("part_info", info)
                    .put("handout_pdf", p.optBoolean("handout") ? media + "/handout/" + p.optLong("part_id") + ".pdf" : "");
            if (p.optInt("type") == 1) {
                long start = p.optLong("start_date"), end = p.optLong("end_date");
                String live = media + "/live/" + p.optLong("live_id") + "?room=" + p.optLong("live_id");
                boolean playback = p.optBoolean("playback");
                int status = now < start ? 0 : now <= end ? 1 : playback ? 4 : 5;
                info.put("live_id", p.optLong("live_id")).put("start_date", start).put("end_date", end)
                        .put("now_status", status).put("live_type", p.optInt("live_type"))
                        .put("sourceid", p.optString("sourceid")).put("enctype", p.optInt("enctype"))
                        .put("live_url", bought && status == 1 ? encrypt(live, token) : "")
                        .put("playback_url", bought && status == 4 ? encrypt(live + "&playback=1", token) : "")
                        .put("teacher_info", teachers(teachers, p.optJSONArray("teacher_ids")));
            } else {
                long aid = p.optLong("audio_id");
                info.put("title", p.optString("name")).put("modifydate", p.optLong("modifydate"))
                        .put("is_encryption", 1).put("audio_times", p.optLong("audio_times"))
                        .put("audio_url", bought ? audioUrl(aid) : "")
                        .put("free_url", media + "/audio/" + aid + "-free.mp3").put("is_free", 0)
                        .put("part_id", p.optLong("part_id")).put("audio_id", aid)
                        .put("teacher_info", teachers(teachers, p.optJSONArray("teacher_ids")));
            }
            wares.put(w);
        }
        j.put("course_ware_info", wares);
        return j;
    }

    /** A lesson's full audio: served by Media's audio host, encrypted under the key getKIV hands its buyers. */
    static String audioUrl(long audioId) {
        return "http://" + Media.AUDIO_HOST + "/course/" + audioId + ".mp3";
    }

    private static JSONArray teachers(JSONArray teachers, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (int t = 0; t < teachers.length(); t++) {
                JSONObject x = teachers.getJSONObject(t);
                if (x.optInt("teacher_id") == ids.optInt(i))
                    out.put(new JSONObject().put("name", x.optString("name")).put("summary", x.optString("summary"))
                            .put("headurl", "http://" + MEDIA + "/teacher/" + x.optInt("teacher_id") + ".png"));
            }
        return out;
    }

    /**
     * AES/CBC over the text padded with \0 to 16 bytes, key and iv the halves of the request's token, Base64, then
     * "a" -> ",", "L" -> "a", "=" -> "L" (what CipherKeys.decode undoes).
     */
    static String encrypt(String text, String token) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(token.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(token.substring(16).getBytes(StandardCharsets.UTF_8)));
        String b64 = Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        return b64.replace("a", ",").replace("L", "a").replace("=", "L");
    }

    /** A PNG of a QR code holding text (thumbs and avatars too: any picture will do). */
    static byte[] qr(String text) throws java.io.IOException {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (com.google.zxing.WriterException e) {
            throw new java.io.IOException(e);
        }
    }

    /** A one-page PDF naming the handout. */
    static byte[] pdf(String title) {
        String stream = "BT /F1 12 Tf 20 100 Td (" + title + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A quarter second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 2000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }
}
