/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** A CMS ContentInfo (RFC 5652 3): content type and [0] EXPLICIT content. */
public class CmsContentInfo {
    private final ContentTypeInfo type;
    private final byte[] content;

    /** Reads a ContentInfo (DER or BER). */
    public CmsContentInfo(byte[] der) throws Asn1Exception {
        if (der == null || der.length == 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Нет данных CMS.");
        }
        try {
            if (Asn1Raw.tag(der) != 0x30) {
                throw new IllegalArgumentException("не SEQUENCE");
            }
            List<byte[]> parts = Asn1Raw.children(der);
            type = ContentTypeInfoCollection.forOid(
                    ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(parts.get(0))).getId());
            if (parts.size() > 1) {
                if (Asn1Raw.tag(parts.get(1)) != 0xA0) {
                    throw new IllegalArgumentException("ожидался [0]");
                }
                content = Asn1Raw.children(parts.get(1)).get(0);
            } else {
                content = null;
            }
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка ContentInfo: " + e.getMessage());
        }
    }

    /** A ContentInfo of the given type around the given content encoding. */
    public CmsContentInfo(ContentTypeInfo type, byte[] contentDer) {
        this.type = type;
        this.content = contentDer == null ? null : contentDer.clone();
    }

    /** The encoding of the content (e.g. the SignedData), null when absent. */
    public byte[] getEncodedContent() {
        return content == null ? null : content.clone();
    }

    public ContentType getContentType() {
        return type == null ? null : type.getContentType();
    }

    /** DER of the ContentInfo (the content's bytes are taken as they are). */
    public byte[] asn1Encode() {
        if (type == null) {
            throw new IllegalStateException("Не задан тип содержимого ContentInfo.");
        }
        return Asn1Raw.wrap(0x30, Asn1Raw.oidTlv(type.getOidString()),
                content == null ? null : Asn1Raw.wrap(0xA0, content));
    }
}
