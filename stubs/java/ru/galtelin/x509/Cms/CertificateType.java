/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

/** Alternatives of CMS CertificateChoices. */
public enum CertificateType {
    /** certificate (X.509) */
    Certificate,
    /** extendedCertificate [0] */
    ExtendedCertificate,
    /** attribute certificates [1], [2] and other [3] */
    Other
}
