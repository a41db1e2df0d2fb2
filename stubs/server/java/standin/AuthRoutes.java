// Part of the stand-in server (see StandInServer): the calls of the auth jobs — sign-in codes, devices and their
// access tokens, the first sync, the current user, deferred deep links — and the app's socket mode events.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Handles sign-in with codes: api/auth_code stores one code row per send and answers 401 once an
 * address has codesPerHour rows from the last hour. api/device checks the submitted code with
 * server.signIn and checks the newest code row's age against codeLifetimeMillis. If no user
 * matches and user fields are sent, it creates one, then makes a device whose access_token later
 * requests carry. Uploads hand out a random prefix that POST media must match before the file
 * bytes and picture size are stored and served back. Referral clicks are keyed by the caller's IP
 * and returned, then removed, once.
 */
public final class AuthRoutes {
    /** How long a sign-in code is good for after it was sent, and how many codes an address may be sent in an hour. */
    public static long codeLifetimeMillis = 10 * 60 * 1000;
    public static int codesPerHour = 5;
    /** While set, GET user/sync_data answers 503, as the server does while it is down for maintenance. */
    public static volatile boolean syncDown;
    /** Constants.USERNAME_MAX: the longest first or last name; and the words no user name may hold. */
    static final int NAME_MAX = 20;
    static final Pattern RESERVED = Pattern.compile("\\b(admin|administrator|moderator|groupchat|support)\\b", Pattern.CASE_INSENSITIVE);

    private AuthRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        server.route("POST", "api/auth_code", r -> {
            String address = r.query("email") != null ? r.query("email") : r.query("phone_code") + r.query("phone_number");
            long hourAgo = System.currentTimeMillis() - 3600 * 1000;
            if (store.where("codes", c -> address.equals(c.get("address")) && (Long) c.get("sent_at") > hourAgo).size() >= codesPerHour) {
                throw new StandInServer.HttpError(401, "code_resend_blocked");
            }
            store.insert("codes", Store.row("address", address, "sent_at", System.currentTimeMillis()));
            server.signIn.send(address);
            return Response.empty();
        });

        server.route("POST", "api/device", r -> {
            Map<String, Object> body = r.json();
            @SuppressWarnings("unchecked")
            Map<String, Object> authBy = (Map<String, Object>) body.get("auth_by");
            boolean byEmail = "email".equals(body.get("provider"));
            String address = byEmail ? (String) authBy.get("email") : "" + authBy.get("phone_code") + authBy.get("phone_number");
            String code = server.signIn.code(address);
            if (code == null || !code.equals(authBy.get("code"))) {
                throw new StandInServer.HttpError(401, "authentication_failed");
            }
            List<Map<String, Object>> sent = store.where("codes", c -> address.equals(c.get("address")));
            if (System.currentTimeMillis() - (Long) sent.get(sent.size() - 1).get("sent_at") > codeLifetimeMillis) {
                throw new StandInServer.HttpError(401, "code_expired");
            }
            Map<String, Object> user = byEmail ? Rows.userByEmail(store, address) : Rows.userByPhone(store, address);
            if (user == null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) body.get("user");
                if (fields == null) {
                    throw new StandInServer.HttpError(404, "user_not_found");
                }
                invalidNames(fields);
                server.signIn.verify(address, code);
                user = Rows.user(store, ((String) fields.get("first_name")).trim(), (String) fields.get("last_name"),
                        byEmail ? null : address, byEmail ? address : null);
                user.put("description", fields.get("description"));
            } else {
                server.signIn.verify(address, code);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> device = Rows.device(store, (Long) user.get("id"), (Map<String, Object>) body.get("device"));
            device.put("ip_address", address(r));
            device.put("country", GroupRoutes.country());
            return Store.row("device_id", device.get("id"), "access_token", device.get("access_token"));
        });

        server.route("GET", "api/user/sync_data", r -> {
            if (syncDown) {
                throw new StandInServer.HttpError(503, "service_unavailable");
            }
            return Rows.syncData(store, (Long) r.user().get("id"));
        });

        server.route("PUT", "api/user/device", r -> {
            r.user();
            Map<String, Object> device = r.device();
            for (String key : List.of("uid", "push_token", "push_state")) {
                if (r.query(key) != null) {
                    device.put(key, r.query(key));
                }
            }
            device.putAll(r.json());
            device.put("updated_at", Json.now());
            return Response.empty();
        });

        server.route("DELETE", "api/user/device/access_token", r -> {
            r.user();
            Map<String, Object> device = r.device();
            device.put("access_token", null);
            device.put("logged_in", false);
            server.broker.disconnect((Long) device.get("id"));
            return Response.empty();
        });

