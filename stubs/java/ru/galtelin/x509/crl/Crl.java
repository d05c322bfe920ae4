/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.crl;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.Certificate;

/** A certificate revocation list, read from DER. */
public class Crl {
    private final CertificateList crl;
    private final byte[] tbs;
    private final byte[] issuerDer;
    private final Calendar thisUpdate;
    private final Calendar nextUpdate;

    public Crl(byte[] der) throws Asn1Exception {
        if (der == null || der.length == 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Нет данных СОС.");
        }
        try {
            crl = CertificateList.getInstance(ASN1Primitive.fromByteArray(der));
            tbs = Asn1Raw.children(der).get(0);
            issuerDer = crl.getIssuer().getEncoded(ASN1Encoding.DER);
            thisUpdate = gmt(crl.getThisUpdate().getDate());
            nextUpdate = crl.getNextUpdate() == null ? null : gmt(crl.getNextUpdate().getDate());
            crl.getRevokedCertificates();
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка СОС: " + e.getMessage());
        }
    }

    private static Calendar gmt(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        return c;
    }

    public Calendar getThisUpdate() {
        return (Calendar) thisUpdate.clone();
    }

    /** nextUpdate, null when the list has none. */
    public Calendar getNextUpdate() {
        return nextUpdate == null ? null : (Calendar) nextUpdate.clone();
    }

    /** The signature bits as they stand (s||r for GOST R 34.10-2001). */
    public byte[] getSignature() {
        return crl.getSignature().getOctets();
    }

    /** The TBSCertList bytes as read: what the signature covers. */
    public byte[] getToBeSignedPart() {
        return tbs.clone();
    }

    /**
     * Index of the revoked entry for this certificate (same serial, and the list's issuer is the
     * certificate's issuer), -1 when it is not listed.
     */
    public int findCertificate(Certificate cert) {
        if (!Arrays.equals(issuerDer, cert.getIssuer().asn1Encode())) {
            return -1;
        }
        BigInteger serial = new BigInteger(cert.getSerialNumber());
        TBSCertList.CRLEntry[] entries = crl.getRevokedCertificates();
        for (int i = 0; i < entries.length; i++) {
            if (serial.equals(entries[i].getUserCertificate().getValue())) {
                return i;
            }
        }
        return -1;
    }
}
