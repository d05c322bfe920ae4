/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.asn1pars;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/** PEM (RFC 7468) decoding and encoding. */
public final class Asn1pars {

    private Asn1pars() {
    }

    /**
     * Gives the DER bytes inside the first PEM block of the input.
     *
     * @throws Asn1Exception when the input is not PEM
     */
    public static byte[] decodePem(byte[] pem) throws Asn1Exception {
        if (pem == null) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Нет данных PEM.");
        }
        String text = latin1(pem);
        int begin = text.indexOf("-----BEGIN ");
        if (begin < 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Данные не в формате PEM.");
        }
        int beginEnd = text.indexOf("-----", begin + 11);
        int end = beginEnd < 0 ? -1 : text.indexOf("-----END ", beginEnd + 5);
        if (end < 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Данные PEM неполны.");
        }
        StringBuilder b64 = new StringBuilder();
        for (String line : text.substring(beginEnd + 5, end).split("\r?\n|\r")) {
            if (line.indexOf(':') >= 0) {
                continue; // RFC 1421 header line
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (!Character.isWhitespace(c)) {
                    b64.append(c);
                }
            }
        }
        byte[] der;
        try {
            der = Base64.decode(b64.toString());
        } catch (RuntimeException e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Ошибка декодирования Base64 в PEM: " + e.getMessage());
        }
        if (der.length == 0) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Пустой блок PEM.");
        }
        return der;
    }

    /** Wraps DER bytes in a PEM block with the given label, 64 characters a line. */
    public static byte[] encodePem(byte[] der, String label) {
        String b64 = Base64.toBase64String(der);
        StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN ").append(label).append("-----\n");
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        sb.append("-----END ").append(label).append("-----\n");
        try {
            return sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String latin1(byte[] b) {
        try {
            return new String(b, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
