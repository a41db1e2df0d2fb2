// Part of the stand-in server (see StandInServer): the calls of the group jobs.
package grouvi.standin;

final class GroupRoutes {
    private GroupRoutes() {
    }

    static void register(StandInServer server) {
    }
}
