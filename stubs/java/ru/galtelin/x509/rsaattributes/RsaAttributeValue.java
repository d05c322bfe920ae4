/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.rsaattributes;

/** One value of an attribute. */
public class RsaAttributeValue {
    private final Object value;

    public RsaAttributeValue(Object value) {
        this.value = value;
    }

    /** SigningTime: Calendar (GMT); MessageDigest: byte[]; ContentType: ContentType; Other: DER of the Attribute. */
    public Object getValue() {
        return value;
    }
}
