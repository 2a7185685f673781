/*
 * Contract for any holder that can hand out an HMAC secret key as raw bytes.
 */
package com.meltelin.artifact.analysis.flow.ng.keyholder;

public interface UserKeysWithHmacSecret {

    byte[] getHmacSecretKey();

}
