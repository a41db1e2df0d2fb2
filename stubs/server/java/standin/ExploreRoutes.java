// Part of the stand-in server (see StandInServer): the calls of the explore jobs. The app's groups are the searchable
// ones; those made after the user's last look at the new ones (reset_new) count as new, those with more than one
// member as popular, and their hashtags are the keywords. Users list and count the same way, the links of the app's
// host are resolved by the deeplink_path of a group (with an optional message serial) or of a user.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

final class ExploreRoutes {
    private ExploreRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("GET", "api/app/groups/counts", r -> {
            long seen = seen(viewer(r), "new_groups_seen_id");
            List<Map<String, Object>> groups = groups(store);
            return Store.row("popular", popular(groups).size(), "new", newer(groups, seen).size(),
                    "defined", groups.stream().filter(c -> Boolean.TRUE.equals(c.get("defined"))).count(),
                    "all", groups.size());
        });
        server.route("PUT", "api/app/groups/reset_new", r -> {
            r.user().put("new_groups_seen_id", lastId(groups(store)));
            return Response.empty();
        });
        server.route("GET", "api/app/groups", r -> ProfileRoutes.page(newest(groups(store)), r));
        server.route("GET", "api/app/groups/popular", r -> ProfileRoutes.page(popular(groups(store)), r));
        server.route("GET", "api/app/groups/search", r ->
                ProfileRoutes.page(groups(store).stream().filter(c -> contains(c.get("title"), r.query("term")))
                        .collect(Collectors.toList()), r));
        server.route("GET", "api/app/keywords", r -> ProfileRoutes.page(keywords(store), r));
        server.route("GET", "api/app/keywords/{id}/groups", r -> {
            String key = (String) store.find("keywords", r.pathId("id")).get("key");
            return ProfileRoutes.page(groups(store).stream().filter(c -> tags(c).contains(key))
                    .collect(Collectors.toList()), r);
        });
        server.route("GET", "api/app/users/counts", r -> {
            Map<String, Object> user = viewer(r);
            List<Map<String, Object>> users = users(store, user);
            return Store.row("defined", users.stream().filter(u -> Boolean.TRUE.equals(u.get("defined"))).count(),
                    "new", newer(users, seen(user, "new_users_seen_id")).size(), "all", users.size());
        });
        server.route("GET", "api/app/users", r -> {
            Map<String, Object> user = viewer(r);
            List<Map<String, Object>> users = users(store, user);
            if (user != null && (r.queryLong("page") == null || r.queryLong("page") == 1)) {
                user.put("new_users_seen_id", lastId(users));
            }
            return ProfileRoutes.page(newest(users), r);
        });
        server.route("GET", "api/users/search", r -> {
            Map<String, Object> user = viewer(r);
            return ProfileRoutes.page(users(store, user).stream().filter(u -> contains(u.get("first_name") + " "
                    + u.get("last_name"), r.query("term")) || contains(u.get("phone"), r.query("term")))
                    .collect(Collectors.toList()), r);
        });
        server.route("GET", "api/links/source", r -> {
            String[] parts = r.query("path").replaceFirst("(?i)^https?://", "").split("/", 2);
            String path = parts.length < 2 ? "" : parts[1].replaceAll("/+$", "").toLowerCase(Locale.ROOT);
            for (Map<String, Object> user : store.where("users", u -> !Boolean.TRUE.equals(u.get("is_deleted")))) {
                if (path.equals(user.get("deeplink_path"))) {
                    return Store.row("user", user);
                }
            }
            for (Map<String, Object> c : store.where("channels", c -> c.get("deeplink_path") != null
                    && !Boolean.TRUE.equals(c.get("is_deleted")))) {
                String link = ((String) c.get("deeplink_path")).toLowerCase(Locale.ROOT);
                String serial = path.startsWith(link + "/") ? path.substring(link.length() + 1) : null;
                if (path.equals(link) || serial != null && serial.matches("\\d+")) {
                    return Store.row("channel", c, "message_serial", serial == null ? null : Long.valueOf(serial));
                }
            }
            throw new StandInServer.HttpError(404, "not_found");
        });
    }

    /** The signed-in user of the call, or null: these calls answer signed-out ones too. */
    private static Map<String, Object> viewer(Request r) throws StandInServer.HttpError {
        return r.device() == null ? null : r.user();
    }

    /** The app's groups anyone may find, oldest first. */
    private static List<Map<String, Object>> groups(Store store) {
        return store.where("channels", c -> "Group".equals(c.get("type")) && Boolean.TRUE.equals(c.get("searchable"))
                && !Boolean.TRUE.equals(c.get("is_deleted")));
    }

    /** The app's users other than the viewer, oldest first. */
    private static List<Map<String, Object>> users(Store store, Map<String, Object> viewer) {
        return store.where("users", u -> u != viewer && !Boolean.TRUE.equals(u.get("is_deleted"))
                && !Boolean.TRUE.equals(u.get("unregistered")) && "active".equals(u.getOrDefault("status", "active")));
    }

    private static List<Map<String, Object>> popular(List<Map<String, Object>> groups) {
        return groups.stream().filter(c -> ((Number) c.get("members_count")).intValue() > 1)
                .sorted(Comparator.comparing(c -> -((Number) c.get("members_count")).intValue()))
                .collect(Collectors.toList());
    }

    private static List<Map<String, Object>> newer(List<Map<String, Object>> rows, long seenId) {
        return rows.stream().filter(x -> (Long) x.get("id") > seenId).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing(x -> -(Long) x.get("id")));
        return sorted;
    }

    private static long seen(Map<String, Object> user, String key) {
        return user == null ? 0 : ((Number) user.getOrDefault(key, 0L)).longValue();
    }

    private static long lastId(List<Map<String, Object>> rows) {
        return rows.stream().mapToLong(x -> (Long) x.get("id")).max().orElse(0);
    }

    /** The groups' hashtags, each a keyword row with the number of groups that carry it, most used first. */
    private static synchronized List<Map<String, Object>> keywords(Store store) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> c : groups(store)) {
            for (String tag : tags(c)) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        List<Map<String, Object>> keywords = new ArrayList<>();
        counts.forEach((key, count) -> {
            Map<String, Object> k = store.first("keywords", x -> key.equals(x.get("key")));
            if (k == null) {
                k = store.insert("keywords", Store.row("key", key, "displayed_key", "#" + key));
            }
            k.put("count", count);
            keywords.add(k);
        });
        keywords.sort(Comparator.comparing(k -> -(Integer) k.get("count")));
        return keywords;
    }

    @SuppressWarnings("unchecked")
    private static List<String> tags(Map<String, Object> channel) {
        return ((List<String>) channel.getOrDefault("hashtags", List.of())).stream()
                .map(t -> t.replaceFirst("^#", "").toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private static boolean contains(Object text, String term) {
        return text != null && term != null
                && text.toString().toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT));
    }
}
