/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars.errorhandling;

/**
 * Error of the ASN.1 parser. The code is a number from the ICError table where one fits.
 */
public class Asn1Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /** Malformed or unexpected input (ICError ERR_BAD_PARAM). */
    public static final int BAD_PARAM = 32;
    /** A required element has no value (ICError ERR_STRUCT_VALUE_NOT_SET). */
    public static final int STRUCT_VALUE_NOT_SET = 311;
    /** The content is not SignedData (ICError ERR_NOT_SIGNED_DATA_TYPE). */
    public static final int NOT_SIGNED_DATA_TYPE = 314;

    private final int code;

    public Asn1Exception(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int errorCode() {
        return code;
    }
}
