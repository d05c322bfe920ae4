/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.rsaattributes.RsaAttribute;
import ru.galtelin.x509.rsaattributes.RsaAttributeType;
import ru.galtelin.x509.rsaattributes.RsaAttributeValue;

/**
 * A CMS SignerInfo (RFC 5652 5.3). One that was read keeps its bytes: its signed attributes are
 * given and written exactly as read until the attribute list or the signature is changed.
 */
public class SignerInfo {
    private static final String GOST_R3411_94 = "1.2.643.2.2.9";
    private static final String GOST_R3410_2001 = "1.2.643.2.2.19";
    private static final String ATTR_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    private static final String ATTR_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    private static final String ATTR_SIGNING_TIME = "1.2.840.113549.1.9.5";

    private final int version;
    private final SignerIdentifier sid;
    private final byte[] digestAlg;
    private final byte[] signatureAlg;
    private final ArrayList<RsaAttribute> signedAttrs = new ArrayList<RsaAttribute>();
    private byte[] signature;

    // What was read, kept so that the parsed signer is written back unchanged.
    private byte[] raw;
    private byte[] signedAttrsRaw;
    private List<RsaAttribute> signedAttrsAsRead;
    private byte[] signatureAsRead;

    /** A new, unsigned signer: GOST R 34.11-94 digest, GOST R 34.10-2001 signature. */
    public SignerInfo(SignerIdentifier sid) {
        this.sid = sid;
        this.version = 1;
        this.digestAlg = algorithm(GOST_R3411_94);
        this.signatureAlg = algorithm(GOST_R3410_2001);
    }

