/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): file helper. */
package ru.galtelin.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

public final class HelperFuncs {
    private HelperFuncs() {
    }

    /** Reads a whole file: ERR_OPEN_FILE when it cannot be opened, ERR_READ_FILE when reading fails. */
    public static byte[] readFile(String path) throws BicryptException {
        File f = new File(path);
        InputStream in;
        try {
            if (!f.isFile()) {
                throw new IOException("no such file");
            }
            in = new FileInputStream(f);
        } catch (IOException e) {
            throw new BicryptException(BicryptError.ERR_OPEN_FILE, path);
        }
        try {
            return readAll(in);
        } catch (IOException e) {
            throw new BicryptException(BicryptError.ERR_READ_FILE, path + ": " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
