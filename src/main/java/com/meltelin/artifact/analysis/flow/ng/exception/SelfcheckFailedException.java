/*
 * Unchecked exception that carries only a message for a failed self-check.
 */
package com.meltelin.artifact.analysis.flow.ng.exception;

public class SelfcheckFailedException extends RuntimeException {

    public SelfcheckFailedException(final String message) {
        super(message);
    }

}
