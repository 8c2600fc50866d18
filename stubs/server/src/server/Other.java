// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** "Other": old-format endpoints selected by act (support/GetPhoneRequest). */
final class Other {
    private Other() {}

    static void register(StubServer s) {
        // GetPhoneRequest: POST act=getPhone, unsigned; reads status (100 = ok), ret, data (the service phone).
        s.onLegacy("Other", "getPhone", req -> s.seed().optString("service_phone", "4000000000"));
    }
}
