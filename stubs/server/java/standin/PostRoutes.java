// Part of the stand-in server (see StandInServer): the calls of the post jobs. A post is a "messages" row of the posts
// channel (posts_group_id) with its "hashtags" and "viewer_ids"; an article post carries an article attachment whose
// article is an "articles" row of the articles service (PostsApiClient). Calls that the chat and group routes answer
// too hand the other channels on (StandInServer.PASS). Registered first for that.
package standin;

import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static standin.StandInServer.PASS;

public final class PostRoutes {
    /** The posts channel, as the app's resource posts_group_id. */
    public static final long POSTS = Rows.POSTS_GROUP_ID;
    private static final Pattern YOUTUBE =
            Pattern.compile("^https?://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]{11})");

    private PostRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("GET", "api/channels/{id}/messages", r -> r.pathId("id") != POSTS || r.query("serial_type") != null
                || r.query("blocked_for_review") != null ? PASS : feed(r));
        server.route("POST", "api/channels/{id}/messages", r -> {
            if (r.pathId("id") != POSTS) {
                return PASS;
            }
            Map<String, Object> body = r.json();
            post(server, r.user(), (String) body.get("uuid"), map(body.get("data")), list(body, "hashtags"));
            return Response.empty();
        });
        server.route("GET", "api/channels/{id}/messages/search", r -> {
            if (r.pathId("id") != POSTS) {
                return PASS;
            }
            String term = r.query("term") == null ? "" : r.query("term").toLowerCase();
            int limit = Integer.parseInt(r.query("limit"));
            return posts(store, m -> title(store, m).toLowerCase().contains(term)).stream()
                    .skip((Integer.parseInt(r.query("page")) - 1L) * limit).limit(limit)
                    .map(m -> post(store, m, viewer(r))).collect(Collectors.toList());
        });
        server.route("GET", "api/post_message", r -> post(store, posts(store, m ->
                r.queryLong("article_id").equals(articleId(m))).stream().findFirst()
                .orElseThrow(() -> new StandInServer.HttpError(404, "not_found")), viewer(r)));
        server.route("POST", "api/messages/{id}/view", r -> {
            long user = (Long) r.user().get("id");
            List<Long> viewers = list(post(store, r.pathId("id")), "viewer_ids");
            if (!viewers.contains(user)) {
                viewers.add(user);
            }
            return Response.empty();
        });
        server.route("POST", "api/messages/{id}/like", r -> like(server, r, true));
        server.route("DELETE", "api/messages/{id}/like", r -> like(server, r, false));
        server.route("GET", "api/comments_group", r -> comments(store, post(store, r.queryLong("message_id"))));
        server.route("PUT", "api/memberships/{id}", r -> {
            Map<String, Object> m = store.find("memberships", r.pathId("id"));
            if (!m.get("channel_id").equals(POSTS) || r.exchange.getRequestURI().getRawQuery() != null) {
                return PASS;
            }
            if (!m.get("user_id").equals(r.user().get("id"))) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            List<String> hashtags = new ArrayList<>();
            for (String field : r.text().split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("hashtags[]")) {
                    hashtags.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            m.put("hashtags", hashtags);
            server.broker.push((Long) m.get("user_id"), "entity", "Membership", m);
            return Response.empty();
        });
        server.route("GET", "posts/articles/{id}", r -> store.find("articles", r.pathId("id")));
        server.route("GET", "posts/articles", r -> r.queryAll("ids[]").stream()
                .map(id -> store.get("articles", Long.parseLong(id))).filter(a -> a != null).collect(Collectors.toList()));
        server.route("GET", "link-preview/link-preview", r -> preview(r.query("url")));
    }

    /** Publishes a post with the attachment by the app owner, as the post editors do; returns its row. */
    public static Map<String, Object> publish(StandInServer server, Map<String, Object> owner,
            Map<String, Object> attachment, String... hashtags) throws StandInServer.HttpError {
        Map<String, Object> data = Store.row("text", "", "attachments", List.of(attachment), "tags", List.of());
        return post(server, owner, null, data, List.of(hashtags));
    }

