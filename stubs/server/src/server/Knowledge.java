// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** v2/Category/* and v2/User/getKIV : knowledge points and their audio. */
final class Knowledge {
    private Knowledge() {}

    static void register(StubServer s) {
    }
}
