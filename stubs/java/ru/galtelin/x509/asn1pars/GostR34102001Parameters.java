/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars;

/** Parameters of a GOST R 34.10-2001 public key (GostR3410-2001-PublicKeyParameters). */
public class GostR34102001Parameters {
    /** The key's parameter set; null when its OID is not a known CryptoPro set. */
    public GostR34102001PublicKeyParamSet PublicKeyParamSet;
}
