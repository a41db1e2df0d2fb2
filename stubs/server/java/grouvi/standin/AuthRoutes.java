// Part of the stand-in server (see StandInServer): the calls of the auth jobs.
package grouvi.standin;

final class AuthRoutes {
    private AuthRoutes() {
    }

    static void register(StandInServer server) {
    }
}
