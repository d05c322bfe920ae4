/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificaterequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.X509Extensions;
import ru.galtelin.x509.certificate.X509Name;

/** A PKCS#10 certificate request, read from DER. */
public class PKCS10CertReq {
    private final CertificationRequest req;
    private final byte[] tbs;
    private final X509Name subject;
    private final X509Extensions extensions;

    public PKCS10CertReq(byte[] der) throws Asn1Exception {
        if (der == null || der.length == 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Нет данных запроса на сертификат.");
        }
        try {
            req = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(der));
            tbs = Asn1Raw.children(der).get(0);
            CertificationRequestInfo info = req.getCertificationRequestInfo();
            subject = new X509Name(info.getSubject().getEncoded(ASN1Encoding.DER));
            extensions = readExtensions(info.getAttributes());
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка запроса на сертификат: " + e.getMessage());
        }
    }

    private static X509Extensions readExtensions(ASN1Set attributes) throws Exception {
        if (attributes != null) {
            for (ASN1Encodable a : attributes) {
                Attribute attr = Attribute.getInstance(a);
                if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(attr.getAttrType())
                        && attr.getAttrValues().size() > 0) {
                    return new X509Extensions(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
                }
            }
        }
        return null;
    }

    /** The key value: the content of the OCTET STRING inside subjectPublicKey (64 bytes for GOST). */
    public byte[] getPublicKey() throws Asn1Exception {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(
                    req.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getOctets())).getOctets();
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка открытого ключа: " + e.getMessage());
        }
    }

    /** The signature bits as they stand (s||r for GOST R 34.10-2001). */
    public byte[] getSignature() {
        return req.getSignature().getOctets();
    }

    /** The CertificationRequestInfo bytes as read: what the signature covers. */
    public byte[] getToBeSignedPart() {
        return tbs.clone();
    }

    public X509Name getSubject() {
        return subject;
    }

    /** Extensions from the extensionRequest attribute; null when there is none. */
    public X509Extensions getExtensions() {
        return extensions;
    }

    /** The subject's UID attribute, "" when absent. */
    public String getBicryptKeyIdentifier() {
        return subject.getAttribute(X509Name.UID);
    }
}
