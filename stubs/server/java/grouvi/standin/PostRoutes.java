// Part of the stand-in server (see StandInServer): the calls of the post jobs.
package grouvi.standin;

final class PostRoutes {
    private PostRoutes() {
    }

    static void register(StandInServer server) {
    }
}
