/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): the library's checked exception,
 * carrying a BicryptError number. */
package ru.galtelin.crypto.exception;

public class BicryptException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int error;

    public BicryptException(BicryptError e, String message) {
        super("Bicrypt error " + e.name() + " (" + e.value() + "): " + message);
        this.error = e.value();
    }

    /** A number reported by a device (the FPSU server) that may not be a known constant. */
    public BicryptException(int error) {
        super(describe(error));
        this.error = error;
    }

    private static String describe(int error) {
        BicryptError e = BicryptError.get(error);
        return e == null ? "Bicrypt error " + error : "Bicrypt error " + e.name() + " (" + error + ")";
    }

    /** The error number (same numbers as ICError). */
    public int getError() {
        return error;
    }
}
