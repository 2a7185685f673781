package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import scancode.stub.ScanCodeServiceStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The client's error paths against the ScanCode service stand-in.
 */
class ScanCodeHttpClientTest {

    private ScanCodeServiceStub service;
    private ScanCodeHttpClient client;

    @BeforeEach
    void setUp() throws IOException {
        service = new ScanCodeServiceStub(0);
        service.start();
        final String url = "http://127.0.0.1:" + service.getPort() + "/";
        client = new ScanCodeHttpClient(new ScanCodeDefaultBackend(ScanCodeService.create(url), ScanCodeService.getErrorConverter(url)),
                new AwaitConclusionStrategy(0));
    }

    @AfterEach
    void tearDown() {
        service.stop();
    }

    @Test
    void unknownUuidEndsTheWait() throws IOException {
        final UUID uuid = UUID.randomUUID();
        final UUIDNotFoundException e = assertThrows(UUIDNotFoundException.class, () -> client.isScanRunning(uuid));
        assertEquals("UUID " + uuid + " not found.", e.getMessage());

        // an unknown scan counts as concluded: no file after the last wait
        final File outputFile = new File("target/scancode-client/never-written.json");
        assertFalse(new AwaitConclusionStrategy(0).apply(client, new ScanRequestResponse("x", outputFile.getPath(), uuid)));
        assertFalse(new CumulativeTimeoutStrategy(0).apply(client, new ScanRequestResponse("x", outputFile.getPath(), uuid)));
    }

    @Test
    void refusedScanRequestThrowsWithDetail() {
        final FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> client.scan("target/scancode-client/missing", "target/scancode-client/out.json"));
        assertEquals("Scan path target/scancode-client/missing does not exist.", e.getMessage());
    }
}
