/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): small working replacement over
 * BouncyCastle. The context loads public keys (on its parameter set) and private keys from the
 * stand-in's key containers (see KeyContainer), from the TM token stand-in (the file named by the
 * system property bicrypt.tm) and from the FPSU server stand-in (standin.FpsuServer, see
 * FpsuProtocol). Load failures are statuses on the returned BicryptPrivateKey. */
package ru.galtelin.crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.CryptoProWrapEngine;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;

public class BicryptContext {
    /** System property naming the TM token stand-in file. */
    public static final String TM_PROPERTY = "bicrypt.tm";

    private static final String VERSION = "Bicrypt stand-in 1.0 (GOST R 34.10-2001 / 34.11-94 / 28147-89 over BouncyCastle)";
    private static final Object PRND_LOCK = new Object();

    private final String prndPath;
    private final PublicKeyParamSet paramSet;
    private final String gkPath;
    private final String uzPath;
    private volatile FpsuEndpoint fpsu;

    public BicryptContext(String targetPath, String prndPath, PublicKeyParamSet paramSet) {
        this(targetPath, prndPath, paramSet, "", "");
    }

    /** gkPath, uzPath: the main key and S-box files that protect master keys; "" (or null) = none. */
    public BicryptContext(String targetPath, String prndPath, PublicKeyParamSet paramSet, String gkPath, String uzPath) {
        this.prndPath = prndPath;
        this.paramSet = paramSet;
        this.gkPath = gkPath == null ? "" : gkPath;
        this.uzPath = uzPath == null ? "" : uzPath;
    }

    /** The FPSU server this context talks to. */
    public void setFpsu(String address, int port, int timeoutMs) {
        this.fpsu = new FpsuEndpoint(address, port, timeoutMs);
    }

    public String getVersion() {
        return VERSION;
    }

    /** GOST R 34.11-94 (BouncyCastle's default CryptoPro S-box) of data: 32 bytes as the digest outputs them. */
    public byte[] getHash(byte[] data) {
        return GostCore.hash(data);
    }

    // ------------------------------------------------------------------ public keys

    /**
     * A public key on this context's curve from its 64-byte value (x||y little-endian). The value is
     * not rejected here: a value that is not a point of the curve makes checkBuffer return false.
     */
    public CryptoPublicKey loadPublicKey(byte[] keyValue, String name) throws BicryptException {
        return new GostPublicKey(paramSet, keyValue);
    }

    // ------------------------------------------------------------------ private keys

    /** Plain key on the attached TM token (the file named by -Dbicrypt.tm). */
    public BicryptPrivateKey loadPrivateKey(int volume) throws BicryptException {
        KeyContainer c;
        try {
            c = readToken();
        } catch (StatusException e) {
            return BicryptPrivateKey.failed(this, e.error);
        }
        if (!KeyContainer.KIND_TOKEN.equals(c.getKind())) {
            return BicryptPrivateKey.failed(this, BicryptError.ERR_FILE_KEY);
        }
        return unwrap(c, KeyContainer.tokenKek(c.getTmNumber()), c.getTmNumber());
    }

    /** Password-protected key file. */
    public BicryptPrivateKey loadPrivateKey(int volume, String password, String file) throws BicryptException {
        KeyContainer c;
        try {
            c = readKeyFile(file);
        } catch (StatusException e) {
            return BicryptPrivateKey.failed(this, e.error);
        }
        if (!KeyContainer.KIND_PASSWORD.equals(c.getKind())) {
            return BicryptPrivateKey.failed(this, BicryptError.ERR_FILE_KEY);
        }
        return unwrap(c, KeyContainer.passwordKek(password), "");
    }

    /**
     * Key under a master key, on the TM token (onTM, file ignored) or in a file. When this context names
     * gk and uz files, masterKey is first deciphered (GOST 28147-89 ECB) with the gk key under the uz S-box.
     */
    public BicryptPrivateKey loadPrivateKeyMK(int volume, byte[] masterKey, boolean onTM, String file)
            throws BicryptException {
        KeyContainer c;
        try {
            c = onTM ? readToken() : readKeyFile(file);
        } catch (StatusException e) {
            return BicryptPrivateKey.failed(this, e.error);
        }
        byte[] kek;
        try {
            kek = masterKek(masterKey);
        } catch (StatusException e) {
            return BicryptPrivateKey.failed(this, e.error);
        }
        if (!KeyContainer.KIND_MASTERKEY.equals(c.getKind())) {
            return BicryptPrivateKey.failed(this, BicryptError.ERR_FILE_KEY);
        }
        return unwrap(c, kek, onTM ? c.getTmNumber() : "");
    }

