/*
 * Reply to a scan request, filled by Gson from the keys scan_path, output_file and uuid. The
 * output path drives the file wait, and the UUID drives status polling.
 */
package com.meltelin.artifact.analysis.scancode;

import java.util.UUID;

public class ScanRequestResponse {
    final String scan_path;
    final String output_file;
    final UUID uuid;

    ScanRequestResponse(String scanPath, String outputFile, UUID uuid) {
        this.scan_path = scanPath;
        this.output_file = outputFile;
        this.uuid = uuid;
    }

    String getOutput_file() {
        return output_file;
    }

    UUID getUuid() {
        return uuid;
    }
}
