package ru.mirelor.calories.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's calls for sharing a day and the share screen (written from the app's
 * callers in EatingFragment and ShareFragment):
 * - iiilliii: upload of a day as HTML (multipart part "DF2SOW"); the day is kept and served under
 *   /files/share/dayN.htm, and the answer is that link;
 * - iliiliii: upload of the same day as CSV (part "DF2SOW"); kept under /files/share/dayN.csv,
 *   the answer is its link;
 * - iliiilll: the number of installs made through the referral link of the account "acc", 0 when
 *   none is recorded;
 * - referral: records an install through an account's referral link ("referrer" = the account,
 *   "device" = the installing device, counted once), as the store reports it to the real server.
 */
class ShareCalls {
    static void register(StubServer server) {
        Map<String, Set<String>> installs = new HashMap<>();
        server.register("iiilliii", request -> upload(server, request, "htm"));
        server.register("iliiliii", request -> upload(server, request, "csv"));
        server.register("iliiilll", request -> {
            String account = request.get("acc");
            synchronized (installs) {
                Set<String> devices = account == null ? null : installs.get(account);
                return StubServer.Response.text(String.valueOf(devices == null ? 0 : devices.size()));
            }
        });
        server.register("referral", request -> {
            String account = request.get("referrer");
            if (account == null || account.isEmpty()) return StubServer.Response.notFound();
            String device = request.get("device");
            synchronized (installs) {
                Set<String> devices = installs.computeIfAbsent(account, key -> new HashSet<>());
                devices.add(device != null ? device : "install" + devices.size());
                return StubServer.Response.text(String.valueOf(devices.size()));
            }
        });
    }

    /**
     * Keeps the uploaded file and answers the link under which the server serves it. A request
     * without the file part is refused.
     */
    private static StubServer.Response upload(StubServer server, StubServer.Request request, String extension) {
        byte[] file = request.params.get("DF2SOW");
        if (file == null) return new StubServer.Response(400, "text/plain", new byte[0]);
        String name;
        synchronized (server.files) {
            name = "share/day" + (server.files.size() + 1) + "." + extension;
            server.files.put(name, file);
        }
        return StubServer.Response.text(server.getUrl() + "files/" + name);
    }
}
