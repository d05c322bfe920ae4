/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** An Extensions sequence. */
public class X509Extensions implements Iterable<X509Extension> {
    private final ArrayList<X509Extension> list = new ArrayList<X509Extension>();

    /** Parses the DER of an Extensions SEQUENCE. */
    public X509Extensions(byte[] der) throws Asn1Exception {
        try {
            Extensions exts = Extensions.getInstance(ASN1Primitive.fromByteArray(der));
            for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                Extension e = exts.getExtension(oid);
                list.add(new X509Extension(oid.getId(), e.getExtnValue().getOctets()));
            }
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка расширений: " + e.getMessage());
        }
    }

    public Iterator<X509Extension> iterator() {
        return list.iterator();
    }

    /** The decoded value of the first extension of that type, null when there is none. */
    public Object getExtensionValue(ExtensionType type) {
        String oid = type == ExtensionType.Snils ? X509Extension.SNILS_OID : X509Extension.VPN_OID;
        for (X509Extension e : list) {
            if (oid.equals(e.getOidString())) {
                return e.getValue();
            }
        }
        return null;
    }
}
