/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.extensions.AuthorityKeyIdentifier;

/** An X.509 certificate, read from DER. */
public class Certificate {
    private final byte[] der;
    private final byte[] tbs;
    private final org.bouncycastle.asn1.x509.Certificate cert;
    private final X509Name subject;
    private final X509Name issuer;
    private final Calendar notBefore;
    private final Calendar notAfter;

    public Certificate(byte[] der) throws Asn1Exception {
        if (der == null || der.length == 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Нет данных сертификата.");
        }
        try {
            this.cert = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(der));
            this.der = der.clone();
            this.tbs = Asn1Raw.children(this.der).get(0);
            this.subject = new X509Name(cert.getSubject());
            this.issuer = new X509Name(cert.getIssuer());
            this.notBefore = gmt(cert.getStartDate().getDate());
            this.notAfter = gmt(cert.getEndDate().getDate());
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка сертификата: " + e.getMessage());
        }
    }

    static Calendar gmt(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        return c;
    }

    public X509Name getSubject() {
        return subject;
    }

    public X509Name getIssuer() {
        return issuer;
    }

    /** The serial as BigInteger.toByteArray(). */
    public byte[] getSerialNumber() {
        return cert.getSerialNumber().getValue().toByteArray();
    }

    /** The key value: the content of the OCTET STRING inside subjectPublicKey (64 bytes for GOST). */
    public byte[] getPublicKey() throws Asn1Exception {
        try {
            return ASN1OctetString.getInstance(
                    ASN1Primitive.fromByteArray(cert.getSubjectPublicKeyInfo().getPublicKeyData().getOctets())).getOctets();
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка открытого ключа: " + e.getMessage());
        }
    }

    public AlgorithmIdentifier getPublicKeyAlgorithm() {
        return new AlgorithmIdentifier(cert.getSubjectPublicKeyInfo().getAlgorithm());
    }

    public Calendar getValidNotBefore() {
        return (Calendar) notBefore.clone();
    }

    public Calendar getValidNotAfter() {
        return (Calendar) notAfter.clone();
    }

    /** True when subject and issuer are the same name. */
    public boolean getSelfSigned() {
        return subject.equals(issuer);
    }

    /** The signature bits as they stand (s||r for GOST R 34.10-2001). */
    public byte[] getSignature() {
        return cert.getSignature().getOctets();
    }

    /** The TBSCertificate bytes as read: what the signature covers. */
    public byte[] getToBeSignedPart() {
        return tbs.clone();
    }

    /** The subjectKeyIdentifier extension, null when absent. */
    public byte[] getSubjectKeyIdentifier() {
        Extension e = extension(Extension.subjectKeyIdentifier);
        if (e == null) {
            return null;
        }
        try {
            return SubjectKeyIdentifier.getInstance(e.getParsedValue()).getKeyIdentifier();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The authorityKeyIdentifier extension, null when absent or unreadable. */
    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        Extension e = extension(Extension.authorityKeyIdentifier);
        if (e == null) {
            return null;
        }
        try {
            return new AuthorityKeyIdentifier(e.getExtnValue().getOctets());
        } catch (Asn1Exception ex) {
            return null;
        }
    }

    /** The subject's UID attribute, "" when absent. */
    public String getBicryptKeyIdentifier() {
        return subject.getAttribute(X509Name.UID);
    }

    /** The certificate's DER as read. */
    public byte[] asn1Encode() throws Asn1Exception {
        return der.clone();
    }

    private Extension extension(org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
        Extensions exts = cert.getTBSCertificate().getExtensions();
        return exts == null ? null : exts.getExtension(oid);
    }
}
