/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.certificate;

/** Extensions whose value the parser decodes. */
public enum ExtensionType {
    /** SNILS, 1.2.643.100.3, NumericString. */
    Snils,
    /** VPN key / TLS serial number, 1.3.6.1.4.1.32473.1.1, UTF8String. */
    VpnKeyTlsSerialNumber
}
