/*
 * Runs HTTPClientDownloader against a loopback server that answers only the exact request
 * /file.txt?v=2, with a short body, and everything else with 404. It checks that a download keeps
 * the bytes, CRLF included, and reads the size of a response sent without Content-Length. It also
 * checks that a missing file fails after the given number of attempts and leaves no file behind.
 */
package com.meltelin.artifact.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPClientDownloaderTest {

    @TempDir
    File dir;

    @Test
    void downloadsFromPortWithQueryAndFailsOn404AfterRetries() throws Exception {
        final AtomicInteger misses = new AtomicInteger();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Compares the raw request URI, so the query must reach the server unchanged.
            final boolean found = "/file.txt?v=2".equals(exchange.getRequestURI().toString());
            if (!found) {
                // Counts 404 answers, one per attempt on the missing path.
                misses.incrementAndGet();
            }
            // length 0: chunked, so the answer carries no Content-Length
            exchange.sendResponseHeaders(found ? 200 : 404, 0);
            exchange.getResponseBody().write((found ? "ab\r\ncd\n" : "not found").getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final HTTPClientDownloader downloader = new HTTPClientDownloader();
            final File file = new File(dir, "file.txt");

            downloader.download(new URL(base + "/file.txt?v=2"), file, 3);
            assertEquals("ab\r\ncd\n", Files.readString(file.toPath()));
            // 7 is the body length: a, b, CR, LF, c, d, LF, expected even though the response
            // carries no Content-Length.
            assertEquals(7, downloader.getFileSizeFromUrl(new URL(base + "/file.txt?v=2")));

            final File missing = new File(dir, "missing.txt");
            assertThrows(RuntimeException.class, () -> downloader.download(new URL(base + "/missing.txt"), missing, 3));
            // With 3 as the third argument, the missing path is requested exactly three times
            // before download throws.
            assertEquals(3, misses.get());
            // A failed download must leave no file behind.
            assertFalse(missing.exists());
            assertThrows(RuntimeException.class, () -> downloader.getResponseStringFromUrl(new URL(base + "/missing.txt")));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
