// Part of the stand-in server (see StandInServer): the calls of the explore jobs.
package grouvi.standin;

final class ExploreRoutes {
    private ExploreRoutes() {
    }

    static void register(StandInServer server) {
    }
}