        server.route("PUT", "api/user", r -> {
            Map<String, Object> user = r.user();
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String key : List.of("first_name", "last_name", "avatar", "avatar_thumb", "description", "phone",
                    "inviter_id", "muted", "push_notify_on", "contactable_user_property")) {
                if (r.query(key) != null) {
                    fields.put(key, r.query(key));
                }
            }
            invalidNames(fields);
            if (fields.containsKey("inviter_id")) {
                fields.put("inviter_id", Long.valueOf((String) fields.get("inviter_id")));
            }
            if (fields.containsKey("muted")) {
                fields.put("muted", Boolean.valueOf((String) fields.get("muted")));
            }
            user.putAll(fields);
            server.broker.push((Long) user.get("id"), "entity", "User", user);
            return Response.empty();
        });

        // The deep-link page of a referral link, which remembers the click for the app that is installed after it.
        server.route("GET", "r/{id}", r -> {
            store.insert("clicks", Store.row("address", address(r), "link", "https://messenger.test/r/" + r.path("id")));
            return Response.bytes("text/html", "<a href=\"https://messenger.test/\">Open the app</a>".getBytes());
        });

        server.route("GET", "deeplink/clicked_link", r -> {
            Map<String, Object> click = store.first("clicks", c -> address(r).equals(c.get("address")));
            if (click != null) {
                store.remove("clicks", (Long) click.get("id"));
            }
            return Store.row("link", click == null ? null : click.get("link"));
        });

        // Uploads, as a storage service takes them: a form with the credentials' key (its ${filename} filled in), then
        // the file; the file is then served at media_upload_url/<key>.
        server.route("GET", "api/upload/credentials", r -> {
            Map<String, Object> upload = store.insert("uploads", Store.row("user_id", r.user().get("id"),
                    "prefix", UUID.randomUUID().toString()));
            return Store.row("action", StandInServer.BASE_URL + "media", "key", upload.get("prefix") + "/${filename}");
        });

        server.route("POST", "media", r -> {
            Map<String, byte[]> form = form(r);
            String key = new String(form.get("key"), StandardCharsets.UTF_8);
            String[] parts = key.split("/");
            if (parts.length != 2 || store.first("uploads", u -> parts[0].equals(u.get("prefix"))) == null) {
                throw new StandInServer.HttpError(403, "access_denied");
            }
            byte[] bytes = form.get("file");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            store.insert("files", Store.row("key", key, "name", parts[1], "url", StandInServer.BASE_URL + "media/" + key,
                    "content_type", new String(form.get("Content-Type"), StandardCharsets.UTF_8), "size", bytes.length,
                    "width", image == null ? null : image.getWidth(), "height", image == null ? null : image.getHeight(),
                    "bytes", bytes));
            return Response.empty();
        });

        server.route("GET", "media/{prefix}/{name}", r -> {
            String key = r.path("prefix") + "/" + r.path("name");
            Map<String, Object> file = store.first("files", f -> key.equals(f.get("key")));
            if (file == null) {
                throw new StandInServer.HttpError(404, "not_found");
            }
            return Response.bytes((String) file.get("content_type"), (byte[]) file.get("bytes"));
        });

        server.broker.on("user-in-foreground", (device, data) -> device.put("silent", false));
        server.broker.on("user-in-background", (device, data) -> device.put("silent", true));
    }

    /** Answers 422 with the name errors the app shows at their fields: blank or too long, or a reserved word. */
    private static void invalidNames(Map<String, Object> fields) throws StandInServer.HttpError {
        List<String> errors = new ArrayList<>();
        for (String field : List.of("first_name", "last_name")) {
            String name = fields.containsKey(field) ? String.valueOf(fields.get(field)).trim() : null;
            if (name != null && (name.length() > NAME_MAX || name.isEmpty() && field.equals("first_name"))) {
                errors.add(field + "_is_invalid");
            } else if (name != null && RESERVED.matcher(name).find()) {
                errors.add(field + "_contains_reserved_word");
            }
        }
        if (!errors.isEmpty()) {
            throw new StandInServer.HttpError(422, Store.row("error", errors.get(0), "errors", errors));
        }
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> form(Request r) {
        String boundary = "--" + r.header("Content-Type").replaceAll(".*boundary=", "");
        Map<String, byte[]> fields = new LinkedHashMap<>();
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find()) {
                String content = part.substring(split + 4, part.length() - 2);
                fields.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    private static String address(Request r) {
        return r.exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
