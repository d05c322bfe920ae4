/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import ru.galtelin.x509.asn1pars.Asn1Raw;

/** A content type and its OID. */
public class ContentTypeInfo {
    private final ContentType type;
    private final String oid;

    ContentTypeInfo(ContentType type, String oid) {
        this.type = type;
        this.oid = oid;
    }

    public ContentType getContentType() {
        return type;
    }

    /** DER content bytes of the OID. */
    public byte[] getOid() {
        return Asn1Raw.oidContent(oid);
    }

    String getOidString() {
        return oid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentTypeInfo && oid.equals(((ContentTypeInfo) o).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }
}
