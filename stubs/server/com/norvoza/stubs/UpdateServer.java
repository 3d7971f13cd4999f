/*
 * Stand-in for the app's update host, which can't be reached here. It serves the newest
 * release's fields (from stubs/data/update.json, with the SHA-256 and length of the file) at
 * /release.json, and the APK file itself: /download/NAME redirects once to /files/NAME, which
 * sends the bytes with their length. The APK is the app's own resource package from the build.
 * Starting it points ApkUpdateController's allowed host at it (system property norvoza.update.host).
 */
package com.norvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateServer {
    public final int port;
    public final byte[] apk;
    public final String sha256;
    /** Host that /download redirects to; tests may name another. */
    public volatile String filesHost = "127.0.0.1";
    private final JSONObject release;

    private UpdateServer(String dataFile) throws Exception {
        release = Http.data(dataFile);
        apk = Files.readAllBytes(Paths.get(release.getString("apk")));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = Http.serve(server, this::handle);
    }

    public static UpdateServer start(String dataFile) throws Exception {
        UpdateServer server = new UpdateServer(dataFile);
        System.setProperty("norvoza.update.host", "127.0.0.1:" + server.port);
        return server;
    }

    public String downloadUrl() throws Exception {
        return "http://127.0.0.1:" + port + "/download/" + release.getString("fileName");
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = release.getString("fileName");
        if (path.equals("/release.json")) {
            Http.send(ex, 200, "application/json;charset=UTF-8", new JSONObject()
                    .put("versionName", release.getString("versionName")).put("versionCode", release.getInt("versionCode"))
                    .put("fileName", name).put("url", downloadUrl()).put("sha256", sha256).put("size", apk.length).toString());
        } else if (path.equals("/download/" + name)) {
            Http.redirect(ex, "http://" + filesHost + ":" + port + "/files/" + name);
        } else if (path.equals("/files/" + name)) {
            Http.send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            Http.send(ex, 404, "text/plain", "not found");
        }
    }
}
