/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): a GOST R 34.10-2001 public key. */
package ru.galtelin.crypto.interfaces;

import ru.galtelin.crypto.exception.BicryptException;

public interface CryptoPublicKey {
    /**
     * Checks a signature r||s (32 + 32 bytes, big-endian) over GOST R 34.11-94 of data.
     * Returns false (never throws) for a signature that does not verify, a wrong length,
     * or a key value that is not a point of the curve.
     */
    boolean checkBuffer(byte[] data, byte[] signature) throws BicryptException;

    /** The 64-byte key value: x then y, 32 bytes each, little-endian (RFC 4491). */
    byte[] getKeyValue();
}
