/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.Certificate;

/** One entry of SignedData.certificates. */
public class CertificateChoice {
    private final CertificateType type;
    private Certificate cert;
    private final byte[] raw;

    public CertificateChoice(CertificateTypeInfo info, Certificate cert) {
        this.type = info == null ? CertificateType.Certificate : info.getCertificateType();
        this.cert = cert;
        this.raw = null;
    }

    /** As read from a SignedData: the raw TLV, parsed when asked for. */
    CertificateChoice(CertificateType type, byte[] raw) {
        this.type = type;
        this.raw = raw;
    }

    /** A certificate.Certificate for the Certificate alternative; the DER bytes of the entry otherwise. */
    public Object getCertificate() throws Asn1Exception {
        if (type != CertificateType.Certificate) {
            return cert != null ? cert : raw.clone();
        }
        if (cert == null) {
            cert = new Certificate(raw);
        }
        return cert;
    }

    public CertificateType getCertificateType() {
        return type;
    }

    byte[] encode() throws Asn1Exception {
        if (raw != null) {
            return raw.clone();
        }
        if (cert == null) {
            throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Не задан сертификат.");
        }
        return cert.asn1Encode();
    }
}
