/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.rsaattributes;

/** Types of CMS (PKCS#9) attributes. */
public enum RsaAttributeType {
    /** content-type, 1.2.840.113549.1.9.3; value: ru.galtelin.x509.Cms.ContentType. */
    ContentType,
    /** message-digest, 1.2.840.113549.1.9.4; value: byte[]. */
    MessageDigest,
    /** signing-time, 1.2.840.113549.1.9.5; value: Calendar (GMT). */
    SigningTime,
    /** Any other attribute; value: the DER of the whole Attribute. */
    Other
}
