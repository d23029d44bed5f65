/*
 * Part of the stub server (see StubServer): the Facebook Graph API (graph.facebook.com) and the
 * www.facebook.com pages its links lead to. Pages, posts, likes and comments are kept in memory, loaded
 * from the sample data file graph.facebook.com/graph.json; likes, comments and posts change them.
 * Tokens: the app token "APP_ID|..." that oauth/access_token hands out for the app's id and secret may
 * read; any other token is the test user "me" of the data file, who may also write.
 */
package com.quavaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class GraphStub implements StubServer.Route {
    private final String _appId;
    private final String _appToken;
    private final String _appSecret;
    private final JsonObject _me;
    private final Map<String, JsonObject> _users = new HashMap<>();
    private final Map<String, JsonObject> _objects = new HashMap<>();
    private final Map<String, JsonObject> _pages = new LinkedHashMap<>();
    /** Each page's posts, newest first. A post keeps "_page", "likes" (user ids) and raw "comments". */
    private final Map<String, List<JsonObject>> _pagePosts = new HashMap<>();
    private final Map<String, JsonObject> _posts = new HashMap<>();
    /** Raw comments ({id, from: user id, message, created_time}) by id, each with "_post". */
    private final Map<String, JsonObject> _comments = new HashMap<>();
    private int _nextId = 9000;

    GraphStub(File station) {
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(
                    new File(station, "graph.facebook.com/graph.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject app = data.getAsJsonObject("app");
        _appId = app.get("id").getAsString();
        _appSecret = app.get("secret").getAsString();
        // The app token is fixed by the data file: the app id, a bar, then the hex form of the
        // secret's String.hashCode, so it stays the same across restarts.
        _appToken = _appId + "|" + Integer.toHexString(_appSecret.hashCode());
        _me = data.getAsJsonObject("me");
        _users.put(_me.get("id").getAsString(), _me);
        for (JsonElement user : data.getAsJsonArray("users")) {
            _users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement object : data.getAsJsonArray("objects")) {
            _objects.put(object.getAsJsonObject().get("id").getAsString(), object.getAsJsonObject());
        }
        for (JsonElement element : data.getAsJsonArray("pages")) {
            JsonObject page = element.getAsJsonObject();
            String pageId = page.get("id").getAsString();
            List<JsonObject> posts = new ArrayList<>();
            for (JsonElement p : page.remove("posts").getAsJsonArray()) {
                JsonObject post = p.getAsJsonObject();
                post.addProperty("_page", pageId);
                posts.add(post);
                _posts.put(post.get("id").getAsString(), post);
                for (JsonElement c : post.getAsJsonArray("comments")) {
                    c.getAsJsonObject().addProperty("_post", post.get("id").getAsString());
                    _comments.put(c.getAsJsonObject().get("id").getAsString(), c.getAsJsonObject());
                }
            }
            _pages.put(pageId, page);
            _pagePosts.put(pageId, posts);
        }
    }

    @Override
    public String[] hosts() {
        return new String[] {"graph.facebook.com", "www.facebook.com"};
    }

    @Override
    public synchronized void handle(HttpExchange exchange, String host, String path) throws IOException {
        int q = path.indexOf('?');
        Map<String, String> params = parseQuery(q < 0 ? "" : path.substring(q + 1));
        path = q < 0 ? path : path.substring(0, q);
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            params.putAll(parseQuery(StubServer.readBody(exchange)));
        }
        if ("www.facebook.com".equals(host)) {
            web(exchange, path, params);
            return;
        }
        String[] parts = path.substring(1).split("/");
        if (path.equals("/oauth/access_token")) {
            if (_appId.equals(params.get("client_id")) && _appSecret.equals(params.get("client_secret"))
                    && "client_credentials".equals(params.get("grant_type"))) {
                StubServer.send(exchange, 200, "text/plain", "access_token=" + _appToken);
            } else {
                error(exchange, 101, "Error validating application. Invalid application ID or secret.");
            }
            return;
        }
        if (parts.length == 2 && parts[1].equals("picture")) {
            picture(exchange, parts[0]);
            return;
        }

        String token = params.get("access_token");
        if (token == null) {
            error(exchange, 104, "An access token is required to request this resource.");
            return;
        }
        // Any token without a bar is taken as the data file's "me" user without any check, unlike
        // Graph, which answers for the user each token was issued to.
        boolean isApp = token.contains("|");
        if (isApp && !token.equals(_appToken)) {
            error(exchange, 190, "Invalid OAuth access token.");
            return;
        }
        String viewer = isApp ? null : _me.get("id").getAsString();
        String id = parts[0];
        if (id.equals("me")) {
            if (viewer == null) {
                error(exchange, 2500, "An active access token must be used to query information about the current user.");
                return;
            }
            id = viewer;
        }
        if (viewer == null && !"GET".equals(method)) {
            error(exchange, 200, "(#200) The user hasn't authorized the application to perform this action");
            return;
        }
        String edge = parts.length > 1 ? parts[1] : "";
        JsonObject answer = null;
        if (edge.isEmpty() && "GET".equals(method)) {
            if (_users.containsKey(id)) {
                answer = _users.get(id);
            } else if (_pages.containsKey(id)) {
                answer = _pages.get(id);
            } else if (_posts.containsKey(id)) {
                answer = renderPost(_posts.get(id), viewer);
            } else if (_comments.containsKey(id)) {
                answer = renderComment(_comments.get(id), viewer);
            } else {
                answer = _objects.get(id);
            }
        } else if (edge.isEmpty() && "DELETE".equals(method) && _comments.containsKey(id)) {
            JsonObject comment = _comments.get(id);
            if (!viewer.equals(comment.get("from").getAsString())) {
                error(exchange, 200, "(#200) Users can only delete their own comments");
                return;
            }
            _comments.remove(id);
            _posts.get(comment.get("_post").getAsString()).getAsJsonArray("comments").remove(comment);
            answer = success();
        } else if ((edge.equals("feed") || edge.equals("posts")) && _pages.containsKey(id)) {
            if ("POST".equals(method)) {
                if (!_pages.get(id).get("can_post").getAsBoolean()) {
                    error(exchange, 200, "(#200) Posts to this page are not allowed");
                    return;
                }
                answer = addPost(id, viewer, params.get("message"));
            } else {
                // Gives at most limit posts (25 when limit is absent) and no paging cursors, so
                // posts past the limit can't be fetched, unlike Graph's paged lists.
                answer = listPosts(id, edge.equals("posts"), params.get("limit"), viewer);
            }
        } else if (edge.equals("likes") && _posts.containsKey(id)) {
            JsonArray likes = _posts.get(id).getAsJsonArray("likes");
            if ("POST".equals(method)) {
                likes.remove(new JsonPrimitive(viewer));
                likes.add(viewer);
                answer = success();
            } else if ("DELETE".equals(method)) {
                likes.remove(new JsonPrimitive(viewer));
                answer = success();
            } else {
                answer = renderLikes(likes);
            }
        } else if (edge.equals("comments") && _posts.containsKey(id)) {
            JsonObject post = _posts.get(id);
            if ("POST".equals(method)) {
                JsonObject comment = new JsonObject();
                comment.addProperty("id", id + "_" + (_nextId++));
                comment.addProperty("from", viewer);
                comment.addProperty("message", params.get("message"));
                comment.addProperty("created_time", now());
                comment.addProperty("_post", id);
                post.getAsJsonArray("comments").add(comment);
                _comments.put(comment.get("id").getAsString(), comment);
                answer = new JsonObject();
                answer.addProperty("id", comment.get("id").getAsString());
            } else {
                answer = renderComments(post, viewer);
            }
        }
        if (answer == null) {
            error(exchange, 803, "(#803) Some of the aliases you requested do not exist: " + path);
            return;
        }
        StubServer.send(exchange, 200, "application/json", answer.toString());
    }

    private JsonObject addPost(String pageId, String userId, String message) {
        JsonObject post = new JsonObject();
        String postId = pageId + "_" + (_nextId++);
        post.addProperty("id", postId);
        post.addProperty("type", "status");
        post.addProperty("created_time", now());
        post.addProperty("message", message);
        post.addProperty("from", userId);
        post.addProperty("link", "https://www.facebook.com/" + pageId + "/posts/" + postId);
        post.addProperty("_page", pageId);
        post.add("likes", new JsonArray());
        post.add("comments", new JsonArray());
        _pagePosts.get(pageId).add(0, post);
        _posts.put(postId, post);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", postId);
        return answer;
    }

    private JsonObject listPosts(String pageId, boolean pageOnly, String limit, String viewer) {
        JsonArray data = new JsonArray();
        int max = limit == null ? 25 : Integer.parseInt(limit);
        for (JsonObject post : _pagePosts.get(pageId)) {
            if (data.size() < max && !(pageOnly && post.has("from"))) {
                data.add(renderPost(post, viewer));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /**
     * The fields parameter is ignored: each post carries all its stored fields, with its likes and
     * comments embedded in full.
     */
    private JsonObject renderPost(JsonObject post, String viewer) {
        JsonObject out = post.deepCopy();
        out.remove("_page");
        out.add("from", post.has("from") ? ref(_users.get(post.get("from").getAsString()))
                : ref(_pages.get(post.get("_page").getAsString())));
        out.add("likes", renderLikes(post.getAsJsonArray("likes")));
        out.add("comments", renderComments(post, viewer));
        return out;
    }

    private JsonObject renderLikes(JsonArray likes) {
        JsonArray data = new JsonArray();
        for (JsonElement userId : likes) {
            data.add(ref(_users.get(userId.getAsString())));
        }
        return list(data);
    }

    private JsonObject renderComments(JsonObject post, String viewer) {
        JsonArray data = new JsonArray();
        for (JsonElement comment : post.getAsJsonArray("comments")) {
            data.add(renderComment(comment.getAsJsonObject(), viewer));
        }
        return list(data);
    }

    private JsonObject renderComment(JsonObject comment, String viewer) {
        JsonObject out = comment.deepCopy();
        out.remove("_post");
        String from = comment.get("from").getAsString();
        out.add("from", ref(_users.get(from)));
        out.addProperty("can_remove", from.equals(viewer));
        return out;
    }

    /**
     * Every list carries a summary with total_count, whereas Graph adds a summary only when one is
     * asked for.
     */
    private static JsonObject list(JsonArray data) {
        JsonObject summary = new JsonObject();
        summary.addProperty("total_count", data.size());
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.add("summary", summary);
        return out;
    }

    private static JsonObject ref(JsonObject object) {
        JsonObject ref = new JsonObject();
        ref.add("id", object.get("id"));
        ref.add("name", object.get("name"));
        return ref;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A square in a colour of its own for each id. */
    private static void picture(HttpExchange exchange, String id) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 50, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StubServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    /** The feed dialog, and the pages that posts, pages and users link to. */
    private void web(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String title = null;
        String text = null;
        if (path.equals("/dialog/feed")) {
            title = "Share on Facebook";
            text = params.get("link");
        } else {
            String link = "https://www.facebook.com" + path;
            List<JsonObject> all = new ArrayList<>(_posts.values());
            all.addAll(_pages.values());
            all.addAll(_users.values());
            for (JsonObject object : all) {
                if (object.has("link") && link.equals(object.get("link").getAsString())) {
                    title = object.has("name") ? object.get("name").getAsString() : "Facebook";
                    text = object.has("message") ? object.get("message").getAsString() : link;
                }
            }
        }
        if (title == null) {
            StubServer.send(exchange, 404, "text/html", "<html><body>Page not found</body></html>");
            return;
        }
        StubServer.send(exchange, 200, "text/html", "<html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Every error is sent as HTTP 400 with type OAuthException, whatever its code.
     */
    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        StubServer.send(exchange, 400, "application/json", answer.toString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
