// Part of the stand-in server (see StandInServer): the calls of the profile jobs.
package grouvi.standin;

final class ProfileRoutes {
    private ProfileRoutes() {
    }

    static void register(StandInServer server) {
    }
}
