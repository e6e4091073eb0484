/*
 * Stand-in for the sky-mask inference server (photo upload, poll for the mask, dispose), which
 * can't be reached from here. It answers from the request: the uploaded JPEG's size gives the
 * mask's size, and the mask marks the upper part of the photo as sky. Registered on the app server
 * stub under /q_sky_mask, so the app reaches it through its server URL setting.
 *
 * Endpoints:
 *   POST /q_sky_mask?cid=..  (multipart, part "photo" = JPEG)  -> JSON status:
 *        {"status":"processing","wait_time":ms,"session_id":"s..","task_id":"t.."}
 *   GET  /q_sky_mask/<session>/<task>                          -> image/png mask, same size as the photo:
 *        sky (rows above 40% of the height) white, the rest black; 404 for an unknown task
 *   GET  /q_sky_mask/<session>/<task>/done                     -> {"success":true}, forgets the task
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

final class SkyMaskStub {
    /** Share of the photo height, from the top, that the mask calls sky. */
    static final double SKY_SHARE = 0.4;
    static final long WAIT_TIME_MS = 200;

    private final Map<String, int[]> sizes = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = ex.getRequestURI().getPath().split("/");
            int i = 0;
            while (i < seg.length && !seg[i].equals("q_sky_mask")) {
                i++;
            }
            int rest = seg.length - i - 1;
            if ("POST".equals(ex.getRequestMethod()) && rest == 0) {
                upload(ex);
            } else if (rest == 2) {
                mask(ex, seg[i + 1] + "/" + seg[i + 2]);
            } else if (rest == 3 && seg[i + 3].equals("done")) {
                sizes.remove(seg[i + 1] + "/" + seg[i + 2]);
                send(ex, 200, "application/json; charset=utf-8", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(jpegPart(body)));
        if (photo == null) {
            send(ex, 400, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String session = "s" + Integer.toHexString(java.util.Arrays.hashCode(body));
        String task = "t" + counter.incrementAndGet();
        sizes.put(session + "/" + task, new int[]{photo.getWidth(), photo.getHeight()});
        String json = "{\"status\":\"processing\",\"wait_time\":" + WAIT_TIME_MS + ",\"session_id\":\"" + session
                + "\",\"task_id\":\"" + task + "\"}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void mask(HttpExchange ex, String key) throws IOException {
        int[] size = sizes.get(key);
        if (size == null) {
            send(ex, 404, "text/plain", ("unknown task " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage mask = new BufferedImage(size[0], size[1], BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = mask.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, size[0], size[1]);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size[0], (int) Math.round(size[1] * SKY_SHARE));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** The bytes from the first JPEG start marker to the last end marker of the multipart body. */
    private static byte[] jpegPart(byte[] body) {
        int start = -1;
        for (int i = 0; i + 2 < body.length; i++) {
            if ((body[i] & 0xff) == 0xff && (body[i + 1] & 0xff) == 0xd8 && (body[i + 2] & 0xff) == 0xff) {
                start = i;
                break;
            }
        }
        int end = -1;
        for (int i = body.length - 2; i > start; i--) {
            if ((body[i] & 0xff) == 0xff && (body[i + 1] & 0xff) == 0xd9) {
                end = i + 2;
                break;
            }
        }
        if (start < 0 || end < 0) {
            return new byte[0];
        }
        return java.util.Arrays.copyOfRange(body, start, end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
