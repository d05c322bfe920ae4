/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.extensions;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.GeneralNames;

/** The authorityKeyIdentifier extension (RFC 5280 4.2.1.1). */
public class AuthorityKeyIdentifier {
    private final byte[] keyIdentifier;
    private final GeneralNames issuer;
    private final byte[] serial;

    /** Parses the extnValue (DER of AuthorityKeyIdentifier). */
    public AuthorityKeyIdentifier(byte[] der) throws Asn1Exception {
        try {
            org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki =
                    org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(ASN1Primitive.fromByteArray(der));
            keyIdentifier = aki.getKeyIdentifier();
            issuer = aki.getAuthorityCertIssuer() == null ? null
                    : new GeneralNames(aki.getAuthorityCertIssuer().getEncoded(ASN1Encoding.DER));
            BigInteger sn = aki.getAuthorityCertSerialNumber();
            serial = sn == null ? null : sn.toByteArray();
        } catch (Asn1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка AuthorityKeyIdentifier: " + e.getMessage());
        }
    }

    /** keyIdentifier, null when absent. */
    public byte[] getKeyIdentifier() {
        return keyIdentifier == null ? null : keyIdentifier.clone();
    }

    /** authorityCertIssuer, null when absent. */
    public GeneralNames getAuthorityCertIssuer() {
        return issuer;
    }

    /** authorityCertSerialNumber as BigInteger.toByteArray(), null when absent. */
    public byte[] getAuthorityCertSerialNumber() {
        return serial == null ? null : serial.clone();
    }
}
