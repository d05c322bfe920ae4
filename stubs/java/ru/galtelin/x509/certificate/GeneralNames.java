/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Primitive;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** A GeneralNames sequence. */
public class GeneralNames {
    private final ArrayList<GeneralName> names = new ArrayList<GeneralName>();

    /** Parses the DER of a GeneralNames SEQUENCE. */
    public GeneralNames(byte[] der) throws Asn1Exception {
        try {
            org.bouncycastle.asn1.x509.GeneralNames bc =
                    org.bouncycastle.asn1.x509.GeneralNames.getInstance(ASN1Primitive.fromByteArray(der));
            for (org.bouncycastle.asn1.x509.GeneralName n : bc.getNames()) {
                names.add(new GeneralName(n));
            }
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка GeneralNames: " + e.getMessage());
        }
    }

    public GeneralName get(int index) {
        return names.get(index);
    }
}
