/*
 * Waits for the scan's output file with no overall limit, in slices of timeout seconds. After each
 * slice without the file, it queries scan status only to log a service timeout or an unknown UUID.
 * It returns true once the file exists, while any other IOException from the status call ends the
 * wait.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitForeverStrategy implements ThrowingStrategy<ScanCodeHttpClient, ScanRequestResponse, Boolean, IOException> {
    private static final Logger LOG = LoggerFactory.getLogger(WaitForeverStrategy.class);
    private final int timeout;

    public WaitForeverStrategy() {
        this.timeout = 60;
    }

    public WaitForeverStrategy(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public Boolean apply(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        File awaitedFile = new File(response.getOutput_file());

        boolean fileFound = false;

        while (!fileFound) {
            fileFound = FileUtils.waitFor(awaitedFile, timeout);

            if (!fileFound) {
                // The returned status does not affect the loop; only the file appearing ends it.
                isScanRunning(client, response);
            }
        }

        return true;
    }

    private static boolean isScanRunning(ScanCodeHttpClient client, ScanRequestResponse response) throws IOException {
        try {
            return client.isScanRunning(response.getUuid());
        } catch (SocketTimeoutException e) {
            LOG.warn("Scancode Service did not respond for UUID {} by timeout. Further waiting for output file {}.", response.getUuid(), response.getOutput_file());
        } catch (UUIDNotFoundException e) {
            LOG.warn("UUID {} not found. Further waiting for output file {}.", response.getUuid(), response.getOutput_file());
        }

        return false;
    }
}
