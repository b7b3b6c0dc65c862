/*
 * Runs a JDK HttpServer on a free loopback port that records every request before answering it, so
 * tests can both script replies and inspect what the page sent. A recorded request keeps its path,
 * raw query, content type and body. A path found in files is answered with those bytes and 200;
 * any other path gets answer with status. Requests are handled on the server's own threads, so the
 * shared fields are volatile or a copy-on-write list, and request() polls for them while running
 * the main looper.
 */
package com.braneria.staffmaster;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP server on 127.0.0.1 standing for the product's servers; it keeps what it was sent. */
public class Server implements AutoCloseable {
    public static class Request {
        public String path, query, contentType;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The fields of a URL-encoded form body. */
        public Map<String, String> form() throws Exception {
            Map<String, String> m = new LinkedHashMap<>();
            for (String kv : text().split("&")) {
                int i = kv.indexOf('=');
                // A pair with no '=' or with an empty name is skipped; a later duplicate name
                // replaces the earlier value.
                if (i > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            return m;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public volatile int status = 200;
    public volatile String answer = "{}";
    /** While set, answers wait (up to 5 s), as a distant server's do. */
    public volatile boolean held = false;
    /** While set, answers come chunked, with no content length. */
    public volatile boolean chunked = false;
    private final HttpServer server;

    public Server() throws Exception {
        // Port 0 lets the system pick a free port, which host() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Request r = new Request();
            r.path = ex.getRequestURI().getPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            r.body = out.toByteArray();
            // The request is stored before the reply is held or sent, so a test can see it while
            // the reply still waits.
            requests.add(r);
            // Checks held every 10 ms, at most 500 times, so clearing it releases the reply early
            // and a hold lasts at most about 5 s.
            for (int i = 0; i < 500 && held; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] body = files.containsKey(r.path) ? files.get(r.path) : answer.getBytes(StandardCharsets.UTF_8);
            int code = files.containsKey(r.path) ? 200 : status;
            // A length of 0 tells HttpServer to send the body chunked, with no Content-Length.
            ex.sendResponseHeaders(code, chunked ? 0 : body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
    }

    /** host:port, as the page gives it. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to 5 s for the n-th request (0-based), running the main looper meanwhile. */
    public Request request(int n) throws Exception {
        // The main looper is idled between checks because the page may need it to send the
        // request.
        for (int i = 0; i < 500 && requests.size() <= n; i++) {
            Pages.idle();
            Thread.sleep(10);
        }
        if (requests.size() <= n) {
            throw new AssertionError("no request " + n);
        }
        return requests.get(n);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
