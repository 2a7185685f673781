/*
 * Unchecked exception for a failed decryption; it carries a message and, optionally, the exception
 * that caused it.
 */
package com.meltelin.artifact.analysis.flow.ng.exception;

public class DecryptionImpossibleException extends RuntimeException {

    public DecryptionImpossibleException(final String message) {
        super(message);
    }

    public DecryptionImpossibleException(final String message, final Exception cause) {
        super(message, cause);
    }

}
