/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

/** Public key algorithms known to the parser. */
public enum CryptoAlgorithm {
    /** GOST R 34.10-2001, 1.2.643.2.2.19. */
    GostR34102001,
    /** Any other algorithm. */
    Unknown
}
