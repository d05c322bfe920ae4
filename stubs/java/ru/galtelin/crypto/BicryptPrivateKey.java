/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): a loaded private key (file, TM token
 * or FPSU server). A failed load is a key whose getStatus() is the error number. Software keys sign
 * with BouncyCastle (GOST R 34.11-94 + GOST R 34.10-2001, randomness from the context's prnd file
 * mixed into SecureRandom); FPSU keys ask the server (standin.FpsuServer) to sign and to agree keys. */
package ru.galtelin.crypto;

import java.math.BigInteger;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;

public class BicryptPrivateKey {
    private final BicryptContext context;
    private final int status;
    private final String keyIdent;
    private final String tmNumber;
    private final PublicKeyParamSet paramSet;
    /** Software key (null for FPSU keys and failed loads). */
    private final BigInteger d;
    /** FPSU key: the server and key number captured at load time, and the public key it reported. */
    private final BicryptContext.FpsuEndpoint fpsu;
    private final int fpsuKeyNumber;
    private final byte[] fpsuPublicKey;

    private BicryptPrivateKey(BicryptContext context, int status, String keyIdent, String tmNumber,
                              PublicKeyParamSet paramSet, BigInteger d, BicryptContext.FpsuEndpoint fpsu,
                              int fpsuKeyNumber, byte[] fpsuPublicKey) {
        this.context = context;
        this.status = status;
        this.keyIdent = keyIdent;
        this.tmNumber = tmNumber;
        this.paramSet = paramSet;
        this.d = d;
        this.fpsu = fpsu;
        this.fpsuKeyNumber = fpsuKeyNumber;
        this.fpsuPublicKey = fpsuPublicKey;
    }

    static BicryptPrivateKey failed(BicryptContext context, BicryptError error) {
        return new BicryptPrivateKey(context, error.value(), "", "", null, null, null, 0, null);
    }

    static BicryptPrivateKey failed(BicryptContext context, int error) {
        return new BicryptPrivateKey(context, error, "", "", null, null, null, 0, null);
    }

    static BicryptPrivateKey software(BicryptContext context, String ident, String tmNumber,
                                      PublicKeyParamSet set, BigInteger d) {
        return new BicryptPrivateKey(context, BicryptError.ERR_OK.value(), ident, tmNumber, set, d, null, 0, null);
    }

    static BicryptPrivateKey fpsu(BicryptContext context, BicryptContext.FpsuEndpoint endpoint, int keyNumber,
                                  String ident, PublicKeyParamSet set, byte[] publicKey) {
        return new BicryptPrivateKey(context, BicryptError.ERR_OK.value(), ident, "", set, null, endpoint,
                keyNumber, publicKey.clone());
    }

    /** 0 when the key loaded, otherwise the error number of the load. */
    public int getStatus() {
        return status;
    }

    /** Bicrypt key identifier from the container ("" when none or not loaded). */
    public String getKeyIdent() {
        return keyIdent;
    }

    /** Number of the TM token the key was read from ("" for keys not on a token). */
    public String getTmNumber() {
        return tmNumber;
    }

    /** Signs GOST R 34.11-94(data): r||s, 32 bytes each, big-endian. */
    public byte[] signBuffer(byte[] data) throws BicryptException {
        checkLoaded();
        if (data == null) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "no data to sign");
        }
        byte[] hash = GostCore.hash(data);
        if (fpsu != null) {
            FpsuProtocol.Response r = fpsu.call(FpsuProtocol.CMD_SIGN, fpsuKeyNumber, hash);
            if (r.status != BicryptError.ERR_OK.value()) {
                throw new BicryptException(r.status);
            }
            if (r.payload.length != 64) {
                throw new BicryptException(BicryptError.ERR_BAD_PACKET, "signature of " + r.payload.length + " bytes");
            }
            return r.payload;
        }
        return GostCore.signHash(paramSet, d, hash, context.signingRandom());
    }

    /**
     * VKO GOST R 34.10-2001 (RFC 4357 5.2) of this key with a peer public key value (64 bytes, on this
     * key's curve) and an 8-byte UKM: the 32-byte key-encryption key. FPSU keys: the server computes it.
     */
    public byte[] agreeKey(byte[] publicKeyValue, byte[] ukm) throws BicryptException {
        checkLoaded();
        if (fpsu != null) {
            FpsuProtocol.Response r = fpsu.call(FpsuProtocol.CMD_AGREE, fpsuKeyNumber,
                    org.bouncycastle.util.Arrays.concatenate(publicKeyValue, ukm));
            if (r.status != BicryptError.ERR_OK.value()) {
                throw new BicryptException(r.status);
            }
            if (r.payload.length != 32) {
                throw new BicryptException(BicryptError.ERR_BAD_PACKET, "agreed key of " + r.payload.length + " bytes");
            }
            return r.payload;
        }
        byte[] kek = GostCore.agree(paramSet, d, publicKeyValue, ukm);
        if (kek == null) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "not a point of the key's curve, or UKM not 8 bytes");
        }
        return kek;
    }

    /** The public key of this private key (for FPSU keys: the one the server reported). */
    public CryptoPublicKey createPublicKey() throws BicryptException {
        checkLoaded();
        byte[] value = fpsu != null ? fpsuPublicKey : GostCore.publicKeyValue(paramSet, d);
        return new GostPublicKey(paramSet, value);
    }

    private void checkLoaded() throws BicryptException {
        if (status != BicryptError.ERR_OK.value() || (d == null && fpsu == null)) {
            throw new BicryptException(BicryptError.ERR_LOAD_KEY, "the key is not loaded (status " + status + ")");
        }
    }
}
