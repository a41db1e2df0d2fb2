// Part of the stand-in server (see StandInServer): the calls of the admin jobs. A user's app role is the "app_role"
// of his "users" row (owner, admin or member); the app's settings are the one "apps" row; reports are the
// "group_reports" rows (channel_id, reporter user_id) and "user_reports" rows (user_id, reporter_id).
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Registers the admin routes on the server's shared store. Every route except api/groups/search
 * first calls admin(r), which answers 403 unless the caller's app_role is owner or admin; adminize
 * and memberize also require owner. List routes hand their rows to ProfileRoutes.page. Changes are
 * written straight into the stored row maps and then pushed through server.broker: changeUser
 * pushes to the changed user, pushChannel to each channel member, and countReports to every owner
 * and admin after reports are removed by blocking, unblocking, unreporting or deleting a group.
 * The unregistered-user routes go through saveUnregistered, which answers 422 with the first error
 * and the full list before anything is stored.
 */
public final class AdminRoutes {
    private AdminRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        server.route("GET", "api/admin/users/admins", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", u -> "admin".equals(u.get("app_role"))), r);
        });
        server.route("GET", "api/admin/users/search", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", u -> !isUnregistered(u) && matches(u, r.query("term"))), r);
        });
        server.route("GET", "api/admin/users/blocked", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", u -> !"active".equals(u.getOrDefault("status", "active"))), r);
        });
        server.route("GET", "api/admin/users/reported", r -> {
            admin(r);
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> u : store.all("users")) {
                List<Map<String, Object>> reports = reports(store, "user_reports", "user_id", u.get("id"), "reporter_id");
                if (!reports.isEmpty()) {
                    Map<String, Object> row = new LinkedHashMap<>(u);
                    row.put("reports", reports);
                    users.add(row);
                }
            }
            return ProfileRoutes.page(users, r);
        });
        server.route("GET", "api/admin/users/article_authors", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", u -> isUnregistered(u) || store.first("messages", m ->
                    m.get("channel_id").equals(PostRoutes.POSTS) && (u == m.get("user") || u.get("id").equals(m.get("user_id")))) != null), r);
        });
        for (String role : List.of("admin", "member")) {
            server.route("PUT", "api/admin/users/{id}/" + (role.equals("admin") ? "adminize" : "memberize"), r -> {
                if (!"owner".equals(admin(r).get("app_role"))) {
                    throw new StandInServer.HttpError(403, "forbidden");
                }
                return changeUser(server, r, "app_role", role);
            });
        }
        server.route("PUT", "api/admin/users/{id}/block", r -> blocked(server, r, "admin_blocked"));
        server.route("PUT", "api/admin/users/{id}/unblock", r -> blocked(server, r, "active"));
        for (boolean verified : List.of(true, false)) {
            server.route("PUT", "api/admin/users/{id}/" + (verified ? "verify" : "unverify"), r -> {
                admin(r);
                return changeUser(server, r, "verified", verified);
            });
        }
        for (String kind : List.of("users", "groups")) {
            String table = kind.equals("users") ? "users" : "channels";
            server.route("PUT", "api/app/" + kind + "/{id}/define", r -> define(r, table, true));
            server.route("PUT", "api/app/" + kind + "/{id}/undefine", r -> define(r, table, false));
        }

        server.route("GET", "api/groups/search", r -> {
            long viewer = (Long) r.user().get("id");
            return ProfileRoutes.page(store.where("channels", c -> "Group".equals(c.get("type")) && !isDeleted(c)
                    && !"_private".equals(c.get("privacy")) && contains((String) c.get("title"), r.query("term")))
                    .stream().map(c -> ChatRoutes.channel(store, c, viewer)).collect(Collectors.toList()), r);
        });
        server.route("GET", "api/admin/groups/reported", r -> {
            admin(r);
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> c : store.where("channels", c -> !isDeleted(c))) {
                List<Map<String, Object>> reports = reports(store, "group_reports", "channel_id", c.get("id"), "user_id");
                if (!reports.isEmpty()) {
                    Map<String, Object> row = new LinkedHashMap<>(c);
                    row.put("reports", reports);
                    groups.add(row);
                }
            }
            return ProfileRoutes.page(groups, r);
        });
        server.route("PUT", "api/admin/groups/{id}/unreport", r -> {
            admin(r);
            removeReports(server, "group_reports", "channel_id", store.find("channels", r.pathId("id")).get("id"));
            return Response.empty();
        });
        server.route("DELETE", "api/admin/groups/{id}", r -> {
            admin(r);
            Map<String, Object> channel = store.find("channels", r.pathId("id"));
            channel.put("is_deleted", true);
            channel.put("delete_reason", form(r).getOrDefault("reason", List.of("")).get(0));
            removeReports(server, "group_reports", "channel_id", channel.get("id"));
            pushChannel(server, channel);
            return Response.empty();
        });
        server.route("PUT", "api/admin/groups/{id}", r -> {
            admin(r);
            Map<String, Object> channel = store.find("channels", r.pathId("id"));
            channel.put("hashtags", form(r).getOrDefault("hashtags[]", List.of()));
            pushChannel(server, channel);
            return Response.empty();
        });

        server.route("GET", "api/admin/app", r -> {
            admin(r);
            return app(store);
        });
        server.route("PUT", "api/admin/app", r -> {
            admin(r);
            Map<String, Object> app = app(store);
            Map<String, Object> changes = r.json();
            if (changes.containsKey("only_authorized_users")) {
                app.put("only_authorized_users", changes.get("only_authorized_users"));
            }
            return Response.empty();
        });
        server.route("GET", "api/admin/app/hashtags", r -> {
            admin(r);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, Object> m : store.where("messages", m -> m.get("channel_id").equals(PostRoutes.POSTS) && !isDeleted(m))) {
                for (Object tag : (List<?>) m.getOrDefault("hashtags", List.of())) {
                    counts.merge((String) tag, 1, Integer::sum);
                }
            }
            for (Object tag : (List<?>) store.find("channels", PostRoutes.POSTS).getOrDefault("hashtags", List.of())) {
                counts.putIfAbsent((String) tag, 0);
            }
            return counts.entrySet().stream().map(e -> Store.row("name", e.getKey(), "count", e.getValue()))
                    .collect(Collectors.toList());
        });

        server.route("GET", "api/admin/messages/posts", r -> {
            long viewer = (Long) admin(r).get("id");
            Long to = r.queryLong("to");
            List<Map<String, Object>> all = store.where("messages", m -> m.get("channel_id").equals(PostRoutes.POSTS)
                    && !isDeleted(m) && (to == null || ((Number) m.get("counted_serial")).longValue() <= to));
            all.sort(Comparator.comparingLong(m -> -((Number) m.get("counted_serial")).longValue()));
            Long limit = r.queryLong("limit");
            return all.subList(0, limit == null ? all.size() : (int) Math.min(limit, all.size())).stream()
                    .map(m -> ChatRoutes.message(store, m, viewer)).collect(Collectors.toList());
        });
        server.route("DELETE", "api/admin/messages/{id}", r -> {
            admin(r);
            Map<String, Object> m = store.find("messages", r.pathId("id"));
            m.put("is_deleted", true);
            ChatRoutes.pushMessage(server, m);
            return Response.empty();
        });

        server.route("GET", "api/app/unregistered_users", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", AdminRoutes::isUnregistered), r);
        });
        server.route("GET", "api/app/unregistered_users/search", r -> {
            admin(r);
            return ProfileRoutes.page(store.where("users", u -> isUnregistered(u) && matches(u, r.query("term"))), r);
        });
        server.route("POST", "api/app/unregistered_users", r -> {
            admin(r);
            Map<String, Object> user = Store.row("app_role", "member", "status", "active", "verified", false,
                    "unregistered", true, "created_at", Json.now());
            saveUnregistered(store, user, r.json());
            return store.insert("users", user);
        });
        server.route("PUT", "api/app/unregistered_users/{id}", r -> {
            admin(r);
            Map<String, Object> user = unregistered(store, r);
            saveUnregistered(store, user, r.json());
            return user;
        });
        server.route("DELETE", "api/app/unregistered_users/{id}", r -> {
            admin(r);
            store.remove("users", (Long) unregistered(store, r).get("id"));
            return Response.empty();
        });
    }

    /** The caller, who must be the app's owner or one of its admins. */
    static Map<String, Object> admin(Request r) throws StandInServer.HttpError {
        Map<String, Object> user = r.user();
        if (!List.of("owner", "admin").contains(user.get("app_role"))) {
            throw new StandInServer.HttpError(403, "forbidden");
        }
        return user;
    }

    private static Object changeUser(StandInServer server, Request r, String key, Object value) throws Exception {
        Map<String, Object> user = server.store.find("users", r.pathId("id"));
        user.put(key, value);
        server.broker.push((Long) user.get("id"), "entity", "User", user);
        return Response.empty();
    }

    /** Blocking or unblocking a user settles the reports against him. */
    private static Object blocked(StandInServer server, Request r, String status) throws Exception {
        admin(r);
        removeReports(server, "user_reports", "user_id", r.pathId("id"));
        return changeUser(server, r, "status", status);
    }

    private static Object define(Request r, String table, boolean defined) throws StandInServer.HttpError {
        admin(r);
        r.server.store.find(table, r.pathId("id")).put("defined", defined);
        return Response.empty();
    }

    /** The reports against a user or group, oldest first, each with its reporter. */
    private static List<Map<String, Object>> reports(Store store, String table, String key, Object id,
            String reporter) {
        return store.where(table, x -> x.get(key).equals(id)).stream()
                .map(x -> Store.row("id", x.get("id"), "reason", x.get("reason"), "updated_at", x.get("created_at"),
                        "reporter", store.get("users", (Long) x.get(reporter))))
                .collect(Collectors.toList());
    }

    private static void removeReports(StandInServer server, String table, String key, Object id) {
        for (Map<String, Object> x : server.store.where(table, x -> x.get(key).equals(id))) {
            server.store.remove(table, (Long) x.get("id"));
        }
        countReports(server);
    }

    /** Counts the reported groups and users into each owner's and admin's row, and pushes it to him. */
    public static void countReports(StandInServer server) {
        Store store = server.store;
        long groups = store.where("channels", c -> !isDeleted(c)).stream().filter(c ->
                store.first("group_reports", x -> x.get("channel_id").equals(c.get("id"))) != null).count();
        long users = store.all("users").stream().filter(u ->
                store.first("user_reports", x -> x.get("user_id").equals(u.get("id"))) != null).count();
        for (Map<String, Object> admin : store.where("users", u -> List.of("owner", "admin").contains(u.get("app_role")))) {
            admin.put("reported_groups_count", groups);
            admin.put("reported_users_count", users);
            server.broker.push((Long) admin.get("id"), "entity", "User", admin);
        }
    }

    private static void pushChannel(StandInServer server, Map<String, Object> channel) {
        for (Map<String, Object> m : ChatRoutes.members(server.store, (Long) channel.get("id"))) {
            server.broker.push((Long) m.get("user_id"), "entity", "Channel", channel);
        }
    }

    /** The app's settings, made on first use. */
    static synchronized Map<String, Object> app(Store store) {
        Map<String, Object> app = store.get("apps", 1);
        return app != null ? app : store.insert("apps", Store.row("id", 1L, "name", "groupchat", "label", "Group Chat",
                "app_name", "Group Chat", "only_authorized_users", false));
    }

    private static Map<String, Object> unregistered(Store store, Request r) throws StandInServer.HttpError {
        Map<String, Object> user = store.find("users", r.pathId("id"));
        if (!isUnregistered(user)) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        return user;
    }

    /** Checks the fields as the real server does (422 with the keys AddUserViewModel reads), then stores them. */
    private static void saveUnregistered(Store store, Map<String, Object> user, Map<String, Object> body)
            throws StandInServer.HttpError {
        String pid = digits(body.get("phone"));
        List<String> errors = new ArrayList<>();
        if (String.valueOf(body.get("first_name")).isBlank()) {
            errors.add("first_name_is_invalid");
        }
        Map<String, Object> existing = store.first("users", u -> pid.equals(digits(u.get("phone"))) && u != user);
        if (existing != null) {
            errors.add("pid_has_already_been_taken");
        }
        if (!errors.isEmpty()) {
            throw new StandInServer.HttpError(422, Store.row("error", errors.get(0), "errors", errors,
                    "existing_user", existing));
        }
        for (String key : List.of("first_name", "last_name", "description", "phone")) {
            user.put(key, body.get(key));
        }
    }

    /** The form fields of an application/x-www-form-urlencoded body. */
    private static Map<String, List<String>> form(Request r) {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String pair : r.text().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String digits(Object phone) {
        return String.valueOf(phone).replaceAll("[^0-9]", "");
    }

    private static boolean matches(Map<String, Object> user, String term) {
        return contains(user.get("first_name") + " " + user.get("last_name"), term)
                || contains((String) user.get("phone"), term);
    }

    private static boolean contains(String text, String term) {
        return text != null && term != null && text.toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean isUnregistered(Map<String, Object> user) {
        return Boolean.TRUE.equals(user.get("unregistered"));
    }

    private static boolean isDeleted(Map<String, Object> row) {
        return Boolean.TRUE.equals(row.get("is_deleted"));
    }
}
