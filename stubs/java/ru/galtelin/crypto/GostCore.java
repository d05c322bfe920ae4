/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): the GOST primitives the stand-in
 * uses, handed on to BouncyCastle (GOST R 34.11-94, GOST R 34.10-2001 on the CryptoPro curves,
 * GOST 28147-89). Stand-in internal: public only so that standin.KeyFiles and standin.FpsuServer
 * can share it; not part of the Bicrypt API. */
package ru.galtelin.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECVKOAgreement;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;

import ru.galtelin.crypto.enums.PublicKeyParamSet;

public final class GostCore {
    /** S-box used for the key containers' GOST 28147-89 encipherment and check value (CryptoPro A). */
    public static final String CONTAINER_SBOX = "E-A";

    private static final Map<PublicKeyParamSet, ECDomainParameters> DOMAINS =
            new EnumMap<PublicKeyParamSet, ECDomainParameters>(PublicKeyParamSet.class);

    private GostCore() {
    }

    /** CryptoPro OID of a parameter set. */
    public static String oid(PublicKeyParamSet set) {
        switch (set) {
            case A: return "1.2.643.2.2.35.1";
            case B: return "1.2.643.2.2.35.2";
            case C: return "1.2.643.2.2.35.3";
            case XchA: return "1.2.643.2.2.36.0";
            case XchB: return "1.2.643.2.2.36.1";
            default: throw new IllegalArgumentException("unknown parameter set " + set);
        }
    }

    public static synchronized ECDomainParameters domain(PublicKeyParamSet set) {
        ECDomainParameters d = DOMAINS.get(set);
        if (d == null) {
            X9ECParameters x9 = ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(oid(set)));
            if (x9 == null) {
                throw new IllegalArgumentException("no curve for " + set);
            }
            d = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            DOMAINS.put(set, d);
        }
        return d;
    }

    /** GOST R 34.11-94 with BouncyCastle's default (CryptoPro) S-box. */
    public static byte[] hash(byte[] data) {
        GOST3411Digest dg = new GOST3411Digest();
        if (data != null) {
            dg.update(data, 0, data.length);
        }
        byte[] out = new byte[dg.getDigestSize()];
        dg.doFinal(out, 0);
        return out;
    }

    /** GOST R 34.10-2001 signature of a GOST R 34.11-94 hash: r||s, 32 bytes each, big-endian. */
    public static byte[] signHash(PublicKeyParamSet set, BigInteger d, byte[] hash, SecureRandom random) {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, domain(set)), random));
        BigInteger[] rs = signer.generateSignature(hash);
        byte[] out = new byte[64];
        System.arraycopy(fixed32(rs[0]), 0, out, 0, 32);
        System.arraycopy(fixed32(rs[1]), 0, out, 32, 32);
        return out;
    }

    /** Checks r||s over a hash with a 64-byte public key value; false for anything that does not verify. */
    public static boolean verifyHash(PublicKeyParamSet set, byte[] keyValue, byte[] hash, byte[] signature) {
        if (set == null || keyValue == null || hash == null || signature == null || signature.length != 64) {
            return false;
        }
        try {
            ECDomainParameters dom = domain(set);
            ECPoint q = decodePoint(dom, keyValue);
            if (q == null) {
                return false;
            }
            byte[] rb = new byte[32];
            byte[] sb = new byte[32];
            System.arraycopy(signature, 0, rb, 0, 32);
            System.arraycopy(signature, 32, sb, 0, 32);
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(false, new ECPublicKeyParameters(q, dom));
            return signer.verifySignature(hash, new BigInteger(1, rb), new BigInteger(1, sb));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The point of a 64-byte x||y little-endian value, or null when it is not a point of the curve. */
    static ECPoint decodePoint(ECDomainParameters dom, byte[] keyValue) {
        if (keyValue == null || keyValue.length != 64) {
            return null;
        }
        try {
            BigInteger x = new BigInteger(1, reverse(keyValue, 0, 32));
            BigInteger y = new BigInteger(1, reverse(keyValue, 32, 32));
            ECPoint p = dom.getCurve().validatePoint(x, y);
            if (p.isInfinity() || !p.isValid()) {
                return null;
            }
            return p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * VKO GOST R 34.10-2001 (RFC 4357 5.2, GOST R 34.11-94) of private key d with a peer's 64-byte key
     * value and an 8-byte UKM: the 32-byte KEK; null when the value is not a point of the curve.
     */
    public static byte[] agree(PublicKeyParamSet set, BigInteger d, byte[] peerKeyValue, byte[] ukm) {
        ECDomainParameters dom = domain(set);
        ECPoint q = decodePoint(dom, peerKeyValue);
        if (q == null || ukm == null || ukm.length != 8) {
            return null;
        }
        ECVKOAgreement vko = new ECVKOAgreement(new GOST3411Digest());
        vko.init(new ParametersWithUKM(new ECPrivateKeyParameters(d, dom), ukm));
        return vko.calculateAgreement(new ECPublicKeyParameters(q, dom));
    }

    /** Public key value (x||y little-endian) of private key d. */
    public static byte[] publicKeyValue(PublicKeyParamSet set, BigInteger d) {
        ECDomainParameters dom = domain(set);
        ECPoint q = dom.getG().multiply(d).normalize();
        byte[] out = new byte[64];
        System.arraycopy(reverse(fixed32(q.getAffineXCoord().toBigInteger()), 0, 32), 0, out, 0, 32);
        System.arraycopy(reverse(fixed32(q.getAffineYCoord().toBigInteger()), 0, 32), 0, out, 32, 32);
        return out;
    }

    /** True when d is a usable private key of the set (1 <= d < n). */
    public static boolean validPrivate(PublicKeyParamSet set, BigInteger d) {
        return d != null && d.signum() > 0 && d.compareTo(domain(set).getN()) < 0;
    }

    /** GOST 28147-89 in simple-substitution (ECB) mode; data length must be a multiple of 8. */
    public static byte[] ecb(boolean encipher, byte[] key32, byte[] sbox, byte[] data) {
        if (key32 == null || key32.length != 32) {
            throw new IllegalArgumentException("GOST 28147-89 key must be 32 bytes");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("GOST 28147-89 ECB data must be a multiple of 8 bytes");
        }
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encipher, new ParametersWithSBox(new KeyParameter(key32), sbox));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    /** GOST 28147-89 MAC (imitovstavka, 4 bytes). */
    public static byte[] mac(byte[] key32, byte[] sbox, byte[] data) {
        GOST28147Mac m = new GOST28147Mac();
        m.init(new ParametersWithSBox(new KeyParameter(key32), sbox));
        m.update(data, 0, data.length);
        byte[] out = new byte[m.getMacSize()];
        m.doFinal(out, 0);
        return out;
    }

    public static byte[] containerSbox() {
        return GOST28147Engine.getSBox(CONTAINER_SBOX);
    }

    /** True when b is an S-box in BouncyCastle's 128-byte form (8 rows of 16 values 0..15). */
    public static boolean validSbox(byte[] b) {
        if (b == null || b.length != 128) {
            return false;
        }
        for (byte v : b) {
            if (v < 0 || v > 15) {
                return false;
            }
        }
        return true;
    }

    /** Unsigned big-endian, exactly 32 bytes. */
    public static byte[] fixed32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        if (b.length > 32) {
            System.arraycopy(b, b.length - 32, out, 0, 32);
        } else {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        }
        return out;
    }

    static byte[] reverse(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = src[off + len - 1 - i];
        }
        return out;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }

    /** Parses lower- or upper-case hex; null when malformed. */
    public static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
