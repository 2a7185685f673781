/*
 * Two-argument function that may throw a checked exception of type EXCEPTION; the file-wait
 * strategies implement it.
 */
package com.meltelin.artifact.analysis.scancode;

public interface ThrowingStrategy<CLIENT, RESPONSE, RETURN, EXCEPTION extends Exception> {
    RETURN apply(CLIENT client, RESPONSE response) throws EXCEPTION;
}
