// Part of the stand-in server (see StandInServer): the calls of the media jobs and of the message menu (pin, delete,
// spam, block, save, search). Per-reader flags are kept as id lists on the "messages" row (spam_reporter_ids,
// pin_dismisser_ids); forReader() renders them for one reader, in every push of the message. GIFs and web images
// are the uploaded image files.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class MediaRoutes {
    private MediaRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("GET", "api/messages/{id}", r -> {
            Map<String, Object> m = store.find("messages", r.pathId("id"));
            joined(store, r.user(), (Long) m.get("channel_id"));
            return message(store, m, (Long) r.user().get("id"));
        });
        server.route("PUT", "api/messages/{id}/pin", r -> pin(server, r, true));
        server.route("PUT", "api/messages/{id}/unpin", r -> pin(server, r, false));
        server.route("PUT", "api/messages/{id}/dismiss_pin", r -> {
            Map<String, Object> m = store.find("messages", r.pathId("id"));
            joined(store, r.user(), (Long) m.get("channel_id"));
            ids(m, "pin_dismisser_ids").add((Long) r.user().get("id"));
            server.broker.push((Long) r.user().get("id"), "entity", "Message", message(store, m, (Long) r.user().get("id")));
            return Response.empty();
        });
        server.route("DELETE", "api/messages/{id}", r -> {
            Map<String, Object> m = store.find("messages", r.pathId("id"));
            Map<String, Object> own = joined(store, r.user(), (Long) m.get("channel_id"));
            boolean mine = authorId(m).equals(r.user().get("id"));
            if (!mine && "member".equals(own.get("role")) || hasAttachment(m, "payment")) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            m.put("is_deleted", true);
            m.put("updated_at", Json.now());
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) m.get("data");
            if (!mine && data != null) {
                data.put("deleted_by_membership", Store.row("id", own.get("id"), "role", own.get("role")));
            }
            push(server, m);
            return Response.empty();
        });
        server.route("POST", "api/messages/{id}/spam_report", r -> spam(server, r, true));
        server.route("DELETE", "api/messages/{id}/spam_report", r -> spam(server, r, false));
        server.route("GET", "api/membership", r -> {
            Map<String, Object> m = store.find("messages", r.queryLong("message_id"));
            joined(store, r.user(), (Long) m.get("channel_id"));
            return author(store, m);
        });
        server.route("PUT", "api/messages/{id}/block", r -> block(server, r));
        server.route("POST", "api/messages/{id}/bookmark", r -> bookmark(server, r));
        server.route("GET", "api/channels/{id}/messages/search", r -> search(store, r));
        // Giphy's trending endpoint answers with what is trending on Giphy; this stub passes an
        // empty query instead, and since every name contains the empty string, it answers every
        // uploaded GIF.
        server.route("GET", "giphy/trending", r -> gifs(store, r, ""));
        server.route("GET", "giphy/search", r -> gifs(store, r, r.query("q")));
        server.route("GET", "bing/search", r -> bing(store, r));
        // After ChatRoutes has stored a sent message: a forward points at its original.
        server.broker.on("message-send", (device, data) -> {
            Map<?, ?> params = (Map<?, ?>) data;
            Map<String, Object> m = store.first("messages", x -> x.get("uuid").equals(params.get("uuid")));
            if (m != null && params.get("forwarded_message_id") != null) {
                forwarded(server, m, ((Number) params.get("forwarded_message_id")).longValue(), (Long) device.get("user_id"));
            }
        });
    }

    /** Makes the message a forward of the original, as the user sees that one, and pushes it again. */
    private static void forwarded(StandInServer server, Map<String, Object> m, long originalId, long userId) {
        Map<String, Object> original = server.store.get("messages", originalId);
        if (original != null) {
            m.put("forwarded_message_data", Store.row("id", original.get("id"), "serial", original.get("serial"),
                    "counted_serial", original.get("counted_serial"), "channel", ChatRoutes.channel(server.store,
                            server.store.get("channels", (Long) original.get("channel_id")), userId)));
            push(server, m);
        }
    }

    /** The message as the reader sees it (ChatRoutes' rendering, which calls forReader). */
    static Map<String, Object> message(Store store, Map<String, Object> row, long readerId) {
        return ChatRoutes.message(store, row, readerId);
    }

    /** Turns the rendered message's id lists into the reader's "spam_reported" and "pin_dismissed". */
    static void forReader(Map<String, Object> m, long readerId) {
        List<?> reporters = (List<?>) m.remove("spam_reporter_ids");
        m.put("spam_reported", reporters != null && reporters.contains(readerId));
        m.put("spam_reports_count", reporters == null ? 0 : reporters.size());
        List<?> dismissers = (List<?>) m.remove("pin_dismisser_ids");
        m.put("pin_dismissed", dismissers != null && dismissers.contains(readerId));
    }

    private static void push(StandInServer server, Map<String, Object> m) {
        for (Map<String, Object> member : ChatRoutes.members(server.store, (Long) m.get("channel_id"))) {
            long reader = (Long) member.get("user_id");
            server.broker.push(reader, "entity", "Message", message(server.store, m, reader));
        }
    }

    /** The caller's joined membership of the channel, or a 403 answer. */
    private static Map<String, Object> joined(Store store, Map<String, Object> user, Long channelId)
            throws StandInServer.HttpError {
        Map<String, Object> own = store.first("memberships", x -> x.get("channel_id").equals(channelId)
                && x.get("user_id").equals(user.get("id")));
        if (own == null || !ChatRoutes.JOINED.contains(own.get("role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        return own;
    }

    private static Map<String, Object> author(Store store, Map<String, Object> m) throws StandInServer.HttpError {
        Map<String, Object> membership = store.first("memberships", x -> x.get("channel_id").equals(m.get("channel_id"))
                && x.get("user_id").equals(authorId(m)));
        if (membership == null) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        return membership;
    }

    /** The id of the message's author (Rows keeps the author's row under "user"). */
    static Object authorId(Map<String, Object> m) {
        return m.get("user") instanceof Map ? ((Map<?, ?>) m.get("user")).get("id") : m.get("user_id");
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Map<String, Object> m, String key) {
        return (List<Long>) m.computeIfAbsent(key, k -> new ArrayList<Long>());
    }

    private static boolean hasAttachment(Map<String, Object> m, String type) {
        Object data = m.get("data");
        Object attachments = data instanceof Map ? ((Map<?, ?>) data).get("attachments") : null;
        return attachments instanceof List && ((List<?>) attachments).stream()
                .anyMatch(a -> a instanceof Map && type.equals(((Map<?, ?>) a).get("type")));
    }

    /** Pins the message for the whole group, or unpins it; only its owner and admins may. */
    private static Object pin(StandInServer server, Request r, boolean pin) throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> m = store.find("messages", r.pathId("id"));
        Map<String, Object> channel = store.get("channels", (Long) m.get("channel_id"));
        Map<String, Object> own = joined(store, r.user(), (Long) m.get("channel_id"));
        if ("member".equals(own.get("role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        Object old = channel.get("pinned_message_id");
        if (old != null && store.get("messages", (Long) old) != null) {
            store.get("messages", (Long) old).put("pinned", false);
            push(server, store.get("messages", (Long) old));
        }
        m.put("pinned", pin);
        m.put("pin_dismisser_ids", new ArrayList<Long>());
        channel.put("pinned_message_id", pin ? m.get("id") : null);
        channel.put("pinner_membership_id", pin ? own.get("id") : null);
        push(server, m);
        for (Map<String, Object> member : ChatRoutes.members(store, (Long) channel.get("id"))) {
            server.broker.push((Long) member.get("user_id"), "entity", "Channel", channel);
        }
        return Response.empty();
    }

    /** A member's spam report, or its withdrawal; a starter user may not report. */
    private static Object spam(StandInServer server, Request r, boolean report) throws StandInServer.HttpError {
        Map<String, Object> m = server.store.find("messages", r.pathId("id"));
        Map<String, Object> user = r.user();
        joined(server.store, user, (Long) m.get("channel_id"));
        if (report && Boolean.TRUE.equals(user.get("starter"))) {
            throw new StandInServer.HttpError(422, "reporter_starter_user");
        }
        List<Long> reporters = ids(m, "spam_reporter_ids");
        reporters.remove(user.get("id"));
        if (report) {
            reporters.add((Long) user.get("id"));
        }
        ProfileRoutes.action(server.store, "spams", m.get("id"), user.get("id"), report);
        push(server, m);
        return Response.empty();
    }

    /** Blocks the message and bans its author from the group for the given days (0: for ever). */
    private static Object block(StandInServer server, Request r) throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> m = store.find("messages", r.pathId("id"));
        Map<String, Object> channel = store.get("channels", (Long) m.get("channel_id"));
        Map<String, Object> own = joined(store, r.user(), (Long) m.get("channel_id"));
        Map<String, Object> author = author(store, m);
        String error = "member".equals(own.get("role")) ? null
                : Boolean.TRUE.equals(channel.get("is_deleted")) ? "channel_deleted"
                : Boolean.TRUE.equals(m.get("is_reviewed")) ? "message_reviewed"
                : "owner".equals(author.get("role")) ? "user_owner"
                : "admin".equals(author.get("role")) && !"owner".equals(own.get("role")) ? "user_admin"
                : !"no_ban".equals(author.get("ban_type")) && author.get("unban_at") == null ? "user_already_banned"
                : "";
        if (error == null) {
            throw new StandInServer.HttpError(403, "forbidden");
        } else if (!error.isEmpty()) {
            throw new StandInServer.HttpError(422, error);
        }
        int days = Integer.parseInt(r.query("duration"));
        author.put("ban_type", "admin_banned");
        author.put("banned_at", Json.now());
        author.put("unban_at", days == 0 ? null : Json.date(new Date(System.currentTimeMillis() + days * 86400000L)));
        author.put("banner_membership_id", own.get("id"));
        m.put("is_blocked", true);
        server.broker.push((Long) author.get("user_id"), "entity", "Membership", author);
        push(server, m);
        return Response.empty();
    }

    /** Saves a copy of the message, pointing at the original, in the user's personal channel. */
    private static Object bookmark(StandInServer server, Request r) throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> user = r.user();
        Map<String, Object> m = store.find("messages", r.pathId("id"));
        joined(store, user, (Long) m.get("channel_id"));
        Map<String, Object> personal = store.first("channels", c -> "_personal".equals(c.get("privacy"))
                && store.first("memberships", x -> x.get("channel_id").equals(c.get("id"))
                        && x.get("user_id").equals(user.get("id"))) != null);
        if (personal == null) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        Map<String, Object> copy = ChatRoutes.send(server, (Long) user.get("id"), (Long) personal.get("id"),
                Store.row("uuid", UUID.randomUUID().toString(), "data", m.get("data")));
        forwarded(server, copy, (Long) m.get("id"), (Long) user.get("id"));
        ProfileRoutes.action(store, "bookmarks", m.get("id"), user.get("id"), true);
        return Response.empty();
    }

    /** The channel's messages with the term and any of the filters' attachments, newest or most liked first, paged. */
    private static Object search(Store store, Request r) throws StandInServer.HttpError {
        long channelId = r.pathId("id");
        long reader = (Long) r.user().get("id");
        joined(store, r.user(), channelId);
        String term = r.query("term") == null ? "" : r.query("term").toLowerCase(Locale.ROOT);
        List<String> filters = r.queryAll("filters[]");
        List<Map<String, Object>> found = store.where("messages", m -> m.get("channel_id").equals(channelId)
                && !Boolean.TRUE.equals(m.get("is_deleted")) && text(m).toLowerCase(Locale.ROOT).contains(term)
                && (filters.isEmpty() || filters.stream().anyMatch(f -> matches(m, f))));
        Comparator<Map<String, Object>> order = "likes_count".equals(r.query("order_by"))
                ? Comparator.comparingInt(m -> ((List<?>) m.getOrDefault("liker_ids", List.of())).size())
                : Comparator.comparingLong(m -> ((Number) m.get("serial")).longValue());
        found.sort(order.reversed());
        return ProfileRoutes.page(found, r).stream().map(m -> message(store, m, reader)).collect(Collectors.toList());
    }

    private static String text(Map<String, Object> m) {
        Object data = m.get("data");
        Object text = data instanceof Map ? ((Map<?, ?>) data).get("text") : null;
        return text == null ? "" : text.toString();
    }

    /** Whether the message has what the search filter asks for ("link" is a link preview or a URL in the text). */
    private static boolean matches(Map<String, Object> m, String filter) {
        switch (filter) {
            case "link":
                return hasAttachment(m, "link_preview") || text(m).matches("(?s).*https?://.*");
            case "article": case "contact": case "group": case "image": case "video":
                return hasAttachment(m, filter);
            default:
                return false;
        }
    }

    /** The uploaded GIFs whose name holds the query, as Giphy's "data" list; the key must be given. */
    private static Object gifs(Store store, Request r, String query) throws StandInServer.HttpError {
        // Any non-empty api_key passes here, whereas Giphy rejects a key it does not recognise.
        if (r.query("api_key") == null || r.query("api_key").isEmpty()) {
            throw new StandInServer.HttpError(401, "unauthorized");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        // Matching is a plain substring test on the uploaded file's name rather than Giphy's
        // search, and the limit, offset and rating parameters that Giphy takes are ignored, so
        // every match comes back in one answer.
        for (Map<String, Object> file : images(store, query.toLowerCase(Locale.ROOT))) {
            if (!String.valueOf(file.get("key")).endsWith(".gif")) {
                continue;
            }
            Map<String, Object> url = Store.row("url", file.get("url"));
            data.add(Store.row("images", Store.row("original", Store.row("url", file.get("url"),
                    "size", file.get("size"), "width", file.get("width"), "height", file.get("height")),
                    "fixed_height_small", url, "fixed_height_small_still", url, "fixed_width_small_still", url)));
        }
        // Giphy's answer also carries pagination and meta objects next to data; this stub returns
        // data alone.
        return Store.row("data", data);
    }

    /** The uploaded images whose name holds the query, as Bing's "value" list, from offset, count at most. */
    private static Object bing(Store store, Request r) throws StandInServer.HttpError {
        // Only the header's presence is checked, so any value passes, whereas Bing rejects a
        // missing or invalid subscription key.
        if (r.header("Ocp-Apim-Subscription-Key") == null) {
            throw new StandInServer.HttpError(401, "unauthorized");
        }
        // Bing searches images from the web; this stub lists only uploaded image files whose name
        // holds q, and each result carries just contentUrl and thumbnailUrl, both set to the full
        // file URL rather than a separate thumbnail.
        List<Map<String, Object>> value = images(store, r.query("q").toLowerCase(Locale.ROOT)).stream()
                .map(f -> Store.row("contentUrl", f.get("url"), "thumbnailUrl", f.get("url")))
                .collect(Collectors.toList());
        // Bing treats offset and count as optional; here a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int offset = Integer.parseInt(r.query("offset"));
        int count = Integer.parseInt(r.query("count"));
        // The bounds are clamped to the list size, so with 8 matches, offset 5 and count 10 give
        // subList(5, 8), three items, and an offset past the end gives an empty list; the answer
        // holds only value, without Bing's other fields such as totalEstimatedMatches.
        return Store.row("value", value.subList(Math.min(offset, value.size()), Math.min(offset + count, value.size())));
    }

    private static List<Map<String, Object>> images(Store store, String query) {
        return store.where("files", f -> String.valueOf(f.get("content_type")).startsWith("image/")
                && String.valueOf(f.get("name")).toLowerCase(Locale.ROOT).contains(query));
    }
}
