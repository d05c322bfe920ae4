/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): the stand-in's own key container
 * format (file key, TM token, FPSU key); not the real Bicrypt format. Stand-in internal: public only
 * so that standin.KeyFiles and standin.FpsuServer can share it.
 *
 * A container is UTF-8 text, one key=value a line ('#' lines are comments):
 *   format=bicrypt-standin-key-1
 *   kind=password | masterkey | token | fpsu
 *   ident=00CA2CFG            (Bicrypt key identifier, may be empty)
 *   paramset=A | B | C | XchA | XchB
 *   tm=<token number>         (empty unless the container lives on a TM token)
 *   key=<64 hex>              private key d, 32 bytes big-endian, GOST 28147-89 ECB under the KEK
 *   check=<8 hex>             GOST 28147-89 MAC of d under the KEK (detects a wrong KEK)
 * Encipherment and MAC use the CryptoPro A S-box (E-A). KEKs:
 *   password  : GOST R 34.11-94 of the password (UTF-8)
 *   masterkey : the 32-byte master key
 *   token     : GOST R 34.11-94 of "bicrypt-standin-tm:" + token number
 *   fpsu      : GOST R 34.11-94 of "bicrypt-standin-fpsu-device" (the device's own storage key)
 */
package ru.galtelin.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;

import ru.galtelin.crypto.enums.PublicKeyParamSet;

public final class KeyContainer {
    public static final String FORMAT = "bicrypt-standin-key-1";
    public static final String KIND_PASSWORD = "password";
    public static final String KIND_MASTERKEY = "masterkey";
    public static final String KIND_TOKEN = "token";
    public static final String KIND_FPSU = "fpsu";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String kind;
    private final String ident;
    private final PublicKeyParamSet paramSet;
    private final String tmNumber;
    private final byte[] enciphered;
    private final byte[] check;

    private KeyContainer(String kind, String ident, PublicKeyParamSet paramSet, String tmNumber,
                         byte[] enciphered, byte[] check) {
        this.kind = kind;
        this.ident = ident;
        this.paramSet = paramSet;
        this.tmNumber = tmNumber;
        this.enciphered = enciphered;
        this.check = check;
    }

    public String getKind() {
        return kind;
    }

    public String getIdent() {
        return ident;
    }

    public PublicKeyParamSet getParamSet() {
        return paramSet;
    }

    public String getTmNumber() {
        return tmNumber;
    }

    // ---- KEKs ----

    public static byte[] passwordKek(String password) {
        return GostCore.hash(password.getBytes(UTF8));
    }

    public static byte[] tokenKek(String tmNumber) {
        return GostCore.hash(("bicrypt-standin-tm:" + tmNumber).getBytes(UTF8));
    }

    public static byte[] fpsuKek() {
        return GostCore.hash("bicrypt-standin-fpsu-device".getBytes(UTF8));
    }

    // ---- writing ----

    /** Writes a container; d must be a valid private key of the set and kek 32 bytes. */
    public static void write(File file, String kind, String ident, PublicKeyParamSet set, String tmNumber,
                             BigInteger d, byte[] kek) throws IOException {
        byte[] plain = GostCore.fixed32(d);
        byte[] sbox = GostCore.containerSbox();
        byte[] enc = GostCore.ecb(true, kek, sbox, plain);
        byte[] mac = GostCore.mac(kek, sbox, plain);
        StringBuilder sb = new StringBuilder();
        sb.append("# Bicrypt stand-in key container (not the real Bicrypt format)\n");
        sb.append("format=").append(FORMAT).append('\n');
        sb.append("kind=").append(kind).append('\n');
        sb.append("ident=").append(ident == null ? "" : ident).append('\n');
        sb.append("paramset=").append(set.name()).append('\n');
        sb.append("tm=").append(tmNumber == null ? "" : tmNumber).append('\n');
        sb.append("key=").append(GostCore.hex(enc)).append('\n');
        sb.append("check=").append(GostCore.hex(mac)).append('\n');
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        OutputStream os = new FileOutputStream(file);
        try {
            Writer w = new OutputStreamWriter(os, UTF8);
            w.write(sb.toString());
            w.flush();
        } finally {
            os.close();
        }
    }

    // ---- reading ----

    /** Thrown when a file is readable but is not a container in this format. */
    public static final class FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        FormatException(String msg) {
            super(msg);
        }
    }

    /** Reads a container: IOException when the file cannot be read, FormatException when malformed. */
    public static KeyContainer read(File file) throws IOException, FormatException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + file);
        }
        byte[] bytes;
        InputStream in = new FileInputStream(file);
        try {
            bytes = HelperFuncs.readAll(in);
        } finally {
            in.close();
        }
        return parse(bytes);
    }

    public static KeyContainer parse(byte[] bytes) throws FormatException {
        Properties p = new Properties();
        try {
            p.load(new InputStreamReader(new ByteArrayInputStream(bytes), UTF8));
        } catch (IOException e) {
            throw new FormatException("unreadable container: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new FormatException("malformed container: " + e.getMessage());
        }
        if (!FORMAT.equals(p.getProperty("format"))) {
            throw new FormatException("not a Bicrypt stand-in key container");
        }
        String kind = p.getProperty("kind", "");
        PublicKeyParamSet set;
        try {
            set = PublicKeyParamSet.valueOf(p.getProperty("paramset", "").trim());
        } catch (IllegalArgumentException e) {
            throw new FormatException("unknown parameter set '" + p.getProperty("paramset") + "'");
        }
        byte[] enc = GostCore.unhex(p.getProperty("key", "").trim());
        byte[] check = GostCore.unhex(p.getProperty("check", "").trim());
        if (enc == null || enc.length != 32 || check == null || check.length != 4) {
            throw new FormatException("malformed key or check value");
        }
        return new KeyContainer(kind, p.getProperty("ident", "").trim(), set, p.getProperty("tm", "").trim(),
                enc, check);
    }

    /** Deciphers d under the KEK; null when the check value does not match (wrong KEK) or d is out of range. */
    public BigInteger unwrap(byte[] kek) {
        byte[] sbox = GostCore.containerSbox();
        byte[] plain = GostCore.ecb(false, kek, sbox, enciphered);
        BigInteger d = new BigInteger(1, plain);
        if (!Arrays.equals(GostCore.mac(kek, sbox, plain), check) || !GostCore.validPrivate(paramSet, d)) {
            return null;
        }
        return d;
    }
}
