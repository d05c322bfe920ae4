/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

/** The known content types. */
public final class ContentTypeInfoCollection {
    private static final ContentTypeInfo[] KNOWN = {
        new ContentTypeInfo(ContentType.Data, "1.2.840.113549.1.7.1"),
        new ContentTypeInfo(ContentType.SignedData, "1.2.840.113549.1.7.2"),
        new ContentTypeInfo(ContentType.EnvelopedData, "1.2.840.113549.1.7.3"),
    };

    private ContentTypeInfoCollection() {
    }

    /** The info of a known type; null for Other. */
    public static ContentTypeInfo findInfo(ContentType type) {
        for (ContentTypeInfo i : KNOWN) {
            if (i.getContentType() == type) {
                return i;
            }
        }
        return null;
    }

    /** The info for a dotted OID: the known one, or an Other type holding the OID. */
    static ContentTypeInfo forOid(String oid) {
        for (ContentTypeInfo i : KNOWN) {
            if (i.getOidString().equals(oid)) {
                return i;
            }
        }
        return new ContentTypeInfo(ContentType.Other, oid);
    }
}
