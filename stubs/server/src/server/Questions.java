// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** question/* : the Q\&A. */
final class Questions {
    private Questions() {}

    static void register(StubServer s) {
    }
}
