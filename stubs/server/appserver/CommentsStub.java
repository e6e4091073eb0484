/*
 * Stand-in for the Commento comments server (threads per landscape page, commenter sign-in by
 * token), which can't be reached from here. Each page path starts with three comments made from
 * the path (the first one has two replies); posted comments are kept in memory while the stub
 * runs. A token becomes a signed-in commenter through either OAuth callback; its name is
 * "User <first 4 token chars>" until update-name. Registered on the app server stub under
 * /commento/api/, so the app reaches it through its server URL setting.
 *
 * Endpoints under /commento/api/ (POST bodies and answers are JSON objects):
 *   GET  commenter/token/new                          -> {"success":true,"commenterToken":t}
 *   GET  oauth/skyapp/callback?commenterToken&googleAccessToken, oauth/skyapp/huawei_callback?commenterToken&idToken
 *                                                     -> signs the token in; {"success":true}
 *   POST commenter/self {commenterToken}              -> {"success":b,"commenter":{commenterHex,name,isModerator}}
 *   POST commenter/update-name {commenterToken,name}  -> {"success":b}
 *   POST comment/rootlist {path,page,perPage}         -> {"success":true,"totalComments":n,"page":p,"isModerator":false,
 *                                                         "comments":[top-level, newest first],"commenters":{hex:commenter}}
 *   POST comment/subtreelist {path,parentHex}         -> same shape, every comment under parentHex
 *   POST comment/new {commenterToken,path,markdown,parentHex} -> {"success":b,"commentHex":h,"state":"approved","html":s}
 *   POST comment/delete {commenterToken,commentHex}   -> {"success":b} (own comments only)
 *   POST comment/context {commentHex}                 -> {"success":b,"rootParentHex":h,"rootParentPosition":i}
 * A comment: {commentHex,commenterHex,parentHex ("root" at the top),markdown,html,creationDate,score,repliesCount,deleted}.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CommentsStub {
    private static final String SEED_COMMENTER = "c0ffee";

    private static final class Comment {
        final String hex;
        final String commenterHex;
        final String parentHex;
        final String markdown;
        final long createdMs;

        Comment(String hex, String commenterHex, String parentHex, String markdown, long createdMs) {
            this.hex = hex;
            this.commenterHex = commenterHex;
            this.parentHex = parentHex;
            this.markdown = markdown;
            this.createdMs = createdMs;
        }
    }

    /** Comments of each page path in posting order. */
    private final Map<String, List<Comment>> pages = new LinkedHashMap<>();
    /** Signed-in tokens and their commenter names. */
    private final Map<String, String> names = new LinkedHashMap<>();
    private int tokenCounter;
    private int commentCounter;

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.indexOf("/api/") + 5);
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String json;
            switch (op) {
                case "commenter/token/new":
                    // Tokens here are a sequential count written as 64 zero-padded hex digits, so
                    // the first token is sixty-three zeros followed by 1, and the count restarts
                    // whenever the stub restarts; Commento instead issues random hex tokens.
                    json = "{\"success\":true,\"commenterToken\":\"" + String.format("%064x", ++tokenCounter) + "\"}";
                    break;
                case "oauth/skyapp/callback":
                case "oauth/skyapp/huawei_callback": {
                    String token = q.get("commenterToken");
                    if (token == null || token.isEmpty()) {
                        SkyMaskStub.send(ex, 400, "text/plain", "no token".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    names.put(token, "User " + token.substring(Math.max(0, token.length() - 4)));
                    json = "{\"success\":true}";
                    break;
                }
                case "commenter/self": {
                    String token = str(body, "commenterToken");
                    String name = names.get(token);
                    json = name == null ? "{\"success\":false,\"message\":\"unknown token\"}"
                            : "{\"success\":true,\"commenter\":" + commenter(hexOf(token), name) + "}";
                    break;
                }
                case "commenter/update-name": {
                    String token = str(body, "commenterToken");
                    boolean ok = names.containsKey(token) && !str(body, "name").isEmpty();
                    if (ok) {
                        names.put(token, str(body, "name"));
                    }
                    json = "{\"success\":" + ok + "}";
                    break;
                }
                case "comment/rootlist":
                    json = rootList(str(body, "path"), num(body, "page"), num(body, "perPage"));
                    break;
                case "comment/subtreelist":
                    json = subTree(str(body, "path"), str(body, "parentHex"));
                    break;
                case "comment/new":
                    json = post(str(body, "commenterToken"), str(body, "path"), str(body, "markdown"), str(body, "parentHex"));
                    break;
                case "comment/delete":
                    json = delete(str(body, "commenterToken"), str(body, "commentHex"));
                    break;
                case "comment/context":
                    json = context(str(body, "commentHex"));
                    break;
                default:
                    SkyMaskStub.send(ex, 404, "text/plain", ("not found: " + op).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            SkyMaskStub.send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            SkyMaskStub.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<Comment> page(String path) {
        return pages.computeIfAbsent(path, p -> {
            List<Comment> list = new ArrayList<>();
            String seed = Integer.toHexString(p.hashCode() & 0xffff);
            long t = 1700000000000L;
            Comment first = new Comment(seed + "01", SEED_COMMENTER, "root", "First comment on " + p, t);
            list.add(first);
            list.add(new Comment(seed + "02", SEED_COMMENTER, first.hex, "A reply", t + 1000));
            list.add(new Comment(seed + "03", SEED_COMMENTER, first.hex, "Another reply", t + 2000));
            list.add(new Comment(seed + "04", SEED_COMMENTER, "root", "Second comment", t + 3000));
            list.add(new Comment(seed + "05", SEED_COMMENTER, "root", "Third comment", t + 4000));
            return list;
        });
    }

    private String rootList(String path, int page, int perPage) {
        List<Comment> roots = new ArrayList<>();
        for (Comment c : page(path)) {
            if (c.parentHex.equals("root")) {
                roots.add(0, c);
            }
        }
        int size = perPage > 0 ? perPage : roots.size();
        List<Comment> slice = roots.subList(Math.min(roots.size(), page * size), Math.min(roots.size(), (page + 1) * size));
        return "{\"success\":true,\"totalComments\":" + roots.size() + ",\"page\":" + page + ",\"isModerator\":false,"
                + list(path, slice) + "}";
    }

    private String subTree(String path, String parentHex) {
        List<Comment> out = new ArrayList<>();
        collect(page(path), parentHex, out);
        return "{\"success\":true,\"totalComments\":" + out.size() + ",\"page\":0,\"isModerator\":false," + list(path, out) + "}";
    }

    private static void collect(List<Comment> all, String parentHex, List<Comment> out) {
        for (Comment c : all) {
            if (c.parentHex.equals(parentHex)) {
                out.add(c);
                collect(all, c.hex, out);
            }
        }
    }

    private String post(String token, String path, String markdown, String parentHex) {
        if (!names.containsKey(token) || markdown.isEmpty()) {
            return "{\"success\":false,\"message\":\"not signed in\"}";
        }
        // Every comment posted here is stored at once and reported as approved, whatever the
        // page's settings; Commento can hold new comments for a moderator to approve first.
        Comment c = new Comment(String.format("%08x", ++commentCounter), hexOf(token), parentHex.isEmpty() ? "root" : parentHex,
                markdown, System.currentTimeMillis());
        page(path).add(c);
        // The html field carries the markdown text itself, only JSON-quoted, whereas Commento
        // renders the markdown into HTML.
        return "{\"success\":true,\"commentHex\":\"" + c.hex + "\",\"state\":\"approved\",\"html\":" + quote(markdown) + "}";
    }

    private String delete(String token, String hex) {
        for (List<Comment> list : pages.values()) {
            for (Comment c : list) {
                if (c.hex.equals(hex)) {
                    boolean own = names.containsKey(token) && c.commenterHex.equals(hexOf(token));
                    if (own) {
                        list.remove(c);
                    }
                    return "{\"success\":" + own + "}";
                }
            }
        }
        return "{\"success\":false,\"message\":\"no such comment\"}";
    }

    private String context(String hex) {
        for (List<Comment> list : pages.values()) {
            Map<String, Comment> byHex = new LinkedHashMap<>();
            for (Comment c : list) {
                byHex.put(c.hex, c);
            }
            Comment c = byHex.get(hex);
            if (c == null) {
                continue;
            }
            while (!c.parentHex.equals("root") && byHex.containsKey(c.parentHex)) {
                c = byHex.get(c.parentHex);
            }
            List<Comment> roots = new ArrayList<>();
            for (Comment r : list) {
                if (r.parentHex.equals("root")) {
                    roots.add(0, r);
                }
            }
            return "{\"success\":true,\"rootParentHex\":\"" + c.hex + "\",\"rootParentPosition\":" + roots.indexOf(c) + "}";
        }
        return "{\"success\":false}";
    }

    private String list(String path, List<Comment> comments) {
        List<Comment> all = page(path);
        StringBuilder b = new StringBuilder("\"comments\":[");
        Map<String, String> commenters = new LinkedHashMap<>();
        for (int i = 0; i < comments.size(); i++) {
            Comment c = comments.get(i);
            int replies = 0;
            for (Comment r : all) {
                if (r.parentHex.equals(c.hex)) {
                    replies++;
                }
            }
            if (i > 0) {
                b.append(',');
            }
            // The score is fixed at 0 for every comment and never changes, because the stub has no
            // voting; Commento scores follow up- and down-votes.
            b.append("{\"commentHex\":\"").append(c.hex).append("\",\"commenterHex\":\"").append(c.commenterHex)
                    .append("\",\"parentHex\":\"").append(c.parentHex).append("\",\"markdown\":").append(quote(c.markdown))
                    .append(",\"html\":").append(quote(c.markdown)).append(",\"creationDate\":\"").append(c.createdMs)
                    .append("\",\"score\":0,\"repliesCount\":").append(replies).append(",\"deleted\":false}");
            commenters.put(c.commenterHex, nameOf(c.commenterHex));
        }
        b.append("],\"commenters\":{");
        int i = 0;
        for (Map.Entry<String, String> e : commenters.entrySet()) {
            if (i++ > 0) {
                b.append(',');
            }
            b.append('"').append(e.getKey()).append("\":").append(commenter(e.getKey(), e.getValue()));
        }
        return b.append('}').toString();
    }

    private String nameOf(String commenterHex) {
        if (commenterHex.equals(SEED_COMMENTER)) {
            return "Weather landscape";
        }
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (hexOf(e.getKey()).equals(commenterHex)) {
                return e.getValue();
            }
        }
        return "anonymous";
    }

    private static String commenter(String hex, String name) {
        return "{\"commenterHex\":\"" + hex + "\",\"name\":" + quote(name) + ",\"isModerator\":" + hex.equals(SEED_COMMENTER) + "}";
    }

    private static String hexOf(String token) {
        return "u" + Integer.toHexString(token.hashCode());
    }

    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\") : "";
    }

    private static int num(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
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
}
