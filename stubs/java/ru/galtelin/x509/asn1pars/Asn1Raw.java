/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/**
 * Internal helper of the stand-in: walks BER/DER TLVs without re-encoding them, so that signed
 * parts (to-be-signed structures, signed attributes) keep their bytes exactly as read.
 */
public final class Asn1Raw {

    private Asn1Raw() {
    }

    /** First identifier octet of the TLV. */
    public static int tag(byte[] tlv) {
        return tlv[0] & 0xFF;
    }

    /** The raw TLVs of the elements of a constructed TLV, in order. */
    public static List<byte[]> children(byte[] tlv) throws Asn1Exception {
        if (tlv == null || tlv.length < 2) {
            throw bad();
        }
        int[] h = header(tlv, 0, tlv.length);
        int contentEnd = h[1] >= 0 ? h[0] + h[1] : end(tlv, 0, tlv.length) - 2;
        List<byte[]> out = new ArrayList<byte[]>();
        int p = h[0];
        while (p < contentEnd) {
            int e = end(tlv, p, contentEnd);
            out.add(Arrays.copyOfRange(tlv, p, e));
            p = e;
        }
        return out;
    }

    /** The contents octets of a TLV. */
    public static byte[] content(byte[] tlv) throws Asn1Exception {
        int[] h = header(tlv, 0, tlv.length);
        int contentEnd = h[1] >= 0 ? h[0] + h[1] : end(tlv, 0, tlv.length) - 2;
        return Arrays.copyOfRange(tlv, h[0], contentEnd);
    }

    /** A definite-length TLV with the given one-octet tag around the concatenated parts. */
    public static byte[] wrap(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            if (p != null) {
                body.write(p, 0, p.length);
            }
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = 0;
            for (int l = len; l > 0; l >>>= 8) {
                n++;
            }
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** DER TLV of an OID given in dotted form. */
    public static byte[] oidTlv(String oid) {
        try {
            return new ASN1ObjectIdentifier(oid).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DER content bytes of an OID (without tag and length). */
    public static byte[] oidContent(String oid) {
        try {
            return content(oidTlv(oid));
        } catch (Asn1Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {contents start, contents length or -1 for the indefinite form}. */
    private static int[] header(byte[] b, int off, int limit) throws Asn1Exception {
        int p = off;
        if (p >= limit) {
            throw bad();
        }
        int t = b[p++] & 0xFF;
        if ((t & 0x1F) == 0x1F) {
            while (p < limit && (b[p] & 0x80) != 0) {
                p++;
            }
            p++;
        }
        if (p >= limit) {
            throw bad();
        }
        int l = b[p++] & 0xFF;
        int len;
        if (l == 0x80) {
            if ((t & 0x20) == 0) {
                throw bad();
            }
            len = -1;
        } else if (l < 0x80) {
            len = l;
        } else {
            int n = l & 0x7F;
            if (n > 4 || p + n > limit) {
                throw bad();
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
            if (len < 0) {
                throw bad();
            }
        }
        if (len >= 0 && len > limit - p) {
            throw bad();
        }
        return new int[] {p, len};
    }

    /** Offset just past the TLV that starts at off. */
    private static int end(byte[] b, int off, int limit) throws Asn1Exception {
        int[] h = header(b, off, limit);
        if (h[1] >= 0) {
            return h[0] + h[1];
        }
        int p = h[0];
        while (true) {
            if (p + 1 < limit && b[p] == 0 && b[p + 1] == 0) {
                return p + 2;
            }
            p = end(b, p, limit);
        }
    }

    private static Asn1Exception bad() {
        return new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка ASN.1.");
    }
}
