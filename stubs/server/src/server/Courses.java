// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** course/* : courses, parts, teachers, comments, pictures. */
final class Courses {
    private Courses() {}

    static void register(StubServer s) {
    }
}
