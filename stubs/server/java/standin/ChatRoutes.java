// Part of the stand-in server (see StandInServer): the calls of the chat jobs. A message is a Rows.message row plus
// user_id, replied_message_id and liker_ids; message() renders it for one reader. After a change the server pushes
// the rows to the members they concern, as the real one does.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ChatRoutes {
    static final List<String> JOINED = List.of("owner", "admin", "member");
    /** The chat each device has open (group-subscribe), by device id. */
    private static final Map<Long, Long> OPEN = new ConcurrentHashMap<>();

    private ChatRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("GET", "api/app/groups/defined", r -> {
            r.user();
            return store.where("channels", c -> Boolean.TRUE.equals(c.get("defined")) && !isDeleted(c));
        });
        server.route("GET", "api/admin/users", r -> {
            Object viewer = r.user().get("id");
            boolean defined = Boolean.parseBoolean(r.query("defined"));
            // Everyone asks for the recommended (defined) users, other than himself; the whole list is the admins'.
            if (!defined) {
                AdminRoutes.admin(r);
            }
            return ProfileRoutes.page(store.where("users", u -> !Boolean.TRUE.equals(u.get("unregistered"))
                    && !isDeleted(u)
                    && (!defined || Boolean.TRUE.equals(u.get("defined")) && !viewer.equals(u.get("id")))), r);
        });
        server.route("GET", "api/channels/{id}", r -> {
            r.user();
            return store.find("channels", r.pathId("id"));
        });
        server.route("GET", "api/channels/{id}/messages", r -> {
            long viewer = (Long) r.user().get("id");
            List<Map<String, Object>> all = messages(store, r.pathId("id"));
            String key = r.query("serial_type") == null ? "counted_serial" : r.query("serial_type");
            long last = all.isEmpty() ? 0 : serial(all.get(all.size() - 1), key);
            Long from = r.queryLong("from");
            Long to = r.queryLong("to");
            // Negative bounds count from the end: from=-20&to=-1 are the last 20.
            long lo = from == null ? Long.MIN_VALUE : from < 0 ? last + from + 1 : from;
            long hi = to == null ? Long.MAX_VALUE : to < 0 ? last + to + 1 : to;
            // A member's messages (by user, or by membership in an anonymous group); blocked_for_review asks for
            // those blocked for an admin's review of a banned member. limit keeps the newest.
            Long userId = r.queryLong("user_id");
            Long membershipId = r.queryLong("membership_id");
            Object author = membershipId == null ? userId : store.find("memberships", membershipId).get("user_id");
            boolean blocked = Boolean.parseBoolean(r.query("blocked_for_review"));
            List<Map<String, Object>> found = all.stream().filter(m -> serial(m, key) >= lo && serial(m, key) <= hi
                    && (author == null || author.equals(MediaRoutes.authorId(m)))
                    && (!blocked || Boolean.TRUE.equals(m.get("is_blocked")))).collect(Collectors.toList());
            Long limit = r.queryLong("limit");
            return found.subList(limit == null ? 0 : Math.max(0, found.size() - limit.intValue()), found.size())
                    .stream().map(m -> message(store, m, viewer)).collect(Collectors.toList());
        });
        server.route("GET", "api/channels/{id}/messages/context", r -> {
            long viewer = (Long) r.user().get("id");
            List<Map<String, Object>> all = messages(store, r.pathId("id"));
            long target = r.queryLong("message_serial");
            int at = 0;
            while (at < all.size() && serial(all.get(at), "serial") < target) {
                at++;
            }
            int before = Integer.parseInt(r.query("messages_before_count"));
            int after = Integer.parseInt(r.query("messages_after_count"));
            return all.subList(Math.max(0, at - before), Math.min(all.size(), at + after + 1)).stream()
                    .map(m -> message(store, m, viewer)).collect(Collectors.toList());
        });
        server.route("POST", "api/channels/{id}/messages", r -> {
            send(server, (Long) r.user().get("id"), r.pathId("id"), r.json());
            return Response.empty();
        });
        server.route("PUT", "api/messages/{id}", r -> {
            Map<String, Object> m = store.find("messages", r.pathId("id"));
            if (!m.get("user_id").equals(r.user().get("id"))) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            Map<String, Object> body = r.json();
            m.put("data", body.get("data"));
            if (body.containsKey("replied_message_id")) {
                m.put("replied_message_id", number(body.get("replied_message_id")));
            }
            m.put("edited_at", Json.now());
            m.put("updated_at", Json.now());
            pushMessage(server, m);
            return Response.empty();
        });
        server.route("POST", "api/messages/{id}/like", r -> like(server, r, true));
        server.route("DELETE", "api/messages/{id}/like", r -> like(server, r, false));
        server.route("POST", "api/groups/{id}/memberships", r -> join(server, r));
        server.route("POST", "api/directs", r -> direct(server, r.user(), r.queryLong("user_id")));

        server.broker.on("message-send", (device, data) -> {
            Map<String, Object> params = map(data);
            try {
                send(server, (Long) device.get("user_id"), number(params.get("channel_id")), params);
            } catch (StandInServer.HttpError e) {
                server.broker.push((Long) device.get("user_id"), "error", "message_error",
                        Store.row("uuid", params.get("uuid"), "errors", ((Map<?, ?>) e.body).get("errors")));
            }
        });
        server.broker.on("user-typing-changed", (device, data) -> {
            Map<String, Object> typing = map(data);
            Long channelId = number(typing.get("channel_id"));
            // The client sends "typing"; the server's event names it "is_typing".
            Map<String, Object> event = Store.row("channel_id", channelId, "membership_id",
                    number(typing.get("membership_id")), "name", typing.get("name"), "is_typing", typing.get("typing"));
            for (Map<String, Object> m : members(store, channelId)) {
                if (!m.get("user_id").equals(device.get("user_id"))) {
                    server.broker.push((Long) m.get("user_id"), "type", "user_typing_changed", event);
                }
            }
        });
        server.broker.on("group-subscribe", (device, data) -> {
            Long channelId = number(map(map(data).get("membership")).get("channel_id"));
            OPEN.put((Long) device.get("id"), channelId);
            presence(server, channelId);
        });
        server.broker.on("group-unsubscribe", (device, data) -> {
            Long channelId = number(map(map(data).get("membership")).get("channel_id"));
            OPEN.remove((Long) device.get("id"), channelId);
            presence(server, channelId);
        });
        server.broker.on("memberships-changed", (device, data) -> {
            for (Object item : (List<?>) data) {
                Map<String, Object> changed = map(item);
                Map<String, Object> m = store.get("memberships", number(changed.get("id")));
                if (m != null && m.get("user_id").equals(device.get("user_id"))) {
                    for (String key : List.of("last_read_serial", "last_read_counted_serial", "reply_serials")) {
                        m.put(key, changed.get(key) instanceof Double ? number(changed.get(key)) : changed.get(key));
                    }
                }
            }
        });
    }

    /**
     * Stores a message of the user in the channel, from the params the app sends (uuid, data, replied_message_id),
     * and pushes it to the channel's members. Answers 403 when the user may not write there.
     */
    public static Map<String, Object> send(StandInServer server, long userId, long channelId,
            Map<String, Object> params) throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> channel = store.find("channels", channelId);
        Map<String, Object> own = store.first("memberships", m -> m.get("channel_id").equals(channelId)
                && m.get("user_id").equals(userId));
        // A post's comments group has no join: the app opens it without a membership, and a comment makes one.
        if (own == null && "_post".equals(channel.get("privacy"))) {
            own = Rows.membership(store, userId, channelId, "member");
        }
        if (own == null || !JOINED.contains(own.get("role")) || !"no_ban".equals(own.getOrDefault("ban_type", "no_ban"))
                || isDeleted(channel) || Boolean.TRUE.equals(channel.get("read_only")) && "member".equals(own.get("role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        // A user given a "messages_limit" (e.g. a new account) may write no more than that many messages.
        Object limit = store.get("users", userId).get("messages_limit");
        if (limit != null && store.where("messages", x -> Long.valueOf(userId).equals(x.get("user_id"))).size()
                >= ((Number) limit).intValue()) {
            throw new StandInServer.HttpError(422, "user_messages_limit_exceeded");
        }
        if (params.get("uuid") != null && store.first("messages", x -> params.get("uuid").equals(x.get("uuid"))) != null) {
            throw new StandInServer.HttpError(422, "unique_uuid_violation");
        }
        Map<String, Object> m = Rows.message(store, channelId, "UserMessage", store.get("users", userId),
                (String) params.get("uuid"), map(params.get("data")));
        m.put("user_id", userId);
        m.put("replied_message_id", number(params.get("replied_message_id")));
        m.put("liker_ids", new ArrayList<Long>());
        if ("_anonymous".equals(channel.get("privacy"))) {
            m.put("membership", Store.row("id", own.get("id"), "username", own.get("username"), "role", own.get("role")));
        }
        own.put("last_read_serial", m.get("serial"));
        own.put("last_read_counted_serial", m.get("counted_serial"));
        pushMessage(server, m);
        return m;
    }

    /** Pushes the message, as each reader sees it, to the joined members of its channel. */
    public static void pushMessage(StandInServer server, Map<String, Object> m) {
        for (Map<String, Object> member : members(server.store, (Long) m.get("channel_id"))) {
            long reader = (Long) member.get("user_id");
            server.broker.push(reader, "entity", "Message", message(server.store, m, reader));
        }
    }

    /** The message as the reader sees it: with its author (none in anonymous groups), the reply, and "liked". */
    public static Map<String, Object> message(Store store, Map<String, Object> row, long readerId) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        List<?> likers = (List<?>) m.remove("liker_ids");
        if (likers != null) {
            m.put("liked", likers.contains(readerId));
            m.put("likes_count", likers.size());
        }
        MediaRoutes.forReader(m, readerId);
        if (m.containsKey("membership")) {
            m.remove("user");
        }
        Long reply = (Long) m.get("replied_message_id");
        if (reply != null && store.get("messages", reply) != null) {
            Map<String, Object> replied = message(store, store.get("messages", reply), readerId);
            replied.remove("replied_message_data");
            m.put("replied_message_data", replied);
        }
        return m;
    }

    /** The channel as the user reads it: the row itself (a direct chat holds user1 and user2; the app shows the other). */
    public static Map<String, Object> channel(Store store, Map<String, Object> row, long viewerId) {
        return row;
    }

    /** The joined memberships of the channel. */
    static List<Map<String, Object>> members(Store store, Long channelId) {
        return store.where("memberships", m -> m.get("channel_id").equals(channelId) && JOINED.contains(m.get("role")));
    }

    private static List<Map<String, Object>> messages(Store store, long channelId) {
        List<Map<String, Object>> all = store.where("messages", m -> m.get("channel_id").equals(channelId));
        all.sort(Comparator.comparingLong(m -> serial(m, "serial")));
        return all;
    }

    private static Object like(StandInServer server, Request r, boolean like) throws StandInServer.HttpError {
        Map<String, Object> m = server.store.find("messages", r.pathId("id"));
        Long userId = (Long) r.user().get("id");
        @SuppressWarnings("unchecked")
        List<Long> likers = (List<Long>) m.get("liker_ids");
        likers.remove(userId);
        if (like) {
            likers.add(userId);
        }
        ProfileRoutes.action(server.store, "likes", m.get("id"), userId, like);
        pushMessage(server, m);
        return Response.empty();
    }

    /** Joins a public or anonymous group, or asks to join a private one; the member gets his rows pushed. */
    private static Object join(StandInServer server, Request r) throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> user = r.user();
        Map<String, Object> channel = store.find("channels", r.pathId("id"));
        String username = r.query("username");
        if ("_anonymous".equals(channel.get("privacy")) && (username == null || username.isBlank())) {
            throw new StandInServer.HttpError(422, "username_is_required");
        }
        Object country = channel.get("location") == null ? null : map(channel.get("location")).get("country_code");
        if (country != null && user.get("iso_code") != null && !country.equals(user.get("iso_code"))) {
            throw new StandInServer.HttpError(422, "channel_is_for_different_country");
        }
        Map<String, Object> m = store.first("memberships", x -> x.get("channel_id").equals(channel.get("id"))
                && x.get("user_id").equals(user.get("id")));
        String role = "_private".equals(channel.get("privacy")) ? "pending" : "member";
        if (m == null) {
            m = Rows.membership(store, (Long) user.get("id"), (Long) channel.get("id"), role);
        } else if (!JOINED.contains(m.get("role"))) {
            m.put("role", role);
            m.put("joined_at", Json.now());
            m.put("last_read_serial", channel.get("last_serial"));
            m.put("last_read_counted_serial", channel.get("last_counted_serial"));
        }
        m.put("username", username);
        channel.put("members_count", members(store, (Long) channel.get("id")).size());
        server.broker.push((Long) user.get("id"), "entity", "Channel", channel);
        server.broker.push((Long) user.get("id"), "entity", "Membership", m);
        return m;
    }

    /** The direct chat of the two users, made with a membership for each when there is none yet. */
    private static Object direct(StandInServer server, Map<String, Object> user, Long otherId)
            throws StandInServer.HttpError {
        Store store = server.store;
        Map<String, Object> other = store.find("users", otherId == null ? 0 : otherId);
        Long userId = (Long) user.get("id");
        boolean exists = store.first("channels", c -> "Direct".equals(c.get("type"))
                && List.of(c.get("user1"), c.get("user2")).containsAll(List.of(user, other))) != null;
        Object privacy = other.getOrDefault("contactable_user_property", "no_limit");
        if (!exists && ("existing_contact".equals(privacy)
                || "non_starter".equals(privacy) && Boolean.TRUE.equals(user.get("starter")))) {
            throw new StandInServer.HttpError(422, "initiator_cannot_start_chat");
        }
        Map<String, Object> channel = Rows.direct(store, userId, otherId);
        Map<String, Object> own = null;
        for (Long id : List.of(userId, otherId)) {
            Map<String, Object> m = Rows.membershipOf(store, id, (Long) channel.get("id"));
            m.put("role", "member");
            server.broker.push(id, "entity", "Channel", channel);
            server.broker.push(id, "entity", "Membership", m);
            if (id.equals(userId)) {
                own = m;
            }
        }
        return Store.row("channel", channel, "membership", own);
    }

    /** Tells the devices that have the chat open how many of its members are online, or if the other user is. */
    private static void presence(StandInServer server, Long channelId) {
        Store store = server.store;
        List<Map<String, Object>> members = members(store, channelId);
        long online = members.stream().filter(m -> isOnline(server, (Long) m.get("user_id"))).count();
        for (Map.Entry<Long, Long> open : OPEN.entrySet()) {
            Map<String, Object> device = store.get("devices", open.getKey());
            if (!open.getValue().equals(channelId) || device == null) {
                continue;
            }
            Map<String, Object> event = Store.row("channel_id", channelId, "online_members_count", online);
            for (Map<String, Object> m : members) {
                if (!m.get("user_id").equals(device.get("user_id"))) {
                    event.put("user_id", m.get("user_id"));
                    event.put("online", isOnline(server, (Long) m.get("user_id")));
                }
            }
            server.broker.push((Long) device.get("user_id"), "type", "group_presence_changed", event);
        }
    }

    private static boolean isOnline(StandInServer server, long userId) {
        return server.store.first("devices", d -> d.get("user_id").equals(userId)
                && server.broker.isConnected((Long) d.get("id"))) != null;
    }

    private static boolean isDeleted(Map<String, Object> row) {
        return Boolean.TRUE.equals(row.get("is_deleted"));
    }

    private static long serial(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).longValue();
    }

    private static Long number(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }
}
