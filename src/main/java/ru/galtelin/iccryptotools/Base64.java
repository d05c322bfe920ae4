package ru.galtelin.iccryptotools;

import java.nio.charset.StandardCharsets;

/**
 * Кодирование и декодирование Base64 (RFC 4648).
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Кодирует массив байтов в строку Base64.
     * @param data массив байтов
     * @return строка Base64
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Декодирует строку Base64; переводы строк и пробелы пропускаются.
     * @param data строка Base64
     * @return массив байтов
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
    }
}
