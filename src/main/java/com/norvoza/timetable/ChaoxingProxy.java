package com.norvoza.timetable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Local HTTP proxy on 127.0.0.1 for ChaoxingClient: it tunnels CONNECT requests to the host they
 * name. The system property norvoza.chaoxing.tunnel (host:port) sends every tunnel there instead,
 * so runs and tests reach a stand-in server.
 */
final class ChaoxingProxy {
    private static int port;

    private ChaoxingProxy() {}

    /** Starts the proxy once and returns its port; -1 when it could not start. */
    static synchronized int ensureStarted() {
        if (port != 0) return port;
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> tunnel(client), "norvoza-cx-tunnel").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "norvoza-cx-proxy");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            port = -1;
        }
        return port;
    }

    private static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String[] request = readHead(in).split("\r\n", 2)[0].split(" ");
            if (request.length < 2 || !"CONNECT".equalsIgnoreCase(request[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String target = System.getProperty("norvoza.chaoxing.tunnel", request[1]);
            int colon = target.lastIndexOf(':');
            try (Socket upstream = new Socket()) {
                try {
                    upstream.connect(new InetSocketAddress(target.substring(0, colon),
                            Integer.parseInt(target.substring(colon + 1))), 10000);
                } catch (Exception e) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pipe(upstream, c), "norvoza-cx-pipe");
                back.start();
                pipe(c, upstream);
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    /** Reads the request head byte by byte, so nothing after the blank line is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
            if (n > 16384) throw new IOException("header too large");
        }
        return head.toString(StandardCharsets.US_ASCII.name());
    }

    /** Copies from one socket to the other, then ends the other's output. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
