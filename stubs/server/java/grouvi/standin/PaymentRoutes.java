// Part of the stand-in server (see StandInServer): the calls of the payment jobs.
package grouvi.standin;

final class PaymentRoutes {
    private PaymentRoutes() {
    }

    static void register(StandInServer server) {
    }
}
