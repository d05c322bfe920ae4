/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): error and status numbers of the library.
 * Same constant names and numbers as the project's ICError (texts are kept there, not here). */
package ru.galtelin.crypto.exception;

import java.util.HashMap;
import java.util.Map;

public enum BicryptError {
    ERR_OK(0),
    ERR_MEM(1),
    ERR_BAD_SIGN(2),
    ERR_BAD_LEN(3),
    ERR_BAD_USER(4),
    ERR_CRYDRV(5),
    ERR_INIT_CRYMASK(6),
    ERR_NOT_SUPPORTED(8),
    ERR_CRC_SK_FILE(9),
    ERR_THREAD(10),
    ERR_NO_SIGN(11),
    ERR_OPEN_FILE(12),
    ERR_OPEN_MK_FILE(13),
    ERR_OPEN_PUB(14),
    ERR_OPEN_SK_FILE(15),
    ERR_TOO_MANY(16),
    ERR_READ_SK_FILE(17),
    ERR_READ_MK_FILE(18),
    ERR_SIGN_NO_REG(19),
    ERR_BAD_SELFTEST(20),
    ERR_GK_READ(21),
    ERR_UZ_READ(22),
    ERR_CRC_GKUZ(23),
    ERR_GKUZ_PSW(24),
    ERR_DSCH(25),
    ERR_CRC_TM(26),
    ERR_LOAD_GRN_DLL(27),
    ERR_STOP(28),
    ERR_TMDRV_NOT_FOUND(29),
    ERR_NO_TM_ATTACHED(30),
    ERR_READ_TM(31),
    ERR_BAD_PARAM(32),
    ERR_BAD_HANDLE(33),
    ERR_HANDLE_TYPE(34),
    ERR_WRITE_TM(35),
    ERR_READ_NET_FILE(37),
    ERR_INIT(39),
    ERR_LOAD_KEY(40),
    ERR_NET_KEY(42),
    ERR_NO_CRYP(43),
    ERR_BAD_CRYP(44),
    ERR_FILE_KEY(45),
    ERR_READ_FILE(46),
    ERR_WRITE_FILE(47),
    ERR_COMPRESS(48),
    ERR_MORE_DATA(49),
    ERR_DEVICE_NOT_FOUND(101),
    ERR_NO_SOCKET(102),
    ERR_NO_RESOLVE(103),
    ERR_NO_RESPONSE(104),
    ERR_BAD_PACKET(105),
    ERR_NO_TCPIP(106),
    ERR_NO_KEY(107),
    ERR_FPSU_BAD_PARAM(108),
    ERR_DRIVER_INTERNAL(109),
    ERR_TIMEOUT(110),
    ERR_BAD_VERSION(111),
    ERR_NOT_USED_TMDRV(11110),
    ERR_NOT_USED_DSCH(11111),
    ERR_NOT_USED_GKUZ(11112),
    ERR_FPSU_NOT_FOUND(11200),
    ERR_STRUCT_VALUE_NOT_SET(311),
    ERR_NOT_SIGNED_DATA_TYPE(314),
    ERR_CMS_NO_SIGNER_INFO(315),
    ERR_DIFFERENT(320),
    ERR_NOT_ISSUER_CERTIFICATE(321),
    ERR_TIME_ATTR_NOT_FOUND(423),
    ERR_DIGEST_ATTR_NOT_FOUND(424),
    ERR_UNKNOWN_SIGNER(425),
    ERR_CERT_NOT_FOUND(426),
    ERR_CERT_IN_CRL(427),
    ERR_BAD_ALG(428),
    ERR_BAD_KEY(429),
    ERR_BAD_CRL_SIGN(430),
    ERR_CRL_TIME(431),
    ERR_ENCRYPT(540),
    ERR_DECRYPT(545),
    ERR_NOT_ENVELOPED_DATA_TYPE(546);

    private static final Map<Integer, BicryptError> BY_VALUE = new HashMap<Integer, BicryptError>();

    static {
        for (BicryptError e : values()) {
            BY_VALUE.put(e.value, e);
        }
    }

    private final int value;

    BicryptError(int value) {
        this.value = value;
    }

    /** The numeric status, as the library reports it. */
    public int value() {
        return value;
    }

    /** The constant with this number, or null when the number is unknown. */
    public static BicryptError get(int value) {
        return BY_VALUE.get(value);
    }
}
