/*
 * Raw backend calls: start a scan that writes to a given file, and ask whether the scan with a
 * given UUID still runs.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.IOException;
import java.util.UUID;

public interface ScanCodeBackend {
    ScanRequestResponse scan(String scanPath, String outputFile) throws IOException;
    boolean isRunning(UUID uuid) throws IOException, UUIDNotFoundException;
}
