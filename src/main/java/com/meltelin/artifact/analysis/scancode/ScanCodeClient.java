/*
 * Single operation that scans a path and returns the scan request's response.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.IOException;

public interface ScanCodeClient {
    ScanRequestResponse scan(String scanPath, String outputFile) throws IOException;
}
