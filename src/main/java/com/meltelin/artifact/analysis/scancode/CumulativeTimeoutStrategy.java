/*
 * Waits for the scan's output file over at most five rounds. Each round waits timeout seconds, and
 * waits a second time when the backend reports the scan stopped or its UUID unknown. The result is
 * false only after every round has failed.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CumulativeTimeoutStrategy implements ThrowingStrategy<ScanCodeHttpClient, ScanRequestResponse, Boolean, IOException> {
    private final int timeout;

    public CumulativeTimeoutStrategy() {
        this.timeout = 60;
    }

    public CumulativeTimeoutStrategy(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public Boolean apply(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        File awaitedFile = new File(response.getOutput_file());

        boolean fileFound = false;

        // With the default of 60, the worst case is 5 × 60 = 300 seconds while the scan runs, or 5
        // × 120 = 600 seconds once it has stopped.
        for (int i = 0; i < 5; i++) {
            fileFound = FileUtils.waitFor(awaitedFile, timeout);

            if (!isScanRunning(client, response)) {
                fileFound = FileUtils.waitFor(awaitedFile, timeout);
            }

            if (fileFound) {
                break;
            }
        }

        return fileFound;
    }

    private static boolean isScanRunning(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        try {
            return client.isScanRunning(response.getUuid());
        } catch (UUIDNotFoundException e) {
            return false;
        }
    }
}
