// Stand-in for Mobilnik's API (a billing service, at mobilnik/): orders, SMS codes, wallet and card payments, transfers; it declines unless a test sets it paid.
package standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

public final class MobilnikRoutes {
    /** Wallets have no funds and cards are declined unless a test sets this. */
    public static boolean paid;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MobilnikRoutes() {
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("POST", "mobilnik/open/acquiring.create_order", r -> {
            Map<String, Object> order = store.first("mobilnik_orders", o -> o.get("jwt").equals(r.json().get("jwt")));
            if (order == null) {
                return failure("Invalid token");
            }
            return Store.row("payment_id", String.valueOf(order.get("id")));
        });
        server.route("POST", "mobilnik/open/user.send_otp", r -> {
            String phone = (String) r.json().get("phonenumber");
            if (phone == null || !phone.matches("\\d{9,12}")) {
                return failure("Неверный номер телефона");
            }
            String code = String.format("%07d", RANDOM.nextInt(10_000_000));
            store.insert("mobilnik_codes", Store.row("phone", phone, "code", code));
            System.out.println("[stand-in] Mobilnik SMS code for " + phone + ": " + code);
            return Store.row("status", 1);
        });
        server.route("POST", "mobilnik/open/acquiring.pay_order", r -> {
            Map<String, Object> body = r.json();
            Map<String, Object> order = order(store, body.get("payment_id"));
            if (order == null || !"new".equals(order.get("status"))) {
                return failure("Заказ не найден");
            }
            Map<String, Object> card = PaymentRoutes.map(body.get("card"));
            if (card == null ? !codeMatches(store, body) : !String.valueOf(card.get("card")).matches("\\d{13,19}")) {
                return card == null ? failure("Неверный код") : Store.row("status", 0, "message", "Неверный номер карты");
            }
            if (!paid) {
                order.put("status", "declined");
                // A wallet without funds answers an error; a declined card answers status 0.
                return card == null ? failure("Недостаточно средств") : Store.row("status", 0, "message", "Отказ банка");
            }
            if (card != null) {
                // The card's bank asks for 3-D Secure; card.commit ends the payment with the bank's answer.
                order.put("status", "3ds");
                return Store.row("status", 1, "3durl", StandInServer.BASE_URL + "mobilnik/acs", "acquiring",
                        Store.row("id", order.get("id")), "3dparams", Store.row("MD", String.valueOf(order.get("id")),
                        "PaReq", order.get("jwt"), "TermUrl", StandInServer.BASE_URL + "mobilnik/term"));
            }
            return paid(order);
        });
        server.route("POST", "mobilnik/open/card.commit", r -> {
            Map<String, Object> body = r.json();
            Map<String, Object> order = order(store, body.get("acquiring_id") instanceof Number
                    ? ((Number) body.get("acquiring_id")).longValue() : body.get("acquiring_id"));
            Map<String, Object> args = PaymentRoutes.map(body.get("args"));
            // Only the presence of PaRes and an MD that names the order are checked. In 3-D Secure
            // the PaRes is the issuer's signed authentication result, which is verified before the
            // card is charged, so any PaRes value completes the payment here.
            if (order == null || !"3ds".equals(order.get("status")) || args == null
                    || !String.valueOf(order.get("id")).equals(args.get("MD")) || args.get("PaRes") == null) {
                return Store.row("status", 0, "message", "3-D Secure не пройден");
            }
            return paid(order);
        });
        server.route("POST", "mobilnik/open/transfer.order", r -> {
            Map<String, Object> body = r.json();
            Map<String, Object> sender = PaymentRoutes.map(body.get("sender"));
            if (sender == null || !codeMatches(store, sender)) {
                return failure("Неверный код");
            }
            if (!paid) {
                return failure("Недостаточно средств");
            }
            return store.insert("mobilnik_transfers", body);
        });
    }

    /** The order that the app's backend opens for a payment; its JWT is what the app hands to create_order. */
    static String order(Store store, Map<String, Object> payment) {
        String jwt = UUID.randomUUID().toString();
        store.insert("mobilnik_orders", Store.row("jwt", jwt, "payment", payment, "status", "new"));
        return jwt;
    }

    /** The last SMS code sent to the phone number, as the SMS shows it. */
    public static String code(Store store, String phone) {
        String code = null;
        for (Map<String, Object> sent : store.where("mobilnik_codes", c -> phone.equals(c.get("phone")))) {
            code = (String) sent.get("code");
        }
        return code;
    }

    private static boolean codeMatches(Store store, Map<String, Object> args) {
        String phone = (String) args.get("phonenumber");
        return phone != null && args.get("otp") != null && args.get("otp").equals(code(store, phone));
    }

    private static Map<String, Object> paid(Map<String, Object> order) {
        order.put("status", "paid");
        PaymentRoutes.map(order.get("payment")).put("status", "paid");
        return Store.row("status", 1);
    }

    private static Map<String, Object> order(Store store, Object paymentId) {
        try {
            return store.get("mobilnik_orders", Long.parseLong(String.valueOf(paymentId)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Response failure(String message) {
        return Response.of(400, Store.row("message", message));
    }
}
