// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** coupons, invitations and order/* : coupons, orders and payment. */
final class Orders {
    private Orders() {}

    static void register(StubServer s) {
    }
}
