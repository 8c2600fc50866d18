// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * user/getSewiseKey and the media hosts : video, audio and PDF files.
 * <ul>
 * <li>{@value #VIDEO_HOST}: /sewise/&lt;ticket&gt;/&lt;source id&gt;.mp4 is a video of seed "videos" in the layout
 * SewiseDecoder reads (first box clear, the next box's body AES-128-CBC then clear below a whole block, the rest
 * XOR-ed with the inverted chunk), under the key getSewiseKey handed out with the ticket; /pub/&lt;id&gt;/LD.mp4
 * is the same video in clear.</li>
 * <li>{@value #AUDIO_HOST}: any /....mp3 is a short WAV tone encrypted whole with AES-128-CBC/PKCS5 under the
 * 32 characters {@link #audioKey} gives for its file name (the part after "_" when it is 32 characters long, as
 * free audio carries it; otherwise a secret one, for getKIV to hand out).</li>
 * <li>{@value #FILE_HOST}: any /....pdf is a one-page PDF naming the file.</li>
 * </ul>
 * Every media reply honours a "Range: bytes=a-b" header (206), as players and resumed downloads ask.
 */
public final class Media {
    public static final String VIDEO_HOST = "video1.learn-app.example";
    public static final String AUDIO_HOST = "audio.learn-app.example";
    public static final String FILE_HOST = "file.learn-app.example";

    private record Ticket(String sourceId, String key, String iv) {}

    private static final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final String AUDIO_SECRET = hex(16);

    private Media() {}

    static void register(StubServer s) {
        JSONArray videos = s.seed().optJSONArray("videos");
        Map<String, JSONObject> known = new ConcurrentHashMap<>();
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject v = videos.optJSONObject(i);
            known.put(v.optString("source_id"), v);
        }

        // SewiseKeyRequest: student_id, sourceid, course_id (if > 0), live_id (if > 0); reads data.list.
        s.on("user/getSewiseKey", "getSewiseKey", r -> {
            User u = r.needUser();
            String sourceId = r.need("sourceid");
            if (!known.containsKey(sourceId)) throw new ApiError(ApiError.BAD_PARAM, "没有这个视频：" + sourceId);
            String courseId = r.param("course_id");
            if (courseId != null && !courseId.isEmpty() && !u.boughtCourses.contains(Long.parseLong(courseId)))
                throw new ApiError(ApiError.NOT_ALLOWED, "尚未购买该课程");
            String ticket = hex(8), key = hex(16), iv = hex(16);
            tickets.put(ticket, new Ticket(sourceId, key, iv));
            String token = r.header("x-access-token");
            String keyIv = obfuscate(encryptText(key + "|" + iv, token.substring(0, 16), token.substring(16, 32)));
            return new JSONObject().put("list", new JSONObject()
                    .put("all_video_url", "http://" + VIDEO_HOST + "/sewise/" + ticket + "/" + sourceId + ".mp4")
                    .put("key_iv", keyIv));
        });

        s.host(VIDEO_HOST, ex -> {
            String[] p = ex.getRequestURI().getPath().split("/");
            if (p.length == 4 && p[1].equals("sewise") && tickets.containsKey(p[2])) {
                Ticket t = tickets.get(p[2]);
                sendRanged(ex, "video/mp4", sewise(video(t.sourceId), t.key, t.iv));
            } else if (p.length == 4 && p[1].equals("pub") && known.containsKey(p[2])) {
                sendRanged(ex, "video/mp4", video(p[2]));
            } else {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "没有这个视频".getBytes(StandardCharsets.UTF_8));
            }
        });
        s.host(AUDIO_HOST, ex -> {
            String name = fileName(ex);
            if (!name.endsWith(".mp3")) {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "没有这个音频".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String k = audioKey(name);
            sendRanged(ex, "audio/mpeg", aes("AES/CBC/PKCS5Padding", wav(name), k.substring(0, 16).getBytes(StandardCharsets.UTF_8),
                    k.substring(16).getBytes(StandardCharsets.UTF_8)));
        });
        s.host(FILE_HOST, ex -> {
            String name = fileName(ex);
            if (!name.endsWith(".pdf")) {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "没有这个文件".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendRanged(ex, "application/pdf", pdf(name));
        });
    }

    // ---- keys ----

    /** The 32-character key (16 key + 16 IV characters) an audio file of this name is encrypted under. */
    public static String audioKey(String fileName) {
        String base = fileName.substring(fileName.lastIndexOf('/') + 1);
        int us = base.indexOf('_'), dot = base.lastIndexOf('.');
        if (us >= 0 && dot - us - 1 == 32) return base.substring(us + 1, dot);
        return md5(AUDIO_SECRET + base);
    }

    // ---- media made in code ----

    /** A small MP4-like file: ftyp, moov (mvhd + udta naming the video), mdat; deterministic per source id. */
    public static byte[] video(String sourceId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = box("ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), new byte[] {0, 0, 2, 0},
                "isommp41".getBytes(StandardCharsets.US_ASCII)));
        byte[] mvhd = new byte[100];
        putInt(mvhd, 12, 1000); // timescale
        putInt(mvhd, 16, 3000); // duration: 3 s
        putInt(mvhd, 20, 0x00010000);
        byte[] moov = box("moov", concat(box("mvhd", mvhd), box("udta", ("video " + sourceId).getBytes(StandardCharsets.UTF_8))));
        byte[] body = new byte[4000];
        new Random(sourceId.hashCode()).nextBytes(body);
        out.writeBytes(ftyp);
        out.writeBytes(moov);
        out.writeBytes(box("mdat", body));
        return out.toByteArray();
    }

    /** The Sewise layout of plain under hex key/iv (what SewiseDecoder undoes). */
    public static byte[] sewise(byte[] plain, String hexKey, String hexIv) {
        int head = readInt(plain, 0), next = readInt(plain, head);
        int start = head + 4, chunkLen = next - 4, aesLen = chunkLen / 16 * 16;
        byte[] out = plain.clone();
        byte[] enc = aes("AES/CBC/NoPadding", java.util.Arrays.copyOfRange(plain, start, start + aesLen), unhex(hexKey), unhex(hexIv));
        System.arraycopy(enc, 0, out, start, aesLen);
        for (int i = start + chunkLen; i < out.length; i++)
            out[i] = (byte) (plain[i] ^ ~out[start + (i - start - chunkLen) % chunkLen]);
        return out;
    }

    /** A 0.25 s 8 kHz mono WAV tone, its pitch taken from the name. */
    public static byte[] wav(String name) {
        int n = 2000;
        byte[] w = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, w, 0, 4);
        putIntLE(w, 4, 36 + n);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, w, 8, 8);
        putIntLE(w, 16, 16);
        w[20] = 1; w[22] = 1; // PCM, mono
        putIntLE(w, 24, 8000);
        putIntLE(w, 28, 8000);
        w[32] = 1; w[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, w, 36, 4);
        putIntLE(w, 40, n);
        double f = 300 + Math.floorMod(name.hashCode(), 500);
        for (int i = 0; i < n; i++) w[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * f * i / 8000));
        return w;
    }

    /** A one-page PDF that shows the file name. */
    public static byte[] pdf(String name) {
        String text = name.replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 40 760 Td (" + text + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- HTTP ----

    private static String fileName(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Sends the bytes, or the part a "Range: bytes=a-b" header asks for. */
    static void sendRanged(HttpExchange ex, String type, byte[] all) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            StubServer.send(ex, 200, type, ex.getRequestMethod().equals("HEAD") ? new byte[0] : all);
            return;
        }
        String[] se = range.substring(6).split("-", -1);
        long start = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
        long end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Long.parseLong(se[1].trim()), all.length - 1) : all.length - 1;
        if (start >= all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            StubServer.send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(all, (int) start, (int) (end - start + 1));
        }
    }

    // ---- crypto and bytes ----

    /** AES-128-CBC/NoPadding of the zero-padded text under ASCII key/iv, in Base64 (what CryptoUtil.decrypt undoes). */
    static String encryptText(String text, String key, String iv) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = java.util.Arrays.copyOf(t, (t.length + 15) / 16 * 16);
        return Base64.getEncoder().encodeToString(aes("AES/CBC/NoPadding", padded,
                key.getBytes(StandardCharsets.US_ASCII), iv.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The character swap the app's CipherKeys.decode reverses: "a" to ",", "L" to "a", "=" to "L". */
    static String obfuscate(String base64) {
        return base64.replace("a", ",").replace("L", "a").replace("=", "L");
    }

    static byte[] aes(String transformation, byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] box(String type, byte[] body) {
        byte[] b = new byte[8 + body.length];
        putInt(b, 0, b.length);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, b, 4, 4);
        System.arraycopy(body, 0, b, 8, body.length);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (24 - 8 * i));
    }

    private static void putIntLE(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (8 * i));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
