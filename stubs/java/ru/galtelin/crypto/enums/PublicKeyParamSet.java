/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): GOST R 34.10-2001 parameter sets,
 * the CryptoPro curves 1.2.643.2.2.35.1/.2/.3 (A, B, C) and 1.2.643.2.2.36.0/.1 (XchA, XchB). */
package ru.galtelin.crypto.enums;

public enum PublicKeyParamSet {
    A, B, C, XchA, XchB
}
