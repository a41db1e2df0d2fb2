// Part of the stand-in server (see StandInServer): the calls of the payment jobs: wallets, Mobilnik orders, Braintree
// checkout, and Braintree's client API (configuration, card tokenization) that its card form calls.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PaymentRoutes {
    /** Braintree's processor declines every card unless a test sets this. */
    public static boolean braintreePaid;
    private static final String BRAINTREE = StandInServer.BASE_URL + "braintree/client_api";

    private PaymentRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        MobilnikRoutes.register(server);
        server.route("POST", "api/user/payment_accounts", r -> {
            Map<String, Object> user = r.user();
            Map<String, Object> body = r.json();
            Map<String, Object> details = map(body.get("details"));
            String service = String.valueOf(body.get("payment_service"));
            List<String> needed = "mobilnik".equals(service) ? "regular".equals(body.get("account_type"))
                    ? List.of("account_number") : List.of("key_id", "secret_key")
                    : "braintree".equals(service) && "merchant".equals(body.get("account_type"))
                    ? List.of("merchant_id", "public_key", "private_key") : null;
            if (needed == null || details == null || !needed.stream().allMatch(k -> details.get(k) instanceof String
                    && !((String) details.get(k)).isBlank())) {
                throw new StandInServer.HttpError(422, "invalid_payment_account");
            }
            if (needed.contains("account_number") && !((String) details.get("account_number")).matches("996\\d{9}")) {
                throw new StandInServer.HttpError(422, "invalid_account_number");
            }
            Map<String, Object> account = store.insert("payment_accounts", Store.row("user_id", user.get("id"),
                    "payment_service", service, "account_type", body.get("account_type"), "details", details));
            pushUser(server, user);
            return account;
        });
        server.route("DELETE", "api/user/payment_accounts/{id}", r -> {
            Map<String, Object> account = store.find("payment_accounts", r.pathId("id"));
            Map<String, Object> user = r.user();
            if (!account.get("user_id").equals(user.get("id"))) {
                throw new StandInServer.HttpError(404, "not_found");
            }
            store.remove("payment_accounts", r.pathId("id"));
            pushUser(server, user);
            return Response.empty();
        });
        server.route("GET", "api/users/{id}/payment_accounts", r -> {
            r.user();
            return store.where("payment_accounts", a -> a.get("user_id").equals(r.pathId("id"))
                    && "regular".equals(a.get("account_type")));
        });
        server.route("POST", "api/payments/mobilnik", r -> {
            Map<String, Object> payment = payment(r, "mobilnik");
            return Store.row("token", MobilnikRoutes.order(store, payment));
        });
        server.route("GET", "api/payments/braintree/token", r -> {
            r.user();
            merchant(store, r.queryLong("merchant_id"), "braintree");
            // A client token as Braintree's SDK reads it: base64 JSON with a fingerprint and the configuration's URL.
            String fingerprint = UUID.randomUUID().toString();
            String token = Base64.getEncoder().encodeToString(Json.write(Store.row("version", 2,
                    "authorizationFingerprint", fingerprint, "configUrl", BRAINTREE + "/v1/configuration"))
                    .getBytes(StandardCharsets.UTF_8));
            return store.insert("braintree_tokens", Store.row("merchant_id", r.queryLong("merchant_id"),
                    "fingerprint", fingerprint, "token", token));
        });
        // Braintree's client API, as its card form calls it with a client token's fingerprint.
        server.route("GET", "braintree/client_api/v1/configuration", r -> {
            Map<String, Object> token = braintreeToken(store, r.query("authorizationFingerprint"));
            Map<String, Object> merchant = merchant(store, (Long) token.get("merchant_id"), "braintree");
            return Store.row("clientApiUrl", BRAINTREE, "environment", "development", "challenges", List.of(),
                    "merchantId", map(merchant.get("details")).get("merchant_id"),
                    "creditCards", Store.row("supportedCardTypes", List.of("Visa", "MasterCard")));
        });
        server.route("POST", "braintree/client_api/v1/payment_methods/credit_cards", r -> {
            Map<String, Object> body = r.json();
            braintreeToken(store, body.get("authorizationFingerprint"));
            Map<String, Object> card = map(body.get("creditCard"));
            String number = card == null ? "" : String.valueOf(card.get("number"));
            // Only the digit count is checked. Braintree also rejects a number that fails the Luhn
            // checksum, so numbers it refuses can pass here.
            if (!number.matches("\\d{13,19}")) {
                throw new StandInServer.HttpError(422, "credit_card_number_is_invalid");
            }
            String lastTwo = number.substring(number.length() - 2);
            Map<String, Object> nonce = store.insert("braintree_nonces", Store.row("nonce", UUID.randomUUID().toString(),
                    "card_type", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : "Unknown"));
            return Store.row("creditCards", List.of(Store.row("type", "CreditCard", "nonce", nonce.get("nonce"),
                    "description", "ending in " + lastTwo, "details", Store.row("cardType", nonce.get("card_type"),
                    "lastTwo", lastTwo))));
        });
        server.route("POST", "api/payments/braintree/checkout", r -> {
            Object nonce = r.json().get("nonce");
            // The nonce is only looked up, never used up, so one nonce pays any number of times. A
            // Braintree payment method nonce can be used once.
            if (store.first("braintree_nonces", n -> n.get("nonce").equals(nonce)) == null) {
                throw new StandInServer.HttpError(422, "nonce_required");
            }
            Map<String, Object> payment = payment(r, "braintree");
            if (!braintreePaid) {
                payment.put("status", "declined");
                throw new StandInServer.HttpError(422, "payment_declined");
            }
            payment.put("status", "paid");
            return payment;
        });
    }

    /** The client token that the fingerprint belongs to; 401 when it is none. */
    private static Map<String, Object> braintreeToken(Store store, Object fingerprint) throws StandInServer.HttpError {
        Map<String, Object> token = store.first("braintree_tokens", t -> t.get("fingerprint").equals(fingerprint));
        if (token == null) {
            throw new StandInServer.HttpError(401, "authorization_fingerprint_invalid");
        }
        return token;
    }

    /** A payment account of the user, as adding it in the app makes it (for a test's set-up). */
    public static Map<String, Object> account(Store store, long userId, String service, String type,
            Map<String, Object> details) {
        Map<String, Object> account = store.insert("payment_accounts", Store.row("user_id", userId,
                "payment_service", service, "account_type", type, "details", details));
        store.get("users", userId).put("payment_accounts", accounts(store, userId));
        return account;
    }

    private static List<Map<String, Object>> accounts(Store store, Object userId) {
        return store.where("payment_accounts", a -> a.get("user_id").equals(userId));
    }

    /** A payment the signed-in user starts to the body's merchant account (target_account_id); 400 when it is none. */
    private static Map<String, Object> payment(Request r, String service) throws StandInServer.HttpError {
        Map<String, Object> body = r.json();
        Object target = body.get("target_account_id");
        merchant(r.server.store, target == null ? null : ((Number) target).longValue(), service);
        body.put("payment_service", service);
        body.put("user_id", r.user().get("id"));
        body.put("status", "pending");
        return r.server.store.insert("payments", body);
    }

    private static Map<String, Object> merchant(Store store, Long id, String service) throws StandInServer.HttpError {
        Map<String, Object> account = id == null ? null : store.get("payment_accounts", id);
        if (account == null || !"merchant".equals(account.get("account_type")) || !service.equals(account.get("payment_service"))) {
            throw new StandInServer.HttpError(400, "merchant_account_not_found");
        }
        return account;
    }

    /** The user's row with its payment accounts, pushed to the user's devices. */
    private static void pushUser(StandInServer server, Map<String, Object> user) {
        user.put("payment_accounts", accounts(server.store, user.get("id")));
        server.broker.push((Long) user.get("id"), "entity", "User", user);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
