/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;

/** One GeneralName. */
public class GeneralName {
    private final Object value;

    GeneralName(org.bouncycastle.asn1.x509.GeneralName bc) throws Exception {
        switch (bc.getTagNo()) {
            case org.bouncycastle.asn1.x509.GeneralName.directoryName:
                value = new X509Name(X500Name.getInstance(bc.getName()));
                break;
            default:
                value = bc.getName().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        }
    }

    /** X509Name for a directory name, DER bytes otherwise. */
    public Object getValue() {
        return value;
    }
}
