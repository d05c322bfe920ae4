/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** A CMS SignedData (RFC 5652 5.1). */
public class CmsSignedData {
    private byte version = 1;
    private ContentTypeInfo contentType = ContentTypeInfoCollection.findInfo(ContentType.Data);
    private byte[] content;
    private final ArrayList<CertificateChoice> certificates = new ArrayList<CertificateChoice>();
    private final ArrayList<SignerInfo> signerInfos = new ArrayList<SignerInfo>();
    private byte[] crlsRaw;

    /** An empty SignedData: version 1, content type Data, no content, certificates or signers. */
    public CmsSignedData() {
    }

    /** Reads a SignedData (DER or BER), the content of a ContentInfo. */
    public CmsSignedData(byte[] der) throws Asn1Exception {
        if (der == null || der.length == 0) {
            throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Нет данных SignedData.");
        }
        List<byte[]> parts;
        try {
            if (Asn1Raw.tag(der) != 0x30) {
                throw new IllegalArgumentException();
            }
            parts = Asn1Raw.children(der);
        } catch (Exception e) {
            parts = null;
        }
        if (parts == null || parts.size() < 4 || Asn1Raw.tag(parts.get(0)) != 0x02 || Asn1Raw.tag(parts.get(1)) != 0x31
                || Asn1Raw.tag(parts.get(2)) != 0x30 || Asn1Raw.tag(parts.get(parts.size() - 1)) != 0x31) {
            throw new Asn1Exception(Asn1Exception.NOT_SIGNED_DATA_TYPE, "Содержимое CMS не является SignedData.");
        }
        try {
            version = (byte) ASN1Integer.getInstance(ASN1Primitive.fromByteArray(parts.get(0))).intValueExact();
            List<byte[]> encap = Asn1Raw.children(parts.get(2));
            contentType = ContentTypeInfoCollection.forOid(
                    ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(encap.get(0))).getId());
            if (encap.size() > 1) {
                ASN1TaggedObject t = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(encap.get(1)));
                content = ASN1OctetString.getInstance(t, true).getOctets();
            }
            for (int i = 3; i < parts.size() - 1; i++) {
                byte[] p = parts.get(i);
                if (Asn1Raw.tag(p) == 0xA0) {
                    for (byte[] c : Asn1Raw.children(p)) {
                        int tag = Asn1Raw.tag(c);
                        CertificateType type = tag == 0x30 ? CertificateType.Certificate
                                : tag == 0xA0 ? CertificateType.ExtendedCertificate : CertificateType.Other;
                        certificates.add(new CertificateChoice(type, c));
                    }
                } else if (Asn1Raw.tag(p) == 0xA1) {
                    crlsRaw = p;
                } else {
                    throw new IllegalArgumentException("неожиданный элемент SignedData");
                }
            }
            for (byte[] s : Asn1Raw.children(parts.get(parts.size() - 1))) {
                signerInfos.add(new SignerInfo(s));
            }
        } catch (Asn1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка SignedData: " + e.getMessage());
        }
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    /** eContentType of the encapsulated content. */
    public ContentTypeInfo getContentType() {
        return contentType;
    }

    public void setContentType(ContentTypeInfo contentType) {
        this.contentType = contentType;
    }

    /** The certificates (a live list). */
    public ArrayList<CertificateChoice> getCertificates() {
        return certificates;
    }

    /** The signers (a live list). */
    public ArrayList<SignerInfo> getSignerInfos() {
        return signerInfos;
    }

    /** The encapsulated content, null when detached. */
    public byte[] getContent() {
        return content == null ? null : content.clone();
    }

    /** Sets the encapsulated content; null makes the signature detached. */
    public void setContent(byte[] content) {
        this.content = content == null ? null : content.clone();
    }

    /**
     * DER of the SignedData: version, the signers' digest algorithms, encapContentInfo (eContent
     * only when there is content), certificates [0] (omitted when empty), signerInfos.
     */
    public byte[] asn1Encode() throws Asn1Exception {
        if (contentType == null) {
            throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Не задан тип содержимого SignedData.");
        }
        try {
            List<byte[]> digestAlgs = new ArrayList<byte[]>();
            ByteArrayOutputStream signers = new ByteArrayOutputStream();
            for (SignerInfo si : signerInfos) {
                byte[] alg = si.getDigestAlgorithmEncoded();
                boolean seen = false;
                for (byte[] d : digestAlgs) {
                    seen |= Arrays.equals(d, alg);
                }
                if (!seen) {
                    digestAlgs.add(alg);
                }
                signers.write(si.encode());
            }
            byte[] certs = null;
            if (!certificates.isEmpty()) {
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                for (CertificateChoice cc : certificates) {
                    c.write(cc.encode());
                }
                certs = Asn1Raw.wrap(0xA0, c.toByteArray());
            }
            byte[] eContent = content == null ? null : Asn1Raw.wrap(0xA0, new DEROctetString(content).getEncoded());
            return Asn1Raw.wrap(0x30,
                    new ASN1Integer(version).getEncoded(),
                    Asn1Raw.wrap(0x31, digestAlgs.toArray(new byte[0][])),
                    Asn1Raw.wrap(0x30, Asn1Raw.oidTlv(contentType.getOidString()), eContent),
                    certs,
                    crlsRaw,
                    Asn1Raw.wrap(0x31, signers.toByteArray()));
        } catch (IOException e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Ошибка кодирования SignedData: " + e.getMessage());
        }
    }
}
