package com.zenrilor.chaosheng;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: a loopback HTTP peer with fixed replies by path; records each request as "METHOD path headers body". */
class Peer implements AutoCloseable {
    final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    final Map<String, Integer> codes = new ConcurrentHashMap<>();
    final List<String> got = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Peer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String path = ex.getRequestURI().getPath();
            got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet() + " " + body.toString("UTF-8"));
            byte[] r = replies.getOrDefault(path, new byte[0]);
            ex.sendResponseHeaders(codes.getOrDefault(path, replies.containsKey(path) ? 200 : 404), r.length == 0 ? -1 : r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        server.start();
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    Peer reply(String path, String body) { replies.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8)); return this; }

    /** Lets the main looper and the app's background threads run until c holds (10 s at most). */
    static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (!c.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override public void close() { server.stop(0); }
}
