/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): error and status numbers of the library.
 * Same constant names and numbers as the project's ICError, only those the stand-in returns or the project
 * compares with (texts are kept there, not here). */
package ru.galtelin.crypto.exception;

import java.util.HashMap;
import java.util.Map;

public enum BicryptError {
    ERR_OK(0),
    ERR_INIT_CRYMASK(6),
    ERR_CRC_SK_FILE(9),
    ERR_OPEN_FILE(12),
    ERR_OPEN_SK_FILE(15),
    ERR_READ_SK_FILE(17),
    ERR_GK_READ(21),
    ERR_UZ_READ(22),
    ERR_NO_TM_ATTACHED(30),
    ERR_READ_TM(31),
    ERR_BAD_PARAM(32),
    ERR_WRITE_TM(35),
    ERR_LOAD_KEY(40),
    ERR_BAD_CRYP(44),
    ERR_FILE_KEY(45),
    ERR_READ_FILE(46),
    ERR_NO_RESPONSE(104),
    ERR_BAD_PACKET(105),
    ERR_NO_KEY(107),
    ERR_FPSU_BAD_PARAM(108),
    ERR_DRIVER_INTERNAL(109),
    ERR_TIMEOUT(110),
    ERR_FPSU_NOT_FOUND(11200);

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
