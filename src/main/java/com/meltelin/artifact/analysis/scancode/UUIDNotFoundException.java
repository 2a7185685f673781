/*
 * Extends Throwable, so catch (Exception) blocks miss it and callers must name it.
 */
package com.meltelin.artifact.analysis.scancode;

public class UUIDNotFoundException extends Throwable {
    public UUIDNotFoundException(String detail) {
        super(detail);
    }
}
