/*
 * The stand-in servers of stubs/, each started once per JVM on 127.0.0.1. StubRunner keeps this
 * package out of Robolectric's sandboxes, so every test and the start command share them.
 */
package com.norvoza.stubs;

public final class Stubs {
    private static JwServer jw;
    private static ChaoxingServer chaoxing;
    private static UpdateServer update;

    private Stubs() {}

    public static synchronized JwServer jw() throws Exception {
        if (jw == null) jw = JwServer.start("stubs/data/jw.json");
        return jw;
    }

    public static synchronized ChaoxingServer chaoxing() throws Exception {
        if (chaoxing == null) chaoxing = ChaoxingServer.start("stubs/data/chaoxing.json", "target/chaoxing.p12");
        return chaoxing;
    }

    public static synchronized UpdateServer update() throws Exception {
        if (update == null) update = UpdateServer.start("stubs/data/update.json");
        return update;
    }

    /**
     * The plain-HTTP ones, before any sandbox. The HTTPS one is started from inside a sandbox
     * (chaoxing()), once Robolectric has installed Conscrypt, whose TLS it then uses.
     */
    public static void startHttp() throws Exception {
        jw();
        update();
    }
}
