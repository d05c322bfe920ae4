/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;

import ru.galtelin.x509.asn1pars.Asn1Raw;
import ru.galtelin.x509.asn1pars.GostR34102001Parameters;
import ru.galtelin.x509.asn1pars.GostR34102001PublicKeyParamSet;
import ru.galtelin.x509.asn1pars.ParametersPresence;

/** An AlgorithmIdentifier (here: of a certificate's public key). */
public class AlgorithmIdentifier {
    private static final String GOST_R3410_2001 = "1.2.643.2.2.19";

    private final String oid;
    private final ASN1Encodable params;

    AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier bc) {
        this.oid = bc.getAlgorithm().getId();
        this.params = bc.getParameters();
    }

    public CryptoAlgorithm getAlgorithm() {
        return GOST_R3410_2001.equals(oid) ? CryptoAlgorithm.GostR34102001 : CryptoAlgorithm.Unknown;
    }

    /** DER content bytes of the algorithm OID. */
    public byte[] getOid() {
        return Asn1Raw.oidContent(oid);
    }

    public ParametersPresence getParametersPresence() {
        return params == null ? ParametersPresence.Absent : ParametersPresence.Present;
    }

    /** GostR34102001Parameters for a GOST R 34.10-2001 key; null for other algorithms, when absent or unreadable. */
    public Object getParameters() {
        if (params == null) {
            return null;
        }
        try {
            if (getAlgorithm() == CryptoAlgorithm.GostR34102001) {
                GOST3410PublicKeyAlgParameters p = GOST3410PublicKeyAlgParameters.getInstance(params);
                GostR34102001Parameters r = new GostR34102001Parameters();
                r.PublicKeyParamSet = GostR34102001PublicKeyParamSet.fromOid(p.getPublicKeyParamSet().getId());
                return r;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
