/*
 * Serves one fixed byte array from an HTTP server bound to an ephemeral loopback port. The server
 * records each request's Range header, can fail a set number of requests with 500, and sends
 * either the tail of the body that was asked for or the whole body.
 */
package com.welvelix.common.appupdate;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file served on 127.0.0.1: answers a "Range: bytes=N-" request with the rest of the file (206),
 * or with the whole file (200) while {@link #mIgnoreRange} is set, and the first
 * {@link #mFailures} requests with a server error.
 */
class UpdateTestServer {
    final byte[] mBody;
    final HttpServer mServer;
    final List<String> mRanges = new CopyOnWriteArrayList<>();
    final AtomicInteger mFailures = new AtomicInteger();
    volatile boolean mIgnoreRange;

    UpdateTestServer(byte[] body) throws IOException {
        mBody = body;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Records the header before mIgnoreRange is applied, so mRanges shows what the client
            // asked for. It records "null" when there is no Range header.
            mRanges.add(String.valueOf(range));
            range = mIgnoreRange ? null : range;
            // getAndDecrement: with a count of 1, the first request sees 1 and gets 500, and later
            // ones see 0 or less and are served. The count keeps going below zero.
            if (mFailures.getAndDecrement() > 0) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // Handles only the open-ended form. For "bytes=5000-", the text between "bytes=" and
            // the trailing dash is 5000, so 15000 of 20000 bytes are sent.
            int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            exchange.sendResponseHeaders(range == null ? 200 : 206, mBody.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mBody, from, mBody.length - from);
            }
        });
        mServer.start();
    }

    String url(String name) {
        // Port 0 was bound, so the real port is read back from the server.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    void stop() {
        mServer.stop(0);
    }
}
