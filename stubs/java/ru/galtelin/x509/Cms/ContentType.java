/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

/** CMS content types. */
public enum ContentType {
    /** id-data 1.2.840.113549.1.7.1 */
    Data,
    /** id-signedData 1.2.840.113549.1.7.2 */
    SignedData,
    /** id-envelopedData 1.2.840.113549.1.7.3 */
    EnvelopedData,
    /** Any other content type. */
    Other
}
