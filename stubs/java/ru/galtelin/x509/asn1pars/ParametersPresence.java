/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars;

/** Whether an AlgorithmIdentifier carries a parameters field (an ASN.1 NULL counts as present). */
public enum ParametersPresence {
    Absent,
    Present
}
