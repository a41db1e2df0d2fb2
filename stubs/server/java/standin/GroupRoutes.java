// Part of the stand-in server (see StandInServer): the calls of the group jobs. A group is a "channels" row of type
// Group; each user's place in it is a "memberships" row (user_id, channel_id, role, ban_type…). After a change the
// server pushes the changed rows to the users they concern, as the real one does.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

final class GroupRoutes {
    private static final List<String> PROFANE = List.of("fuck", "shit", "bitch");
    private static final List<String> JOINED = List.of("owner", "admin", "member");
    private static final int DESCRIPTION_MAX = 500;
    /** The places that the location search knows: id, name, country code, region, latitude, longitude. */
    private static final Object[][] PLACES = {
        {"bishkek", "Bishkek", "KG", "Chuy Region, Kyrgyzstan", 42.8746, 74.5698},
        {"osh", "Osh", "KG", "Osh Region, Kyrgyzstan", 40.5283, 72.7985},
        {"almaty", "Almaty", "KZ", "Kazakhstan", 43.2220, 76.8512},
    };
    /** Where the server's look-up of an address places its callers, all on this machine: a place id of PLACES. */
    static String here = "bishkek";

    private GroupRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("POST", "api/groups/validate", r -> {
            checkTitle(store, r.user(), (String) r.json().get("title"), -1);
            return Response.empty();
        });
        server.route("POST", "api/groups", r -> create(r));
        server.route("PUT", "api/groups/{id}", r -> update(r));
        server.route("DELETE", "api/groups/{id}", r -> {
            Map<String, Object> channel = group(r, "owner");
            channel.put("is_deleted", true);
            pushChannel(server, channel);
            return Response.empty();
        });
        server.route("POST", "api/groups/{id}/report", r -> {
            Map<String, Object> user = r.user();
            store.find("channels", r.pathId("id"));
            store.insert("group_reports", Store.row("channel_id", r.pathId("id"), "user_id", user.get("id"),
                    "reason", r.query("reason"), "created_at", Json.now()));
            AdminRoutes.countReports(server);
            return Response.empty();
        });
        server.route("GET", "api/groups/locations", r -> {
            String input = r.query("input").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> names = new ArrayList<>();
            for (Object[] place : PLACES) {
                if (((String) place[1]).toLowerCase(Locale.ROOT).startsWith(input)) {
                    names.add(Store.row("place_id", place[0], "main_text", place[1], "secondary_text", place[3]));
                }
            }
            return names;
        });
        server.route("GET", "api/groups/place_details", r -> details(r.query("place_id")));
        server.route("GET", "api/place", r -> details(here));

        server.route("GET", "api/groups/{id}/memberships", r -> ProfileRoutes.page(members(store, visible(r),
                m -> JOINED.contains(m.get("role")) && "no_ban".equals(m.get("ban_type"))), r));
        server.route("GET", "api/groups/{id}/memberships/search", r -> {
            String term = r.query("term").toLowerCase(Locale.ROOT);
            return ProfileRoutes.page(members(store, visible(r), m -> JOINED.contains(m.get("role"))
                    && displayName(store, m).toLowerCase(Locale.ROOT).contains(term)), r);
        });
        server.route("GET", "api/groups/{id}/memberships/pending", r -> {
            Map<String, Object> channel = group(r, "admin");
            List<Map<String, Object>> requests = new ArrayList<>();
            for (Map<String, Object> m : store.where("memberships",
                    m -> channel.get("id").equals(m.get("channel_id")) && "pending".equals(m.get("role")))) {
                requests.add(Store.row("id", m.get("id"), "user", store.get("users", (Long) m.get("user_id")),
                        "requested_at", m.get("joined_at")));
            }
            return requests;
        });
        server.route("GET", "api/groups/{id}/memberships/banned", r -> {
            Map<String, Object> channel = group(r, "admin");
            List<Map<String, Object>> banned = members(store, channel, m -> !"no_ban".equals(m.get("ban_type")));
            for (Map<String, Object> member : banned) {
                Map<String, Object> m = store.get("memberships", (Long) member.get("id"));
                member.put("banner_membership", member(store, (Long) m.get("banner_membership_id")));
                member.put("unbanner_membership", member(store, (Long) m.get("unbanner_membership_id")));
            }
            return ProfileRoutes.page(banned, r);
        });

