package ru.galtelin.iccryptotools;

import ru.galtelin.crypto.enums.BicryptPublicKeyParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.x509.asn1pars.GostR34102001PublicKeyParamSet;

/**
 * Преобразования форматов между библиотекой ASN.1, библиотекой Бикрипт и строковым представлением.
 */
public final class Convert {

    private Convert() {
    }

    /**
     * Представляет массив байтов шестнадцатеричной строкой.
     * @param bytes массив байтов
     * @param upperCase цифры A-F заглавными буквами
     * @param separate разделять байты пробелами
     * @return шестнадцатеричная строка
     */
    public static String bytesToHexString(byte[] bytes, boolean upperCase, boolean separate) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (separate && i > 0)
                sb.append(' ');
            sb.append(String.format(upperCase ? "%02X" : "%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Преобразует набор параметров открытого ключа ASN.1 в набор параметров библиотеки Бикрипт.
     * @param paramSet набор параметров ASN.1
     * @return набор параметров криптобиблиотеки
     */
    public static PublicKeyParamSet asnParamSetToCrypto(GostR34102001PublicKeyParamSet paramSet) {
        return PublicKeyParamSet.valueOf(paramSet.name());
    }

    /**
     * Преобразует набор параметров открытого ключа ASN.1 в формат
     * <code>ru.galtelin.crypto.enums.BicryptPublicKeyParamSet</code>.
     * @param paramSet набор параметров ASN.1
     * @return набор параметров Бикрипт
     */
    public static BicryptPublicKeyParamSet asnParamSetToBicrypt(GostR34102001PublicKeyParamSet paramSet) {
        return BicryptPublicKeyParamSet.valueOf(paramSet.name());
    }

    /**
     * Преобразует подпись X.509 (s||r) в формат Бикрипт (r||s).
     * @param signature подпись из сертификата, СОС или CMS
     * @return подпись в формате Бикрипт
     */
    public static byte[] x509SignatureToBicrypt(byte[] signature) {
        return swapHalves(signature);
    }

    /**
     * Преобразует подпись Бикрипт (r||s) в формат X.509 (s||r).
     * @param signature подпись Бикрипт
     * @return подпись для сертификата, СОС или CMS
     */
    public static byte[] bicryptSignatureToX509(byte[] signature) {
        return swapHalves(signature);
    }

    private static byte[] swapHalves(byte[] signature) {
        int half = signature.length / 2;
        byte[] result = new byte[signature.length];
        System.arraycopy(signature, half, result, 0, signature.length - half);
        System.arraycopy(signature, 0, result, signature.length - half, half);
        return result;
    }
}
