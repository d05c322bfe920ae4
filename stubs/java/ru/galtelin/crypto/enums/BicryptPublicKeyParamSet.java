/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): the library's own naming of the
 * GOST R 34.10-2001 parameter sets (same curves as PublicKeyParamSet). */
package ru.galtelin.crypto.enums;

public enum BicryptPublicKeyParamSet {
    A, B, C, XchA, XchB
}