    /** A post of the app owner (no one else writes in the posts channel), pushed to its members. */
    private static Map<String, Object> post(StandInServer server, Map<String, Object> user, String uuid,
            Map<String, Object> data, List<String> hashtags) throws StandInServer.HttpError {
        if (!"owner".equals(user.get("app_role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        Map<String, Object> m = Rows.message(server.store, POSTS, "UserMessage", user, uuid, data);
        m.put("hashtags", hashtags);
        ChatRoutes.pushMessage(server, m);
        return m;
    }

    /** Writes an article of paragraphs in the articles service; returns the article attachment that posts it. */
    public static Map<String, Object> article(StandInServer server, String title, String... paragraphs) {
        List<Object> blocks = Stream.of(paragraphs).map(p -> Store.row("type", "p", "text", p, "tags", List.of()))
                .collect(Collectors.toList());
        Map<String, Object> a = server.store.insert("articles", Store.row("title", title, "author_name", "Editor",
                "description", paragraphs.length == 0 ? "" : paragraphs[0], "blocks", blocks));
        a.put("url", StandInServer.BASE_URL + "posts/" + a.get("id"));
        return Store.row("type", "article", "details", Store.row("article", a));
    }

    /** The link preview of a URL: a YouTube address reads as its video; 400 for what is no http(s) URL. */
    public static Map<String, Object> preview(String url) throws StandInServer.HttpError {
        if (url == null || !url.matches("https?://[^\\s/]+\\.[^\\s/]+.*")) {
            throw new StandInServer.HttpError(400, "invalid_url");
        }
        Map<String, Object> details = Store.row("subtype", "link", "url", url, "title", url);
        Matcher youtube = YOUTUBE.matcher(url);
        if (youtube.find()) {
            String image = "https://img.youtube.com/vi/" + youtube.group(1) + "/";
            details.putAll(Store.row("subtype", "video", "source", "youtube", "item_id", youtube.group(1),
                    "site_name", "YouTube", "image_url", image + "mqdefault.jpg", "hqimage_url", image + "hqdefault.jpg",
                    "embed_src", "https://www.youtube.com/embed/" + youtube.group(1),
                    // The size of the player in YouTube's embed code.
                    "embed_width", 560, "embed_height", 315));
        }
        return Store.row("type", "link_preview", "details", details);
    }

    /** A page of posts, newest first: counted serials within from and to, in the hashtags asked or followed. */
    private static Object feed(Request r) {
        Store store = r.server.store;
        long viewer = viewer(r);
        Long from = r.queryLong("from");
        Long to = r.queryLong("to");
        String after = r.query("updated_after");
        List<String> tags = r.queryAll("hashtags[]");
        if (tags.isEmpty()) {
            Map<String, Object> own = store.first("memberships", m -> m.get("channel_id").equals(POSTS)
                    && m.get("user_id").equals(viewer));
            tags = own == null || own.get("hashtags") == null ? List.of() : list(own, "hashtags");
        }
        List<String> hashtags = tags;
        Long limit = r.queryLong("limit");
        return posts(store, m -> (from == null || serial(m) >= from) && (to == null || serial(m) <= to)
                && (after == null ? !Boolean.TRUE.equals(m.get("is_deleted"))
                        : ((String) m.get("updated_at")).compareTo(after) > 0)
                && (hashtags.isEmpty() || m.get("hashtags") != null
                        && !Collections.disjoint(list(m, "hashtags"), hashtags))).stream()
                .limit(limit == null ? Long.MAX_VALUE : limit)
                .map(m -> post(store, m, viewer)).collect(Collectors.toList());
    }

    /** Likes or unlikes a post; a second like answers 422 as the real server does. */
    private static Object like(StandInServer server, Request r, boolean like) throws StandInServer.HttpError {
        Map<String, Object> m = server.store.find("messages", r.pathId("id"));
        if (!m.get("channel_id").equals(POSTS)) {
            return PASS;
        }
        Long user = (Long) r.user().get("id");
        List<Long> likers = list(m, "liker_ids");
        if (like && likers.contains(user)) {
            throw new StandInServer.HttpError(422, "user_id_has_already_been_taken");
        }
        likers.remove(user);
        if (like) {
            likers.add(user);
        }
        ProfileRoutes.action(server.store, "likes", m.get("id"), user, like);
        m.put("updated_at", Json.now());
        ChatRoutes.pushMessage(server, m);
        return Response.empty();
    }

    /** The post's comments group (privacy _post), made on first asking. */
    private static Map<String, Object> comments(Store store, Map<String, Object> post) {
        synchronized (store) {
            Map<String, Object> group = store.first("channels", c -> post.get("id").equals(c.get("message_id")));
            return group != null ? group : store.insert("channels", Store.row("type", "Group",
                    "title", title(store, post), "privacy", "_post", "message_id", post.get("id"), "read_only", false,
                    "members_count", 0, "is_deleted", false, "hashtags", List.of(), "created_at", Json.now(),
                    "last_serial", 0L, "last_counted_serial", 0L));
        }
    }

    private static Map<String, Object> post(Store store, Long id) throws StandInServer.HttpError {
        Map<String, Object> m = store.find("messages", id == null ? 0 : id);
        if (!m.get("channel_id").equals(POSTS)) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        return m;
    }

    /** The post as the reader sees it: with "liked", "viewed" and the counts. */
    private static Map<String, Object> post(Store store, Map<String, Object> row, long reader) {
        Map<String, Object> m = ChatRoutes.message(store, row, reader);
        List<?> viewers = (List<?>) m.remove("viewer_ids");
        m.put("viewed", viewers != null && viewers.contains(reader));
        m.put("views_count", viewers == null ? 0 : viewers.size());
        Map<String, Object> group = store.first("channels", c -> row.get("id").equals(c.get("message_id")));
        m.put("comments_count", group == null ? 0 : store.where("messages", c -> c.get("channel_id").equals(group.get("id"))).size());
        m.remove("hashtags");
        return m;
    }

    private static List<Map<String, Object>> posts(Store store, java.util.function.Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> all = store.where("messages", m -> m.get("channel_id").equals(POSTS)
                && "UserMessage".equals(m.get("type")) && test.test(m));
        all.sort(Comparator.comparingLong(PostRoutes::serial).reversed());
        return all;
    }

    private static String title(Store store, Map<String, Object> m) {
        Map<String, Object> details = attachmentDetails(m);
        Map<?, ?> article = details == null ? null : (Map<?, ?>) details.get("article");
        Object title = article != null ? article.get("title") : details != null ? details.get("title") : null;
        return title != null ? (String) title : String.valueOf(((Map<?, ?>) m.get("data")).get("text"));
    }

    private static Long articleId(Map<String, Object> m) {
        Map<String, Object> details = attachmentDetails(m);
        Object article = details == null ? null : details.get("article");
        return article == null ? null : ((Number) ((Map<?, ?>) article).get("id")).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attachmentDetails(Map<String, Object> m) {
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) ((Map<?, ?>) m.get("data")).get("attachments");
        return attachments == null || attachments.isEmpty() ? null : (Map<String, Object>) attachments.get(0).get("details");
    }

    private static long viewer(Request r) {
        Map<String, Object> device = r.device();
        return device == null ? 0 : (Long) device.get("user_id");
    }

    private static long serial(Map<String, Object> m) {
        return ((Number) m.get("counted_serial")).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Map<String, Object> row, String key) {
        return (List<T>) row.computeIfAbsent(key, k -> new ArrayList<>());
    }
}
