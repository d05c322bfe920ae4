/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** An X.501 Name (subject or issuer). */
public class X509Name {
    static final ASN1ObjectIdentifier SNILS = new ASN1ObjectIdentifier("1.2.643.100.3");
    static final ASN1ObjectIdentifier EMAIL = new ASN1ObjectIdentifier("1.2.840.113549.1.9.1");
    public static final ASN1ObjectIdentifier UID = new ASN1ObjectIdentifier("0.9.2342.19200300.100.1.1");

    private final X500Name name;
    private final byte[] der;

    /** Parses the DER of a Name. */
    public X509Name(byte[] der) throws Asn1Exception {
        try {
            this.name = X500Name.getInstance(NameStyle.INSTANCE, ASN1Primitive.fromByteArray(der));
            this.der = name.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка имени X.500: " + e.getMessage());
        }
    }

    X509Name(X500Name bcName) throws Asn1Exception {
        this(encode(bcName));
    }

    private static byte[] encode(X500Name n) throws Asn1Exception {
        try {
            return n.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверное имя X.500: " + e.getMessage());
        }
    }

    /** DER of the Name. */
    public byte[] asn1Encode() {
        return der.clone();
    }

    public String getCommonName() {
        return getAttribute(BCStyle.CN);
    }

    public String getEmail() {
        return getAttribute(EMAIL);
    }

    public String getSNILS() {
        return getAttribute(SNILS);
    }

    /** String value of the first attribute of that type, "" when there is none. */
    public String getAttribute(ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        for (RDN rdn : rdns) {
            for (org.bouncycastle.asn1.x500.AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                if (type.equals(tv.getType())) {
                    ASN1Encodable v = tv.getValue();
                    return v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
                }
            }
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof X509Name && Arrays.equals(der, ((X509Name) o).der);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(der);
    }

    @Override
    public String toString() {
        return name.toString();
    }

    /** BouncyCastle's style plus a name for SNILS. */
    private static final class NameStyle extends BCStyle {
        static final NameStyle INSTANCE = new NameStyle();

        @SuppressWarnings("unchecked")
        private NameStyle() {
            defaultSymbols.put(SNILS, "SNILS");
            defaultLookUp.put("snils", SNILS);
        }
    }
}
