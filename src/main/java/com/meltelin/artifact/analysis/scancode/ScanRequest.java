/*
 * JSON body of a scan request; Gson uses the snake_case field names as keys.
 */
package com.meltelin.artifact.analysis.scancode;

public class ScanRequest {
    String scan_path;
    String output_file;

    public ScanRequest(String scanPath, String outputFile) {
        this.scan_path = scanPath;
        this.output_file = outputFile;
    }
}
