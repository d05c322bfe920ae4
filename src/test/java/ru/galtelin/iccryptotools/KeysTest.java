/*
 * Tests how private keys are opened from a key file, a token, an FPSU server and master keys, and
 * how ICException and ICError turn codes into messages. Most faults do not throw when the key is
 * opened. The returned PrivateKey carries a status code, and the fault only surfaces as an
 * ICException when the key is used. Tests that point the token at a file set the bicrypt.tm
 * property, and noToken clears it after each test. installAndOpen changes the static target path
 * and must set it back to the fixture's bin folder for the tests that follow.
 */
package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.*;
import static ru.galtelin.iccryptotools.errorhandling.ICError.*;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import standin.FpsuServer;
import standin.TestBench;

class KeysTest extends BenchFixture {
    @AfterEach
    void noToken() {
        System.clearProperty("bicrypt.tm");
    }

    /**
     * Building a SignContext throws unless key, certificate, store and CRL agree, so the
     * constructor returning is the check.
     */
    private static void signs(PrivateKey k, String cert) throws Exception {
        CertificateStore st = new CertificateStore(trustedPath);
        new SignContext(k, read(cert), st, new IC_Crl(Helper.readFile(new File(crlPath)), st, Calendar.getInstance()),
                CmsCertIncludeLength.OnlySigner);
    }

    @Test
    void installAndOpen() throws Exception {
        String dir = run + "/new/bin";
        try {
            // The target path switches at once, before any files exist there.
            new ICCryptoTools(dir);
            assertEquals(dir, ICCryptoTools.get_TargetPath());
            PrivateKey k = fileKey();
            // A key opened before installation cannot sign; after installFiles the same key gives
            // a 64-byte signature.
            refused(ERR_WRITE_TM, () -> k.signBuffer(data));
            new ICCryptoTools().installFiles(dir);
            assertEquals(64, k.signBuffer(data).length);
            // Installing into a path that is an existing file is refused.
            refused(ERR_WRITE_FILE, () -> tools.installFiles(run + "/testData.dat"));
        } finally {
            // Puts the static target path back to the fixture's folder, even when an assertion
            // fails.
            new ICCryptoTools(run + "\\bin");
        }
    }

    @Test
    void fileKeys() throws Exception {
        PrivateKey k = fileKey();
        assertEquals(0, k.getStatus());
        assertEquals(TestBench.FILE_KEY_IDENT, k.getKeyIdent());
        signs(k, "00CA2CFG.cer");
        // A wrong password does not throw: the status carries ERR_CRC_SK_FILE, and only signing is
        // refused, with ERR_BAD_KEY.
        PrivateKey w = tools.getPrivateKeyFile(run + "/sign.key", "wrong");
        assertEquals(ERR_CRC_SK_FILE.getValue(), w.getStatus());
        assertEquals(ERR_CRC_SK_FILE.getInfo(), w.getMsgStatus(w.getStatus()));
        refused(ERR_BAD_KEY, () -> w.signBuffer(data));
        refused(ERR_OPEN_FILE, () -> tools.getPrivateKeyFile(run + "/no.key", TestBench.PASSWORD));
        // An empty password, unlike a wrong one, is refused at once.
        refused(ERR_BAD_PARAM, () -> tools.getPrivateKeyFile(run + "/sign.key", ""));
    }

    @Test
    void tmKey() throws Exception {
        long t = System.currentTimeMillis();
        // With no token attached, the test expects the call to take at least 900 ms before it
        // gives up with a status.
        assertEquals(ERR_NO_TM_ATTACHED.getValue(), tools.getPrivateKeyTM(1).getStatus());
        assertTrue(System.currentTimeMillis() - t >= 900);
        System.setProperty("bicrypt.tm", run + "/tm/00CA8657.tm");
        PrivateKey k = tools.getPrivateKeyTM(1);
        assertEquals(0, k.getStatus());
        assertEquals(TestBench.TM_NUMBER, k.getKeyMediaId());
        assertEquals(TestBench.TM_KEY_IDENT, k.getKeyIdent());
    }