        server.route("DELETE", "api/memberships/{id}", r -> {
            Map<String, Object> m = store.find("memberships", r.pathId("id"));
            if (!m.get("user_id").equals(r.user().get("id"))) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            setRole(server, m, "no_role");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}", r -> {
            Map<String, Object> m = store.find("memberships", r.pathId("id"));
            if (!m.get("user_id").equals(r.user().get("id"))) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            for (String key : List.of("muted", "pinned", "hidden", "ignored")) {
                if (r.query(key) != null) {
                    m.put(key, Boolean.parseBoolean(r.query(key)));
                }
            }
            if (r.query("username") != null) {
                m.put("username", r.query("username"));
            }
            server.broker.push((Long) m.get("user_id"), "entity", "Membership", m);
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/adminize", r -> {
            Map<String, Object> m = managed(r, "owner");
            setRole(server, m, "admin");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/memberize", r -> {
            Map<String, Object> m = store.find("memberships", r.pathId("id"));
            // An admin drops his own rights; the owner takes anyone's.
            if (!m.get("user_id").equals(r.user().get("id"))) {
                m = managed(r, "owner");
            }
            setRole(server, m, "member");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/accept", r -> {
            setRole(server, pending(r), "member");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/reject", r -> {
            setRole(server, pending(r), "no_role");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/ban", r -> {
            Map<String, Object> m = managed(r, "admin");
            int days = Integer.parseInt(r.query("duration"));
            m.put("ban_type", "admin_banned");
            m.put("banned_at", Json.now());
            m.put("unban_at", days == 0 ? null : Json.date(new Date(System.currentTimeMillis() + days * 86400000L)));
            m.put("banner_membership_id", own(store, r.user(), store.get("channels", (Long) m.get("channel_id"))).get("id"));
            banChanged(r, m, "user_banned");
            return Response.empty();
        });
        server.route("PUT", "api/memberships/{id}/unban", r -> {
            Map<String, Object> m = managed(r, "admin");
            m.put("ban_type", "no_ban");
            m.put("unban_at", null);
            m.put("unbanner_membership_id", own(store, r.user(), store.get("channels", (Long) m.get("channel_id"))).get("id"));
            banChanged(r, m, "user_unbanned");
            return Response.empty();
        });
    }

    private static Object create(Request r) throws Exception {
        Store store = r.server.store;
        Map<String, Object> user = r.user();
        Map<String, Object> body = r.json();
        String title = (String) body.get("title");
        String privacy = (String) body.get("privacy");
        checkTitle(store, user, title, -1);
        if (title == null && "_mandatory".equals(privacy)) {
            // The app's mandatory group is made without a title: it bears the app's name.
            title = (String) AdminRoutes.app(store).get("app_name");
        }
        Map<String, Object> channel = Rows.group(store, (Long) user.get("id"), title, privacy);
        channel.put("read_only", "owner".equals(user.get("app_role")) && Boolean.TRUE.equals(body.get("read_only")));
        for (String key : List.of("searchable", "age_restricted", "local", "location")) {
            channel.put(key, body.get(key));
        }
        Map<String, Object> m = Rows.membershipOf(store, (Long) user.get("id"), (Long) channel.get("id"));
        if ("_anonymous".equals(privacy)) {
            m.put("username", body.get("owner_username"));
        }
        setRole(r.server, m, "owner");
        post(r, channel, Store.row("name", "channel_created"));
        return Store.row("membership", m, "channel", channel);
    }

    /** The place of PLACES as the app's LocationDetails reads it, or a 404 answer. */
    private static Map<String, Object> details(String placeId) throws StandInServer.HttpError {
        for (Object[] place : PLACES) {
            if (place[0].equals(placeId)) {
                return Store.row("name", place[1], "country_code", place[2], "latitude", place[4], "longitude", place[5]);
            }
        }
        throw new StandInServer.HttpError(404, "not_found");
    }

    /** The country of the callers' place, by its English name. */
    static String country() throws StandInServer.HttpError {
        return new Locale("", (String) details(here).get("country_code")).getDisplayCountry(Locale.ENGLISH);
    }

    private static Object update(Request r) throws Exception {
        Store store = r.server.store;
        Map<String, Object> channel = group(r, "owner");
        Map<String, Object> changes = r.json();
        for (String key : List.of("picture", "picture_thumb")) {
            if (r.query(key) != null) {
                changes.put(key, r.query(key));
            }
        }
        Object title = changes.get("title");
        if (title != null && !title.equals(channel.get("title"))) {
            checkTitle(store, r.user(), (String) title, (Long) channel.get("id"));
        }
        Object description = changes.get("description");
        if (description != null && ((String) description).length() > DESCRIPTION_MAX) {
            throw new StandInServer.HttpError(422, StandInServer.error("description_too_long"));
        }
        for (String key : List.of("title", "description", "picture", "picture_thumb", "privacy", "searchable",
                "age_restricted", "local", "location")) {
            if (changes.containsKey(key)) {
                Object value = changes.get(key);
                channel.put(key, "".equals(value) && key.startsWith("picture") ? null : value);
            }
        }
        pushChannel(r.server, channel);
        return Response.empty();
    }

    /**
     * Answers 422 with every key that the title of a new group (exceptId -1) or of the group exceptId breaks; a
     * blocked user may make no group.
     */
    private static void checkTitle(Store store, Map<String, Object> user, String title, long exceptId)
            throws StandInServer.HttpError {
        List<String> errors = new ArrayList<>();
        if (exceptId == -1 && !"active".equals(user.get("status"))) {
            errors.add("owner_not_allowed_to_create_group");
        }
        String lower = title == null ? "" : title.toLowerCase(Locale.ROOT);
        if (title != null && store.first("channels", c -> "Group".equals(c.get("type")) && !Boolean.TRUE.equals(c.get("is_deleted"))
                && ((Number) c.get("id")).longValue() != exceptId && lower.equalsIgnoreCase((String) c.get("title"))) != null) {
            errors.add("title_has_already_been_taken");
        }
        if (PROFANE.stream().anyMatch(lower::contains)) {
            errors.add("title_profane");
        }
        if (!errors.isEmpty()) {
            throw new StandInServer.HttpError(422, Store.row("error", errors.get(0), "errors", errors));
        }
    }

    /** The group of the call's {id}, whose caller must hold at least the given role ("owner" or "admin"). */
    private static Map<String, Object> group(Request r, String role) throws StandInServer.HttpError {
        Map<String, Object> channel = r.server.store.find("channels", r.pathId("id"));
        Map<String, Object> own = own(r.server.store, r.user(), channel);
        if (own == null || !JOINED.subList(0, role.equals("owner") ? 1 : 2).contains(own.get("role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        return channel;
    }

    /** The group of the call's {id} if the caller may see its members: a private group's only to its members. */
    private static Map<String, Object> visible(Request r) throws StandInServer.HttpError {
        Map<String, Object> channel = r.server.store.find("channels", r.pathId("id"));
        Map<String, Object> own = own(r.server.store, r.user(), channel);
        if ("_private".equals(channel.get("privacy")) && (own == null || !JOINED.contains(own.get("role")))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        return channel;
    }

    /** The membership of the call's {id}, managed by the caller as at least the given role; an owner is managed by no one. */
    private static Map<String, Object> managed(Request r, String role) throws StandInServer.HttpError {
        Map<String, Object> m = r.server.store.find("memberships", r.pathId("id"));
        Map<String, Object> channel = r.server.store.get("channels", (Long) m.get("channel_id"));
        Map<String, Object> own = own(r.server.store, r.user(), channel);
        if (own == null || "owner".equals(m.get("role"))
                || !JOINED.subList(0, role.equals("owner") ? 1 : 2).contains(own.get("role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        return m;
    }

    private static Map<String, Object> pending(Request r) throws StandInServer.HttpError {
        Map<String, Object> m = managed(r, "admin");
        if (!"pending".equals(m.get("role"))) {
            throw new StandInServer.HttpError(422, "not_pending");
        }
        return m;
    }

    static Map<String, Object> own(Store store, Map<String, Object> user, Map<String, Object> channel) {
        return store.first("memberships", m -> m.get("user_id").equals(user.get("id"))
                && m.get("channel_id").equals(channel.get("id")));
    }

    /** Sets the role, counts the group's members again, and pushes what changed. */
    private static void setRole(StandInServer server, Map<String, Object> m, String role) {
        Store store = server.store;
        m.put("role", role);
        Map<String, Object> channel = store.get("channels", (Long) m.get("channel_id"));
        channel.put("members_count", store.where("memberships", x -> x.get("channel_id").equals(channel.get("id"))
                && JOINED.contains(x.get("role"))).size());
        server.broker.push((Long) m.get("user_id"), "entity", "Channel", channel);
        server.broker.push((Long) m.get("user_id"), "entity", "Membership", m);
        pushChannel(server, channel);
    }

    /** Pushes the banned or unbanned membership, and posts the event message that tells the group of it. */
    private static void banChanged(Request r, Map<String, Object> m, String event) throws StandInServer.HttpError {
        StandInServer server = r.server;
        long channelId = (Long) m.get("channel_id");
        server.broker.push((Long) m.get("user_id"), "entity", "Membership", m);
        Map<String, Object> channel = server.store.get("channels", channelId);
        post(r, channel, Store.row("name", event, "membership", member(server.store, (Long) m.get("id"))));
        pushChannel(server, channel);
    }

    /** Posts the caller's event message to the group and pushes it to the members. */
    private static void post(Request r, Map<String, Object> channel, Map<String, Object> data) throws StandInServer.HttpError {
        Map<String, Object> message = Rows.message(r.server.store, (Long) channel.get("id"), "EventMessage", r.user(), null, data);
        for (Map<String, Object> m : r.server.store.where("memberships", m -> m.get("channel_id").equals(channel.get("id")))) {
            if (JOINED.contains(m.get("role"))) {
                r.server.broker.push((Long) m.get("user_id"), "entity", "Message", message);
            }
        }
    }

    /**
     * Pushes the group to its members, and to its admins their memberships with the counts of join requests,
     * spam-banned (reported) users, bans and admins.
     */
    private static void pushChannel(StandInServer server, Map<String, Object> channel) {
        List<Map<String, Object>> all = server.store.where("memberships", m -> m.get("channel_id").equals(channel.get("id")));
        for (Map<String, Object> m : all) {
            if (!JOINED.contains(m.get("role"))) {
                continue;
            }
            server.broker.push((Long) m.get("user_id"), "entity", "Channel", channel);
            if (!"member".equals(m.get("role"))) {
                m.put("requests_count", all.stream().filter(x -> "pending".equals(x.get("role"))).count());
                m.put("spammers_count", all.stream().filter(x -> "spam_banned".equals(x.get("ban_type"))).count());
                m.put("bans_count", all.stream().filter(x -> !"no_ban".equals(x.get("ban_type"))).count());
                m.put("admins_count", all.stream().filter(x -> "admin".equals(x.get("role"))).count());
                server.broker.push((Long) m.get("user_id"), "entity", "Membership", m);
            }
        }
    }

    /** The group's memberships that pass the test, as GroupMember rows: owner first, then by joining. */
    private static List<Map<String, Object>> members(Store store, Map<String, Object> channel,
            java.util.function.Predicate<Map<String, Object>> test) {
        return store.where("memberships", m -> m.get("channel_id").equals(channel.get("id")) && test.test(m)).stream()
                .sorted((a, b) -> Boolean.compare(!"owner".equals(a.get("role")), !"owner".equals(b.get("role"))))
                .map(m -> member(store, (Long) m.get("id"))).collect(Collectors.toList());
    }

    /** A membership as the app's GroupMember reads it; in an anonymous group without the user. */
    private static Map<String, Object> member(Store store, Long id) {
        Map<String, Object> m = id == null ? null : store.get("memberships", id);
        if (m == null) {
            return null;
        }
        Map<String, Object> channel = store.get("channels", (Long) m.get("channel_id"));
        boolean anonymous = "_anonymous".equals(channel.get("privacy"));
        return Store.row("id", m.get("id"), "user", anonymous ? null : store.get("users", (Long) m.get("user_id")),
                "username", m.get("username"), "role", m.get("role"), "ban_type", m.get("ban_type"),
                "banned_at", m.get("banned_at"), "unban_at", m.get("unban_at"));
    }

    private static String displayName(Store store, Map<String, Object> m) {
        Map<String, Object> user = store.get("users", (Long) m.get("user_id"));
        return m.get("username") != null ? (String) m.get("username")
                : user.get("first_name") + " " + (user.get("last_name") == null ? "" : user.get("last_name"));
    }
}
