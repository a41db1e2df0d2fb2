// Part of the stand-in server (see StandInServer): the rows of users, devices, channels, memberships and messages,
// with the snake_case keys the app's entities read, made the way the real server makes them. A row that shows
// another row (a message's user, a direct channel's users) holds that same map, so it goes out as it is now.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Rows {
    /** The app's posts channel and comments group: res strings posts_group_id and comments_group_id. */
    public static final long POSTS_GROUP_ID = 1;
    public static final long COMMENTS_GROUP_ID = 2;

    private Rows() {
    }

    /**
     * A new user with a phone number (digits with the country code, e.g. "996700123456") and/or an e-mail address,
     * with its saved-messages channel and its memberships of the posts channel and the comments group.
     */
    public static Map<String, Object> user(Store store, String firstName, String lastName, String phone, String email) {
        appChannels(store);
        Map<String, Object> user = store.insert("users", Store.row("first_name", firstName, "last_name", lastName,
                "phone", phone, "email", email, "description", null, "avatar", null, "avatar_thumb", null,
                "app_role", "member", "status", "active", "is_deleted", false, "verified", false, "online", false,
                "created_at", Json.now()));
        user.put("deeplink_path", "u/" + Long.toString((Long) user.get("id"), 36));
        long id = (Long) user.get("id");
        membership(store, id, (Long) channel(store, "Group", "", "_personal").get("id"), "owner");
        membership(store, id, POSTS_GROUP_ID, "member");
        membership(store, id, COMMENTS_GROUP_ID, "member");
        return user;
    }

    /** Gives the user an app role as AppSession reads it: "owner", "admin" or "member". */
    public static Map<String, Object> appRole(Store store, long userId, String role) {
        Map<String, Object> user = store.get("users", userId);
        user.put("app_role", role);
        return user;
    }

    public static Map<String, Object> userByPhone(Store store, String phone) {
        return store.first("users", u -> phone.equals(u.get("phone")));
    }

    public static Map<String, Object> userByEmail(Store store, String email) {
        return store.first("users", u -> email.equalsIgnoreCase(String.valueOf(u.get("email"))));
    }

    /** A signed-in device of the user, with a fresh access token; info is the "device" map the app sends. */
    public static Map<String, Object> device(Store store, long userId, Map<String, Object> info) {
        Map<String, Object> device = Store.row("user_id", userId, "access_token", UUID.randomUUID().toString(),
                "logged_in", true, "created_at", Json.now(), "updated_at", Json.now());
        if (info != null) {
            for (String key : List.of("uid", "platform", "model", "os_version", "app_version", "user_agent")) {
                device.put(key, info.get(key));
            }
        }
        return store.insert("devices", device);
    }

    /** A group channel owned by the user; privacy as Privacy's raw values ("_public", "_private"…). */
    public static Map<String, Object> group(Store store, long ownerId, String title, String privacy) {
        appChannels(store);
        Map<String, Object> group = channel(store, "Group", title, privacy);
        membership(store, ownerId, (Long) group.get("id"), "owner");
        return group;
    }

    /** The direct channel of two users, made with both memberships when they have none yet. */
    public static Map<String, Object> direct(Store store, long userId, long otherId) {
        Map<String, Object> user = store.get("users", userId);
        Map<String, Object> other = store.get("users", otherId);
        Map<String, Object> direct = store.first("channels", c -> "Direct".equals(c.get("type"))
                && (c.get("user1") == user && c.get("user2") == other || c.get("user1") == other && c.get("user2") == user));
        if (direct == null) {
            appChannels(store);
            direct = store.insert("channels", Store.row("type", "Direct", "user1", user, "user2", other,
                    "is_deleted", false, "created_at", Json.now(), "last_serial", 0L, "last_counted_serial", 0L));
            membership(store, userId, (Long) direct.get("id"), "member");
            membership(store, otherId, (Long) direct.get("id"), "member");
        }
        return direct;
    }

    /** The user's membership of the channel, joined now: it reads from the channel's next message on. */
    public static Map<String, Object> membership(Store store, long userId, long channelId, String role) {
        Map<String, Object> channel = store.get("channels", channelId);
        Long lastSerial = (Long) channel.get("last_serial");
        Map<String, Object> membership = store.insert("memberships", Store.row("user_id", userId,
                "channel_id", channelId, "role", role, "joined_at", Json.now(),
                "first_serial", lastSerial == 0 ? null : lastSerial + 1, "last_serial", null,
                "last_read_serial", lastSerial, "last_read_counted_serial", channel.get("last_counted_serial"),
                "reply_serials", new ArrayList<Long>(), "hashtags", new ArrayList<String>(), "muted", false,
                "pinned", false, "hidden", false, "ignored", false, "ban_type", "no_ban", "open", false));
        if (channel.get("members_count") != null) {
            channel.put("members_count", store.where("memberships", m -> m.get("channel_id").equals(channelId)
                    && List.of("owner", "admin", "member").contains(m.get("role"))).size());
        }
        return membership;
    }

    public static Map<String, Object> membershipOf(Store store, long userId, long channelId) {
        return store.first("memberships", m -> m.get("user_id").equals(userId) && m.get("channel_id").equals(channelId));
    }

    /** A user's text message in the channel, with the channel's next serial and counted_serial. */
    public static Map<String, Object> message(Store store, long channelId, long userId, String uuid, String text) {
        Map<String, Object> data = Store.row("text", text, "attachments", new ArrayList<>(), "tags", new ArrayList<>());
        return message(store, channelId, "UserMessage", store.get("users", userId), uuid, data);
    }

    /** A message of a type ("UserMessage" or "EventMessage") with its data; only user messages are counted. */
    public static synchronized Map<String, Object> message(Store store, long channelId, String type,
            Map<String, Object> user, String uuid, Map<String, Object> data) {
        Map<String, Object> channel = store.get("channels", channelId);
        long serial = (Long) channel.get("last_serial") + 1;
        long counted = (Long) channel.get("last_counted_serial") + ("UserMessage".equals(type) ? 1 : 0);
        channel.put("last_serial", serial);
        channel.put("last_counted_serial", counted);
        for (Map<String, Object> m : store.where("memberships", m -> m.get("channel_id").equals(channelId))) {
            if (m.get("first_serial") == null) {
                m.put("first_serial", serial);
            }
        }
        String now = Json.now();
        return store.insert("messages", Store.row("type", type, "uuid", uuid == null ? UUID.randomUUID().toString() : uuid,
                "channel_id", channelId, "serial", serial, "counted_serial", counted, "is_deleted", false,
                "user", user, "data", data, "created_at", now, "updated_at", now));
    }

    /** What GET user/sync_data answers: the user, its memberships, their channels and their last messages. */
    public static Map<String, Object> syncData(Store store, long userId) {
        List<Map<String, Object>> memberships = store.where("memberships", m -> m.get("user_id").equals(userId));
        List<Map<String, Object>> channels = new ArrayList<>();
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, Object> membership : memberships) {
            Object channelId = membership.get("channel_id");
            channels.add(store.get("channels", (Long) channelId));
            List<Map<String, Object>> channelMessages = store.where("messages", m -> m.get("channel_id").equals(channelId));
            channelMessages.sort(Comparator.comparing(m -> (Long) m.get("serial")));
            for (Map<String, Object> m : channelMessages.subList(Math.max(0, channelMessages.size() - 20), channelMessages.size())) {
                messages.add(ChatRoutes.message(store, m, userId));
            }
        }
        return Store.row("user", store.get("users", userId), "memberships", memberships, "channels", channels,
                "messages", messages);
    }

    private static Map<String, Object> channel(Store store, String type, String title, String privacy) {
        Map<String, Object> channel = store.insert("channels", Store.row("type", type, "title", title,
                "description", null, "privacy", privacy, "read_only", false, "members_count", 0, "picture", null,
                "picture_thumb", null, "searchable", "_public".equals(privacy), "age_restricted", false,
                "hashtags", new ArrayList<String>(), "is_deleted", false, "created_at", Json.now(),
                "last_serial", 0L, "last_counted_serial", 0L));
        channel.put("deeplink_path", "g/" + Long.toString((Long) channel.get("id"), 36));
        return channel;
    }

    /** The app's posts channel and comments group, made first so that they get their ids. */
    private static synchronized void appChannels(Store store) {
        if (store.get("channels", POSTS_GROUP_ID) == null) {
            channel(store, "Group", "Posts", "_posts").put("read_only", true);
            channel(store, "Group", "Comments", "_comments");
        }
    }
}
