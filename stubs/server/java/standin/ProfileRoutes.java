// Part of the stand-in server (see StandInServer): the calls of the profile and settings jobs.
package standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class ProfileRoutes {
    /** A user who has sent this many messages is asked to rate the app, at most twice, until rated. */
    static final int RATE_AFTER_MESSAGES = 10;

    private ProfileRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("GET", "api/users/{id}", r -> store.find("users", r.pathId("id")));
        server.route("GET", "api/users/{id}/memberships", r -> joinedGroups(r, r.pathId("id")));
        server.route("POST", "api/users/{id}/report", r -> {
            store.find("users", r.pathId("id"));
            store.insert("user_reports", Store.row("user_id", r.pathId("id"), "reporter_id", r.user().get("id"),
                    "reason", r.query("reason"), "created_at", Json.now()));
            AdminRoutes.countReports(server);
            return Response.empty();
        });
        server.route("POST", "api/users", r -> {
            List<?> phones = (List<?>) r.json().getOrDefault("phones", List.of());
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> user : store.where("users", u -> phones.contains(u.get("phone")) && !isDeleted(u))) {
                Map<String, Object> found = new LinkedHashMap<>(user);
                found.put("pid", user.get("phone"));
                users.add(found);
            }
            return users;
        });
        server.route("DELETE", "api/user", r -> {
            Map<String, Object> user = r.user();
            user.put("is_deleted", true);
            for (Map<String, Object> device : devices(store, user)) {
                logOut(server, device);
            }
            return Response.empty();
        });
        server.route("GET", "api/user/devices", r -> {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> device : devices(store, r.user())) {
                Map<String, Object> row = new LinkedHashMap<>(device);
                row.remove("access_token");
                row.put("current_device", device.get("id").equals(r.device().get("id")));
                row.put("online", server.broker.isConnected((Long) device.get("id")));
                row.put("seen", Boolean.TRUE.equals(device.get("seen")));
                answer.add(row);
            }
            return answer;
        });
        server.route("PUT", "api/user/devices/all_seen", r -> {
            Map<String, Object> user = r.user();
            devices(store, user).forEach(d -> d.put("seen", true));
            user.put("new_device_ids", new ArrayList<>());
            server.broker.push((Long) user.get("id"), "entity", "User", user);
            return Response.empty();
        });
        server.route("DELETE", "api/user/devices/{id}/access_token", r -> {
            Map<String, Object> device = store.find("devices", r.pathId("id"));
            if (!device.get("user_id").equals(r.user().get("id"))) {
                throw new StandInServer.HttpError(404, "not_found");
            }
            logOut(server, device);
            return Response.empty();
        });
        server.route("DELETE", "api/user/devices/access_tokens", r -> {
            Object current = r.device().get("id");
            for (Map<String, Object> device : devices(store, r.user())) {
                if (!device.get("id").equals(current)) {
                    logOut(server, device);
                }
            }
            return Response.empty();
        });
        server.route("GET", "api/apps", r -> page(store.all("similar_apps"), r));
        // The chat backgrounds bgNN.jpg (res array backgrounds) at each density, as the media host serves them.
        server.route("GET", "media/bg/{dpi}/{name}", r -> background(r.path("dpi"), r.path("name")));
        server.route("GET", "api/stats/daily", r -> {
            if (!"owner".equals(r.user().get("app_role"))) {
                throw new StandInServer.HttpError(403, "forbidden");
            }
            // Each day since the app's first user, the newest first, a month at most.
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            LocalDate first = store.all("users").stream()
                    .map(u -> LocalDate.parse(((String) u.get("created_at")).substring(0, 10)))
                    .min(LocalDate::compareTo).orElse(today);
            List<Map<String, Object>> days = new ArrayList<>();
            for (LocalDate day = today; !day.isBefore(first) && days.size() < 30; day = day.minusDays(1)) {
                days.add(dailyStats(store, day));
            }
            return days;
        });

        // When the app comes to the foreground: a release newer than the device's ("releases": platform,
        // version) is announced, and a user who has written enough and not rated the app is asked to.
        server.broker.on("user-in-foreground", (device, data) -> {
            long userId = (Long) device.get("user_id");
            for (Map<String, Object> release : store.where("releases", v -> v.get("platform").equals(device.get("platform")))) {
                if (compareVersions((String) release.get("version"), (String) device.get("app_version")) > 0) {
                    server.broker.push(userId, Store.row("type", "soft-update-needed", "newer_version", release.get("version")));
                }
            }
            Map<String, Object> user = store.get("users", userId);
            int asked = (Integer) user.getOrDefault("rate_app_asked", 0);
            long written = store.where("messages", m -> m.get("user") == user).size();
            if (!Boolean.TRUE.equals(user.get("app_rated")) && asked < 2 && written >= RATE_AFTER_MESSAGES) {
                user.put("rate_app_asked", asked + 1);
                server.broker.push(userId, Store.row("type", "rate-app", "last_time", asked == 1));
            }
        });
        server.broker.on("app_rated", (device, data) -> store.get("users", (Long) device.get("user_id")).put("app_rated", true));
    }

    /** Compares dotted versions part by part, e.g. 3.22.10 after 3.22.3. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static boolean isDeleted(Map<String, Object> user) {
        return Boolean.TRUE.equals(user.get("is_deleted"));
    }

    /** The user's signed-in devices. */
    private static List<Map<String, Object>> devices(Store store, Map<String, Object> user) {
        return store.where("devices", d -> d.get("user_id").equals(user.get("id")) && d.get("access_token") != null);
    }

    /** The device's token stops working and its socket closes; it is refused when it connects again. */
    private static void logOut(StandInServer server, Map<String, Object> device) {
        device.put("access_token", null);
        device.put("logged_in", false);
        server.broker.disconnect((Long) device.get("id"));
    }

    /** A plain picture of its own colour for each background, of the height the density asks for. */
    private static Response background(String dpi, String name) throws Exception {
        List<String> densities = List.of("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi");
        if (!densities.contains(dpi) || !name.matches("bg\\d\\d\\.jpg")) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        int height = 320 * (densities.indexOf(dpi) + 2) / 2;
        BufferedImage image = new BufferedImage(height * 9 / 16, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), name.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Response.bytes("image/jpeg", out.toByteArray());
    }

    /** A page of rows by the page and limit query, the first page being 1. */
    static <T> List<T> page(List<T> rows, Request r) {
        int limit = r.queryLong("limit") == null ? 20 : r.queryLong("limit").intValue();
        int from = (r.queryLong("page") == null ? 0 : r.queryLong("page").intValue() - 1) * limit;
        return rows.subList(Math.min(from, rows.size()), Math.min(from + limit, rows.size()));
    }

    /** The public groups the user is a member of, as {channel: ...}. */
    private static List<Map<String, Object>> joinedGroups(Request r, long userId) throws StandInServer.HttpError {
        Store store = r.server.store;
        store.find("users", userId);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> m : store.where("memberships", m -> m.get("user_id").equals(userId)
                && List.of("owner", "admin", "member").contains(m.get("role")))) {
            Map<String, Object> channel = store.get("channels", (Long) m.get("channel_id"));
            if ("_public".equals(channel.get("privacy")) && !Boolean.TRUE.equals(channel.get("is_deleted"))) {
                groups.add(Store.row("channel", channel));
            }
        }
        return page(groups, r);
    }

    /**
     * The day's counts from the store: the users, devices, messages, likes, bookmarks and spam reports made on it, and
     * the users and devices that launched the app (connected its socket) on it and in the 10 days up to it.
     */
    private static Map<String, Object> dailyStats(Store store, LocalDate day) {
        Map<String, Object> stat = Store.row("generated_date", day.toString(),
                "users_count", store.where("users", u -> on(u, day, day) && !isDeleted(u)
                        && !Boolean.TRUE.equals(u.get("unregistered"))).size(),
                "online_users_count", launched(store, day, day, null, "user_id"),
                "active_users_count", launched(store, day.minusDays(9), day, null, "user_id"),
                "messages_count", store.where("messages", m -> on(m, day, day)
                        && "UserMessage".equals(m.get("type"))).size());
        for (String table : List.of("likes", "bookmarks", "spams")) {
            stat.put(table + "_count", store.where(table, x -> on(x, day, day)).size());
        }
        for (String platform : List.of("android", "ios", "web")) {
            stat.put(platform + "_devices_count", store.where("devices", d -> on(d, day, day)
                    && platform.equals(d.get("platform"))).size());
            stat.put("online_" + platform + "_devices_count", launched(store, day, day, platform, "device_id"));
            stat.put("active_" + platform + "_devices_count", launched(store, day.minusDays(9), day, platform, "device_id"));
        }
        return stat;
    }

    /** Whether the row was made between the days (UTC), both included. */
    private static boolean on(Map<String, Object> row, LocalDate from, LocalDate to) {
        String at = (String) row.get("created_at");
        return at != null && at.compareTo(from.toString()) >= 0 && at.compareTo(to.plusDays(1).toString()) < 0;
    }

    /** How many users or devices (key) launched the app between the days, on the platform (null: on any). */
    private static long launched(Store store, LocalDate from, LocalDate to, String platform, String key) {
        return store.where("launches", x -> on(x, from, to) && (platform == null
                || platform.equals(store.get("devices", (Long) x.get("device_id")).get("platform"))))
                .stream().map(x -> x.get(key)).distinct().count();
    }

    /**
     * Keeps the user's like, bookmark or spam report of the message ("likes", "bookmarks", "spams") with its day, or
     * drops it.
     */
    static void action(Store store, String table, Object messageId, Object userId, boolean done) {
        for (Map<String, Object> x : store.where(table, x -> x.get("message_id").equals(messageId)
                && x.get("user_id").equals(userId))) {
            store.remove(table, (Long) x.get("id"));
        }
        if (done) {
            store.insert(table, Store.row("message_id", messageId, "user_id", userId, "created_at", Json.now()));
        }
    }
}
