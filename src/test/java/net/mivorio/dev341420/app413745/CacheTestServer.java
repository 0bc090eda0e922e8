/*
 * Serves fixed byte bodies over HTTP on a free loopback port for the download tests. Tests build
 * URLs with url, compare written files against body, read the Accept headers it saw, and use the
 * two latches to hold /slow.mp3 partway through its body.
 */
package net.mivorio.dev341420.app413745;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server for the download tests: /a.mp3 (3000 bytes) and /big.mp3 (5,000,000 bytes)
 * as audio, /page.mp3 as text/html, /slow.mp3 as audio whose last 2000 of 3000 bytes wait for
 * release, anything else 404.
 */
final class CacheTestServer {
    /**
     * Counted down once 1000 bytes of /slow.mp3 are flushed; with a count of one, only the first
     * such request signals.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * One entry for each request, 404s included; the list is written from the server's thread
     * while the test reads it.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    static byte[] body(int size) {
        byte[] data = new byte[size];
        // Byte i holds i modulo 256, so index 300 holds 44; the server and the tests build the
        // same bodies.
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        return data;
    }

    CacheTestServer() throws IOException {
        // Port 0 takes any free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Only the path is matched, so a query such as "/a.mp3?2" gets the /a.mp3 body.
            if (!path.matches("/(a|big|page|slow)\\.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = body(path.equals("/big.mp3") ? 5000000 : 3000);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, even for /slow.mp3, so a client knows the
            // total before the body is complete.
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/slow.mp3")) {
                out.write(data, 0, 1000);
                out.flush();
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(data, 1000, 2000);
            } else {
                out.write(data);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Lets go of a handler still waiting on /slow.mp3 before the server stops.
        release.countDown();
        server.stop(0);
    }
}
