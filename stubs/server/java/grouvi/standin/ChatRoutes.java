// Part of the stand-in server (see StandInServer): the calls of the chat jobs.
package grouvi.standin;

final class ChatRoutes {
    private ChatRoutes() {
    }

    static void register(StandInServer server) {
    }
}
