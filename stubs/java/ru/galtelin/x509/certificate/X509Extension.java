/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

import ru.galtelin.x509.asn1pars.Asn1Raw;

/** One Extension. */
public class X509Extension {
    static final String SNILS_OID = "1.2.643.100.3";
    static final String VPN_OID = "1.3.6.1.4.1.32473.1.1";

    private final String oid;
    private final byte[] extnValue;

    X509Extension(String oid, byte[] extnValue) {
        this.oid = oid;
        this.extnValue = extnValue;
    }

    String getOidString() {
        return oid;
    }

    /** DER content bytes of the extension OID. */
    public byte[] getOid() {
        return Asn1Raw.oidContent(oid);
    }

    /** String for SNILS and the VPN key/TLS serial number; the raw extnValue bytes otherwise. */
    public Object getValue() {
        if (SNILS_OID.equals(oid) || VPN_OID.equals(oid)) {
            try {
                ASN1Primitive p = ASN1Primitive.fromByteArray(extnValue);
                if (p instanceof ASN1String) {
                    return ((ASN1String) p).getString();
                }
            } catch (Exception ignored) {
                // not a string: the raw bytes below
            }
        }
        return extnValue.clone();
    }
}
