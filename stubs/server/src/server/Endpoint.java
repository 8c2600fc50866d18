// Part of the stand-in replacement of the app's server (stubs/server); the real server can't be had.
package server;

/** One endpoint: gets the request, returns the reply "data" (JSONObject, JSONArray, String or null) or throws ApiError. */
@FunctionalInterface
public interface Endpoint {
    Object handle(Request req) throws Exception;
}
