/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

/** The CertificateChoices alternatives. */
public final class CertificateTypeInfoCollection {
    private static final CertificateTypeInfo[] KNOWN = {
        new CertificateTypeInfo(CertificateType.Certificate),
    };

    private CertificateTypeInfoCollection() {
    }

    public static CertificateTypeInfo findInfo(CertificateType type) {
        for (CertificateTypeInfo i : KNOWN) {
            if (i.getCertificateType() == type) {
                return i;
            }
        }
        return null;
    }
}
