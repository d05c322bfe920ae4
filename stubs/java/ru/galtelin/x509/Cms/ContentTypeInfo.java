/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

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

    String getOidString() {
        return oid;
    }
}
