// Part of the stand-in server (see StandInServer): the calls of the media jobs.
package grouvi.standin;

final class MediaRoutes {
    private MediaRoutes() {
    }

    static void register(StandInServer server) {
    }
}