    /** Reads a SignerInfo TLV. */
    SignerInfo(byte[] der) throws Asn1Exception {
        try {
            List<byte[]> parts = Asn1Raw.children(der);
            int i = 0;
            version = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(parts.get(i++))).intValueExact();
            sid = SignerIdentifier.parse(parts.get(i++));
            digestAlg = parts.get(i++);
            AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(digestAlg));
            if (Asn1Raw.tag(parts.get(i)) == 0xA0) {
                signedAttrsRaw = parts.get(i++).clone();
                signedAttrsRaw[0] = 0x31;
                for (byte[] a : Asn1Raw.children(signedAttrsRaw)) {
                    signedAttrs.add(decodeAttribute(a));
                }
                signedAttrsAsRead = new ArrayList<RsaAttribute>(signedAttrs);
            }
            signatureAlg = parts.get(i++);
            AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(signatureAlg));
            signature = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(parts.get(i))).getOctets();
            signatureAsRead = signature.clone();
            raw = der.clone();
        } catch (Asn1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка SignerInfo: " + e.getMessage());
        }
    }

    public SignerIdentifier getSignerIdentifier() {
        return sid;
    }

    /** The signed attributes (a live list: attributes added to it are signed and written). */
    public ArrayList<RsaAttribute> getSignedAttributes() {
        return signedAttrs;
    }

    /**
     * DER of the SET OF signed attributes, what the signature covers (RFC 5652 5.4); the bytes as
     * read for a signer that was read and not changed; null when there are no signed attributes.
     */
    public byte[] getSignedAttributesEncoded() {
        try {
            return signedAttributes();
        } catch (Asn1Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** s||r; null while a new signer is unsigned, empty for an unsigned signer that was read. */
    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature == null ? null : signature.clone();
    }

    byte[] getDigestAlgorithmEncoded() {
        return digestAlg.clone();
    }

    byte[] encode() throws Asn1Exception {
        if (raw != null && attributesAsRead() && Arrays.equals(signature, signatureAsRead)) {
            return raw.clone();
        }
        if (sid == null) {
            throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Не задан идентификатор подписанта.");
        }
        byte[] attrs = signedAttributes();
        if (attrs != null) {
            attrs = attrs.clone();
            attrs[0] = (byte) 0xA0; // [0] IMPLICIT
        }
        try {
            return Asn1Raw.wrap(0x30,
                    new ASN1Integer(version).getEncoded(),
                    sid.encode(),
                    digestAlg,
                    attrs,
                    signatureAlg,
                    new DEROctetString(signature == null ? new byte[0] : signature).getEncoded());
        } catch (IOException e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, e.getMessage());
        }
    }

    private boolean attributesAsRead() {
        if (signedAttrsAsRead == null) {
            return signedAttrs.isEmpty();
        }
        if (signedAttrsAsRead.size() != signedAttrs.size()) {
            return false;
        }
        for (int i = 0; i < signedAttrs.size(); i++) {
            if (signedAttrs.get(i) != signedAttrsAsRead.get(i)) {
                return false;
            }
        }
        return true;
    }

    private byte[] signedAttributes() throws Asn1Exception {
        if (signedAttrsRaw != null && attributesAsRead()) {
            return signedAttrsRaw.clone();
        }
        if (signedAttrs.isEmpty()) {
            return null;
        }
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (RsaAttribute a : signedAttrs) {
                v.add(ASN1Primitive.fromByteArray(encodeAttribute(a)));
            }
            return new DERSet(v).getEncoded(ASN1Encoding.DER); // DER: sorted SET OF
        } catch (Asn1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Ошибка кодирования подписанных атрибутов: " + e.getMessage());
        }
    }

    private static byte[] encodeAttribute(RsaAttribute a) throws Exception {
        RsaAttributeType type = a.getAttributeType();
        if (type == RsaAttributeType.Other) {
            Object v = a.getValues().isEmpty() ? null : ((RsaAttributeValue) a.getValues().get(0)).getValue();
            if (!(v instanceof byte[])) {
                throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Атрибут Other без кодировки.");
            }
            return (byte[]) v;
        }
        ASN1EncodableVector values = new ASN1EncodableVector();
        String oid;
        for (Object o : a.getValues()) {
            Object v = ((RsaAttributeValue) o).getValue();
            if (type == RsaAttributeType.ContentType) {
                values.add(new ASN1ObjectIdentifier(ContentTypeInfoCollection.findInfo((ContentType) v).getOidString()));
            } else if (type == RsaAttributeType.MessageDigest) {
                values.add(new DEROctetString((byte[]) v));
            } else {
                values.add(new Time(((Calendar) v).getTime())); // UTCTime for 1950..2049, else GeneralizedTime
            }
        }
        if (type == RsaAttributeType.ContentType) {
            oid = ATTR_CONTENT_TYPE;
        } else if (type == RsaAttributeType.MessageDigest) {
            oid = ATTR_MESSAGE_DIGEST;
        } else {
            oid = ATTR_SIGNING_TIME;
        }
        return new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(oid), new DERSet(values)})
                .getEncoded(ASN1Encoding.DER);
    }

    private static RsaAttribute decodeAttribute(byte[] der) throws Exception {
        Attribute at = Attribute.getInstance(ASN1Primitive.fromByteArray(der));
        String oid = at.getAttrType().getId();
        try {
            RsaAttributeType type;
            List<Object> values = new ArrayList<Object>();
            if (ATTR_CONTENT_TYPE.equals(oid)) {
                type = RsaAttributeType.ContentType;
                for (ASN1Encodable v : at.getAttrValues()) {
                    ContentTypeInfo info = ContentTypeInfoCollection.forOid(ASN1ObjectIdentifier.getInstance(v).getId());
                    if (info.getContentType() == ContentType.Other) {
                        throw new IllegalArgumentException("unknown content type");
                    }
                    values.add(info.getContentType());
                }
            } else if (ATTR_MESSAGE_DIGEST.equals(oid)) {
                type = RsaAttributeType.MessageDigest;
                for (ASN1Encodable v : at.getAttrValues()) {
                    values.add(ASN1OctetString.getInstance(v).getOctets());
                }
            } else if (ATTR_SIGNING_TIME.equals(oid)) {
                type = RsaAttributeType.SigningTime;
                for (ASN1Encodable v : at.getAttrValues()) {
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    c.setTime(Time.getInstance(v).getDate());
                    values.add(c);
                }
            } else {
                return new RsaAttribute(RsaAttributeType.Other, der.clone());
            }
            RsaAttribute a = new RsaAttribute(type, null);
            for (Object v : values) {
                a.getValues().add(new RsaAttributeValue(v));
            }
            return a;
        } catch (RuntimeException e) {
            return new RsaAttribute(RsaAttributeType.Other, der.clone());
        }
    }

    private static byte[] algorithm(String oid) {
        try {
            return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
