/*
 * Waits for the scan's output file in slices of timeout seconds for as long as the backend reports
 * the scan as running. Once the scan is reported stopped, or its UUID is unknown, one last wait of
 * the same length decides the result.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AwaitConclusionStrategy implements ThrowingStrategy<ScanCodeHttpClient, ScanRequestResponse, Boolean, IOException> {
    /**
     * Seconds passed to each FileUtils.waitFor call; the default is 10.
     */
    private final int timeout;

    public AwaitConclusionStrategy() {
        this.timeout = 10;
    }

    public AwaitConclusionStrategy(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public Boolean apply(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        File outputFile = new File(response.getOutput_file());

        while (isScanRunning(client, response)) {
            if (FileUtils.waitFor(outputFile, timeout)) {
                return true;
            }
        }

        // The scan may stop just before its file is written, so one more wait follows.
        return FileUtils.waitFor(outputFile, timeout);
    }

    /**
     * An unknown UUID counts as not running, which moves apply on to its final wait.
     */
    private static boolean isScanRunning(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        try {
            return client.isScanRunning(response.getUuid());
        } catch (UUIDNotFoundException e) {
            return false;
        }
    }
}
