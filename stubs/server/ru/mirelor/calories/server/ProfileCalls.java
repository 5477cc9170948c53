package ru.mirelor.calories.server;

/**
 * The stand-in server's calls for the profile: the promo check (ProfileFragment.checkPromo, path
 * R.string.iilllill), which asks a licence server how many Pro days the device and account get.
 * This stand-in replaces that licence server and always refuses: it answers with the JSON the
 * fragment parses, {"days":0}, so no Pro time is granted. A call without the device's android_id
 * or the account gets 400.
 */
class ProfileCalls {
    static void register(StubServer server) {
        server.register("iilllill", request -> {
            String androidId = request.get("android_id");
            String gmail = request.get("gmail");
            if (androidId == null || gmail == null || gmail.isEmpty())
                return new StubServer.Response(400, "text/plain", new byte[0]);
            return StubServer.Response.json("{\"days\":0}");
        });
    }
}
