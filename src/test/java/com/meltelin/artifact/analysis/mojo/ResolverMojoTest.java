/*
 * Runs the resolver mojo end to end against a loopback HTTP server that serves files from the
 * example repository folder, then checks the inventory the mojo writes. Each test gets a fresh
 * server on a free port, started before the test and stopped after it. The resolve helper writes
 * an input inventory, a resolver properties file naming one repository and a proxy properties file
 * into the temp dir. It then configures the mojo through ScanMojoTest.mojo and reads back the
 * output inventory. The shared request log lets the proxy test see which host the client
 * addressed.
 */
package com.meltelin.artifact.analysis.mojo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ResolverMojoTest {

    /**
     * Relative to the working directory; the server maps request paths onto files below it.
     */
    static final File REPO = new File("example/resolver/repo");

    @TempDir
    Path tmp;

    HttpServer server;

    /** Request URIs as received; a request through a proxy carries the absolute URI. */
    final List<URI> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void serveRepository() throws Exception {
        // Port 0 asks the OS for a free port, which each test reads back through getAddress;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before any path mapping, so a request sent through a proxy keeps its
            // absolute URI with the target host.
            requests.add(exchange.getRequestURI());
            // Drops a leading /repo/ so the URL path matches the layout below REPO, e.g.
            // /repo/org/example/alpha/1.0/alpha-1.0.jar maps to
            // REPO/org/example/alpha/1.0/alpha-1.0.jar.
            final File file = new File(REPO, exchange.getRequestURI().getPath().replaceFirst("^/repo/", ""));
            if (file.isFile()) {
                final byte[] bytes = Files.readAllBytes(file.toPath());
                // The known length is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else {
                // Length -1 sends no body at all; gamma's jar, absent from REPO, is answered here.
                exchange.sendResponseHeaders(404, -1);
            }
            // Reached on both branches, so every exchange is closed whether it was found or not.
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Sets only what the resolver can locate an artifact by: id, group id, version and package
     * URL.
     */
    static Artifact artifact(String id, String groupId, String version, String purl) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.set(Artifact.Attribute.GROUPID, groupId);
        artifact.setVersion(version);
        artifact.set(Artifact.Attribute.PURL, purl);
        return artifact;
    }

    /**
     * Writes every input under the temp dir, runs a new mojo once and returns the inventory it
     * wrote; proxyConfig goes verbatim into proxy.properties.
     */
    Inventory resolve(String repositoryUrl, String proxyConfig, Artifact... artifacts) throws Exception {
        final Inventory input = new Inventory();
        input.getArtifacts().addAll(List.of(artifacts));
        final File inputFile = tmp.resolve("input.xls").toFile();
        new InventoryWriter().writeInventory(input, inputFile);
        final File resolverConfig = tmp.resolve("resolver.properties").toFile();
        // One repository named test; its url is the prefix that the Deployable URL assertion later
        // expects to see repeated.
        Files.writeString(resolverConfig.toPath(), "repositories=test\nrepository.test.url=" + repositoryUrl + "\n");
        final File proxyFile = tmp.resolve("proxy.properties").toFile();
        Files.writeString(proxyFile.toPath(), proxyConfig);
        final File outputFile = tmp.resolve("out/resolved.xls").toFile();

        // downloadBaseDir receives the downloads, laid out by group, artifact and version as the
        // assertions below expect.
        ScanMojoTest.mojo(new ResolverMojo(), Map.of("inputInventoryFile", inputFile,
                "outputInventoryFile", outputFile, "artifactResolverConfig", resolverConfig,
                "proxyConfig", proxyFile, "downloadBaseDir", tmp.resolve("downloads").toFile())).execute();
        return new InventoryReader().readInventory(outputFile);
    }

    @Test
    void downloadsResolvableArtifactsAndMarksTheOthers() throws Exception {
        final String repositoryUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo/";
        // An empty proxy.host is the no-proxy case. alpha is given by group and version, beta only
        // by a purl with type zip, and gamma by group and version but with no file under REPO.
        final Inventory result = resolve(repositoryUrl, "proxy.host=\n",
                artifact("alpha-1.0.jar", "org.example", "1.0", null),
                artifact("beta-2.0.zip", null, null, "pkg:maven/org.example/beta@2.0?type=zip"),
                artifact("gamma-3.0.jar", "org.example", "3.0", null));

        Assertions.assertEquals(3, result.getArtifacts().size());
        final Artifact alpha = result.getArtifacts().get(0);
        final File alphaFile = tmp.resolve("downloads/org/example/alpha/1.0/alpha-1.0.jar").toFile();
        Assertions.assertEquals(alphaFile.getAbsolutePath(), alpha.get("Archive Path"));
        // The checksum must equal the MD5 of the bytes the server read from REPO.
        Assertions.assertEquals(DigestUtils.md5Hex(Files.readAllBytes(new File(REPO, "org/example/alpha/1.0/alpha-1.0.jar").toPath())),
                alpha.getChecksum());
        Assertions.assertEquals(repositoryUrl + "org/example/alpha/1.0/alpha-1.0.jar", alpha.get("Deployable URL"));

        final Artifact beta = result.getArtifacts().get(1);
        Assertions.assertTrue(new File(beta.get("Archive Path")).isFile());
        Assertions.assertTrue(beta.get("Archive Path").endsWith("org/example/beta/2.0/beta-2.0.zip"));

        final Artifact gamma = result.getArtifacts().get(2);
        Assertions.assertNull(gamma.get("Archive Path"));
        // The unresolved artifact keeps no archive path, and its Errors cell names the missing
        // path; the message is passed on so a failure shows the actual text.
        Assertions.assertTrue(gamma.get("Errors").contains("org/example/gamma/3.0/gamma-3.0.jar] not found"), gamma.get("Errors"));
    }

    @Test
    void downloadsThroughTheConfiguredProxy() throws Exception {
        // the repository host does not exist; only the proxy (the loopback server) can answer
        final Inventory result = resolve("http://repository.invalid/repo",
                "proxy.host=127.0.0.1\nproxy.port=" + server.getAddress().getPort() + "\n",
                artifact("alpha-1.0.jar", "org.example", "1.0", null));

        Assertions.assertTrue(new File(result.getArtifacts().get(0).get("Archive Path")).isFile());
        // The first request named the repository host, so the client went through the proxy with
        // an absolute URI instead of contacting that host directly.
        Assertions.assertEquals("repository.invalid", requests.get(0).getHost());
    }
}
