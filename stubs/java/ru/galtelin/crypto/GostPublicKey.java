/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): a GOST R 34.10-2001 public key
 * on one CryptoPro curve, checking r||s signatures over GOST R 34.11-94 (BouncyCastle). */
package ru.galtelin.crypto;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;

final class GostPublicKey implements CryptoPublicKey {
    private final PublicKeyParamSet paramSet;
    private final byte[] keyValue;

    GostPublicKey(PublicKeyParamSet paramSet, byte[] keyValue) {
        this.paramSet = paramSet;
        this.keyValue = keyValue.clone();
    }

    @Override
    public boolean checkBuffer(byte[] data, byte[] signature) {
        if (data == null) {
            return false;
        }
        return GostCore.verifyHash(paramSet, keyValue, GostCore.hash(data), signature);
    }

    @Override
    public byte[] getKeyValue() {
        return keyValue.clone();
    }
}