    /** Key number keyNumber of the FPSU server given by setFpsu; the private key stays in the server. */
    public BicryptPrivateKey loadFpsuSecrKey(int keyNumber) {
        FpsuEndpoint ep = fpsu;
        try {
            FpsuProtocol.Response r = ep.call(FpsuProtocol.CMD_KEY_INFO, keyNumber, new byte[0]);
            if (r.status != BicryptError.ERR_OK.value()) {
                return BicryptPrivateKey.failed(this, r.status);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.payload));
            String ident;
            PublicKeyParamSet set;
            byte[] pub;
            try {
                ident = in.readUTF();
                set = PublicKeyParamSet.valueOf(in.readUTF());
                int len = in.readInt();
                if (len != 64) {
                    return BicryptPrivateKey.failed(this, BicryptError.ERR_BAD_PACKET);
                }
                pub = new byte[64];
                in.readFully(pub);
            } catch (IOException e) {
                return BicryptPrivateKey.failed(this, BicryptError.ERR_BAD_PACKET);
            } catch (IllegalArgumentException e) {
                return BicryptPrivateKey.failed(this, BicryptError.ERR_BAD_PACKET);
            }
            return BicryptPrivateKey.fpsu(this, ep, keyNumber, ident, set, pub);
        } catch (BicryptException e) {
            return BicryptPrivateKey.failed(this, e.getError());
        }
    }

    // ------------------------------------------------------------------ encryption (GOST 28147-89, S-box E-A)

    /** A new key on this context's curve (e.g. an ephemeral one), from the prnd randomness. */
    public BicryptPrivateKey generatePrivateKey() throws BicryptException {
        SecureRandom random = signingRandom();
        BigInteger d;
        do {
            d = new BigInteger(256, random);
        } while (!GostCore.validPrivate(paramSet, d));
        return BicryptPrivateKey.software(this, "", "", paramSet, d);
    }

    /** GOST 28147-89 CFB with CryptoPro key meshing (RFC 4357 2.3), 32-byte key, 8-byte IV. */
    public byte[] cipherCfb(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        GCFBBlockCipher cipher = new GCFBBlockCipher(new GOST28147Engine());
        cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(key), SBOX_E_A), iv));
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /** CryptoPro key wrap (RFC 4357 6.3) of a 32-byte key: encrypted key || MAC (36 bytes). */
    public byte[] wrapKey(byte[] kek, byte[] ukm, byte[] key) {
        return keyWrap(true, kek, ukm).wrap(key, 0, key.length);
    }

    /** The key wrapped by wrapKey; ERR_BAD_CRYP when the MAC does not match (another KEK). */
    public byte[] unwrapKey(byte[] kek, byte[] ukm, byte[] wrapped) throws BicryptException {
        try {
            return keyWrap(false, kek, ukm).unwrap(wrapped, 0, wrapped.length);
        } catch (InvalidCipherTextException | RuntimeException e) { // BouncyCastle: IllegalStateException
            throw new BicryptException(BicryptError.ERR_BAD_CRYP, e.getMessage());
        }
    }

    private static final byte[] SBOX_E_A = GOST28147Engine.getSBox("E-A");

    private static CryptoProWrapEngine keyWrap(boolean wrap, byte[] kek, byte[] ukm) {
        CryptoProWrapEngine engine = new CryptoProWrapEngine();
        engine.init(wrap, new ParametersWithUKM(new ParametersWithSBox(new KeyParameter(kek), SBOX_E_A), ukm));
        return engine;
    }

    // ------------------------------------------------------------------ helpers

    /** A load failure carried as a status. */
    private static final class StatusException extends Exception {
        private static final long serialVersionUID = 1L;
        final BicryptError error;

        StatusException(BicryptError error) {
            super(error.name());
            this.error = error;
        }
    }

    private BicryptPrivateKey unwrap(KeyContainer c, byte[] kek, String tmNumber) {
        BigInteger d = c.unwrap(kek);
        if (d == null) {
            return BicryptPrivateKey.failed(this, BicryptError.ERR_CRC_SK_FILE);
        }
        return BicryptPrivateKey.software(this, c.getIdent(), tmNumber, c.getParamSet(), d);
    }

    private static KeyContainer readKeyFile(String file) throws StatusException {
        if (file == null || file.isEmpty()) {
            throw new StatusException(BicryptError.ERR_OPEN_SK_FILE);
        }
        try {
            return KeyContainer.read(new File(file));
        } catch (IOException e) {
            throw new StatusException(BicryptError.ERR_OPEN_SK_FILE);
        } catch (KeyContainer.FormatException e) {
            throw new StatusException(BicryptError.ERR_READ_SK_FILE);
        }
    }

    /** The attached token: the file named by -Dbicrypt.tm, read at each call. */
    private static KeyContainer readToken() throws StatusException {
        String path = System.getProperty(TM_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            throw new StatusException(BicryptError.ERR_NO_TM_ATTACHED);
        }
        try {
            return KeyContainer.read(new File(path));
        } catch (IOException | KeyContainer.FormatException e) {
            throw new StatusException(BicryptError.ERR_READ_TM);
        }
    }

    /** The KEK of a master-key container: masterKey itself, or masterKey deciphered with gk under uz. */
    private byte[] masterKek(byte[] masterKey) throws StatusException {
        if (masterKey == null || masterKey.length != 32) {
            throw new StatusException(BicryptError.ERR_INIT_CRYMASK);
        }
        if (gkPath.isEmpty() && uzPath.isEmpty()) {
            return masterKey.clone();
        }
        byte[] gk = readSmallFile(gkPath);
        if (gk == null || gk.length != 32) {
            throw new StatusException(BicryptError.ERR_GK_READ);
        }
        byte[] uz = readSmallFile(uzPath);
        if (!GostCore.validSbox(uz)) {
            throw new StatusException(BicryptError.ERR_UZ_READ);
        }
        return GostCore.ecb(false, gk, uz, masterKey);
    }

    /** Whole file, or null when absent/unreadable or path empty. */
    private static byte[] readSmallFile(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                return HelperFuncs.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Randomness for signing: the prnd seed file's bytes mixed into a SecureRandom that has already
     * seeded itself (so k never depends on the seed alone). A missing or empty prnd file means the
     * software generator was never initialised: ERR_WRITE_TM.
     */
    SecureRandom signingRandom() throws BicryptException {
        byte[] seed;
        synchronized (PRND_LOCK) {
            seed = readSmallFile(prndPath);
        }
        if (seed == null || seed.length == 0) {
            throw new BicryptException(BicryptError.ERR_WRITE_TM, "prnd file missing: " + prndPath);
        }
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(new byte[16]);   // forces self-seeding first; setSeed below only supplements
        sr.setSeed(seed);
        sr.setSeed(System.nanoTime());
        return sr;
    }

    // ------------------------------------------------------------------ FPSU client

    /** An FPSU server address, port and timeout, as given to setFpsu. */
    static final class FpsuEndpoint {
        private final String address;
        private final int port;
        private final int timeoutMs;

        FpsuEndpoint(String address, int port, int timeoutMs) {
            this.address = address;
            this.port = port;
            this.timeoutMs = timeoutMs;
        }

        /** One request/response on a fresh connection; connection failures become FPSU error numbers. */
        FpsuProtocol.Response call(byte command, int keyNumber, byte[] payload) throws BicryptException {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address, port), timeoutMs);
                s.setSoTimeout(timeoutMs);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                FpsuProtocol.writeRequest(out, command, keyNumber, payload);
                return FpsuProtocol.readResponse(in);
            } catch (ConnectException e) {
                throw new BicryptException(BicryptError.ERR_FPSU_NOT_FOUND, address + ":" + port + ": " + e.getMessage());
            } catch (SocketTimeoutException e) {
                throw new BicryptException(BicryptError.ERR_TIMEOUT, address + ":" + port);
            } catch (IOException e) {
                throw new BicryptException(BicryptError.ERR_NO_RESPONSE, address + ":" + port + ": " + e.getMessage());
            } finally {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
