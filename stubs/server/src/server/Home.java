// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** index/*, v2/index/*, v2/User/modifySeeSubject, user/* (my courses, push), message/*, version/* : the main tabs, messages and settings. */
final class Home {
    private Home() {}

    static void register(StubServer s) {
    }
}
