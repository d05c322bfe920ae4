/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.X509Name;

/** A SignerIdentifier: issuer and serial number, or subject key identifier. */
public class SignerIdentifier {
    private final X509Name issuer;
    private final byte[] serial;
    private final byte[] ski;

    public SignerIdentifier(X509Name issuer, byte[] serialNumber) {
        this.issuer = issuer;
        this.serial = serialNumber == null ? null : serialNumber.clone();
        this.ski = null;
    }

    public SignerIdentifier(byte[] subjectKeyIdentifier) {
        this.issuer = null;
        this.serial = null;
        this.ski = subjectKeyIdentifier == null ? null : subjectKeyIdentifier.clone();
    }

    /** Null for the subject-key-identifier form. */
    public X509Name getIssuer() {
        return issuer;
    }

    /** BigInteger.toByteArray() of the serial; null for the subject-key-identifier form. */
    public byte[] getSerialNumber() {
        return serial == null ? null : serial.clone();
    }

    /** Null for the issuer-and-serial form. */
    public byte[] getSubjectKeyIdentifier() {
        return ski == null ? null : ski.clone();
    }

    static SignerIdentifier parse(byte[] raw) throws Asn1Exception {
        try {
            if (Asn1Raw.tag(raw) == 0x30) {
                List<byte[]> parts = Asn1Raw.children(raw);
                BigInteger sn = ASN1Integer.getInstance(ASN1Primitive.fromByteArray(parts.get(1))).getValue();
                return new SignerIdentifier(new X509Name(parts.get(0)), sn.toByteArray());
            }
            ASN1TaggedObject t = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(raw));
            return new SignerIdentifier(ASN1OctetString.getInstance(t, false).getOctets());
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка SignerIdentifier: " + e.getMessage());
        }
    }

    byte[] encode() throws Asn1Exception {
        if (issuer == null || serial == null) {
            throw new Asn1Exception(Asn1Exception.STRUCT_VALUE_NOT_SET, "Не задан идентификатор подписанта.");
        }
        try {
            return Asn1Raw.wrap(0x30, issuer.asn1Encode(), new ASN1Integer(new BigInteger(serial)).getEncoded());
        } catch (IOException e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, e.getMessage());
        }
    }
}
