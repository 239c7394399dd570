// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start-up endpoints: the open_app report, the error log upload address and its uploads, and the app upgrade
 * description with its package. Reports and uploads are kept in the order received and printed as they come.
 */
public class StartRoutes {

    /** Version code of the newest release the upgrade description names. */
    public static volatile int sUpgradeVersion = 27;
    /** What start-up told or asked the server, in order: "open_app USER_ID BODY" and "upgrade_check VERSION". */
    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    /** Bodies of the uploaded error log zips. */
    public static final List<byte[]> LOG_UPLOADS = new CopyOnWriteArrayList<>();

    static void add(StubServer server) {
        server.route("POST", "/api/v3/info/open_app", call -> {
            String report = "open_app " + call.requireUser().get("id") + " " + new String(call.body, StandardCharsets.UTF_8);
            System.out.println("stub server: " + report);
            REPORTS.add(report);
            return Collections.singletonMap("result", "ok");
        });
        server.route("GET", "/api/v3/info/error_log/request_upload", call -> Collections.singletonMap("url",
                server.baseUrl() + "/uploads/error_log/" + call.requireUser().get("id") + "-" + UUID.randomUUID() + ".zip"));
        server.route("PUT", "/uploads/error_log/(.+)", call -> {
            System.out.println("stub server: error log " + call.path.group(1) + ", " + call.body.length + " bytes");
            LOG_UPLOADS.add(call.body);
            return Collections.singletonMap("result", "ok");
        });
        server.route("GET", "/api/v3/app/upgrade", call -> {
            int version = sUpgradeVersion;
            System.out.println("stub server: upgrade check from version " + call.query.get("version") + ", newest " + version);
            REPORTS.add("upgrade_check " + call.query.get("version"));
            Map<String, Object> upgrade = new LinkedHashMap<>();
            upgrade.put("version_code", version);
            upgrade.put("download_path", server.baseUrl() + "/app/normeto_" + version + ".apk");
            return upgrade;
        });
        // The body is the text "package N", not an Android package. A real APK is a ZIP archive,
        // so an installer would reject this download.
        server.route("GET", "/app/normeto_(\\d+)\\.apk", call -> new StubServer.Body("application/vnd.android.package-archive",
                ("package " + call.path.group(1)).getBytes(StandardCharsets.UTF_8)));
    }
}
