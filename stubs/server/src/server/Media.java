// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** user/getSewiseKey and the media hosts : video, audio and PDF files. */
final class Media {
    private Media() {}

    static void register(StubServer s) {
    }
}
