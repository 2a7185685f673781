/*
 * Runs a scan end to end. It removes any old output file, asks the backend to start the scan, then
 * lets a pluggable strategy decide whether the output file appeared in time. Strategies get this
 * client back so they can poll scan status through isScanRunning.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ScanCodeHttpClient implements ScanCodeClient {
    private final ScanCodeBackend backend;
    /**
     * Returns true once the output file exists; false makes scan throw.
     */
    private final ThrowingStrategy<ScanCodeHttpClient, ScanRequestResponse, Boolean, IOException> fileTimeoutStrategy;

    public ScanCodeHttpClient(ScanCodeBackend backend, ThrowingStrategy<ScanCodeHttpClient, ScanRequestResponse, Boolean, IOException> fileTimeoutStrategy) {
        this.backend = backend;
        this.fileTimeoutStrategy = fileTimeoutStrategy;
    }

    public ScanCodeHttpClient(ScanCodeBackend backend) {
        this.backend = backend;
        // Default strategy: a single wait of up to 30 seconds that ignores scan status.
        this.fileTimeoutStrategy = (ep, resp) -> FileUtils.waitFor(new File(resp.getOutput_file()), 30);
    }


    @Override
    public ScanRequestResponse scan(String scanPath, String outputFile) throws IOException {
        // Without this delete, a file left by an earlier run would satisfy the wait at once.
        FileUtils.deleteQuietly(new File(outputFile));

        ScanRequestResponse scanRequestResponse = backend.scan(scanPath, outputFile);

        if (fileTimeoutStrategy.apply(this, scanRequestResponse)) {
            return scanRequestResponse;
        }


        throw new FileNotFoundException(String.format("File %s could not be found until timeout.", scanRequestResponse.getOutput_file()));
    }

    public boolean isScanRunning(UUID uuid) throws IOException, UUIDNotFoundException {
        return backend.isRunning(uuid);
    }
}
