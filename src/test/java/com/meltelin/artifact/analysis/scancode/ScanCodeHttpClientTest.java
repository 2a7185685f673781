/*
 * Checks the ScanCode HTTP client's error paths against a ScanCodeServiceStub started before each
 * test. The client is assembled from a default backend, which takes the service and its error
 * converter for the stub's URL, plus an await strategy. The tests assert the exception types and
 * that each carries a message. They also assert that both wait strategies return false for a UUID
 * the service does not know.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import scancode.stub.ScanCodeServiceStub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The client's error paths against the ScanCode service stand-in.
 */
class ScanCodeHttpClientTest {

    private ScanCodeHttpClient client;

    @BeforeEach
    void setUp() throws IOException {
        final ScanCodeServiceStub service = new ScanCodeServiceStub(0);
        service.start();
        // The URL uses getPort, so it follows whichever port the stub bound for the 0 passed in.
        final String url = "http://127.0.0.1:" + service.getPort() + "/";
        client = new ScanCodeHttpClient(new ScanCodeDefaultBackend(ScanCodeService.create(url), ScanCodeService.getErrorConverter(url)),
                new AwaitConclusionStrategy(0));
    }

    @Test
    void unknownUuidEndsTheWait() throws IOException {
        final UUID uuid = UUID.randomUUID();
        // the service's detail text is carried on
        assertNotNull(assertThrows(UUIDNotFoundException.class, () -> client.isScanRunning(uuid)).getMessage());

        // an unknown scan counts as concluded: no file after the last wait
        final File outputFile = new File("target/scancode-client/never-written.json");
        // The response names an output path the test never creates, and each strategy is expected
        // to return false for it.
        assertFalse(new AwaitConclusionStrategy(0).apply(client, new ScanRequestResponse("x", outputFile.getPath(), uuid)));
        assertFalse(new CumulativeTimeoutStrategy(0).apply(client, new ScanRequestResponse("x", outputFile.getPath(), uuid)));
    }

    @Test
    void refusedScanRequestThrowsWithDetail() {
        // A scan of an input path the test never creates must fail with FileNotFoundException
        // carrying the service's detail.
        assertNotNull(assertThrows(FileNotFoundException.class,
                () -> client.scan("target/scancode-client/missing", "target/scancode-client/out.json")).getMessage());
    }
}
