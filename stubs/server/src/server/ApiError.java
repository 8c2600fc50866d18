// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** An error reply {"code":code,"msg":msg}. The codes the app maps are in JsonApiRequest.getErrorCodes. */
public final class ApiError extends Exception {
    public static final int OK = 11999999;
    public static final int BAD_PARAM = 11000001;      // missing or malformed parameter (app: 4096)
    public static final int BAD_TOKEN = 11000002;      // missing or wrong x-access-token (app: 4096)
    public static final int NOT_ALLOWED = 11000004;    // app: 12288
    public static final int BAD_SESSION = 11020001;    // unknown or dropped session (app: 8192, reset + login)
    public static final int WRONG_PASSWORD = 11020010; // account or password wrong (app: 4096)
    public static final int NOT_BOUND = 11020022;      // third-party account not bound (app: 28672)
    public static final int ALREADY_BOUGHT = 11030006; // app: 20480
    public static final int ORDER_FAILED = 11030009;   // app: 24576 (also 11030013)

    private static final long serialVersionUID = 1L;

    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
