// Part of the stand-in server (see StandInServer): the calls of the admin jobs.
package grouvi.standin;

final class AdminRoutes {
    private AdminRoutes() {
    }

    static void register(StandInServer server) {
    }
}
