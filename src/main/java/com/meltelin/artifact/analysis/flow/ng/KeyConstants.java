package com.meltelin.artifact.analysis.flow.ng;

/**
 * Parameter constants for the cryptographic primitives.
 */
public class KeyConstants {

    /**
     * RSA modulus size in bits.
     */
    public static final int rsaSize = 4096;
}