    @Test
    void fpsuKey() throws Exception {
        FpsuServer s = FpsuServer.start(0, new File(run, "fpsu"));
        int port = s.getPort();
        try {
            PrivateKey k = tools.getPrivateKeyFPSU("127.0.0.1", port, 2000, TestBench.FPSU_KEY_NUMBER);
            assertEquals(0, k.getStatus());
            assertEquals(TestBench.FPSU_KEY_IDENT, k.getKeyIdent());
            signs(k, "TrustedPath/00CA2129.cer");
            // The server answers, but has no key numbered 456.
            assertEquals(ERR_NO_KEY.getValue(), tools.getPrivateKeyFPSU("127.0.0.1", port, 2000, 456).getStatus());
        } finally {
            s.close();
        }
        // Once the server is closed, the same request gives ERR_FPSU_NOT_FOUND as a status rather
        // than throwing.
        assertEquals(ERR_FPSU_NOT_FOUND.getValue(),
                tools.getPrivateKeyFPSU("127.0.0.1", port, 2000, TestBench.FPSU_KEY_NUMBER).getStatus());
    }

    @Test
    void masterKeys() throws Exception {
        // Master key, gk and uz files named inside the bench folder.
        String mk = run + "/D:\\Test\\masterKey.key", gk = run + "/j:\\icpost\\gk.db3", uz = run + "/j:\\icpost\\uz.db3";
        String target = ICCryptoTools.get_TargetPath(), keyPath = run + "/mk_file.key";
        // Built directly on a context with param set B and the gk and uz databases;
        // loadPrivateKeyMK_File returns 0 on success.
        PrivateKey fileKey = new PrivateKey(new BicryptContext(target, target + "/prnd.db3", PublicKeyParamSet.B, gk, uz),
                mk, false, keyPath);
        assertEquals(0, fileKey.loadPrivateKeyMK_File(Helper.readFile(new File(mk)), keyPath));
        assertEquals(TestBench.MK_KEY_IDENT, fileKey.getKeyIdent());
        // No token is attached yet, so the status reports it; the token property set next lets the
        // same call open the key.
        assertEquals(ERR_NO_TM_ATTACHED.getValue(), tools.getPrivateKeyMK_TM(mk, gk, uz, 1).getStatus());
        System.setProperty("bicrypt.tm", run + "/tm/mk.tm");
        PrivateKey k = tools.getPrivateKeyMK_TM(mk, gk, uz, 1);
        assertEquals(0, k.getStatus());
        assertEquals(TestBench.MK_KEY_IDENT, k.getKeyIdent());
        refused(ERR_OPEN_FILE, () -> tools.getPrivateKeyMK_TM(run + "/no.key", gk, uz, 1));
    }

    @Test
    void errors() {
        // Code 12 is ERR_OPEN_FILE; getMessage adds the "ICCryptoTools. " prefix to the error's
        // text.
        ICException e = new ICException(12);
        assertEquals(ERR_OPEN_FILE.getInfo(), e.getAdditionalMessage());
        assertEquals("ICCryptoTools. " + ERR_OPEN_FILE.getInfo(), e.getMessage());
        // A code with no ICError entry gets a generic text with its number, and ICError.get gives
        // null for it.
        assertEquals("ICCryptoTools. Ошибка #7", new ICException(7).getMessage());
        assertEquals("Ошибка #7", new ICException(7, "").getAdditionalMessage());
        assertEquals("Ошибка #7", new PrivateKey(7).getMsgStatus(7));
        // An empty or null additional message falls back to the error's own text; 429 is
        // ERR_BAD_KEY.
        assertEquals(ERR_BAD_KEY.getInfo(), new ICException(ERR_BAD_KEY, "").getAdditionalMessage());
        assertEquals(ERR_BAD_KEY.getInfo(), new ICException(429, null).getAdditionalMessage());
        e = new ICException(ERR_BAD_KEY, "x");
        assertEquals("ICCryptoTools. x", e.getMessage());
        assertEquals("x", e.getAdditionalMessage());
        assertEquals(429, e.getErrorCode());
        assertNull(ICError.get(7));
        assertSame(ERR_STRUCT_VALUE_NOT_SET, ICError.get(311));
    }
}
