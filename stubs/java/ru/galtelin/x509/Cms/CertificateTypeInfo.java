/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

/** Describes one CertificateChoices alternative. */
public class CertificateTypeInfo {
    private final CertificateType type;

    CertificateTypeInfo(CertificateType type) {
        this.type = type;
    }

    public CertificateType getCertificateType() {
        return type;
    }
}
