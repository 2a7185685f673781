/*
 * Gson target for the status endpoint; the default backend decides whether a scan is running from
 * the HTTP code alone.
 */
package com.meltelin.artifact.analysis.scancode;

import java.util.UUID;

class ScanStatus {
    UUID uuid;
    String status;

    ScanStatus(UUID uuid, String status) {
        this.uuid = uuid;
        this.status = status;
    }
}
