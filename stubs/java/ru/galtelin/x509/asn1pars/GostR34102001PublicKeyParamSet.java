/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars;

/** CryptoPro parameter sets of GOST R 34.10-2001 keys. */
public enum GostR34102001PublicKeyParamSet {
    A("1.2.643.2.2.35.1"),
    B("1.2.643.2.2.35.2"),
    C("1.2.643.2.2.35.3"),
    XchA("1.2.643.2.2.36.0"),
    XchB("1.2.643.2.2.36.1");

    private final String oid;

    GostR34102001PublicKeyParamSet(String oid) {
        this.oid = oid;
    }

    /** The set named by a dotted OID, or null when it is none of these. */
    public static GostR34102001PublicKeyParamSet fromOid(String oid) {
        for (GostR34102001PublicKeyParamSet s : values()) {
            if (s.oid.equals(oid)) {
                return s;
            }
        }
        return null;
    }
}
